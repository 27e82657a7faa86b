/*
 * Keeps a persisted focus session alive with a repeating pair of exact alarms while the session is
 * effectively active. arm schedules an alarm-clock alarm that opens an activity, plus a backup
 * exact broadcast alarm for the same wall-clock instant, and stamps lastArmElapsedMs; cancel
 * removes both and clears the stamp. onAlarm resumes the saved session and arms again, so the
 * chain lasts only while the session stays active, and refreshIfNeeded re-arms at most once per
 * throttle window.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/**
 * 会话内看门狗：约 20s 一次，仅在有效 [FocusLockEngine.isEffectivelyActive] 时保活前台契约。
 *
 * 双通道：
 * - 通道 1：[AlarmManager.setAlarmClock] → [ScheduledCovenantAlarmActivity]（页面形态）。
 * - 通道 2：`setExactAndAllowWhileIdle` → [ScheduledCovenantReceiver]（兜底）。
 * 每次命中 [onAlarm] 即恢复持久化会话，并立即续排下一拍。
 */
object SessionWatchdog {
    private const val TAG = "SessionWatchdog"
    private const val DELAY_MS = 20_000L
    /** [refreshIfNeeded] 的最小重排间隔，避免频繁重排。 */
    private const val REFRESH_MIN_MS = 10_000L
    /**
     * Distinct request codes keep the activity and broadcast PendingIntents from matching each
     * other, since both carry the same action and package.
     */
    private const val REQ_ACTIVITY = 91207
    private const val REQ_BROADCAST = 91208

    /** Activity 与广播两条通道共用的 action。 */
    const val ACTION_RESTORE = "expo.modules.focuslock.action.SESSION_RESTORE"

    /**
     * Monotonic time of the last successful arm, or 0 after cancel, which refreshIfNeeded reads
     * for throttling; volatile so a write from one thread is visible to others.
     */
    @Volatile
    private var lastArmElapsedMs: Long = 0L

    private fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** 主通道：alarm 触发后以 Activity 呈现，抬到前台。 */
    private fun activityPending(context: Context): PendingIntent {
        val intent = Intent(context, ScheduledCovenantAlarmActivity::class.java).apply {
            action = ACTION_RESTORE
            setPackage(context.packageName)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
        }
        // The fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent identity on
        // every call, which is what lets cancel match the alarm set earlier.
        return PendingIntent.getActivity(
            context,
            REQ_ACTIVITY,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 备援通道：广播。 */
    private fun broadcastPending(context: Context): PendingIntent {
        val intent = Intent(context, ScheduledCovenantReceiver::class.java).apply {
            action = ACTION_RESTORE
            setPackage(context.packageName)
        }
        return PendingIntent.getBroadcast(
            context,
            REQ_BROADCAST,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun arm(context: Context, delayMs: Long = DELAY_MS) {
        val app = context.applicationContext
        val session = FocusStateStore.loadSession(app)
        // With no active session, pending alarms are cleared rather than left to fire a stale
        // tick.
        if (!FocusLockEngine.isEffectivelyActive(session)) {
            cancel(app)
            return
        }
        // Unlike the inactive case, alarms that are already scheduled are left in place here.
        if (!FocusLockEngine.canScheduleExactAlarms(app)) {
            Log.w(TAG, "no exact alarm, skip watchdog")
            return
        }
        // Wall-clock time, matching setAlarmClock and RTC_WAKEUP; the delay is clamped to at least
        // one second, so arm(ctx, 0) fires after 1 000 ms.
        val triggerAt = System.currentTimeMillis() + delayMs.coerceAtLeast(1_000L)
        val am = alarmManager(app)
        val activity = activityPending(app)
        try {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, activity), activity)
        } catch (e: Exception) {
            Log.e(TAG, "setAlarmClock failed", e)
            // If the primary alarm fails, the backup is skipped and lastArmElapsedMs keeps the
            // previous arm's time.
            return
        }
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, broadcastPending(app))
        } catch (e: Exception) {
            Log.w(TAG, "backup exact alarm failed", e)
        }
        lastArmElapsedMs = SystemClock.elapsedRealtime()
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val am = alarmManager(app)
        try {
            am.cancel(activityPending(app))
            am.cancel(broadcastPending(app))
        } catch (e: Exception) {
            // ignore
        }
        lastArmElapsedMs = 0L
    }

    /** 收到 ACTION_RESTORE：先恢复持久化会话，再续排下一拍。 */
    fun onAlarm(context: Context) {
        val app = context.applicationContext
        val session = FocusStateStore.loadSession(app)
        if (!FocusLockEngine.isEffectivelyActive(session)) {
            cancel(app)
            return
        }
        Log.i(TAG, "restore session plan=${session?.planId}")
        FocusLockEngine.resumePersistedSession(app)
        // Re-arming after the resume is what turns each one-shot alarm into a periodic tick.
        arm(app)
    }

    fun refreshIfNeeded(context: Context) {
        val session = FocusStateStore.loadSession(context)
        if (!FocusLockEngine.isEffectivelyActive(session)) {
            cancel(context)
            return
        }
        val elapsed = SystemClock.elapsedRealtime()
        // Example: armed at elapsed 50 000 ms, a refresh at 55 000 returns (5 000 < 10 000) and
        // one at 62 000 re-arms; after cancel the stamp is 0, so the first refresh re-arms.
        if (elapsed - lastArmElapsedMs < REFRESH_MIN_MS) return
        arm(context)
    }
}
