/*
 * Drives the focus-lock module through its host bridge against a seeded local HTTP server. It
 * covers duo and classroom pushes, the duo-wait notification, the classroom exit sheets on the
 * overlay, a scheduled window whose start merges the server's activation and whose end is
 * reported, a delayed solo start, and the API client's request rules. Each test starts a fresh
 * server on a free port and points the module's auth at it first. Network work finishes on the
 * module's executors and posts back to the paused main looper, so waits go through await, which
 * sleeps and idles in turns. Alarms are fired by hand after Robolectric's clock is moved to their
 * trigger time.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import focusapi.FocusApiStubServer
import java.net.InetSocketAddress
import java.nio.file.Paths
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSystem

/**
 * Duo and classroom flows, server activation and the API client against stubs/focusapi.
 * The module's package is instrumented so that its System.currentTimeMillis is Robolectric's clock.
 */
@Config(instrumentedPackages = ["expo.modules.focuslock"])
class ServerFlowsTest : FocusTestBase() {
  /**
   * Started anew for each test; its seeded records answer the module's calls, and windowCompleted
   * and startedReports read back what the module sent.
   */
  private lateinit var server: FocusApiStubServer

  @Before
  fun startServer() {
    // Port 0 lets the system pick a free port; the port actually bound is read back and given to
    // setApiAuth, so this test's requests reach this instance.
    server = FocusApiStubServer.start(0, Paths.get("stubs/focusapi/seed.txt"))
    host.call("setApiAuth", "dev-token", "http://127.0.0.1:${server.port()}")
  }

  /**
   * Stopped after each test, so the next test binds its own server.
   */
  @After
  fun stopServer() = server.stop()

  @Test
  fun duoPushEndsOnlyTheMatchingSession() {
    selectApps("shield", "com.example.video")
    host.call("startSession", 25.0, "duo_abc", "shield", null)
    // The push's last argument must match the session's duo id ("abc" from "duo_abc"); "other"
    // leaves the session running.
    host.call("handleDuoPush", "duo_breach", "other")
    assertNotNull(FocusStateStore.loadSession(app))
    host.call("handleDuoPush", "duo_breach", "abc")
    assertNull(FocusStateStore.loadSession(app))
    assertTrue(events.contains(mapOf("state" to "failed", "reason" to "partner_breach")))

    // A partner completion ends this user's session as failed too; only the reason differs from a
    // breach.
    host.call("startSession", 25.0, "duo_abc", "shield", null)
    host.call("handleDuoPush", "duo_complete", "abc")
    assertNull(FocusStateStore.loadSession(app))
    assertTrue(events.contains(mapOf("state" to "failed", "reason" to "partner_complete")))
  }

  @Test
  fun duoWaitNotificationShowsCodeAndHidesAtExpiryOrOnStart() {
    // Expiry goes in as seconds in a Double: with the clock at 1_000_000 ms this gives 1000 + 60 =
    // 1060, so idling 61 s passes it by one second.
    host.call("showDuoWait", (now() / 1000 + 60).toDouble(), "INV123")
    assertTrue(duoWaitText()!!.contains("INV123"))
    idleFor(61_000)
    assertNull(duoWaitText())

    // A 600 s expiry is far enough away that only the session start can take the notification down
    // here.
    host.call("showDuoWait", (now() / 1000 + 600).toDouble(), "INV123")
    assertNotNull(duoWaitText())
    selectApps("shield", "com.example.video")
    host.call("startSession", 25.0, "duo_abc", "shield", null)
    assertNull(duoWaitText())
  }

