/*
 * Starts and ends lock sessions for scheduled plans. onStartAlarm starts a session when the
 * current time falls inside a plan's window. onEndAlarm works out the window end and passes it to
 * finishScheduledWindow, which stops the session and records the finished session id.
 * reconcileInWindowSessions calls onStartAlarm for plans whose window is already open. Plans come
 * from FocusPlansMap, session state from FocusStateStore and alarms from ScheduleAlarmRegistry;
 * the finished id is kept in shared prefs until flushPendingCompletion gets an ok from the server.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/** 日程约定：本机到点 start/end。 */
internal object ScheduledCovenantRunner {
    private const val TAG = "ScheduledCovenantRunner"

    private const val KEY_PENDING_COMPLETE = "FocusOne.PendingCompleteSessionId"

    /**
     * Holds a plan id only while finishScheduledWindow runs, so a nested call for the same plan
     * returns at once.
     */
    @Volatile
    private var finishingPlanId: String? = null

    fun clearPendingCompleteSessionId(context: Context) {
        // commit writes synchronously, so the id is gone before this returns.
        prefs(context).edit().remove(KEY_PENDING_COMPLETE).commit()
    }

    fun peekPendingCompleteSessionId(context: Context): String =
        prefs(context).getString(KEY_PENDING_COMPLETE, null)?.trim().orEmpty()

