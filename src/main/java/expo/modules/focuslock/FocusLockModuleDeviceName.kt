package expo.modules.focuslock

import kotlin.jvm.functions.Function0

/** Resolve block for a module constant holding the device display name. */
internal object FocusLockModuleDeviceName : Function0<Any?> {
  /**
   * Calls resolve() on every invoke; nothing is cached here.
   */
  override fun invoke(): Any? = DeviceDisplayName.resolve()
}