  @Test
  fun classroomPushTearsDownOnlyItsClassroom() {
    selectApps("shield", "com.example.video")
    host.call("setOrgClassroomSession", "org1", "c1", true)
    host.call("startSession", 45.0, "org_cls_c1", "shield", null)
    // A push naming classroom c9 leaves the c1 session running; only the matching classroom id
    // ends it.
    host.call("handleOrgClassroomPush", "org_classroom_end", "c9")
    assertNotNull(FocusStateStore.loadSession(app))
    host.call("handleOrgClassroomPush", "org_classroom_end", "c1")
    assertNull(FocusStateStore.loadSession(app))
    assertEquals("org_classroom_end", events.last()["state"])

    host.call("startSession", 45.0, "org_cls_c1", "shield", null)
    // An approved exit also ends the session, but emits a different state than a classroom end.
    host.call("handleOrgClassroomPush", "org_classroom_exit_approved", "c1")
    assertNull(FocusStateStore.loadSession(app))
    assertEquals("org_exit_approved", events.last()["state"])
  }

  @Test
  fun overlayExitFromClassroomWithoutExitFilesRequestThenFindsItPending() {
    // With allowExit false, pressing stop leads to filing an exit request rather than leaving.
    openClassroomOverlay("org2", "c2", allowExit = false)
    click(R.id.focus_overlay_stop)
    // The precheck's loading sheet has the same title: wait for the confirm's message.
    awaitSheet { _, message -> message == app.getString(R.string.focus_overlay_org_exit_confirm_message) }
    click(R.id.focus_overlay_sheet_tear_confirm)
    awaitSheet { _, message -> message.startsWith("退出申请已提交") }
    // The confirm button stays visible on the sheet that reports the filed request.
    assertEquals(View.VISIBLE, OverlayManager.overlayView!!.findViewById<View>(R.id.focus_overlay_sheet_tear_confirm).visibility)
    click(R.id.focus_overlay_stop)
    // A second stop press finds the request under review ("审核中").
    awaitSheet { _, message -> message.contains("审核中") }
    // A later confirm after the loading and info sheets shows both of its buttons again.
    click(R.id.focus_overlay_vpn)
    for (id in listOf(R.id.focus_overlay_sheet_tear_confirm, R.id.focus_overlay_sheet_tear_cancel)) {
      assertEquals(View.VISIBLE, OverlayManager.overlayView!!.findViewById<View>(id).visibility)
    }
    // Filing the request and finding it pending leave the session running.
    assertNotNull(FocusStateStore.loadSession(app))
  }

  @Test
  fun overlayExitLeavesClassroomThatAllowsItAndEndsEndedOne() {
    // With allowExit true, pressing stop offers to leave the classroom.
    openClassroomOverlay("org1", "c1", allowExit = true)
    click(R.id.focus_overlay_stop)
    awaitSheet { title, _ -> title == app.getString(R.string.focus_overlay_org_leave_confirm_title) }
    click(R.id.focus_overlay_sheet_tear_confirm)
    // Leaving waits on the server, so the session clears only after the response is posted back to
    // the main looper.
    await("leave") { FocusStateStore.loadSession(app) == null }
    assertEquals("org_exit_approved", events.last()["state"])

    // The seeded server reports c3 as ended, so the stop press alone, with no confirm click, ends
    // the session.
    openClassroomOverlay("org3", "c3", allowExit = true)
    click(R.id.focus_overlay_stop)
    await("ended classroom") { FocusStateStore.loadSession(app) == null }
    assertEquals("org_classroom_end", events.last()["state"])
  }

