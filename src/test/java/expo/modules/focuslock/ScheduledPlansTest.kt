/*
 * Runs scheduled plans and the delayed solo start from the alarms the module schedules. Each test
 * sets Robolectric's wall clock and saves plans or a delayed start through the host. It then finds
 * the matching alarm in the shadow AlarmManager and fires it, either by building
 * ScheduledCovenantAlarmActivity with the alarm's intent or by sending its broadcast
 * PendingIntent. Results are read from the stored session, the posted notifications, the events
 * and the alarms left scheduled. Every test runs in UTC with exact alarms allowed and overlay
 * permission granted.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Jobs 10 and 11: scheduled covenant plans and the delayed solo start, run from their alarms.
 * The module's package is instrumented so its System.currentTimeMillis() reads Robolectric's clock.
 */
@Config(instrumentedPackages = ["expo.modules.focuslock"])
class ScheduledPlansTest : FocusTestBase() {
  /**
   * The intent actions that tell the scheduled-start, scheduled-end and delayed-start alarms apart
   * in alarms().
   */
  private val start = ScheduleAlarmRegistry.ACTION_SCHEDULED_START
  private val end = ScheduleAlarmRegistry.ACTION_SCHEDULED_END
  private val delayed = DelayedQuickStart.ACTION

  @Before
  fun setUpClock() {
    // In UTC, plan minutes line up with the wall times built by t(). The base class restores the
    // default zone after each test.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    grantOverlay()
  }

  /** 2025-03-05 is a Wednesday; "03-05T09:00:00" in UTC. */
  private fun t(s: String) = Instant.parse("2025-${s}Z").toEpochMilli()

  /**
   * The assertion fails if Robolectric refuses the new time, so each test sets its times in rising
   * order.
   */
  private fun at(s: String) = assertTrue(SystemClock.setCurrentTimeMillis(t(s)))

  /**
   * start and end are minutes after midnight, so 540 is 09:00 and 600 is 10:00. extra is spliced
   * in as further JSON fields inside the object.
   */
  private fun plan(id: String, start: Int, end: Int, extra: String = "") =
    """{"id":"session_$id","name":"晨读","start":$start,"end":$end,"days":[],""" +
      """"apps":["com.example.video"],"mode":"shield"$extra}"""

  /**
   * Keeps the scheduled alarms whose intent has this action and, when planId is given, a matching
   * plan_id extra. Alarms without an operation never match.
   */
  private fun alarms(action: String, planId: String? = null) =
    shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { a ->
      val intent = a.operation?.let { shadowOf(it).savedIntent }
      intent?.action == action && (planId == null || intent.getStringExtra("plan_id") == planId)
    }

  /** The alarm clock opens the relay activity, as Android does when it goes off. */
  private fun fireActivity(action: String) {
    // single throws unless exactly one activity alarm is armed for the action.
    val alarm = alarms(action).single { shadowOf(it.operation).isActivity }
    Robolectric.buildActivity(ScheduledCovenantAlarmActivity::class.java, shadowOf(alarm.operation).savedIntent).create()
    idle()
  }

  private fun fireBroadcast(action: String) {
    // Sends the backup alarm's broadcast PendingIntent, then drains the looper so the receiver's
    // work is done before the asserts.
    alarms(action).single { shadowOf(it.operation).isBroadcast }.operation!!.send()
    idle()
  }

  /**
   * Returns the text of the notification posted under this id, or null when none is posted.
   */
  private fun notice(id: Int): String? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
      ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  private fun session() = FocusStateStore.loadSession(app)

  /**
   * Asks for a 60-minute shield session in countup with a 25-minute minimum. startAtMs is the
   * absolute start time, passed as a double.
   */
  private fun scheduleDelayed(startAt: String, planId: String = "once_d1"): Any? =
    host.call(
      "scheduleDelayedStart",
      mapOf(
        "planId" to planId, "durationMinutes" to 60.0, "mode" to "shield", "startAtMs" to t(startAt).toDouble(),
        "timerMode" to "countup", "minDurationMin" to 25.0, "delayMinutes" to 15.0,
      ),
    )

