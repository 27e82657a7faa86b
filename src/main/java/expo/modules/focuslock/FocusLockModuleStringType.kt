package expo.modules.focuslock

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type hint supplying the non-null `String` type for a module async function. */
internal object FocusLockModuleStringType : Function0<KType> {
  /**
   * Non-null here, unlike the `String?` hint in FocusLockModuleNullableStringType.
   */
  override fun invoke(): KType = typeOf<String>()
}
