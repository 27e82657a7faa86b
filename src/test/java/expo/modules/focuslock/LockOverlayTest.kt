/*
 * Drives the lock overlay end to end under Robolectric. Each test grants overlay permission, saves
 * an app selection and starts a session through the module host. It then brings up
 * FocusForegroundService and runs the main looper, so the service's poll of usage events shows or
 * hides the overlay. Assertions read and click the overlay through OverlayManager.overlayView, and
 * check the stored session, the emitted events, and the activities, services and alarms that were
 * started. Looper time drives the polling and the on-screen refresh. Session time, which the
 * module reads from the wall clock, is moved by shifting the stored session back.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowWindowManagerImpl

class LockOverlayTest : FocusTestBase() {
  /**
   * video is the app that shield sessions block and that is brought to the front to cover. notes
   * is the app picked in allow mode, or a non-blocked app that takes the overlay down.
   */
  private val video = "com.example.video"
  private val notes = "com.example.notes"

  /**
   * create() runs onCreate, and startCommand(0, 1) delivers one onStartCommand with start id 1.
   * The notification tap test later sends id 2 through the same controller.
   */
  private fun startService(): ServiceController<FocusForegroundService> =
    Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)

  /**
   * The !! throws when no overlay view exists, so every helper built on it fails at once on a
   * missing overlay. Tests that expect no view read overlayView directly.
   */
  private fun view(): View = OverlayManager.overlayView!!

  private fun text(id: Int): String = view().findViewById<TextView>(id).text.toString()

  private fun click(id: Int) = assertTrue(view().findViewById<View>(id).performClick())

  /** A shield session with its blocked app in front, the poll covering it. */
  private fun shieldOverlay(): ServiceController<FocusForegroundService> {
    grantOverlay()
    selectApps("shield", video)
    host.call("startSession", 25.0, null, "shield", null)
    val service = startService()
    bringToFront(video)
    idleFor(200)
    return service
  }

  /**
   * The module reads System.currentTimeMillis, which Robolectric leaves on the wall clock for
   * non-framework classes, so time passes by moving the stored session back.
   */
  private fun ageSession(sec: Long) {
    val s = FocusStateStore.loadSession(app)!!
    FocusStateStore.saveSession(app, s.copy(startAt = s.startAt - sec, endAt = s.endAt - sec))
  }

  /**
   * Splits the countdown text as minutes:seconds, so "24:59" gives 24*60+59 = 1499 seconds. Text
   * without exactly that shape throws while indexing or parsing.
   */
  private fun clockSec(): Int =
    text(R.id.focus_overlay_countdown).split(":").let { it[0].toInt() * 60 + it[1].toInt() }

  /**
   * Installs a labelled package with a launcher activity so it can appear in the overlay's
   * allow-list grid. The label passed here is what the grid cell shows.
   */
  private fun installLauncherApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(
      PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
      },
    )
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  @Test
  fun allowModeReleasesToPickedAppAndRelocksOnRealLeave() {
    grantOverlay()
    installLauncherApp(notes, "Notes")
    val dialer = "com.example.dialer"
    // Makes an app answer ACTION_DIAL. The test expects the module to count that app as allowed in
    // the foreground, even though only notes was picked.
    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(Intent.ACTION_DIAL),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = dialer; name = "$dialer.Dial" } },
    )
    selectApps("allow", notes)
    host.call("startSession", 25.0, null, "allow", null)
    startService()
    idleFor(200)
    assertTrue(OverlayManager.isShowing())
    assertTrue(FocusLockEngine.isForegroundAllowed(app, dialer))

    click(R.id.focus_overlay_whitelist)
    val grid = view().findViewById<GridLayout>(R.id.focus_overlay_sheet_grid)
    // The grid fills off the main thread, so this waits for up to 100 rounds of a 10 ms sleep plus
    // a looper drain. Rounds after the first cell appears do nothing.
    repeat(100) { if (grid.childCount == 0) { Thread.sleep(10); idle() } }
    assertEquals(1, grid.childCount)
    val cell = grid.getChildAt(0)
    assertEquals("Notes", cell.findViewById<TextView>(R.id.focus_whitelist_app_name).text.toString())
    // Forgets earlier launches, so nextStartedActivity below is the launch caused by the cell
    // click.
    shadowOf(app).clearNextStartedActivities()
    assertTrue(cell.performClick())
    // Picking an app records it as released and hides the overlay, while the view itself stays in
    // place.
    assertEquals(notes, OverlayManager.getReleasedWhitelistPackage())
    assertFalse(OverlayManager.isShowing())
    assertNotNull(OverlayManager.overlayView)
    assertEquals(notes, shadowOf(app).nextStartedActivity.component?.packageName)

    // Moving to the released app and then to the dialer keeps the overlay hidden. Only the blocked
    // video app coming to the front shows it again, and that also clears the released package.
    bringToFront(notes)
    idleFor(300)
    bringToFront(dialer) // essential: never counts as leaving
    idleFor(1000)
    assertFalse(OverlayManager.isShowing())
    bringToFront(video)
    idleFor(500)
    assertTrue(OverlayManager.isShowing())
    assertNull(OverlayManager.getReleasedWhitelistPackage())
  }

  @Test
  fun countdownOverlayShowsTitleKindAndTickingClockAndNotificationPinsIt() {
    val service = shieldOverlay()
    // The first argument is the plan title. The five nulls leave the other display fields unset.
    host.call("saveOverlayDisplayMeta", "Deep work", null, null, null, null, null)
    idleFor(1000)
    assertEquals("Deep work", text(R.id.focus_overlay_title))
    val kind = app.getString(R.string.focus_overlay_kind_instant)
    // The subtitle combines the instant-kind label with the 25 minutes passed to startSession.
    assertEquals(app.getString(R.string.focus_overlay_subtitle_duration, kind, 25), text(R.id.focus_overlay_subtitle))
    assertEquals(app.getString(R.string.focus_overlay_countdown_label), text(R.id.focus_overlay_countdown_label))
    val before = clockSec()
    // A fresh 25-minute session must show between 1440 and 1500 seconds.
    assertTrue("$before", before in 24 * 60..25 * 60)
    // Moving start and end back 60 s makes the module see a minute gone, so the clock must drop by
    // at least 60.
    ageSession(60)
    idleFor(1000)
    assertTrue(clockSec() <= before - 60)

    // A non-blocked app in front takes the overlay down.
    bringToFront(notes)
    idleFor(200)
    assertFalse(OverlayManager.isShowing())
    // The user taps the ongoing notification.
    val tap = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
    // The ongoing notification's content intent is a service intent carrying ACTION_SHOW_OVERLAY.
    // Replaying it must bring the overlay back even though a non-blocked app is in front.
    assertEquals(FocusForegroundService.ACTION_SHOW_OVERLAY, tap.action)
    service.withIntent(tap).startCommand(0, 2)
    idleFor(500)
    assertTrue(OverlayManager.isShowing())
  }

  @Test
  fun tearNeedsTheExactTextAndCountupPastMinimumCompletes() {
    val first = shieldOverlay()
    click(R.id.focus_overlay_stop)
    val confirm = view().findViewById<TextView>(R.id.focus_overlay_sheet_tear_confirm)
    val input = view().findViewById<EditText>(R.id.focus_overlay_sheet_tear_input)
    assertEquals(View.VISIBLE, view().findViewById<View>(R.id.focus_overlay_sheet_tear_input_section).visibility)
    assertFalse(confirm.isEnabled)
    val required = app.getString(R.string.focus_overlay_tear_confirm_required_text)
    // With one character missing, confirm stays disabled, and a click on it leaves the session
    // stored.
    input.setText(required.dropLast(1))
    confirm.performClick()
    assertNotNull(FocusStateStore.loadSession(app))
    input.setText(required)
    assertTrue(confirm.isEnabled)
    // With the exact text, confirm is enabled. Clicking it fails the session as user_exit, emits a
    // failed event marked from_overlay, and removes the view.
    confirm.performClick()
    val status = host.call("getFocusStatus") as Map<*, *>
    assertEquals(true, status["failed"])
    assertEquals("user_exit", status["end_reason"])
    assertEquals(mapOf("state" to "failed", "reason" to "user_exit", "from_overlay" to true), events.last())
    assertNull(OverlayManager.overlayView)

    // The first service is destroyed before a second shield session and service are built.
    first.destroy()
    shieldOverlay()
    // Countup with a 1-minute minimum. Before 60 s have passed the stop button reads as tear.
    // After the session is aged 61 s it reads as complete.
    FocusStateStore.saveOverlayDisplayMeta(app, null, null, null, timerMode = "countup", minDurationMin = 1)
    idleFor(1000)
    assertEquals(app.getString(R.string.focus_overlay_tear), text(R.id.focus_overlay_stop))
    ageSession(61)
    idleFor(1000)
    assertEquals(app.getString(R.string.focus_overlay_complete), text(R.id.focus_overlay_stop))
    click(R.id.focus_overlay_stop)
    // Past the minimum, the sheet hides the text input, and confirming ends the session as
    // completed instead of failed. This clears both the store and the view.
    assertEquals(View.GONE, view().findViewById<View>(R.id.focus_overlay_sheet_tear_input_section).visibility)
    view().findViewById<View>(R.id.focus_overlay_sheet_tear_confirm).performClick()
    assertEquals(mapOf("state" to "ended", "reason" to "completed"), events.last())
    assertNull(FocusStateStore.loadSession(app))
    assertNull(OverlayManager.overlayView)
  }

  @Test
  fun watchdogRestoresServiceAndServiceKeepsOverlayAlive() {
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    grantOverlay()
    selectApps("shield", video)
    host.call("startSession", 25.0, null, "shield", null)
    // Clearing started services leaves the watchdog alarm as the only way the service gets
    // started.
    shadowOf(app).clearStartedServices() // the service never came up
    val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // Picks the broadcast alarm whose intent carries ACTION_RESTORE. first throws if none was
    // scheduled.
    val restore = alarms.scheduledAlarms.first {
      shadowOf(it.operation).isBroadcast && shadowOf(it.operation).savedIntent.action == SessionWatchdog.ACTION_RESTORE
    }
    alarms.fireAlarm(restore)
    idle()
    assertEquals(FocusForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)

    val service = startService()
    bringToFront(video)
    idleFor(200)

    val before = view()
    // On ACTION_USER_PRESENT the overlay is rebuilt as a new view instance and is showing again.
    app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
    idleFor(400)
    assertNotSame(before, view())
    assertTrue(OverlayManager.isShowing())

    // Revoking overlay permission must be noticed within 500 ms of looper time. It must emit
    // overlay_permission_lost exactly once and drop the view.
    grantOverlay(false)
    idleFor(500)
    assertEquals(1, events.count { it["state"] == "overlay_permission_lost" })
    assertNull(OverlayManager.overlayView)

    shadowOf(app).clearStartedServices()
    // Removing the task must start FocusForegroundService again.
    service.get().onTaskRemoved(null)
    assertEquals(FocusForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
  }

  @Test
  fun overlayStaysOffWhileUiIsSuppressed() {
    shieldOverlay()
    // While UI is suppressed, even a direct show() builds no view. Clearing the flag lets the
    // running poll show the overlay again within 200 ms.
    OverlayManager.setUiSuppressed(app, true)
    idleFor(300)
    OverlayManager.show(app)
    assertNull(OverlayManager.overlayView)
    OverlayManager.clearUiSuppressed()
    idleFor(200)
    assertTrue(OverlayManager.isShowing())
  }

  @Test
  fun missingUsageAccessAsksForItFromTheOverlay() {
    // Usage access is denied through AppOps. In allow mode the overlay still shows right after
    // startSession, with its sheet visible, and the sheet's confirm button opens the usage-access
    // settings screen.
    val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
    appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
    grantOverlay()
    selectApps("allow", notes)
    host.call("startSession", 25.0, null, "allow", null)
    idle()
    assertTrue(OverlayManager.isShowing())
    assertEquals(View.VISIBLE, view().findViewById<View>(R.id.focus_overlay_sheet).visibility)
    shadowOf(app).clearNextStartedActivities()
    click(R.id.focus_overlay_sheet_tear_confirm)
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun hideRemovesAnOverlayAddedBeforeItsFirstFrame() {
    // The shadow window manager records the views added to it. An empty list after idle means the
    // window added by startSession was removed again by stopSession.
    val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
    grantOverlay()
    selectApps("allow", notes)
    // Both in one main-thread message: the window is added but not attached until its first frame.
    host.call("startSession", 25.0, null, "allow", null)
    FocusLockEngine.stopSession(app, "user_exit", openApp = false)
    idle()
    assertEquals(emptyList<View>(), windows.views)
  }
}
