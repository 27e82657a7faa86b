/*
 * Checks the functions the module exposes to its host. Each test calls them by name through
 * ModuleHost and reads the results as maps or lists. It then checks the events captured by the
 * base class and the values the module keeps in FocusStateStore and FocusAuthStore. Sessions start
 * in shield mode with one selected app. The one test that needs time to pass instruments the
 * module's package, so that ShadowSystemClock moves the clock the module reads.
 */
package expo.modules.focuslock

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Issue 3: the module's definition joins jobs 1, 2, 3, 8 and 16 to the host, and the rules under them. */
class ModuleStartTest : FocusTestBase() {
  @Suppress("UNCHECKED_CAST")
  private fun status() = host.call("getFocusStatus") as Map<String, Any?>

  private fun startShield(planId: String? = null, minutes: Double = 25.0) {
    grantOverlay()
    selectApps("shield", "com.example.video")
    host.call("startSession", minutes, planId, "shield", null)
  }

  /**
   * Reduces the captured events to their state values, in arrival order.
   */
  private fun states() = events.map { it["state"] }

  @Test
  fun job1_statusConstantAndEventsReachTheHost() {
    assertEquals(false, status()["active"])
    assertTrue((host.constant("deviceName") as String).isNotBlank())

    startShield()
    val s = status()
    assertEquals(true, s["active"])
    assertEquals("active", s["session_state"])
    assertEquals("shield", s["mode"])
    // start_at and end_at are in seconds, so a 25-minute session spans 25*60 = 1500.
    assertEquals(1500L, (s["end_at"] as Long) - (s["start_at"] as Long))

    // Events sent from the companion go through the instance that OnCreate set.
    FocusLockModule.emitStarted()
    assertEquals(listOf("started"), states())
    // Once the host is destroyed, emitStarted from the companion reaches no listener, so the event
    // count stays at 1.
    host.destroy()
    FocusLockModule.emitStarted()
    assertEquals(1, events.size)
  }