    /**
     * For each plan of the scheduled-session kind whose window contains now: if the stored active
     * session is that plan's, only its end alarm is re-armed; plans skipped today or blocked by
     * another active session are passed over; otherwise the session is started. The session is
     * reloaded on each pass, so once one plan starts, later plans are skipped.
     */
    fun reconcileInWindowSessions(context: Context) {
        val app = context.applicationContext
        val map = FocusPlansMap.loadMap(app)
        val now = System.currentTimeMillis()
        for (planId in map.keys()) {
            if (!SchedulePlanTime.isScheduledSessionPlan(planId)) continue
            val plan = map.optJSONObject(planId) ?: continue
            val window = SchedulePlanTime.nextWindow(plan, now) ?: continue
            // The window is half-open: now equal to startMs counts as inside, now equal to endMs
            // does not.
            if (now < window.startMs || now >= window.endMs) continue

            val local = FocusStateStore.loadSession(app)
            if (local?.planId == planId && FocusLockEngine.isEffectivelyActive(local)) {
                ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)
                continue
            }
            if (ScheduleAlarmRegistry.isSkippedToday(app, planId)) continue
            if (local != null && FocusLockEngine.isEffectivelyActive(local)) continue
            onStartAlarm(app, planId)
        }
    }

    fun onStartAlarm(
        context: Context,
        planId: String,
    ) {
        val app = context.applicationContext
        if (ScheduleAlarmRegistry.isSkippedToday(app, planId)) {
            Log.i(TAG, "skip start: torn today plan=$planId")
            ScheduleAlarmRegistry.registerPlan(app, planId)
            return
        }

        // A plan that is no longer in the map has its alarms cancelled instead of rescheduled.
        val plan = FocusPlansMap.loadMap(app).optJSONObject(planId) ?: run {
            ScheduleAlarmRegistry.cancelPlan(app, planId)
            return
        }
        val now = System.currentTimeMillis()
        val window = SchedulePlanTime.nextWindow(plan, now)
        // An alarm may fire up to 5 seconds early. For example, with startMs at 10:00:00 and now
        // at 09:59:56, now+5000 is 10:00:01, so the start goes ahead. A null or past window hands
        // the plan back to registerPlan.
        if (window == null || now + 5000L < window.startMs || now >= window.endMs) {
            Log.w(TAG, "skip start: not in window plan=$planId now=$now")
            ScheduleAlarmRegistry.registerPlan(app, planId)
            return
        }
        if (ScheduleAlarmRegistry.isSkippedToday(app, planId)) {
            Log.i(TAG, "skip start: already torn today plan=$planId")
            ScheduleAlarmRegistry.registerPlan(app, planId)
            return
        }

        // Without overlay permission the user is notified, and the end alarm is still armed so
        // that the window end is handled.
        if (!FocusLockEngine.canDrawOverlays(app)) {
            ScheduledCovenantNotifier.notifyPermissionRequired(app, plan.optNullableString("name"))
            ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)
            return
        }

        val local = FocusStateStore.loadSession(app)
        if (local?.planId == planId && FocusLockEngine.isEffectivelyActive(local)) {
            ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)
            Log.i(TAG, "already locking plan=$planId")
            return
        }
        // A session from any other plan that is still active blocks this start; only the end alarm
        // is armed.
        if (FocusStateStore.loadSession(app) != null &&
            FocusLockEngine.isEffectivelyActive(FocusStateStore.loadSession(app))
        ) {
            Log.w(TAG, "skip start: another session active")
            ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)
            return
        }

        // In "allow" mode the essential apps are added to the plan's packages. In other modes an
        // empty selection aborts here without arming an end alarm.
        val lockMode = SchedulePlanTime.resolveMode(plan)
        val shieldPkgs = SchedulePlanTime.packagesFromPlan(plan)
        val pkgs =
            if (lockMode == "allow") {
                shieldPkgs + FocusEssentialApps.resolve(app)
            } else {
                shieldPkgs
            }
        if (shieldPkgs.isEmpty() && lockMode != "allow") {
            Log.w(TAG, "skip start: empty shield selection plan=$planId")
            return
        }

        FocusStateStore.saveBlockConfig(app, pkgs, lockMode)
        // Minutes are floored before subtracting, with a minimum of 1. With now at 10:00:30 and
        // the end at 11:00:00 this gives 660−600=60; with now at 10:59:59 it gives 1.
        val planDurationMinutes = ((window.endMs / 60_000L) - (now / 60_000L)).toInt().coerceAtLeast(1)
        val scheduledEndSeconds = window.endMs / 1000L
        try {
            FocusLockEngine.startSession(
                app,
                planDurationMinutes,
                planId,
                lockMode,
                null,
                scheduledEndSeconds,
            )
        } catch (e: Exception) {
            // A failed start is reported with the same permission notification, and the end alarm
            // is still armed.
            Log.e(TAG, "startSession failed plan=$planId", e)
            ScheduledCovenantNotifier.notifyPermissionRequired(app, plan.optNullableString("name"))
            ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)
            return
        }

        val sessionId = SchedulePlanTime.sessionIdFromPlanId(planId)
        ScheduledCovenantNotifier.notifyStarted(app, plan.optNullableString("name"), planDurationMinutes)

        ScheduleAlarmRegistry.scheduleEnd(app, planId, window.endMs)

        // The callback merges the server result into whatever session is stored when it runs. A
        // "duo" result turns on strict mode and the duo fields, and it never turns strict mode
        // off. A blank server record id keeps the local one.
        FocusApiClient.activateScheduledAsync(app, sessionId) { result ->
            if (!result.ok) {
                Log.w(TAG, "activate failed session=$sessionId")
                return@activateScheduledAsync
            }
            val current = FocusStateStore.loadSession(app) ?: return@activateScheduledAsync
            val strict = result.participationMode == "duo"
            val partnerName = plan.optNullableString("partner_nickname")
            val serverRecordId = result.recordId?.takeIf { it.isNotBlank() }
            FocusStateStore.saveSession(
                app,
                current.copy(
                    recordId = serverRecordId ?: current.recordId,
                    strictMode = strict || current.strictMode,
                    duoSessionId = if (strict) sessionId else current.duoSessionId,
                    duoParticipationMode =
                        if (strict) "duo" else current.duoParticipationMode,
                    partnerNickname = partnerName ?: current.partnerNickname,
                ),
            )
            if (serverRecordId != null) {
                FocusStateStore.setRecordId(app, serverRecordId)
            }
            // The overlay title prefers the server title and falls back to the plan name.
            val overlayTitle = result.title ?: plan.optNullableString("name")
            if (!overlayTitle.isNullOrBlank() || !partnerName.isNullOrBlank()) {
                FocusStateStore.saveOverlayDisplayMeta(app, overlayTitle, partnerName, null)
            }
        }
    }

    /**
     * Finishes one window. A blank session id only re-registers the plan. The stored session
     * counts as active only if it belongs to this plan, and a caller-supplied session takes
     * precedence for the certificate. An already-completed window still saves the pending id,
     * stops the session and opens home, but it skips the certificate and the finished event.
     */
    fun finishScheduledWindow(
        context: Context,
        planId: String,
        session: FocusSessionData?,
        windowEndMs: Long,
    ) {
        val app = context.applicationContext
        val sessionId = SchedulePlanTime.sessionIdFromPlanId(planId)
        if (sessionId.isBlank()) {
            ScheduleAlarmRegistry.registerPlan(app, planId)
            return
        }

        val endAtSeconds = windowEndMs / 1000L
        if (finishingPlanId == planId) {
            return
        }

        val active = FocusStateStore.loadSession(app)?.takeIf { it.planId == planId }
        val activeSession = session ?: active

        val alreadyCompleted = FocusStateStore.isScheduledWindowCompleted(app, sessionId, endAtSeconds)
        if (alreadyCompleted) {
            prefs(app).edit().putString(KEY_PENDING_COMPLETE, sessionId).commit()
            if (active != null) {
                FocusLockEngine.stopSession(app, reason = "completed", showEndNotification = true)
            }
            FocusAppLauncher.openHome(app)
            ScheduleAlarmRegistry.registerPlan(app, planId)
            return
        }

        finishingPlanId = planId
        try {
            // The pending id is saved before stopping, so a failure later in the finish path
            // leaves it in place.
            prefs(app).edit().putString(KEY_PENDING_COMPLETE, sessionId).commit()

            if (activeSession != null) {
                // A certificate can be queued from the caller's session even when no matching
                // stored session is active.
                queueHonorCertificateIfNeeded(app, activeSession, planId, windowEndMs)
            }
            if (active != null) {
                FocusLockEngine.stopSession(app, reason = "completed", showEndNotification = true)
            }
            Log.i(TAG, "pending complete saved session=$sessionId end=$endAtSeconds")

            FocusLockModule.emitScheduledWindowFinished()
            FocusAppLauncher.openHome(app)
            ScheduleAlarmRegistry.registerPlan(app, planId)
        } finally {
            // Cleared in finally so that an exception does not leave the plan blocked from
            // finishing.
            finishingPlanId = null
        }
    }

    /** 约定结束时收尾当前窗口并回到首页。 */
    fun onEndAlarm(
        context: Context,
        planId: String,
    ) {
        val app = context.applicationContext
        val plan = FocusPlansMap.loadMap(app).optJSONObject(planId)
        val session = FocusStateStore.loadSession(app)?.takeIf { it.planId == planId }
        val now = System.currentTimeMillis()
        // Uses the session's endAt (seconds) when it is positive. Otherwise it looks up the window
        // from a minute earlier: an alarm at 11:00:20 searches from 10:59:20, before an 11:00:00
        // end. If neither is found, it uses now.
        val endMs =
            when {
                session != null && session.endAt > 0 -> session.endAt * 1000L
                else -> {
                    val win = plan?.let { SchedulePlanTime.nextWindow(it, now - 60_000L) }
                    win?.endMs ?: now
                }
            }
        finishScheduledWindow(app, planId, session, endMs)
    }

    private fun queueHonorCertificateIfNeeded(
        context: Context,
        session: FocusSessionData,
        planId: String,
        endAtMs: Long,
    ) {
        val plan = FocusPlansMap.loadMap(context).optJSONObject(planId)
        // The title falls back from the session titles to the plan name, then to a fixed default.
        val title =
            session.displayTitle
                ?: session.duoTitle
                ?: plan?.optNullableString("name")
                ?: "专注契约"
        // Counts as duo if the mode says "duo" or if any duo session id is present.
        val participation =
            when {
                session.duoParticipationMode == "duo" -> "duo"
                !session.duoSessionId.isNullOrBlank() -> "duo"
                else -> "solo"
            }
        // startedAt is converted from seconds to milliseconds; endAt and endedAt both hold the
        // window end in milliseconds.
        FocusStateStore.savePendingHonorCertificate(
            context,
            JSONObject()
                .put("kind", "covenant")
                .put("title", title)
                .put("startedAt", session.startAt * 1000L)
                .put("endAt", endAtMs)
                .put("mode", session.mode)
                .put("participationMode", participation)
                .put("duoSessionId", session.duoSessionId ?: "")
                .put("planId", planId)
                .put("partnerNickname", session.partnerNickname?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                .put("timerMode", session.timerMode)
                .put("endedAt", endAtMs),
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)

    /** Reports the pending finished window to the server; the id stays until the server accepts it. */
    fun flushPendingCompletion(context: Context) {
        // The id is cleared only if it is unchanged when the callback runs, so a newer pending id
        // saved in the meantime is kept.
        val sessionId = peekPendingCompleteSessionId(context)
        if (sessionId.isEmpty()) return
        FocusApiClient.completeScheduledWindowAsync(context, sessionId) { ok ->
            if (ok && peekPendingCompleteSessionId(context) == sessionId) clearPendingCompleteSessionId(context)
        }
    }
}
