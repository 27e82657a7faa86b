package expo.modules.focuslock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

/**
 * 单人立即专注 · 延时启动 / Solo immediate focus · delayed start (one-shot).
 *
 * 挂一个 alarm clock（拉起 Activity）+ 一个备份精确广播；到点起专注并上报。
 * 若等待期间已有别的专注在进行，本任务到点静默失效。
 * Arms an alarm clock (launching an Activity) plus a backup exact broadcast; on fire it starts
 * the focus and reports it. If another focus is already active, this task silently dies.
 */
object DelayedQuickStart {
  private const val TAG = "DelayedQuickStart"
  private const val KEY = "FocusOne.DelayedOnce"
  const val ACTION = "expo.modules.focuslock.action.DELAYED_ONCE_START"

  /** 持久化到点执行所需的全部数据 / everything needed to start on fire */
  data class Payload(
    val planId: String,
    val durationMinutes: Int,
    val mode: String,
    val startAtMs: Long,  // 到点绝对时间 ms / fire-at epoch ms
    val timerMode: String, // "countdown" | "countup"
    val minDurationMin: Int,
    val delayMinutes: Int = 0, // 延时分钟数 / delay length in minutes
    val entrySource: String = "", // 入口来源，空串表示未提供 / entry source; "" when absent
  )

  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)

  private fun save(context: Context, payload: Payload) {
    val json = JSONObject()
      .put("planId", payload.planId)
      .put("durationMinutes", payload.durationMinutes)
      .put("mode", payload.mode)
      .put("startAtMs", payload.startAtMs)
      .put("timerMode", payload.timerMode)
      .put("minDurationMin", payload.minDurationMin)
      .put("delayMinutes", payload.delayMinutes)
    /**
     * A blank source is not written; load() restores it as "".
     */
    if (payload.entrySource.isNotBlank()) json.put("entrySource", payload.entrySource)
    prefs(context).edit().putString(KEY, json.toString()).apply()
  }

  private fun load(context: Context): Payload? {
    // No stored entry means no pending task. Unparseable JSON below is also treated as none.
    val raw = prefs(context).getString(KEY, null) ?: return null
    return try {
      val json = JSONObject(raw)
      Payload(
        planId = json.optString("planId"),
        durationMinutes = json.optInt("durationMinutes"),
        mode = json.optString("mode", "allow"),
        startAtMs = json.optLong("startAtMs"),
        timerMode = json.optString("timerMode", "countdown"),
        minDurationMin = json.optInt("minDurationMin"),
        delayMinutes = json.optInt("delayMinutes"),
        entrySource = json.optString("entrySource", ""),
      )
    } catch (_: Exception) { null }
  }

  private fun clear(context: Context) {
    prefs(context).edit().remove(KEY).apply()
  }

  private fun activityIntent(context: Context, planId: String): Intent =
    Intent(context, ScheduledCovenantAlarmActivity::class.java).apply {
      action = ACTION
      // Restricts delivery to this app's own package.
      setPackage(context.packageName)
      putExtra("plan_id", planId)
      addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_NO_ANIMATION,
      )
    }

  /** 到点拉起的 Activity / Activity launched on fire. */
  private fun activityPending(context: Context, planId: String): PendingIntent {
    // Distinct hash prefixes keep this request code apart from the backup broadcast's. The same
    // planId always yields the same code, so re-arming replaces the earlier intent and cancel can
    // match it.
    val code = "delayed:$planId".hashCode()
    return PendingIntent.getActivity(
      context,
      code,
      activityIntent(context, planId),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  // ─── 后台备份闹钟 / Delayed-start backup alarm ───────────────────
  // 到点广播给 Receiver，与 Activity 闹钟同时挂上。
  // Broadcast to the Receiver on fire, armed alongside the Activity alarm.
  private fun broadcastPending(context: Context, planId: String): PendingIntent {
    // Rebuilt identically in cancelAlarms; cancel only matches if the request code, component and
    // action are the same as when armed.
    val code = "delayed-backup:$planId".hashCode()
    val intent = Intent(context, ScheduledCovenantReceiver::class.java).apply {
      this.action = ACTION
      setPackage(context.packageName)
      putExtra("plan_id", planId)
    }
    return PendingIntent.getBroadcast(
      context,
      code,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun cancelAlarms(context: Context, planId: String) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am.cancel(activityPending(context, planId))
    am.cancel(broadcastPending(context, planId))
  }

  /** 挂精确定时器；返回是否成功。 / Arm the exact timer; returns success. */
  private fun arm(context: Context, planId: String, triggerAtMs: Long): Boolean {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val pending = activityPending(context, planId)
    try {
      // The same PendingIntent serves as the alarm's show intent and its operation.
      am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMs, pending), pending)
    } catch (e: Exception) {
      Log.e(TAG, "setAlarmClock failed", e)
      return false
    }
    // 备份广播闹钟，失败只记日志，不影响返回值。
    // Backup broadcast alarm; a failure is only logged and doesn't affect the result.
    try {
      // Allowed while idle so the backup still fires in Doze.
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, broadcastPending(context, planId))
    } catch (e: Exception) {
      Log.w(TAG, "backup exact alarm failed", e)
    }
    return true
  }

  /**
   * 挂上延时任务，成功后展示等待通知；无精确闹钟权限 → 返回 false。
   * Schedule the delayed task and show the waiting notification on success. No exact-alarm
   * permission → returns false.
   */
  fun schedule(context: Context, payload: Payload): Boolean {
    val ctx = context.applicationContext
    if (!FocusLockEngine.canScheduleExactAlarms(ctx)) {
      Log.e(TAG, "no exact alarm permission")
      return false
    }
    // A task still pending for another plan is replaced, so its alarms go first.
    load(ctx)?.let { cancelAlarms(ctx, it.planId) }
    // Persisted before arming so onAlarm can load it whenever either alarm fires.
    save(ctx, payload)
    val ok = arm(ctx, payload.planId, payload.startAtMs)
    if (ok) showWaitUi(ctx, payload)
    return ok
  }

  /** 撤销延时任务 / Cancel the pending delayed start. */
  fun cancel(context: Context) {
    val ctx = context.applicationContext
    load(ctx)?.let { cancelAlarms(ctx, it.planId) }
    // Runs before clear() for the same reason; load() also has to precede clear() to recover the
    // planId for cancelling.
    hideWaitUi(ctx)
    clear(ctx)
  }

  /**
   * 重新校准：未来 → 重挂闹钟 + 重展等待通知；已过期 → 立即起专注。
   * Re-calibrate: re-arm + re-show wait UI if still future, else start it now.
   */
  fun reregisterIfNeeded(context: Context) {
    val ctx = context.applicationContext
    val payload = load(ctx) ?: return
    val now = System.currentTimeMillis()
    // A start time already passed, e.g. after a reboot, starts the focus immediately instead of
    // arming an alarm in the past.
    if (payload.startAtMs <= now) {
      onAlarm(ctx, payload.planId)
    } else {
      arm(ctx, payload.planId, payload.startAtMs)
      showWaitUi(ctx, payload)
    }
  }

  // ─── 到点执行 / Fire ──────────────────────────────────────────────

  /** 到点起专注。 / Start the focus on fire. */
  fun onAlarm(context: Context, planId: String) {
    val ctx = context.applicationContext
    // 以已存的 payload 为准；闹钟 planId 不一致只记日志。
    // The stored payload is authoritative; a mismatched alarm planId is only logged.
    val payload = load(ctx) ?: return
    // Must run before any clear(): hideWaitUi only hides the overlay while a payload is still
    // stored.
    hideWaitUi(ctx)
    // An empty planId skips the check; the stored payload is used either way.
    if (planId.isNotEmpty() && payload.planId != planId) {
      Log.w(TAG, "plan mismatch alarm=$planId stored=${payload.planId}")
    }

    // 专注互斥：别的专注开始过则本任务静默失效 / Mutual exclusion: another focus started → dies
    if (FocusLockEngine.isEffectivelyActive(FocusStateStore.loadSession(ctx))) {
      // Cleared so a later reregisterIfNeeded cannot start this stale task.
      clear(ctx)
      return
    }

    // 起专注并保存会话 / Start the session and persist it.
    val durationMin = payload.durationMinutes
    val session = FocusLockEngine.startSession(
      ctx, durationMin, payload.planId, payload.mode, FocusStateStore.getRecordId(ctx),
    )
    FocusStateStore.saveSession(
      ctx, session.copy(
        timerMode = payload.timerMode,
        minDurationMin = payload.minDurationMin,
        isDelayedSolo = true,
      ),
    )

    // 计划名用于通知与上报 / Plan name for the notification and the report.
    val plan = FocusPlansMap.loadMap(ctx).optJSONObject(payload.planId)
    val planName = plan?.optNullableString("name")

    // Count-up with a minimum shows the minimum. For example, countup with minDurationMin 25 and
    // durationMinutes 60 shows 25, while countdown shows 60.
    val shownMinutes =
      if (payload.timerMode == "countup" && payload.minDurationMin > 0)
        payload.minDurationMin else durationMin
    ScheduledCovenantNotifier.notifyStarted(ctx, planName, shownMinutes)
    FocusApiClient.reportFocusStartedAsync(
      ctx,
      FocusApiClient.buildDelayedSoloStartBody(
        planId = payload.planId,
        durationMin = shownMinutes,
        timerMode = payload.timerMode,
        title = planName,
        startedAtMs = payload.startAtMs,
        delayMinutes = payload.delayMinutes,
        entrySource = payload.entrySource,
      ),
    )

    // Clearing after the start makes whichever alarm fires second, Activity or backup broadcast,
    // find no payload and return early, so the focus starts once.
    clear(ctx)
    FocusLockModule.emitStarted()
  }

  // ─── 等待态 UI（通知 + 悬浮窗）/ Waiting UI (notification + overlay) ───────────────

  /** 展示等待通知与悬浮窗；到点已过则不展示。 / Show the waiting notification and mini unless the start has passed. */
  fun showWaitUi(context: Context, payload: Payload) {
    val ctx = context.applicationContext
    val wallStartSec = payload.startAtMs / 1000
    // Compared in whole seconds. For example, startAtMs 1000999 and now 1000500 both give 1000, so
    // nothing is shown.
    if (wallStartSec <= System.currentTimeMillis() / 1000) return
    val planDisplayName = FocusPlansMap.loadMap(ctx).optJSONObject(payload.planId)
      ?.optNullableString("name")
    SoloDelayedWaitNotification.show(
      ctx,
      wallStartSec,
      planDisplayName.orEmpty(),
      payload.delayMinutes,
    )
    OverlayManager.showWaitMini(ctx, wallStartSec)
  }

  /** 隐藏等待态 UI（通知 + 悬浮窗）/ Hide the waiting UI (notification + overlay). */
  fun hideWaitUi(context: Context) {
    val ctx = context.applicationContext
    SoloDelayedWaitNotification.hide(ctx)
    // 仅在有待执行任务时收起悬浮窗 / Only hide the overlay mini while a task is pending.
    if (load(ctx) != null) {
      OverlayManager.hideWaitMini(ctx)
    }
  }
}
