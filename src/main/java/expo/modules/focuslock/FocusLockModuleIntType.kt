package expo.modules.focuslock

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type hint supplying the `Int` type for a module promise-based async function. */
internal object FocusLockModuleIntType : Function0<KType> {
  /**
   * Non-null Int; `typeOf<Int?>()` would yield a different KType.
   */
  override fun invoke(): KType = typeOf<Int>()
}