  @Test
  fun scheduledWindowMergesServerActivationAndFlushReportsItsEnd() {
    grantOverlay()
    // Lets the plan's start and end be set as exact alarms, which fireBroadcastAlarm then looks
    // up.
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    val cal = Calendar.getInstance().apply { timeInMillis = now() }
    // Start is two minutes from now, in minutes since midnight: at 23:59 this is (1439 + 2) % 1440
    // = 1, and the end (1 + 60) % 1440 = 61.
    val startMin = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE) + 2) % 1440
    val plan = JSONObject().put("id", "session_s1").put("name", "本地名").put("mode", "shield")
      .put("start", startMin).put("end", (startMin + 60) % 1440).put("apps", JSONArray().put("com.example.video"))
    // The plan's own name is "本地名"; the wait below passes only once the activation's title
    // replaces it.
    assertEquals(true, host.call("updatePlan", plan.toString()))
    fireBroadcastAlarm(ScheduleAlarmRegistry.ACTION_SCHEDULED_START)

    await("activation merged") { FocusStateStore.loadSession(app)?.displayTitle == "晨读共修" }
    val session = FocusStateStore.loadSession(app)!!
    // Record id, strict mode and the duo fields come from the server's activation; the plan JSON
    // carries none of them.
    assertEquals("rec-1001", session.recordId)
    assertTrue(session.strictMode)
    assertEquals("duo", session.duoParticipationMode)
    assertEquals("s1", session.duoSessionId)

    fireBroadcastAlarm(ScheduleAlarmRegistry.ACTION_SCHEDULED_END)
    // Firing the end alarm queues s1 for completion; nothing is sent until a flush.
    assertEquals("s1", host.call("peekPendingCompleteSessionId"))
    // A refused call keeps the id: the client's one worker answers a later probe only after it.
    host.call("setApiAuth", "wrong-token", "http://127.0.0.1:${server.port()}")
    host.call("flushPendingCompletion")
    val refused = CountDownLatch(1)
    // The callback runs although this call is refused as well; only its place behind the flush
    // matters, and 5 s bounds the wait.
    FocusApiClient.completeScheduledWindowAsync(app, "s2") { refused.countDown() }
    assertTrue(refused.await(5, TimeUnit.SECONDS))
    assertEquals("s1", host.call("peekPendingCompleteSessionId"))
    // The server never saw s1 completed, matching the id still pending.
    assertFalse(server.windowCompleted("s1"))

    host.call("setApiAuth", "dev-token", "http://127.0.0.1:${server.port()}")
    host.call("flushPendingCompletion")
    // Once the completion is sent, the pending id reads back as an empty string.
    await("flush") { host.call("peekPendingCompleteSessionId") == "" }
    assertTrue(server.windowCompleted("s1"))
  }

  @Test
  fun delayedSoloStartReportsToServer() {
    grantOverlay()
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // A one-minute delay, matching startAtMs of now plus 60_000 ms.
    val payload = mapOf(
      "planId" to "once_7", "durationMinutes" to 30.0, "mode" to "allow",
      "startAtMs" to (now() + 60_000).toDouble(), "timerMode" to "countdown",
      "minDurationMin" to 0.0, "delayMinutes" to 1.0, "entrySource" to "quick_task_delayed",
    )
    assertEquals(true, host.call("scheduleDelayedStart", payload))
    // The alarm sits 60 s ahead; fireBroadcastAlarm moves the clock there before firing it.
    fireBroadcastAlarm(DelayedQuickStart.ACTION)
    assertEquals("once_7", FocusStateStore.loadSession(app)?.planId)
    // The report is sent asynchronously; single() also fails unless exactly one arrived.
    await("report") { server.startedReports().isNotEmpty() }
    val body = JSONObject(server.startedReports().single())
    assertEquals("delayed_solo_start", body.getString("scene"))
    assertEquals("once_7", body.getString("plan_id"))
  }

  @Test
  fun clientSkipsWithoutTokenReadsBlankBodyAndFailures() {
    // A probe answering 200 with an empty body, counting the requests that reach it.
    val hits = AtomicInteger()
    // Port 0 picks a free port; a backlog of 0 takes the system default.
    val probe = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    probe.createContext("/") { ex ->
      hits.incrementAndGet()
      // A length of -1 sends the headers with no body, the blank-body case.
      ex.sendResponseHeaders(200, -1)
      ex.close()
    }
    probe.start()
    try {
      val probeUrl = "http://127.0.0.1:${probe.address.port}"
      // Without a token the client answers not-ok before sending, so the probe counts no hit.
      host.call("setApiAuth", null, probeUrl)
      assertFalse(FocusApiClient.activateScheduled(app, "s1").ok)
      assertEquals(0, hits.get())
      host.call("setApiAuth", "dev-token", probeUrl)
      // With a token, a 200 with an empty body counts as ok, and exactly one request was made.
      assertTrue(FocusApiClient.activateScheduled(app, "s1").ok)
      assertEquals(1, hits.get())
    } finally {
      // Stops the probe even when an assertion above fails.
      probe.stop(0)
    }

    host.call("setApiAuth", "dev-token", "http://127.0.0.1:${server.port()}")
    // An id the seeded server doesn't know gives not-ok.
    assertFalse(FocusApiClient.activateScheduled(app, "unknown").ok)
    val ended = FocusApiClient.fetchActiveClassroom(app, "org5", "c5")
    // c5 answers as ended and c6 as active with exit allowed, both from the seeded records.
    assertTrue(ended.ok && ended.ended)
    val active = FocusApiClient.fetchActiveClassroom(app, "org5", "c6")
    assertTrue(active.ok && !active.ended && active.allowExit)
  }

  /**
   * Robolectric's clock, which the instrumented module package also reads.
   */
  private fun now() = ShadowSystem.currentTimeMillis()

  private fun duoWaitText(): String? {
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Looks up the active notification with id 9102, whose text the duo-wait test checks; none
    // gives null.
    return nm.activeNotifications.firstOrNull { it.id == 9102 }
      ?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
  }

  /**
   * Starts a 45-minute classroom session for these ids and shows the overlay directly, asserting
   * it is up before any press.
   */
  private fun openClassroomOverlay(orgId: String, classroomId: String, allowExit: Boolean) {
    grantOverlay()
    selectApps("shield", "com.example.video")
    host.call("setOrgClassroomSession", orgId, classroomId, allowExit)
    host.call("startSession", 45.0, "org_cls_$classroomId", "shield", null)
    OverlayManager.show(app)
    idle()
    assertTrue(OverlayManager.isShowing())
  }

  /**
   * Idling after the click runs whatever the click handler posted to the main looper.
   */
  private fun click(id: Int) {
    OverlayManager.overlayView!!.findViewById<View>(id).performClick()
    idle()
  }

  private fun awaitSheet(cond: (title: String, message: String) -> Boolean) {
    // A missing overlay or view reads as an empty string, so conditions just fail until the sheet
    // appears.
    fun text(id: Int) = OverlayManager.overlayView?.findViewById<TextView>(id)?.text?.toString().orEmpty()
    val title = { text(R.id.focus_overlay_sheet_confirm_title) }
    val message = { text(R.id.focus_overlay_sheet_tear_message) }
    // The detail lambda runs only on timeout, reporting the sheet's current title and message.
    await("sheet", { "sheet shows: ${title()} | ${message()}" }) { cond(title(), message()) }
  }

  /** Requests run on the module's own executors and post back to the paused main looper. */
  private fun await(what: String, detail: () -> String = { "" }, cond: () -> Boolean) {
    // The condition is checked first, so one already true returns at once; otherwise up to 500
    // rounds of 10 ms sleep, about 5 s, each round idling the main looper so posted results land.
    repeat(500) {
      if (cond()) return
      Thread.sleep(10)
      idle()
    }
    fail("timed out waiting for $what ${detail()}")
  }

  private fun fireBroadcastAlarm(action: String) {
    val am = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    // Takes the first scheduled alarm whose PendingIntent is a broadcast with this action; first
    // throws if none matches.
    val alarm = am.scheduledAlarms.first {
      it.operation != null && shadowOf(it.operation).isBroadcast && shadowOf(it.operation).savedIntent.action == action
    }
    // Moves Robolectric's clock to the trigger time before firing, so code reading the time sees
    // the alarm's moment.
    idleFor(alarm.triggerAtTime - now())
    am.fireAlarm(alarm)
    idle()
  }
}