  @Test
  fun planStartsFromItsAlarmActivityAndEndsFromItsEndBroadcast() {
    at("03-05T08:50:00")
    // Saved ten minutes before its window, the plan only arms its alarms and starts nothing.
    host.call("updatePlan", plan("s1", 540, 600))
    // Alarm clock plus backup broadcast, both at 09:00.
    assertEquals(listOf(t("03-05T09:00:00"), t("03-05T09:00:00")), alarms(start).map { it.triggerAtTime })
    assertNull(session())

    at("03-05T09:00:00")
    fireActivity(start)
    assertEquals("session_s1", session()?.planId)
    // endAt is stored in seconds, so it equals the 10:00 time in milliseconds divided by 1000.
    assertEquals(t("03-05T10:00:00") / 1000, session()?.endAt)
    assertEquals(setOf("com.example.video"), FocusStateStore.getBlockPackages(app))
    assertEquals("shield", host.call("getBlockMode"))
    assertEquals("晨读，60分钟", notice(9202))
    // A started plan arms exactly one end alarm, at its window's end.
    assertEquals(listOf(t("03-05T10:00:00")), alarms(end).map { it.triggerAtTime })

    at("03-05T10:00:00")
    fireBroadcast(end)
    assertNull(session())
    assertEquals("晨读 已完成", notice(9204))
    // peek returns the plan id without its "session_" prefix, and it does not consume the value.
    assertEquals("s1", host.call("peekPendingCompleteSessionId"))
    assertEquals("session_s1", (host.call("consumePendingHonorCertificate") as Map<*, *>)["planId"])
    assertTrue(events.contains(mapOf("state" to "ended", "reason" to "completed")))
    // The next occurrence is armed for tomorrow.
    assertEquals(listOf(t("03-06T09:00:00"), t("03-06T09:00:00")), alarms(start).map { it.triggerAtTime })
  }

  @Test
  fun userExitSkipsTodayAndDeletePruneRemoveCancelAlarms() {
    at("03-05T09:10:00")
    host.call("updatePlan", plan("s1", 540, 600)) // inside its window: starts at once
    assertEquals("session_s1", session()?.planId)
    host.call("stopSession", "user_exit")
    // A user exit marks the plan skipped for today and moves its start alarm to 09:00 the next
    // day.
    assertTrue(ScheduleAlarmRegistry.isSkippedToday(app, "session_s1"))
    assertEquals(t("03-06T09:00:00"), alarms(start).first().triggerAtTime)
    // A skipped window is not started again, neither by saving nor by the in-window reconcile.
    host.call("updatePlan", plan("s1", 540, 600))
    host.call("reconcileInWindowSessions")
    assertNull(session())

    host.call("updatePlan", plan("s2", 720, 780))
    host.call("updatePlan", plan("s3", 720, 780))
    @Suppress("UNCHECKED_CAST")
    val dumped = (host.call("dumpAlarms") as Map<String, Any?>)["alarms"] as List<Map<String, Any?>>
    assertEquals(
      setOf("session_s1" to t("03-06T09:00:00"), "session_s2" to t("03-05T12:00:00"), "session_s3" to t("03-05T12:00:00")),
      dumped.map { it["planId"] to it["at"] }.toSet(),
    )
    assertTrue(dumped.all { it["pending"] == true })

    // deletePlan clears one plan's alarms.
    host.call("deletePlan", "session_s1")
    assertTrue(alarms(start, "session_s1").isEmpty())
    // pruneSessionPlans keeps only the ids in its list, given without the prefix. So s2 loses its
    // alarms while s3 keeps both its alarm clock and its backup.
    host.call("pruneSessionPlans", """["s3"]""")
    assertTrue(alarms(start, "session_s2").isEmpty())
    assertEquals(2, alarms(start, "session_s3").size)
    host.call("removeAllPlans")
    assertTrue(alarms(start).isEmpty())
    assertEquals(emptyList<Any>(), (host.call("dumpAlarms") as Map<*, *>)["alarms"])
  }

  @Test
  fun delayedStartFiresOnceFromItsAlarm() {
    at("03-05T09:00:00")
    selectApps("shield", "com.example.video")
    // scheduleDelayed returns true, arms two alarms at the start time, and posts a waiting
    // notification.
    assertEquals(true, scheduleDelayed("03-05T09:15:00"))
    assertEquals(listOf(t("03-05T09:15:00"), t("03-05T09:15:00")), alarms(delayed).map { it.triggerAtTime })
    assertEquals("15 分钟后开始专注", notice(9103))

    at("03-05T09:15:00")
    fireActivity(delayed)
    val started = session()!!
    // The fired start copies the plan id, the countup mode and the 25-minute minimum into the
    // session. It swaps the waiting notification for the session notification and emits exactly
    // one started event.
    assertEquals("once_d1", started.planId)
    assertTrue(started.isDelayedSolo)
    assertEquals("countup", started.timerMode)
    assertEquals(25, started.minDurationMin)
    assertEquals("专注契约，25分钟", notice(9202))
    assertNull(notice(9103))
    assertNull(OverlayManager.overlayView) // the waiting bubble is gone; no blocked app is in front
    assertEquals(listOf(mapOf("state" to "started")), events)

    // The backup broadcast finds no payload left.
    fireBroadcast(delayed)
    // The session id is unchanged and no second event is emitted.
    assertEquals(started.sessionId, session()?.sessionId)
    assertEquals(1, events.size)
  }

