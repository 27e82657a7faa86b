/*
 * Connects a JS app to native focus-lock sessions. It exposes functions and a single "focus-state"
 * event through an Expo module definition. It also offers static entry points that native
 * components call to end a session and mirror the change to JS. A companion AtomicReference holds
 * the live module instance, so a static emitter running without an attached module skips its event
 * but still does its native work. Teardown paths combine saving, stopping the session, emitting
 * and opening home, though the order of event and stop differs between them. Status reads let a
 * pending overlay tear take priority over the stored session.
 */
package expo.modules.focuslock

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class FocusLockModule : Module() {

  companion object {
    /**
     * Holds the module whose sendEvent reaches JS. It is null before OnCreate and after OnDestroy;
     * then every `?.sendEvent` below does nothing, while stopping and opening home still run.
     */
    private val instanceRef = AtomicReference<FocusLockModule?>(null)

    /**
     * Full stop and reflect the ended state to JS.
     * A completed once_* plan is saved as pending once-complete before the session stops.
     */
    fun emitEnded(context: Context, reason: String) {
      // The session is loaded before stopSession, so the once-complete payload is saved from the
      // session as it stood while running. For example, reason "completed" with planId "once_a1"
      // saves it, while reason "user_exit", or planId "daily_a1", does not.
      val session = FocusStateStore.loadSession(context)
      if (reason == "completed" && session != null) {
        val planId = session.planId
        if (planId != null && planId.startsWith("once_")) {
          FocusStateStore.savePendingOnceComplete(context, session)
        }
      }

      FocusLockEngine.stopSession(context, reason)

      // The event goes out only after the native stop, so JS hears "ended" once teardown has
      // already run.
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf("state" to "ended", "reason" to reason)
      )
      FocusAppLauncher.openHome(context)
    }

    /**
     * Organization classroom ended while the overlay was shown.
     * Clears session, syncs JS via focus-state event, returns to app home.
     */
    fun emitOrgClassroomEndedFromOverlay(context: Context) {
      // Stop and openHome both use the application context. Unlike emitEnded, the event here is
      // sent before the session is stopped.
      val app = context.applicationContext
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf(
          "state" to "org_classroom_end",
          "from_overlay" to true
        )
      )
      // The stop reason "classroom_end" differs from the event state "org_classroom_end" that JS
      // receives.
      FocusLockEngine.stopSession(app, "classroom_end")
      FocusAppLauncher.openHome(app)
    }

    /**
     * Organization exit approved while the overlay was shown: stops the session and returns home.
     */
    fun emitOrgLeftFromOverlay(context: Context) {
      val app = context.applicationContext
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf(
          "state" to "org_exit_approved",
          "from_overlay" to true
        )
      )
      // The stop reason is "org_left", whereas handleOrgClassroomPush stops with
      // "org_exit_approved" while sending the same event state.
      FocusLockEngine.stopSession(app, "org_left")
      FocusAppLauncher.openHome(app)
    }

    /**
     * Tears down the running session from the overlay as a user exit.
     * The reason is recorded via the pending overlay tear before the session stops.
     */
    fun tearFromOverlay(context: Context) {
      // With no saved session this returns at once: no tear, no event and no return home.
      val session = FocusStateStore.loadSession(context) ?: return
      // The tear is recorded before the stop, so buildFocusStatus can still report a failed user
      // exit after the session is gone. It lasts until JS calls clearPendingOverlayTear.
      FocusStateStore.setPendingOverlayTear(context, session, "user_exit")
      val extra = mutableMapOf<String, Any>(
        "state" to "failed",
        "reason" to "user_exit",
        "from_overlay" to true
      )
      // The duo id is added only when present, because the map's values are non-null Any.
      session.duoSessionId?.let { extra["duo_session_id"] = it }
      FocusLockEngine.stopSession(context, "user_exit")
      instanceRef.get()?.sendEvent("focus-state", extra)
      FocusAppLauncher.openHome(context)
    }

    /** Legacy alias — kept so older call sites compile without changes. */
    @Deprecated("Use tearFromOverlay instead")
    @JvmStatic
    fun stopFromOverlay(context: Context) = tearFromOverlay(context)

    /**
     * Overlay permission lost while a session is running — sync JS and return home.
     */
    fun emitOverlayPermissionLost(context: Context) {
      // No session is stopped here; JS is told about the lost permission and the app returns home.
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf("state" to "overlay_permission_lost")
      )
      FocusAppLauncher.openHome(context)
    }

    /**
     * Reports a completed scheduled window to JS.
     */
    fun emitScheduledWindowFinished() {
      // Takes no context, so it only signals JS; it neither stops a session nor opens home.
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf("state" to "ended", "reason" to "completed")
      )
    }

    /**
     * Notifies JS that a focus session has been started natively.
     */
    fun emitStarted() {
      instanceRef.get()?.sendEvent("focus-state", mapOf("state" to "started"))
    }

    /**
     * Routes duo_breach / duo_complete pushes to the active duo session (if any),
     * matched by the persisted duoSessionId or planId.
     */
    fun handleDuoPush(context: Context, type: String?, sessionId: String?) {
      // Any other push type is ignored, as is a push that arrives when no session is saved.
      if (type != "duo_breach" && type != "duo_complete") return
      val saved = FocusStateStore.loadSession(context) ?: return
      // A session matches either by duo id or by plan id. For example, sessionId "abc" matches a
      // saved duoSessionId "abc" or a planId "duo_abc".
      val match = saved.duoSessionId == sessionId || saved.planId == "duo_$sessionId"
      if (!match) return

      // Both outcomes are reported to JS with state "failed", and only the reason tells them
      // apart.
      when (type) {
        "duo_breach" -> {
          instanceRef.get()?.sendEvent(
            "focus-state",
            mapOf("state" to "failed", "reason" to "partner_breach")
          )
          FocusLockEngine.stopSession(context, "partner_breach")
        }
        "duo_complete" -> {
          instanceRef.get()?.sendEvent(
            "focus-state",
            mapOf("state" to "failed", "reason" to "partner_complete")
          )
          FocusLockEngine.stopSession(context, "partner_complete")
        }
      }
      // Runs after either branch, since the early returns already excluded every other type.
      FocusAppLauncher.openHome(context)
    }

    /**
     * Organization classroom push — native teardown for org_cls_* focus sessions.
     */
    fun handleOrgClassroomPush(context: Context, type: String?, classroomId: String?) {
      if (type != "org_classroom_end" && type != "org_classroom_exit_approved") return
      val saved = FocusStateStore.loadSession(context) ?: return
      val planId = saved.planId ?: return
      if (!planId.startsWith("org_cls_")) return
      // A null or blank classroomId skips the id check, so any org_cls_ session is torn down. With
      // classroomId "42", the planId must be exactly "org_cls_42".
      if (!classroomId.isNullOrBlank() && planId != "org_cls_$classroomId") return

      when (type) {
        "org_classroom_end" -> {
          instanceRef.get()?.sendEvent(
            "focus-state",
            mapOf(
              "state" to "org_classroom_end",
              "from_overlay" to true
            )
          )
          FocusLockEngine.stopSession(context, "classroom_end")
        }
        "org_classroom_exit_approved" -> {
          instanceRef.get()?.sendEvent(
            "focus-state",
            mapOf(
              "state" to "org_exit_approved",
              "from_overlay" to true
            )
          )
          FocusLockEngine.stopSession(context, "org_exit_approved")
        }
      }
      FocusAppLauncher.openHome(context)
    }
  }

  /**
   * Resolved on each access; it throws with "no Android context" when the React context is
   * unavailable.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext) { "no Android context" }

  override fun definition() = ModuleDefinition {
    Name("FocusLock")
    Constant("deviceName", FocusLockModuleDeviceName)
    Events("focus-state")

    // Registers this instance so that the companion's static emitters can reach JS.
    OnCreate { instanceRef.set(this@FocusLockModule) }
    // compareAndSet clears the reference only if it still points to this instance, so a newer
    // module registered by OnCreate is left in place.
    OnDestroy { instanceRef.compareAndSet(this@FocusLockModule, null) }

    // Status and session
    Function("getFocusStatus") { buildFocusStatus(context) }
    Function("startSession") { durationMinutes: Int, planId: String?, mode: String, recordId: String? ->
      FocusLockEngine.startSession(context, durationMinutes, planId, mode, recordId)
      Unit
    }
    // The resolved boolean is read back from the stored session state after the pause attempt, not
    // taken from the engine call. The "paused" event fires only when that state is "paused".
    AsyncFunction("pauseSession", FocusLockModuleIntType) { minutes: Int, promise: Promise ->
      FocusLockEngine.pauseSession(context, minutes)
      // A strict session refuses the pause and stays active.
      val paused = FocusStateStore.loadSession(context)?.state == "paused"
      if (paused) sendEvent("focus-state", mapOf("state" to "paused"))
      promise.resolve(paused)
    }
    AsyncFunction("resumeSession") {
      FocusLockEngine.resumeSession(context)
      // The "resumed" event is sent unconditionally once resumeSession returns.
      sendEvent("focus-state", mapOf("state" to "resumed"))
    }
    // Routed through emitEnded, so a JS-initiated stop also saves the once-complete payload and
    // opens home.
    AsyncFunction("stopSession", FocusLockModuleStringType) { reason: String -> emitEnded(context, reason) }

    // Apps
    AsyncFunction("listLaunchableApps") { AppPickerHelper.listLaunchableApps(context) }
    // The raw selection JSON is kept for getSelectedApps, while the package list extracted from it
    // is saved together with the mode as the block config.
    Function("saveSelectedApps") { selectionJson: String, mode: String ->
      FocusStateStore.saveSelectedAppsJson(context, selectionJson)
      FocusStateStore.saveBlockConfig(context, AppPickerHelper.packagesFromSelectionJson(selectionJson), mode)
    }
    Function("getSelectedApps") {
      // Missing or malformed stored JSON yields an empty list instead of an error. Array entries
      // that are not objects are dropped by mapNotNull.
      val refs = try {
        JSONArray(FocusStateStore.getSelectedAppsJson(context) ?: "[]")
      } catch (_: Exception) {
        JSONArray()
      }
      (0 until refs.length()).mapNotNull { refs.optJSONObject(it)?.let(::jsonObjectToAppMap) }
    }
    Function("getBlockMode") { FocusStateStore.getBlockMode(context) }

    // Permissions and their settings screens
    Function("getPermissions") {
      // Gathers every permission check into one map, so JS can read them all in a single call.
      mapOf(
        "overlay" to FocusLockEngine.canDrawOverlays(context),
        "usage_access" to FocusLockEngine.hasUsageAccess(context),
        "exact_alarm" to FocusLockEngine.canScheduleExactAlarms(context),
        "ignoring_battery_optimizations" to FocusLockEngine.isIgnoringBatteryOptimizations(context),
        "auto_start" to FocusLockEngine.isAutoStartReady(context),
        "vpn_prepared" to FocusVpnController.isVpnPrepared(context),
      )
    }
    Function("markAutoStartConfirmed") { FocusLockEngine.markAutoStartConfirmed(context) }
    Function("openOverlaySettings") { AppPickerHelper.openOverlaySettings(context) }
    Function("openUsageAccessSettings") { AppPickerHelper.openUsageAccessSettings(context) }
    Function("openExactAlarmSettings") { AppPickerHelper.openExactAlarmSettings(context) }
    Function("openBatteryOptimizationSettings") { AppPickerHelper.openBatteryOptimizationSettings(context) }
    Function("openAutoStartSettings") { AppPickerHelper.openAutoStartSettings(context) }
    Function("openAccessibilitySettings") { AppPickerHelper.openAccessibilitySettings(context) }
    Function("openAppNotificationSettings") { AppPickerHelper.openAppNotificationSettings(context) }

    // Plans and their alarms
    Function("updatePlan") { planJson: String -> FocusPlansMap.updatePlan(context, planJson) }
    Function("deletePlan") { planId: String -> FocusPlansMap.deletePlan(context, planId) }
    Function("pruneSessionPlans") { activeSessionIdsJson: String ->
      FocusPlansMap.pruneSessionPlans(context, activeSessionIdsJson)
    }
    Function("removeAllPlans") { FocusPlansMap.removeAllPlans(context) }
    Function("registerAllPlans") { ScheduleAlarmRegistry.registerAllPlans(context) }
    Function("dumpAlarms") { ScheduleAlarmRegistry.dump(context) }
    Function("reconcileInWindowSessions") { ScheduledCovenantRunner.reconcileInWindowSessions(context) }
    Function("peekPendingCompleteSessionId") { ScheduledCovenantRunner.peekPendingCompleteSessionId(context) }
    Function("clearPendingCompleteSessionId") { ScheduledCovenantRunner.clearPendingCompleteSessionId(context) }
    Function("flushPendingCompletion") { ScheduledCovenantRunner.flushPendingCompletion(context) }
    Function("markScheduledWindowCompleted") { sessionId: String, windowEndSec: Long ->
      FocusStateStore.markScheduledWindowCompleted(context, sessionId, windowEndSec)
    }
    Function("checkCycleGuard") { CycleGuardRunner.onAlarm(context) }

    // Delayed solo start
    Function("scheduleDelayedStart") { payload: Map<String, Any?> ->
      fun num(key: String) = (payload[key] as? Number) ?: 0
      DelayedQuickStart.schedule(
        context,
        DelayedQuickStart.Payload(
          planId = payload["planId"] as String,
          durationMinutes = num("durationMinutes").toInt(),
          mode = payload["mode"] as? String ?: "allow",
          startAtMs = num("startAtMs").toLong(),
          timerMode = payload["timerMode"] as? String ?: "countdown",
          minDurationMin = num("minDurationMin").toInt(),
          delayMinutes = num("delayMinutes").toInt(),
          entrySource = payload["entrySource"] as? String ?: "",
        ),
      )
    }
    Function("cancelDelayedStart") { DelayedQuickStart.cancel(context) }
    Function("reregisterDelayedStart") { DelayedQuickStart.reregisterIfNeeded(context) }

    // Duo and organisation classroom
    Function("showDuoWait") { expireAtSec: Long, inviteCode: String -> DuoWaitNotification.show(context, expireAtSec, inviteCode) }
    Function("hideDuoWait") { DuoWaitNotification.hide(context) }
    Function("handleDuoPush") { type: String?, sessionId: String? -> handleDuoPush(context, type, sessionId) }
    Function("handleOrgClassroomPush") { type: String?, classroomId: String? ->
      handleOrgClassroomPush(context, type, classroomId)
    }
    Function("setOrgClassroomSession") { orgId: String?, classroomId: String?, allowExit: Boolean ->
      FocusStateStore.setOrgClassroomSession(context, orgId, classroomId, allowExit)
    }
    Function("setOrgClassroomAllowExit") { allow: Boolean -> FocusStateStore.setOrgClassroomAllowExit(context, allow) }

    // VPN protection
    Function("startVpn") { requestPrepareIfNeeded: Boolean -> FocusVpnController.startVpn(context, requestPrepareIfNeeded) }
    Function("stopVpn") { FocusVpnController.stopVpn(context) }
    Function("isVpnProtectionEnabled") { FocusVpnController.isProtectionEnabled(context) }
    Function("setVpnProtectionEnabled") { enabled: Boolean -> FocusVpnController.setProtectionEnabled(context, enabled) }
    Function("isVpnRunning") { FocusVpnController.isRunning }

    // Payloads handed back to the app
    Function("consumePendingOnceComplete") { FocusStateStore.consumePendingOnceComplete(context)?.let(::jsonToMap) }
    Function("clearPendingOnceComplete") { FocusStateStore.clearPendingOnceComplete(context) }
    Function("consumePendingHonorCertificate") {
      FocusStateStore.consumePendingHonorCertificate(context)?.let(::jsonToMap)
    }
    AsyncFunction("savePendingEntrySource", FocusLockModuleNullableStringType) { source: String?, promise: Promise ->
      FocusStateStore.savePendingEntrySource(context, source)
      promise.resolve(null)
    }
    Function("consumePendingEntrySource") { FocusStateStore.consumePendingEntrySource(context) }
    Function("consumePendingTimerDisplay") {
      // The stored pair is destructured and renamed to the snake_case keys the other status maps
      // use.
      val (timerMode, minDurationMin) = FocusStateStore.consumePendingTimerDisplay(context)
      mapOf("timer_mode" to timerMode, "min_duration_min" to minDurationMin)
    }
    Function("clearPendingOverlayTear") { FocusStateStore.clearPendingOverlayTear(context) }
    Function("saveOverlayDisplayMeta") {
        title: String?, partnerNickname: String?, selfName: String?, timerMode: String?, minDurationMin: Int?,
        signupTrialPending: Boolean? ->
      FocusStateStore.saveOverlayDisplayMeta(
        context, title, partnerNickname, selfName, timerMode, minDurationMin, signupTrialPending,
      )
    }
    Function("saveDuoTitle") { title: String? -> FocusStateStore.saveDuoTitle(context, title) }
    Function("setRecordId") { recordId: String? -> FocusStateStore.setRecordId(context, recordId) }

    // Server access
    Function("setApiAuth") { token: String?, baseUrl: String? -> FocusAuthStore.save(context, token, baseUrl) }
  }

  /**
   * JSONObject.NULL is mapped to null so that JS receives null rather than a sentinel object; keys
   * keep their JSON names.
   */
  private fun jsonToMap(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key -> json.opt(key).takeIf { it != JSONObject.NULL } }

  private fun buildFocusStatus(context: Context): Map<String, Any?> {
    // A pending overlay tear means the last session ended as failed.
    val tear = FocusStateStore.loadPendingOverlayTear(context)
    // A pending tear wins over any stored session. Missing fields fall back to reason "user_exit",
    // timer "countdown" and a minimum duration of 0.
    if (tear != null) {
      return mapOf(
        "active" to false,
        "failed" to true,
        "end_reason" to tear.optString("reason", "user_exit"),
        "plan_id" to tear.optNullableString("planId"),
        "record_id" to tear.optNullableString("recordId"),
        "duo_session_id" to tear.optNullableString("duoSessionId"),
        "start_at" to tear.optLong("startAt"),
        "timer_mode" to tear.optString("timerMode", "countdown"),
        "min_duration_min" to tear.optInt("minDurationMin", 0),
      )
    }

    // Runs before the session is loaded, so the load below sees whatever this call persists.
    FocusLockEngine.resumePersistedSession(context)
    val session = FocusStateStore.loadSession(context) ?: return mapOf("active" to false)
    if (session.state == "stopped") {
      return mapOf("active" to false)
    }
    val nowSec = System.currentTimeMillis() / 1000L
    // A session is active only in state "active". It stays active for count-up or when endAt is
    // not positive; otherwise it is active until endAt. For example, with endAt 1000, now 999
    // gives true and now 1000 gives false. A paused session gives false.
    val active =
      when (session.state) {
        "active" ->
          if (session.isCountup || session.endAt <= 0L) true else nowSec < session.endAt
        else -> false
      }
    val actualMins = FocusStateStore.elapsedMinutes(session, nowSec)
    val planName = FocusPlanNaming.resolvePlanName(context, session)
    // window_locked and is_shielding mirror active, and lock_reason is null whenever the session
    // is not active.
    return mapOf(
      "active" to active,
      "paused" to (session.state == "paused"),
      "window_locked" to active,
      "lock_reason" to if (active) "active_session" else null,
      "is_shielding" to active,
      "session_state" to session.state,
      "plan_id" to session.planId,
      "plan_name" to planName,
      "record_id" to session.recordId,
      "start_at" to session.startAt,
      "end_at" to session.endAt,
      "total_minutes" to session.totalMinutes,
      "actual_mins" to actualMins,
      "focus_type" to session.focusType,
      "mode" to session.mode,
      "paused_until" to session.pausedUntil,
      "duo_session_id" to session.duoSessionId,
      "duo_participation_mode" to session.duoParticipationMode,
      "duo_title" to session.duoTitle,
      "duo_partner_nickname" to session.partnerNickname,
      "timer_mode" to session.timerMode,
      "min_duration_min" to session.minDurationMin,
    )
  }

  private fun jsonObjectToAppMap(item: JSONObject): Map<String, Any?> {
    // A blank packageName falls back to stableId. For example, {"stableId":"com.x"} gives
    // packageName "com.x" and, with no "id", the id "com.x:application". A blank iconUri becomes
    // null.
    val packageName = item.optString("packageName").ifBlank { item.optString("stableId") }
    return mapOf(
      "id" to item.optString("id", "$packageName:application"),
      "stableId" to packageName,
      "name" to item.optString("name"),
      "type" to "application",
      "packageName" to packageName,
      "tokenData" to packageName,
      "iconUri" to item.optString("iconUri").takeIf { it.isNotBlank() },
    )
  }

}
