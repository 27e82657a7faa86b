package expo.modules.focuslock

import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The module in its host, as the app would use it: run with `mvn -B -q -Pexample test`.
 * Robolectric plays Android; ModuleHost (stubs/) plays Expo's runtime.
 */
@RunWith(RobolectricTestRunner::class)
class FocusLockExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    val host = ModuleHost(app) { name, body -> events += name to body }
    host.install(FocusLockModule())
    println("device name: ${host.constant("deviceName")}")

    // The user grants the overlay permission in the system settings.
    ShadowSettings.setCanDrawOverlays(true)
    println("permissions: ${host.call("getPermissions")}")

    host.call(
      "saveSelectedApps",
      """[{"packageName":"com.example.video","name":"Video"},{"packageName":"com.example.game","name":"Game"}]""",
      "shield",
    )
    println("selected apps: ${host.call("getSelectedApps")}")

    host.call("startSession", 25.0, null, "shield", null)
    shadowOf(android.os.Looper.getMainLooper()).idle()
    println("status: ${host.call("getFocusStatus")}")

    host.call("stopSession", "user_exit")
    shadowOf(android.os.Looper.getMainLooper()).idle()
    println("focus-state events: $events")
    println("status after stop: ${host.call("getFocusStatus")}")
    host.destroy()
  }
}
