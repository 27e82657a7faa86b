package expo.modules.focuslock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/**
 * 娱乐限额检查：量今天（本地零点起）各 cycle 计划应用的前台用时，超额且无其他会话时
 * 以该计划开 shield 会话到下一个本地零点，然后续排下一次检查。
 *
 * 双通道同 [SessionWatchdog]：[AlarmManager.setAlarmClock] → [ScheduledCovenantAlarmActivity]，
 * `setExactAndAllowWhileIdle` → [ScheduledCovenantReceiver]（兜底），action 均为 [ACTION_CYCLE_CHECK]。
 */
internal object CycleGuardRunner {
  private const val TAG = "CycleGuardRunner"
  private const val REQ_ACTIVITY = 91209
  private const val REQ_BROADCAST = 91210
  /** Floor for a check armed from the remaining allowance, so a tiny remainder cannot loop. */
  private const val MIN_DELAY_MS = 60_000L

  const val ACTION_CYCLE_CHECK = "expo.modules.focuslock.action.CYCLE_CHECK"

  /** Alarm hit, and also the first check after the app saves a cycle plan. */
  fun onAlarm(context: Context) {
    val app = context.applicationContext
    val plans = CycleGuardStore.loadPlans(app)
    if (plans.isEmpty()) return
    val remaining = remainingMs(app, plans)
    val over = plans.firstOrNull { remaining.getValue(it.id) <= 0L }
    if (over != null && !FocusLockEngine.isEffectivelyActive(FocusStateStore.loadSession(app))) {
      lock(app, over)
    }
    arm(app, remaining.values)
  }

  /** Any session end may uncover a spent quota, so the next check is armed whenever cycle plans exist. */
  fun onSessionEnded(context: Context, planId: String?) {
    val app = context.applicationContext
    CycleGuardOverlay.hide(app)
    val plans = CycleGuardStore.loadPlans(app)
    if (plans.isEmpty()) return
    Log.i(TAG, "session ended plan=$planId, arm next check")
    arm(app, remainingMs(app, plans).values)
  }

  private fun lock(app: Context, plan: CycleGuardStore.Plan) {
    val now = System.currentTimeMillis()
    val endMs = localMidnightMs(now, 1)
    FocusStateStore.saveBlockConfig(app, plan.apps, "shield")
    val minutes = ((endMs / 60_000L) - (now / 60_000L)).toInt().coerceAtLeast(1)
    try {
      FocusLockEngine.startSession(app, minutes, plan.id, "shield", null, endAtSec = endMs / 1000L)
    } catch (e: Exception) {
      Log.e(TAG, "startSession failed plan=${plan.id}", e)
      return
    }
    Log.i(TAG, "quota spent, lock plan=${plan.id} until=$endMs")
    CycleGuardOverlay.notifyLockStarted(app)
  }

  /** Allowance left today per plan id; zero or less means spent. */
  private fun remainingMs(app: Context, plans: List<CycleGuardStore.Plan>): Map<String, Long> {
    val since = localMidnightMs(System.currentTimeMillis(), 0)
    return plans.associate { it.id to it.limitMs - UsageStatsHelper.sumForegroundMs(app, it.apps, since) }
  }

  /**
   * Next check: when the smallest remaining allowance runs out, else the next local midnight. A
   * spent allowance counts only while nothing is locking; the running session's end arms again.
   */
  private fun arm(app: Context, remaining: Collection<Long>) {
    if (!FocusLockEngine.canScheduleExactAlarms(app)) {
      Log.w(TAG, "no exact alarm, skip cycle check")
      return
    }
    val now = System.currentTimeMillis()
    val midnight = localMidnightMs(now, 1)
    val locking = FocusLockEngine.isEffectivelyActive(FocusStateStore.loadSession(app))
    val soonest = remaining.filter { it > 0L || !locking }.minOrNull()
    val triggerAt = soonest?.let { minOf(now + it.coerceAtLeast(MIN_DELAY_MS), midnight) } ?: midnight
    val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val activity = activityPending(app)
    try {
      am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, activity), activity)
    } catch (e: Exception) {
      Log.e(TAG, "setAlarmClock failed", e)
      return
    }
    try {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcastPending(app))
    } catch (e: Exception) {
      Log.w(TAG, "backup exact alarm failed", e)
    }
    Log.i(TAG, "next cycle check at=$triggerAt")
  }

  /** Local midnight [days] days after the day of [nowMs] (0 = today's start). */
  private fun localMidnightMs(nowMs: Long, days: Int): Long =
    Calendar.getInstance().apply {
      timeInMillis = nowMs
      set(Calendar.HOUR_OF_DAY, 0)
      set(Calendar.MINUTE, 0)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      add(Calendar.DAY_OF_MONTH, days)
    }.timeInMillis

  private fun activityPending(context: Context): PendingIntent {
    val intent = Intent(context, ScheduledCovenantAlarmActivity::class.java).apply {
      action = ACTION_CYCLE_CHECK
      setPackage(context.packageName)
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
          Intent.FLAG_ACTIVITY_NO_ANIMATION,
      )
    }
    return PendingIntent.getActivity(
      context,
      REQ_ACTIVITY,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun broadcastPending(context: Context): PendingIntent {
    val intent = Intent(context, ScheduledCovenantReceiver::class.java).apply {
      action = ACTION_CYCLE_CHECK
      setPackage(context.packageName)
    }
    return PendingIntent.getBroadcast(
      context,
      REQ_BROADCAST,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