  @Test
  fun waitingMiniCountsDownToTheStartAndCancelRemovesIt() {
    at("03-05T09:00:00")
    selectApps("shield", "com.example.video")
    scheduleDelayed("03-05T09:15:00")
    idleFor(1_500)
    val mini = OverlayManager.overlayView!!
    // After 1.5 s of looper time the waiting bubble shows 14:59 with the waiting dot. The full
    // overlay is not showing meanwhile.
    assertEquals("14:59", mini.findViewById<TextView>(R.id.focus_overlay_mini_countdown).text.toString())
    assertEquals(View.VISIBLE, mini.findViewById<View>(R.id.focus_overlay_mini).visibility)
    assertEquals(
      app.getDrawable(R.drawable.focus_mini_dot_wait)!!.constantState,
      mini.findViewById<View>(R.id.focus_overlay_mini_dot).background.constantState,
    )
    assertFalse(OverlayManager.isShowing())
    // Cancelling removes the bubble's view.
    host.call("cancelDelayedStart")
    assertNull(OverlayManager.overlayView)
  }

  @Test
  fun delayedStartCancelReregisterAndPermission() {
    at("03-05T09:00:00")
    selectApps("shield", "com.example.video")
    scheduleDelayed("03-05T09:10:00", "once_d0")
    scheduleDelayed("03-05T09:15:00") // replaces the earlier task and its alarms
    // Only the later schedule's alarm clock and backup remain.
    assertEquals(listOf(t("03-05T09:15:00"), t("03-05T09:15:00")), alarms(delayed).map { it.triggerAtTime })
    host.call("cancelDelayedStart")
    assertTrue(alarms(delayed).isEmpty())
    assertNull(notice(9103))
    at("03-05T09:20:00")
    // After a cancel nothing is stored, so re-registering past the old start time starts nothing.
    host.call("reregisterDelayedStart") // the payload is gone too
    assertNull(session())

    scheduleDelayed("03-05T09:30:00")
    at("03-05T09:40:00") // e.g. after a restart the alarm never came
    // With the payload still stored and its start time passed, reregisterDelayedStart starts the
    // session at once and emits started.
    host.call("reregisterDelayedStart")
    assertEquals("once_d1", session()?.planId)
    assertEquals(listOf(mapOf("state" to "started")), events)

    // With exact alarms denied, scheduleDelayed returns false and arms nothing for 10:00.
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    host.call("stopSession", "cleanup")
    assertEquals(false, scheduleDelayed("03-05T10:00:00"))
    assertTrue(alarms(delayed).none { it.triggerAtTime == t("03-05T10:00:00") })
  }

  @Test
  fun windowRulesDateRangeEarlyFireExclusionAndMidnight() {
    at("03-05T08:00:00")
    // Date range: a plan starting on the 7th arms the 7th; one that ended on the 4th arms nothing.
    host.call("updatePlan", plan("s2", 540, 600, ""","start_date":"2025-03-07""""))
    host.call("updatePlan", plan("s3", 540, 600, ""","end_date":"2025-03-04""""))
    // A start_date in the future arms that day's 09:00. An end_date already passed arms no start
    // alarm.
    assertEquals(t("03-07T09:00:00"), alarms(start, "session_s2").first().triggerAtTime)
    assertTrue(alarms(start, "session_s3").isEmpty())
    host.call("deletePlan", "session_s2")

    // An alarm up to 5 s early starts the lock; 6 s early it only re-arms.
    host.call("updatePlan", plan("s1", 540, 600))
    // Each early fire must leave exactly one activity alarm armed, since fireActivity calls
    // single.
    at("03-05T08:59:54")
    fireActivity(start)
    assertNull(session())
    at("03-05T08:59:56")
    fireActivity(start)
    assertEquals("session_s1", session()?.planId)

    // Mutual exclusion: neither a delayed start nor another plan's window replaces the running one.
    selectApps("shield", "com.example.video")
    scheduleDelayed("03-05T09:05:00")
    at("03-05T09:05:00")
    fireActivity(delayed)
    // s4's window, 09:00 to 11:00 (660 minutes), covers the current time. It still arms its end
    // alarm at 11:00 while s1 stays the running session.
    host.call("updatePlan", plan("s4", 540, 660))
    assertEquals("session_s1", session()?.planId)
    assertFalse(events.contains(mapOf("state" to "started")))
    assertEquals(listOf(t("03-05T11:00:00")), alarms(end, "session_s4").map { it.triggerAtTime })
    host.call("removeAllPlans")
    host.call("stopSession", "cleanup")

    // Across midnight: Wednesday's 23:00–01:00 window is still running at 00:30 on Thursday.
    at("03-06T00:30:00")
    // 1380 is 23:00 and 60 is 01:00. With days set to [3], the window that opened the evening
    // before is still found at 00:30, and endAt is 01:00 in seconds.
    host.call("updatePlan", plan("s5", 1380, 60).replace(""""days":[]""", """"days":[3]"""))
    assertEquals("session_s5", session()?.planId)
    assertEquals(t("03-06T01:00:00") / 1000, session()?.endAt)
  }
}
