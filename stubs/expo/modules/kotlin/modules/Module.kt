// Stand-in for Expo's module runtime (expo-modules-core): the Module base class and the
// ModuleDefinition { } builder with the members FocusLockModule.definition() uses. ModuleHost
// (beside it) plays the host that creates the module, calls its functions and takes its events.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.jvm.functions.Function0 as JvmFunction0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(name, body)
  }
}

/** One function the module offers: its argument types and a body taking converted arguments. */
class FunctionDefinition(
  val name: String,
  val argTypes: List<() -> KType>,
  val body: (List<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val constants: Map<String, () -> Any?>,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDefinition>,
)

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = LinkedHashMap<String, () -> Any?>()
  private val events = ArrayList<String>()
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private val functions = LinkedHashMap<String, FunctionDefinition>()

  fun build() = ModuleDefinitionData(name, constants, events, onCreate, onDestroy, functions)

  fun Name(name: String) {
    this.name = name
  }

  fun Constant(name: String, getter: JvmFunction0<Any?>) {
    constants[name] = { getter.invoke() }
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun register(name: String, types: List<() -> KType>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, types, body)
  }

  // Function and AsyncFunction take the types of their arguments from the lambda; the forms with
  // an explicit KType provider (a Function0) take it from the caller. A last argument of type Promise is
  // handed in by the host, as in Expo. The host here runs both kinds on the calling thread.
  fun Function(name: String, body: () -> Any?) = register(name, emptyList()) { body() }

  fun <P0, R> Function(name: String, t0: JvmFunction0<KType>, body: (P0) -> R) =
    register(name, listOf({ t0.invoke() })) { a -> body(a[0] as P0) }

  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) =
    register(name, listOf({ typeOf<P0>() })) { a -> body(a[0] as P0) }

  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) =
    register(name, listOf({ typeOf<P0>() }, { typeOf<P1>() })) { a -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> Function(
    name: String,
    noinline body: (P0, P1, P2) -> R,
  ) = register(name, listOf({ typeOf<P0>() }, { typeOf<P1>() }, { typeOf<P2>() })) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R,
  ) = register(name, listOf({ typeOf<P0>() }, { typeOf<P1>() }, { typeOf<P2>() }, { typeOf<P3>() })) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> Function(
    name: String,
    noinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(
    name,
    listOf({ typeOf<P0>() }, { typeOf<P1>() }, { typeOf<P2>() }, { typeOf<P3>() }, { typeOf<P4>() }),
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4) }

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> Function(
    name: String,
    noinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = register(
    name,
    listOf(
      { typeOf<P0>() }, { typeOf<P1>() }, { typeOf<P2>() },
      { typeOf<P3>() }, { typeOf<P4>() }, { typeOf<P5>() },
    ),
  ) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5) }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun <P0, R> AsyncFunction(name: String, t0: JvmFunction0<KType>, body: (P0) -> R) = Function(name, t0, body)

  fun <P0, R> AsyncFunction(name: String, t0: JvmFunction0<KType>, body: (P0, Promise) -> R) =
    register(name, listOf({ t0.invoke() }, { typeOf<Promise>() })) { a -> body(a[0] as P0, a[1] as Promise) }

  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    Function(name, body)

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    Function(name, body)

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> R,
  ) = Function(name, body)
}
