/*
 * Drives the cycle guard through the module host under Robolectric, with one plan that allows the
 * video app one minute per local day. Usage-stats events stamped before now supply its foreground
 * time. Each test calls checkCycleGuard, then checks the session status, the scheduled alarms or
 * the attached windows. A spent quota starts a session for the plan ending at the next local
 * midnight, and its overlay stays up until a launcher resumes. An unspent quota arms two alarms,
 * and a session already running is left alone.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowWindowManagerImpl

class CycleGuardTest : FocusTestBase() {
  private val video = "com.example.video"

  // The engine reads the real wall clock: a zone where it is now noon keeps "today" hours long.
  @Before
  fun noonZone() {
    // The offset is twelve hours minus the UTC time of day. At 18:00 UTC it is minus six hours, so
    // local time reads 12:00.
    TimeZone.setDefault(SimpleTimeZone((12 * 3_600_000L - System.currentTimeMillis() % 86_400_000L).toInt(), "noon"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    grantOverlay()
    host.call("updatePlan", """{"id":"cycle_x","apps":["$video"],"limit_min":1}""")
  }

  /**
   * A usage-stats event [agoMs] before now. Stamped in the past: the shadow's queryEvents leaves out
   * events at its end time, so one stamped "now" is unseen by a query in the same millisecond.
   */
  private fun event(pkg: String, agoMs: Long, type: Int = UsageEvents.Event.ACTIVITY_RESUMED) =
    shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
      .addEvent(pkg, System.currentTimeMillis() - agoMs, type)

  /** [video] in front from [fromAgo] until [toAgo] before now. */
  private fun used(fromAgo: Long, toAgo: Long) {
    event(video, fromAgo)
    event(video, toAgo, UsageEvents.Event.ACTIVITY_PAUSED)
  }

  private fun status() = host.call("getFocusStatus") as Map<*, *>

  /**
   * Only alarms whose saved intent carries the cycle-check action are kept, whether armed through
   * the alarm clock or the backup broadcast.
   */
  private fun cycleAlarms() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    .scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == CycleGuardRunner.ACTION_CYCLE_CHECK }

  @Test
  fun quotaSpentLocksAppUntilMidnightAndHomeLeavesOnceLauncherIsInFront() {
    // That is 120 s of use against the 60 s allowance. The resume 1 s ago has no pause after it,
    // so the app is still in front.
    used(fromAgo = 180_000, toAgo = 60_000)
    event(video, agoMs = 1_000)
    host.call("checkCycleGuard")

    // This builds the same next local midnight the runner computes, and status reports end_at in
    // seconds.
    val midnight = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
      add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis
    assertEquals("cycle_x", status()["plan_id"])
    assertEquals(midnight / 1000, status()["end_at"])
    idle()
    assertTrue(CycleGuardOverlay.isShowing()) // the app is in front: covered at once
    // The running service and its polling must keep the cycle overlay up rather than the session
    // overlay.
    Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)
    idleFor(200)
    assertTrue(CycleGuardOverlay.isShowing())
    assertFalse(OverlayManager.isShowing())

    val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
    // The home button is looked up in whichever attached window holds it.
    wm.views.firstNotNullOf { it.findViewById<View>(R.id.cycle_guard_overlay_home) }.performClick()
    assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    assertTrue(CycleGuardOverlay.isShowing()) // stays until a launcher is really in front
    idleFor(200)
    assertTrue(CycleGuardOverlay.isShowing())

    // Registering a HOME filter makes this package resolve as a launcher. The pause and resume
    // events then put it in front.
    val launcher = ComponentName("com.example.launcher", "com.example.launcher.Home")
    shadowOf(app.packageManager).apply {
      addActivityIfNotPresent(launcher)
      addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
    }
    event(video, agoMs = 2, UsageEvents.Event.ACTIVITY_PAUSED)
    event(launcher.packageName, agoMs = 1)
    idleFor(200)
    assertFalse(CycleGuardOverlay.isShowing())
  }

  @Test
  fun stopSessionTakesTheCycleOverlayDownThoughTheServiceIsGone() {
    used(fromAgo = 180_000, toAgo = 60_000)
    event(video, agoMs = 1_000)
    host.call("checkCycleGuard")
    idle()
    assertTrue(CycleGuardOverlay.isShowing())
    val service = Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)
    // The session stops while the service still lives and is destroyed only afterwards. After
    // idling, neither overlay may leave a window.
    host.call("stopSession", "user_exit")
    service.destroy()
    idle()
    assertTrue(Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views.isEmpty())
  }

  @Test
  fun underQuotaArmsNextCheckAndOtherSessionIsLeftAlone() {
    // 30 s used leaves 30 s, which is raised to the 60 s floor. Midnight is about twelve hours
    // off, so the trigger is the call time plus 60 s.
    used(fromAgo = 90_000, toAgo = 60_000)
    val before = System.currentTimeMillis()
    host.call("checkCycleGuard")
    assertEquals(false, status()["active"])
    // 30 s left, floored to a minute
    val next = cycleAlarms().map { it.triggerAtTime }
    assertEquals(2, next.size) // alarm clock and backup broadcast
    next.forEach { assertTrue(it in before + 60_000..System.currentTimeMillis() + 60_000) }

    selectApps("shield", "com.example.notes")
    host.call("startSession", 25.0, null, "shield", null)
    // 30 s plus 49 s gives 79 s.
    used(fromAgo = 50_000, toAgo = 1_000) // 79 s in all: over the quota
    host.call("checkCycleGuard")
    // Because the shield session is running, no lock starts, and the plan's apps do not overwrite
    // its block config.
    assertNull(status()["plan_id"])
    assertEquals(setOf("com.example.notes"), FocusStateStore.getBlockPackages(app))
  }
}
