package expo.modules.focuslock

import android.app.Application
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

/** Android by Robolectric, the module through the stand-in host, and the helpers the jobs share. */
@RunWith(RobolectricTestRunner::class)
abstract class FocusTestBase {
  lateinit var app: Application
  lateinit var host: ModuleHost
  val events = mutableListOf<Map<String, Any?>>()
  private val zone = TimeZone.getDefault()

  @Before
  fun setUpHost() {
    app = RuntimeEnvironment.getApplication()
    // The host app's launcher activity, which the module's notifications and openHome open.
    val launcher = ComponentName(app, "${app.packageName}.MainActivity")
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    host = ModuleHost(app) { _, body -> events += body.orEmpty() }
    host.install(FocusLockModule())
  }

  @After
  fun tearDownHost() {
    // Objects outlive a test in Robolectric's sandbox: end what a test left running.
    FocusLockEngine.stopSession(app, "cleanup", openApp = false)
    OverlayManager.clearUiSuppressed()
    CycleGuardOverlay.hide(app)
    idle()
    host.destroy()
    TimeZone.setDefault(zone)
  }

  fun grantOverlay(granted: Boolean = true) = ShadowSettings.setCanDrawOverlays(granted)

  /** An app comes to the front, as the usage-stats service reports it; [nowMs] is the module's clock. */
  fun bringToFront(pkg: String, eventType: Int = UsageEvents.Event.ACTIVITY_RESUMED, nowMs: Long = System.currentTimeMillis()) {
    val usm = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    shadowOf(usm).addEvent(
      ShadowUsageStatsManager.EventBuilder.buildEvent()
        .setPackage(pkg)
        // The shadow's queryEvents leaves out an event stamped at its window's end.
        .setTimeStamp(nowMs - 1)
        .setEventType(eventType)
        .build(),
    )
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  fun selectApps(mode: String, vararg packages: String) {
    val json = packages.joinToString(",", "[", "]") { "\"$it\"" }
    host.call("saveSelectedApps", json, mode)
  }
}
