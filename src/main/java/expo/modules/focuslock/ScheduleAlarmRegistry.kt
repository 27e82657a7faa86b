/*
 * Keeps Android alarms in step with each scheduled-session plan in the plans map, keyed by plan
 * id. registerPlan reads the plan and asks SchedulePlanTime for the next window at the current
 * wall-clock time. It then arms a start alarm, runs the start at once through
 * ScheduledCovenantRunner, or arms the following window. A start alarm is a setAlarmClock entry
 * that opens ScheduledCovenantAlarmActivity, plus an exact backup broadcast to
 * ScheduledCovenantReceiver; end alarms are broadcasts only. Two JSON maps in one preferences file
 * carry state between calls: the day each plan was skipped, and a diagnostic record of each armed
 * start.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

object ScheduleAlarmRegistry {
    private const val TAG = "ScheduleAlarmRegistry"
    /**
     * Preference key for a JSON object that maps plan id to the local day string, from
     * SchedulePlanTime.localDayYmd, on which that plan's window was skipped.
     */
    private const val KEY_SKIPPED = "FocusOne.SkippedWindows"

    /** 候选开始时间表：{planId:{at,via,accepted}}，诊断用 */
    private const val KEY_ARMED = "FocusOne.ArmedStarts"

    /**
     * The activity intent and the backup broadcast both carry the start action, so either delivery
     * path reaches its target with the same action and plan id extra.
     */
    const val ACTION_SCHEDULED_START = "expo.modules.focuslock.action.SCHEDULED_START"
    const val ACTION_SCHEDULED_END = "expo.modules.focuslock.action.SCHEDULED_END"
    const val EXTRA_PLAN_ID = "plan_id"

    private fun alarmManager(context: Context): AlarmManager =
        context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Every read and write of this registry's state goes through this one private preferences
     * file, reached through the application context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)

    // ============================================================
    // 注册（只靠绝对时间）
    // ============================================================

    fun registerAllPlans(context: Context) {
        // The keys are copied into a list before iterating. Plans that are not scheduled sessions
        // are skipped, not cancelled.
        FocusPlansMap.loadMap(context).keys().asSequence().toList()
            .forEach { planId ->
                if (SchedulePlanTime.isScheduledSessionPlan(planId)) registerPlan(context, planId)
            }
    }

    /**
     * 基于【系统当前时间】判定计划与开始选取。
     * 窗口内一律播。今天被拆(skipped)则卸掉今天、武装下一天。
     */
    fun registerPlan(context: Context, planId: String) {
        // Plans outside the scheduled-session category return here without touching any alarm or
        // preference.
        if (!SchedulePlanTime.isScheduledSessionPlan(planId)) return
        val plan = FocusPlansMap.loadMap(context).optJSONObject(planId)
        // A missing plan record tears down its start and end alarms and its armed record.
        if (plan == null) {
            cancelPlan(context, planId)
            return
        }
        val now = System.currentTimeMillis()
        // The branches below handle all three positions of now relative to the returned window:
        // before it, inside it, or after it.
        val window = SchedulePlanTime.nextWindow(plan, now)
        // No upcoming window gets the same full cleanup as a missing record.
        if (window == null) {
            Log.w(TAG, "no next window plan=$planId")
            cancelPlan(context, planId)
            return
        }

        // 天级拦截：今天被拆 → 从今天窗口结束（或现在）之后武装下一个窗口
        if (isSkippedToday(context, planId)) {
            Log.i(TAG, "torn today, arm next day plan=$planId")
            // The search starts from the later of the window end and now, which steps past today's
            // window. Example: for a 09:00–10:00 window skipped at 09:30 the search starts at
            // 10:00; if skipped at 11:00 it starts at 11:00.
            armNextAfter(context, plan, planId, now = maxOf(window.endMs, now))
            return
        }

        when {
            // Before the window opens, the start alarm is set for startMs and any leftover end
            // alarm is dropped; no end alarm is set here.
            now < window.startMs -> { // 今天还没开始 → 开播 ALARM_CLOCK，开点补发
                scheduleStart(context, planId, window.startMs, plan.optNullableString("name"))
                cancelEndAlarm(context, planId)
            }
            // Inside the window no alarm is set. Every registration made while the window is open,
            // such as registerAllPlans, calls onStartAlarm again.
            now < window.endMs -> { // 正在窗口内 → 立即播（不做任何裁决）
                ScheduledCovenantRunner.onStartAlarm(context, planId)
            }
            else -> { // 今天已收尾 → 武装下一天 ALARM_CLOCK，开点补发
                armNextAfter(context, plan, planId, now)
            }
        }
    }

    /** 今天已收尾（窗口已过）：武装下一天 ALARM_CLOCK。 */
    private fun armNextAfter(context: Context, plan: JSONObject, planId: String, now: Long) {
        // Only a start strictly after the search point counts. Otherwise the plan is left with no
        // start or end alarm and no armed record.
        val next = SchedulePlanTime.nextWindow(plan, now)
        if (next != null && next.startMs > now) {
            scheduleStart(context, planId, next.startMs, plan.optNullableString("name"))
            cancelEndAlarm(context, planId)
        } else {
            Log.i(TAG, "no later start plan=$planId")
            cancelStartAlarm(context, planId)
            cancelEndAlarm(context, planId)
            clearArmed(context, planId)
        }
    }

    // ============================================================
    // 天级拦截
    // ============================================================

    fun isSkippedToday(context: Context, planId: String): Boolean {
        val stored = skippedMap(context).optString(planId, "")
        // The empty-string default means this plan has no skip record.
        if (stored.isEmpty()) return false
        val plan = FocusPlansMap.loadMap(context).optJSONObject(planId)
        // Without a plan record, the stored day is compared with today's local day.
        if (plan == null) return stored == SchedulePlanTime.localDayYmd()
        // Otherwise the stored day is compared with the local day of the next window's start. If
        // nextWindow returns null, the elvis return exits with the comparison against today.
        // markSkippedToday picks its day the same way, so a mark and a later check around the same
        // moment compute the same day.
        return stored == SchedulePlanTime.localDayYmd(
            SchedulePlanTime.nextWindow(plan)?.startMs ?: return stored == SchedulePlanTime.localDayYmd(),
        )
    }

    private fun markSkippedToday(context: Context, planId: String) {
        val plan = FocusPlansMap.loadMap(context).optJSONObject(planId)
        // Records the local day of the plan's next window start rather than the calendar day. It
        // falls back to today when the plan or its next window is missing.
        val day = plan?.let { SchedulePlanTime.nextWindow(it)?.startMs }
            ?.let { SchedulePlanTime.localDayYmd(it) }
            ?: SchedulePlanTime.localDayYmd()
        val map = skippedMap(context)
        map.put(planId, day)
        // commit writes to disk before returning, unlike the apply used for the armed map.
        prefs(context).edit().putString(KEY_SKIPPED, map.toString()).commit()
    }

    private fun skippedMap(context: Context): JSONObject {
        // Missing or unparsable JSON yields an empty map, so a corrupt value reads as no skips and
        // is replaced on the next mark.
        val raw = prefs(context).getString(KEY_SKIPPED, null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /** 跳过今天的窗口：卸载已挂闹钟，重新注册时 isSkippedToday 会命中、武装下一天。 */
    fun skipCurrentWindow(context: Context, planId: String) {
        if (!SchedulePlanTime.isScheduledSessionPlan(planId)) return
        // The order matters: mark first, cancel both alarms, then call registerPlan. registerPlan
        // finds the mark through isSkippedToday and arms the next window instead.
        markSkippedToday(context, planId)
        Log.i(TAG, "skip today plan=$planId day=${SchedulePlanTime.localDayYmd()}")
        cancelStartAlarm(context, planId)
        cancelEndAlarm(context, planId)
        registerPlan(context, planId)
    }

    // ============================================================
    // 开始 alarm（ALARM_CLOCK）
    // ============================================================

    /**
     * 挂"开始"：setAlarmClock 登记，并记录 via 与系统是否已接受（诊断值）。
     */
    fun scheduleStart(context: Context, planId: String, triggerAtMs: Long, planName: String? = null) {
        // via is either "failed" or "alarm_clock".
        val via = scheduleStartAlarms(context, planId, triggerAtMs)
        // 系统登记可能短暂异步，间隔 80ms 复核一次
        var ok = isOurAlarmClock(context, triggerAtMs)
        if (!ok) {
            // The calling thread is blocked for 80 ms, and only after a first miss. An
            // interruption is swallowed and the second check still runs.
            try { Thread.sleep(80) } catch (_: InterruptedException) {}
            ok = isOurAlarmClock(context, triggerAtMs)
        }
        // accepted is stored even when via is "failed". The armed map is only read by clearArmed
        // and dump, never to decide scheduling.
        recordArmed(context, planId, triggerAtMs, via, accepted = ok)
        Log.i(
            TAG,
            "schedule start plan=$planId at=$triggerAtMs via=$via accepted=$ok " +
                "systemNext=${systemNextAlarmAt(context)} delay=${triggerAtMs - System.currentTimeMillis()}ms",
        )
    }

    /**
     * Returns 0 when no alarm clock is set on the device.
     */
    private fun systemNextAlarmAt(context: Context): Long =
        alarmManager(context).nextAlarmClock?.triggerTime ?: 0L

    /** 系统 AlarmClock 登记的时刻是否与我们请求的一致（源一致性）。 */
    private fun isOurAlarmClock(context: Context, triggerAtMs: Long): Boolean {
        // AlarmManager exposes only the earliest alarm clock on the device. An earlier alarm clock
        // from anything else makes this false even when ours is registered.
        val next = alarmManager(context).nextAlarmClock ?: return false
        // Times within 2 seconds count as a match. Example: a request at 1_000_000 matches a
        // system time of 1_001_500, but not 1_002_001.
        if (kotlin.math.abs(next.triggerTime - triggerAtMs) > 2_000L) return false
        val pkg = next.showIntent?.creatorPackage
        // A missing or blank creator package is treated as ours.
        return pkg == null || pkg.isBlank() || pkg == context.packageName
    }

    private fun recordArmed(context: Context, planId: String, at: Long, via: String, accepted: Boolean) {
        val map = armedMap(context)
        map.put(
            planId,
            JSONObject().put("at", at).put("via", via).put("accepted", accepted),
        )
        prefs(context).edit().putString(KEY_ARMED, map.toString()).apply()
    }

    private fun clearArmed(context: Context, planId: String) {
        val map = armedMap(context)
        if (!map.has(planId)) return
        map.remove(planId)
        prefs(context).edit().putString(KEY_ARMED, map.toString()).apply()
    }

    private fun armedMap(context: Context): JSONObject {
        val raw = prefs(context).getString(KEY_ARMED, null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Returns "failed" with nothing scheduled when exact alarms are not permitted or setAlarmClock
     * throws. A failure of the backup broadcast alone still returns "alarm_clock".
     */
    private fun scheduleStartAlarms(context: Context, planId: String, triggerAtMs: Long): String {
        val app = context.applicationContext
        if (!FocusLockEngine.canScheduleExactAlarms(app)) {
            Log.e(TAG, "refuse start alarm: no exact alarm permission plan=$planId")
            return "failed"
        }
        val alarm = alarmManager(app)
        // One PendingIntent serves as both the alarm's operation and the show intent inside
        // AlarmClockInfo.
        val activityPending = startActivityPending(app, planId)
        // 系统到点直接打开 Activity
        try {
            alarm.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMs, activityPending), activityPending)
        } catch (e: Exception) {
            Log.e(TAG, "setAlarmClock failed plan=$planId", e)
            return "failed"
        }
        // 补挂 backup Receiver（ALARM_CLOCK 未唤起时兜底一次）
        try {
            // The backup uses the same trigger time but its own request code, so it stays separate
            // from the activity PendingIntent and from the end broadcast.
            alarm.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMs,
                startBroadcastPending(app, planId),
            )
        } catch (e: Exception) {
            Log.w(TAG, "backup exact alarm failed plan=$planId", e)
        }
        return "alarm_clock"
    }

    // ============================================================
    // 结束 alarm
    // ============================================================

    fun scheduleEnd(context: Context, planId: String, triggerAtMs: Long) {
        // End alarms are exact broadcasts to the receiver with the end action; they get no
        // alarm-clock entry and no armed record.
        scheduleBroadcastAlarm(context, planId, ACTION_SCHEDULED_END, triggerAtMs, requestCodeEnd(planId))
        Log.i(TAG, "schedule end plan=$planId at=$triggerAtMs")
    }

    private fun scheduleBroadcastAlarm(
        context: Context,
        planId: String,
        action: String,
        triggerAtMs: Long,
        requestCode: Int,
    ) {
        val app = context.applicationContext
        // Without exact-alarm permission the alarm is skipped, leaving only a log line.
        if (!FocusLockEngine.canScheduleExactAlarms(app)) {
            Log.w(TAG, "no exact alarm permission, skip $action plan=$planId")
            return
        }
        val pending = broadcastPending(app, action, planId, requestCode)
        val manager = alarmManager(app)
        try {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pending)
        } catch (e: Exception) {
            Log.e(TAG, "scheduleBroadcast failed action=$action plan=$planId", e)
        }
    }

    // ============================================================
    // 清理
    // ============================================================

    fun cancelPlan(context: Context, planId: String) {
        // cancelPlan leaves the plan's skip record in place.
        cancelStartAlarm(context, planId)
        cancelEndAlarm(context, planId)
        clearArmed(context, planId)
    }

    fun cancelAll(context: Context) {
        FocusPlansMap.loadMap(context).keys().forEach { planId ->
            if (SchedulePlanTime.isScheduledSessionPlan(planId)) cancelPlan(context, planId)
        }
        // Both maps are removed outright, including entries for plans no longer in the plans map.
        prefs(context).edit().remove(KEY_ARMED).remove(KEY_SKIPPED).apply()
    }

    /** 只卸「开始」闹钟（ALARM_CLOCK 与 backup 广播）。 */
    private fun cancelStartAlarm(context: Context, planId: String) {
        val app = context.applicationContext
        // Cancelling rebuilds PendingIntents with the same request codes and intents, which
        // Android matches against the armed ones; extras play no part in that match.
        alarmManager(app).cancel(startActivityPending(app, planId))
        alarmManager(app).cancel(startBroadcastPending(app, planId))
    }

    private fun cancelEndAlarm(context: Context, planId: String) {
        cancelBroadcast(context, planId, ACTION_SCHEDULED_END, requestCodeEnd(planId))
    }

    private fun cancelBroadcast(context: Context, planId: String, action: String, requestCode: Int) {
        alarmManager(context).cancel(broadcastPending(context, action, planId, requestCode))
    }

    /** 粗诊断 dump */
    fun dump(context: Context): Map<String, Any> {
        val app = context.applicationContext
        val armed = armedMap(app)
        // Only plans with an armed record are listed. "pending" is probed live from the system, so
        // it can disagree with the stored accepted flag.
        val list = armed.keys().asSequence().toList().mapNotNull { planId ->
            val record = armed.optJSONObject(planId) ?: return@mapNotNull null
            val at = record.optLong("at", 0L)
            mapOf(
                "planId" to planId,
                "at" to at,
                "via" to record.optString("via", ""),
                "pending" to hasPendingStart(app, planId),
                "accepted" to record.optBoolean("accepted", false),
            )
        }
        return mapOf(
            "exactAlarm" to FocusLockEngine.canScheduleExactAlarms(app),
            "batteryOpt" to FocusLockEngine.isIgnoringBatteryOptimizations(app),
            "alarms" to list,
            "systemNextAlarmAt" to systemNextAlarmAt(app),
        )
    }

    /**
     * FLAG_NO_CREATE makes getActivity return null instead of creating one, so this only probes
     * for an existing start PendingIntent.
     */
    private fun hasPendingStart(context: Context, planId: String): Boolean =
        PendingIntent.getActivity(
            context,
            requestCodeStart(planId),
            startActivityIntent(context, planId),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        ) != null

    // ============================================================
    // PendingIntent 工厂
    // ============================================================

    private fun startBroadcastPending(context: Context, planId: String): PendingIntent =
        broadcastPending(context, ACTION_SCHEDULED_START, planId, requestCodeStartBackup(planId))

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code and intent. FLAG_IMMUTABLE stops the sender's intent from being changed when it fires.
     */
    private fun startActivityPending(context: Context, planId: String): PendingIntent =
        PendingIntent.getActivity(
            context,
            requestCodeStart(planId),
            startActivityIntent(context, planId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun startActivityIntent(context: Context, planId: String): Intent =
        Intent(context, ScheduledCovenantAlarmActivity::class.java).apply {
            action = ACTION_SCHEDULED_START
            `package` = context.packageName
            putExtra(EXTRA_PLAN_ID, planId)
            // NEW_TASK is needed to launch the activity from outside an activity context;
            // CLEAR_TOP reuses an existing instance in the task rather than stacking another.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }

    private fun broadcastPending(context: Context, action: String, planId: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            buildBroadcastIntent(context, action, planId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The prefixes give the three alarms of one plan separate request codes. The same plan id
     * always yields the same codes, which lets the cancel paths rebuild matching PendingIntents.
     */
    private fun requestCodeStart(planId: String): Int = "start:$planId".hashCode()
    private fun requestCodeStartBackup(planId: String): Int = "start-backup:$planId".hashCode()
    private fun requestCodeEnd(planId: String): Int = "end:$planId".hashCode()

    private fun buildBroadcastIntent(context: Context, action: String, planId: String): Intent =
        Intent(context, ScheduledCovenantReceiver::class.java).apply {
            this.action = action
            // The receiver class and package make this an explicit intent delivered only inside
            // this app.
            `package` = context.packageName
            putExtra(EXTRA_PLAN_ID, planId)
        }
}
