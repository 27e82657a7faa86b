package expo.modules.focuslock

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type hint supplying the nullable `String` type for a module promise-based async function. */
internal object FocusLockModuleNullableStringType : Function0<KType> {
  /**
   * The nullable `String?` hint; a non-null one would be a different KType.
   */
  override fun invoke(): KType = typeOf<String?>()
}
