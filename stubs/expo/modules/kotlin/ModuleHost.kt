// Stand-in for the host side of Expo's module runtime (the React Native app's native runtime,
// which does not run here): it creates a module with its app context, reads its definition, calls
// its functions by name with JS-like arguments (numbers arrive as Double) converted to each
// argument's KType, and hands the module's events to a listener.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import kotlin.reflect.KClass
import kotlin.reflect.KType

class ModuleHost(context: Context, private val onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }) {
  private val appContext = AppContext(context, { name, body -> deliver(name, body) })
  private lateinit var definition: ModuleDefinitionData

  /** Sets the module going: its app context, its definition, then its OnCreate. */
  fun install(module: Module): ModuleDefinitionData {
    module.appContext = appContext
    definition = module.definition()
    definition.onCreate?.invoke()
    return definition
  }

  fun destroy() {
    definition.onDestroy?.invoke()
  }

  fun constant(name: String): Any? = definition.constants[name]?.invoke()

  /**
   * Calls a function as JS would: returns what it returns or resolves; a thrown error or a
   * rejected promise comes back as a CodedException carrying the message.
   */
  fun call(name: String, vararg jsArgs: Any?): Any? {
    val fn = definition.functions[name] ?: throw CodedException("ERR_MISSING_FUNCTION", "no function $name")
    val types = fn.argTypes.map { it() }
    val promise = HostPromise()
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    val jsCount = if (takesPromise) types.size - 1 else types.size
    if (jsArgs.size != jsCount) {
      throw CodedException("ERR_ARGS", "$name takes $jsCount arguments, got ${jsArgs.size}")
    }
    val args = types.take(jsCount).mapIndexed { i, type -> convert(name, jsArgs[i], type) } +
      (if (takesPromise) listOf(promise) else emptyList())
    val returned = try {
      fn.body(args)
    } catch (e: CodedException) {
      throw e
    } catch (e: Exception) {
      throw CodedException("ERR_CALL", e.message, e)
    }
    if (!takesPromise) return returned
    promise.error?.let { throw it }
    return promise.value
  }

  private fun deliver(name: String, body: Map<String, Any?>?) {
    if (name in definition.events) onEvent(name, body)
  }

  private fun convert(function: String, value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_ARGS", "$function: a non-null argument of type $type got null")
    }
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Float::class -> (value as Number).toFloat()
      Boolean::class -> value as Boolean
      String::class -> value as String
      List::class -> (value as List<*>).map { convert(function, it, type.arguments[0].type!!) }
      else -> value
    }
  }

  private class HostPromise : Promise {
    var value: Any? = null
    var error: CodedException? = null

    override fun resolve(value: Any?) {
      this.value = value
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      error = CodedException(code, message, cause)
    }
  }
}