  @Test
  fun job2_launchableAppIsListedAndSelectionReadsBack() {
    val pm = shadowOf(app.packageManager)
    // Gives each package a launcher activity and an icon. The FLAG_SYSTEM package must be left out
    // of the listing, leaving only the video app.
    fun install(pkg: String, flags: Int) {
      val info = PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags; name = pkg }
      }
      pm.installPackage(info)
      val launcher = ComponentName(pkg, "$pkg.Main")
      pm.addActivityIfNotPresent(launcher)
      pm.addIntentFilterForActivity(
        launcher,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
      )
      pm.setApplicationIcon(pkg, ColorDrawable(Color.RED))
    }
    install("com.example.video", 0)
    install("com.example.preinstalled", ApplicationInfo.FLAG_SYSTEM)

    @Suppress("UNCHECKED_CAST")
    val apps = host.call("listLaunchableApps") as List<Map<String, Any?>>
    assertEquals(listOf("com.example.video"), apps.map { it["packageName"] })
    // Each entry's id is the package name followed by ":application".
    assertEquals("com.example.video:application", apps[0]["id"])
    assertNotNull(apps[0]["iconUri"])

    // Feeds the listed entry back as JSON, so getSelectedApps must return exactly the listed maps
    // and the block mode becomes allow.
    val picked = JSONObject(apps[0]).toString()
    host.call("saveSelectedApps", "[$picked]", "allow")
    assertEquals(apps, host.call("getSelectedApps"))
    assertEquals("allow", host.call("getBlockMode"))
  }

  @Test
  fun job3_permissionsFollowTheSystemAndSettingsScreensOpen() {
    @Suppress("UNCHECKED_CAST")
    fun perms() = host.call("getPermissions") as Map<String, Any?>
    grantOverlay(false)
    val appOps = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    fun usageAccess(mode: Int) =
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    usageAccess(AppOpsManager.MODE_IGNORED)
    // The OEM auto-start op (10008) reads as unknown, so the user's confirmation decides.
    shadowOf(appOps).setMode(10008, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    // All three read false with overlay denied, usage stats ignored and the auto-start op at
    // default. auto_start turns true here only after markAutoStartConfirmed.
    val before = perms()
    assertEquals(false, before["overlay"])
    assertEquals(false, before["usage_access"])
    assertEquals(false, before["auto_start"])

    grantOverlay()
    usageAccess(AppOpsManager.MODE_ALLOWED)
    host.call("markAutoStartConfirmed")
    val after = perms()
    assertEquals(true, after["overlay"])
    assertEquals(true, after["usage_access"])
    assertEquals(true, after["auto_start"])

    // Opens the overlay permission screen with a package: URI naming this app.
    host.call("openOverlaySettings")
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.action)
    assertEquals("package:${app.packageName}", started.dataString)
  }

  @Test
  fun job8_pauseResumeStopFromTheCaller() {
    startShield()
    // For this shield session with no plan id, pauseSession returns true and status reports it
    // paused.
    assertEquals(true, host.call("pauseSession", 5.0))
    assertEquals(true, status()["paused"])
    host.call("resumeSession")
    assertEquals("active", status()["session_state"])
    host.call("stopSession", "user_exit")
    assertEquals(false, status()["active"])
    assertNull(FocusStateStore.loadSession(app))
    // Pause, resume and stop each emit exactly one event, in that order, and the final event keeps
    // the reason given to stopSession.
    assertEquals(listOf("paused", "resumed", "ended"), states())
    assertEquals("user_exit", events.last()["reason"])
  }

  // The module reads System.currentTimeMillis(); instrumenting its package puts that on Robolectric's clock.
  @Test
  @Config(instrumentedPackages = ["expo.modules.focuslock"])
  fun expiryEndsAsCompletedAndLeavesTheOnceCompletePayload() {
    // A 1-minute session, with the clock moved 61 s past its start, must read as inactive, be gone
    // from the store and have emitted a completed end.
    startShield(planId = "once_read", minutes = 1.0)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
    assertEquals(false, status()["active"])
    assertNull(FocusStateStore.loadSession(app))
    assertEquals(mapOf("state" to "ended", "reason" to "completed"), events.last())

    @Suppress("UNCHECKED_CAST")
    val done = host.call("consumePendingOnceComplete") as Map<String, Any?>
    assertEquals("once_read", done["planId"])
    assertEquals(1, done["durationMin"])
    assertNull(host.call("consumePendingOnceComplete"))
  }

  @Test
  fun job16_payloadsAreHandedBackOnce() {
    // Each consume call returns its stored value once and null afterwards.
    FocusStateStore.savePendingHonorCertificate(app, JSONObject().put("planId", "session_s1"))
    assertEquals(mapOf("planId" to "session_s1"), host.call("consumePendingHonorCertificate"))
    assertNull(host.call("consumePendingHonorCertificate"))

    // savePendingEntrySource returns null and stores the source with its surrounding spaces
    // trimmed.
    assertNull(host.call("savePendingEntrySource", " overlay "))
    assertEquals("overlay", host.call("consumePendingEntrySource"))
    assertNull(host.call("consumePendingEntrySource"))

    // With no session, only the timer display is kept for the app.
    host.call("saveOverlayDisplayMeta", null, null, null, "countup", 30.0, null)
    // After it is consumed, the timer display falls back to countdown with a minimum of 0.
    assertEquals(mapOf("timer_mode" to "countup", "min_duration_min" to 30), host.call("consumePendingTimerDisplay"))
    assertEquals(mapOf("timer_mode" to "countdown", "min_duration_min" to 0), host.call("consumePendingTimerDisplay"))

    startShield()
    // With a session active, the plan name and partner nickname are kept on it and reported by
    // status.
    host.call("saveOverlayDisplayMeta", "晨读", "小明", "我", null, null, null)
    assertEquals("晨读", status()["plan_name"])
    assertEquals("小明", status()["duo_partner_nickname"])

    // The token is stored trimmed and the base URL as given.
    host.call("setApiAuth", " tok-1 ", "http://127.0.0.1:8787")
    assertEquals("tok-1", FocusAuthStore.getToken(app))
    assertEquals("http://127.0.0.1:8787", FocusAuthStore.getBaseUrl(app))
  }

  @Test
  fun pendingTearOutranksTheStoredSessionUntilCleared() {
    startShield(planId = "once_tear")
    // A pending tear makes status report the session as failed and inactive while it is still
    // stored. Clearing the tear makes status active again.
    FocusStateStore.setPendingOverlayTear(app, FocusStateStore.loadSession(app)!!, "user_exit")
    val torn = status()
    assertEquals(false, torn["active"])
    assertEquals(true, torn["failed"])
    assertEquals("user_exit", torn["end_reason"])
    assertEquals("once_tear", torn["plan_id"])

    host.call("clearPendingOverlayTear")
    assertEquals(true, status()["active"])
  }

  @Test
  fun strictSessionRefusesPauseAndEmptyShieldSelectionIsRejected() {
    grantOverlay()
    try {
      // A shield start with no selected app throws a CodedException and stores no session.
      host.call("startSession", 25.0, null, "shield", null)
      fail("a shield session with no app selected must be rejected")
    } catch (e: CodedException) {
      assertEquals("没有选择需要限制的应用", e.message)
    }
    assertNull(FocusStateStore.loadSession(app))

    // With plan id duo_x, pauseSession returns false, the session stays active and no event is
    // emitted.
    startShield(planId = "duo_x")
    assertEquals(false, host.call("pauseSession", 5.0))
    assertEquals("active", status()["session_state"])
    assertTrue(events.isEmpty())
  }
}
