/*
 * Runs a focus-lock session's lifecycle and decides, per foreground package, whether to block it
 * or show the overlay. All session state is read and written through FocusStateStore. startSession
 * resolves the duration and end time, saves the block config and the session, then starts the
 * foreground service, the watchdog and the VPN. Pause, resume, stop and reconcile move the stored
 * state between "active", "paused" and cleared. In "allow" mode the stored package list means
 * permitted apps, and the overlay stays up unless a released whitelist app is in front; in other
 * modes the list means blocked apps. Permission probes sit alongside these for overlays, exact
 * alarms, usage access, battery and auto-start.
 */
package expo.modules.focuslock

import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.util.Log
import java.util.UUID
import org.json.JSONObject

object FocusLockEngine {
  private const val TAG = "FocusLockEngine"

  /**
   * Returns true only when the user has left the released whitelist app and the overlay must come
   * back, and in that case it also clears the release. Until the released app or an allowed app
   * has been seen in front once, only a shell package that shouldRelock accepts can end the
   * release, so the switch into the released app does not relock.
   */
  private fun evaluateReleasedWhitelistState(
    context: Context,
    releasedTo: String,
    rawForegroundPackage: String?,
    ownPackage: String,
  ): Boolean {
    if (!OverlayManager.hasWhitelistForegroundConfirmed()) {
      if (
        rawForegroundPackage == releasedTo ||
        (rawForegroundPackage != null && isForegroundAllowed(context, rawForegroundPackage))
      ) {
        // The confirmation is recorded once, so later calls skip to the second phase.
        OverlayManager.markWhitelistForegroundConfirmed()
        return false
      }
      if (
        rawForegroundPackage != null &&
        ShellPackageResolver.isShellPackage(context, rawForegroundPackage) &&
        WhitelistLeaveDetector.shouldRelock(context, rawForegroundPackage)
      ) {
        OverlayManager.clearReleasedWhitelist()
        return true
      }
      return false
    }

    // After confirmation, null, this app and essential apps are ignored, so passing screens do not
    // count as leaving.
    if (
      rawForegroundPackage != null &&
      rawForegroundPackage != ownPackage &&
      !FocusEssentialApps.isEssential(context, rawForegroundPackage)
    ) {
      if (rawForegroundPackage != releasedTo && !isForegroundAllowed(context, rawForegroundPackage)) {
        // shouldRelock decides whether the leave counts; while it returns false, the whitelist
        // stays released.
        if (WhitelistLeaveDetector.shouldRelock(context, rawForegroundPackage)) {
          OverlayManager.clearReleasedWhitelist()
          return true
        }
        return false
      }
      // The user is back in the released app or an allowed app, so the leave detector starts over.
      WhitelistLeaveDetector.reset()
    }
    return false
  }

  /**
   * Blank input and this app's own package both become null, so shield mode never overlays the app
   * itself.
   */
  private fun normalizeForegroundPackage(context: Context, foregroundPackage: String?): String? {
    if (foregroundPackage.isNullOrBlank()) return null
    if (foregroundPackage == context.packageName) return null
    return foregroundPackage
  }

  /**
   * The second fields win when they form a forward range. The minute fields wrap past midnight:
   * start_min 1380 and end_min 60 give 1440 - 1380 + 60 = 120. Returns 0 for a blank id, a missing
   * plan or unusable fields.
   */
  private fun planDurationMinutes(context: Context, planId: String?): Int {
    if (planId.isNullOrBlank()) return 0
    val json = FocusPlansMap.loadMap(context).optJSONObject(planId) ?: return 0
    val startSec = json.optInt("start_sec", -1)
    val endSec = json.optInt("end_sec", -1)
    if (endSec > startSec && startSec >= 0) {
      // A span under a minute rounds down and is raised to 1, so 30 seconds gives 1.
      return ((endSec - startSec) / 60).coerceAtLeast(1)
    }
    val startMin = json.optInt("start_min", -1)
    val endMin = json.optInt("end_min", -1)
    if (startMin >= 0 && endMin >= 0 && startMin != endMin) {
      return if (endMin > startMin) endMin - startMin else 24 * 60 - startMin + endMin
    }
    return 0
  }

  /**
   * Reads the app-op through reflection. It returns null for any other mode or a thrown lookup,
   * and isAutoStartReady then falls back to the stored confirmation.
   */
  private fun queryOemAutoStart(context: Context): Boolean? {
    return try {
      val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      val opCode = 10008
      val mode = AppOpsManager::class.java
        .getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        .invoke(appOps, opCode, Process.myUid(), context.packageName) as Int
      when (mode) {
        AppOpsManager.MODE_ALLOWED -> true
        AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> false
        else -> null
      }
    } catch (e: Exception) {
      null
    }
  }

  /**
   * A scheduled plan keeps a positive requested duration. Otherwise the plan's own span wins, then
   * the request, with negative values clamped to 0. For example, -5 with no plan gives 0, which
   * startSession turns into a 24-hour "repeat" session.
   */
  private fun resolveSessionDurationMinutes(
    context: Context,
    durationMinutes: Int,
    planId: String?,
  ): Int {
    val requested = durationMinutes.coerceAtLeast(0)
    if (
      !planId.isNullOrBlank() &&
      SchedulePlanTime.isScheduledSessionPlan(planId) &&
      requested > 0
    ) {
      return requested
    }
    val fromPlan = planDurationMinutes(context, planId)
    if (fromPlan > 0) return fromPlan
    if (requested <= 0) return 0
    return requested
  }

  fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

  fun canScheduleExactAlarms(context: Context): Boolean {
    // Before Android 12 no grant is needed, so this reports true.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    return try {
      val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      alarm.canScheduleExactAlarms()
    } catch (e: Exception) {
      false
    }
  }

  fun hasUsageAccess(context: Context): Boolean =
    try {
      val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      val mode = appOps.checkOpNoThrow(
        AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(),
        context.packageName,
      )
      mode == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
      false
    }

  fun isAutoStartReady(context: Context): Boolean =
    queryOemAutoStart(context) ?: FocusStateStore.isAutoStartConfirmed(context)

  /**
   * True for a non-"allow" session whose plan id CycleGuardStore recognises.
   */
  fun isCycleShieldSession(session: FocusSessionData?): Boolean =
    session != null &&
      session.mode != "allow" &&
      CycleGuardStore.isCyclePlanId(session.planId)

  /**
   * Unlike isSessionLockActive, this counts a paused session as active. Plan ids starting with
   * "org_cls_" skip the endAt check, and an endAt of 0 never expires.
   */
  fun isEffectivelyActive(session: FocusSessionData?): Boolean {
    val s = session ?: return false
    if (s.state == "stopped") return false
    val now = System.currentTimeMillis() / 1000
    val isOrgClassroom = s.planId?.startsWith("org_cls_") == true
    if (!isOrgClassroom && s.endAt > 0 && now >= s.endAt) return false
    return s.state == "active" || s.state == "paused"
  }

  /**
   * With no stored session this returns false, but while a stored session is not enforcing, every
   * non-blank package is allowed. In "allow" mode, listed and essential apps pass; in other modes,
   * anything not listed passes.
   */
  fun isForegroundAllowed(context: Context, packageName: String): Boolean {
    if (packageName.isBlank()) return false
    val session = FocusStateStore.loadSession(context) ?: return false
    if (!isSessionLockActive(session)) return true
    val blockPackages = FocusStateStore.getBlockPackages(context)
    return if (session.mode == "allow") {
      blockPackages.contains(packageName) || FocusEssentialApps.isEssential(context, packageName)
    } else {
      !blockPackages.contains(packageName)
    }
  }

  fun isIgnoringBatteryOptimizations(context: Context): Boolean =
    try {
      val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      power.isIgnoringBatteryOptimizations(context.packageName)
    } catch (e: Exception) {
      false
    }

  /**
   * A session whose pause has run out keeps state "paused" and stays false until resumeSession
   * writes "active".
   */
  fun isSessionLockActive(
    session: FocusSessionData?,
    nowSec: Long = System.currentTimeMillis() / 1000,
  ): Boolean =
    session != null &&
      session.state == "active" &&
      (session.pausedUntil == null || session.pausedUntil <= nowSec)

  fun markAutoStartConfirmed(context: Context) {
    FocusStateStore.setAutoStartConfirmed(context, true)
  }

  /**
   * Strict sessions, which startSession sets for duo plans, cannot be paused. The pause lasts at
   * least one minute, and the watchdog is re-armed after the overlay and VPN are torn down.
   */
  fun pauseSession(context: Context, durationMinutes: Int) {
    val session = FocusStateStore.loadSession(context) ?: return
    if (session.strictMode) return
    FocusStateStore.saveSession(
      context,
      session.copy(
        state = "paused",
        pausedUntil = System.currentTimeMillis() / 1000 + durationMinutes.coerceAtLeast(1) * 60L,
      ),
    )
    OverlayManager.setKeepAttached(false)
    OverlayManager.hide(context)
    FocusVpnController.stopForSession(context)
    SessionWatchdog.arm(context)
  }

  /**
   * The checks run in order: stopped state, then expiry, then a pause that has run out. An expired
   * session is not cleared here; its end is handed to the scheduled runner or to emitEnded.
   */
  fun reconcileStaleSession(context: Context) {
    val session = FocusStateStore.loadSession(context) ?: return
    val now = System.currentTimeMillis() / 1000
    if (session.state == "stopped") {
      stopSession(context, session.endReason ?: "cleanup")
      return
    }
    val isOrgClassroom = session.planId?.startsWith("org_cls_") == true
    if (!isOrgClassroom && session.endAt > 0 && now >= session.endAt) {
      if (
        !session.planId.isNullOrBlank() &&
        SchedulePlanTime.isScheduledSessionPlan(session.planId)
      ) {
        // endAt is stored in seconds, but the runner is given milliseconds.
        ScheduledCovenantRunner.finishScheduledWindow(
          context,
          session.planId,
          session,
          session.endAt * 1000L,
        )
      } else {
        FocusLockModule.emitEnded(context, "completed")
      }
      return
    }
    if (session.state == "paused" && session.pausedUntil != null && session.pausedUntil <= now) {
      resumeSession(context)
    }
  }

  /**
   * Does nothing while a pending overlay tear is stored. Reconciling first settles expired or due
   * sessions before the session is reloaded and checked.
   */
  fun resumePersistedSession(context: Context) {
    if (FocusStateStore.loadPendingOverlayTear(context) != null) {
      return
    }
    reconcileStaleSession(context)
    val session = FocusStateStore.loadSession(context) ?: return
    if (!isEffectivelyActive(session)) return

    val app = context.applicationContext
    startForegroundServiceSafe(app)
    SessionWatchdog.arm(app)
    Log.d(TAG, "resumed foreground service for plan=${session.planId}")
    FocusVpnController.startForSessionIfEnabled(context)
  }

  /**
   * Only "allow" mode shows the overlay again straight away; shield mode waits for a blocked app
   * to come to the front.
   */
  fun resumeSession(context: Context) {
    val session = FocusStateStore.loadSession(context) ?: return
    FocusStateStore.saveSession(context, session.copy(state = "active", pausedUntil = null))
    FocusVpnController.startForSessionIfEnabled(context)
    SessionWatchdog.arm(context)
    if (session.mode == "allow") {
      OverlayManager.setKeepAttached(true)
      OverlayManager.show(context)
    }
  }

  fun shouldBlock(context: Context, packageName: String): Boolean {
    if (packageName.isBlank()) return false
    val session = FocusStateStore.loadSession(context) ?: return false
    if (!isSessionLockActive(session)) return false
    if (isForegroundAllowed(context, packageName)) return false
    return true
  }

  /**
   * An overlay that is already showing is kept when the foreground is unknown, this app or system
   * UI, so those brief readings do not drop the shield.
   */
  fun shouldKeepExistingShieldOverlay(context: Context, foregroundPackage: String?): Boolean {
    if (!OverlayManager.isShowing()) return false
    val session = FocusStateStore.loadSession(context) ?: return false
    if (!isSessionLockActive(session) || session.mode == "allow") return false
    val pkg = foregroundPackage?.trim().orEmpty()
    return pkg.isEmpty() || pkg == context.packageName || pkg == "com.android.systemui"
  }

  fun shouldShowLockOverlay(context: Context, foregroundPackage: String?): Boolean {
    val session = FocusStateStore.loadSession(context) ?: return false
    if (!isSessionLockActive(session)) return false
    return if (session.mode == "allow") {
      shouldShowOverlayAllowMode(context, foregroundPackage)
    } else {
      shouldShowOverlayShieldMode(context, foregroundPackage)
    }
  }

  private fun shouldShowOverlayAllowMode(
    context: Context,
    rawForegroundPackage: String?,
  ): Boolean {
    // With no released package, "allow" mode always shows the overlay.
    val releasedTo = OverlayManager.getReleasedWhitelistPackage() ?: return true
    val ownPackage = context.packageName
    if (evaluateReleasedWhitelistState(context, releasedTo, rawForegroundPackage, ownPackage)) {
      return true
    }
    return false
  }

  private fun shouldShowOverlayShieldMode(
    context: Context,
    foregroundPackage: String?,
  ): Boolean {
    val pkg = normalizeForegroundPackage(context, foregroundPackage)
    if (pkg.isNullOrBlank()) return false
    return FocusStateStore.getBlockPackages(context).contains(pkg)
  }

  /**
   * Uses the application context. If the service fails to start, it logs the error and opens this
   * app's home screen instead.
   */
  fun startForegroundServiceSafe(context: Context) {
    val app = context.applicationContext
    val intent = Intent(app, FocusForegroundService::class.java)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        app.startForegroundService(intent)
      } else {
        app.startService(intent)
      }
    } catch (err: Exception) {
      Log.e(TAG, "startForegroundService failed", err)
      FocusAppLauncher.openHome(app)
    }
  }

  fun startSession(
    context: Context,
    durationMinutes: Int,
    planId: String?,
    mode: String,
    recordId: String?,
    endAtSec: Long? = null,
  ): FocusSessionData {
    val resolvedDurationMinutes = resolveSessionDurationMinutes(context, durationMinutes, planId)
    val nowSec = System.currentTimeMillis() / 1000
    // A future endAtSec wins, then the resolved duration, then 24 hours. For example, 25 minutes
    // at nowSec 1000 gives endAt 2500.
    val computedEndAt = if (endAtSec != null && endAtSec > nowSec) {
      endAtSec
    } else if (resolvedDurationMinutes > 0) {
      nowSec + resolvedDurationMinutes * 60L
    } else {
      nowSec + 86400
    }
    val isDuo = planId?.startsWith("duo_") == true
    // For example, "duo_abc" yields "abc".
    val duoSessionId = if (isDuo) planId?.substringAfter("duo_") else null
    val plan = if (!planId.isNullOrBlank() && SchedulePlanTime.isScheduledSessionPlan(planId)) {
      FocusPlansMap.loadMap(context).optJSONObject(planId)
    } else {
      null
    }
    // Flags are read only for "once_" plans, and "delayed" anywhere in the string marks the
    // session as delayed solo.
    val planFlags = if (!planId.isNullOrBlank() && planId.startsWith("once_")) {
      FocusPlansMap.loadMap(context).optJSONObject(planId)?.optString("flags").orEmpty()
    } else {
      ""
    }
    val delayedByPlan = planFlags.contains("delayed")
    val isDuoParticipation = plan?.optString("participation_mode") == "duo"
    val sessionIdFromPlan =
      if (isDuoParticipation && !planId.isNullOrBlank()) {
        SchedulePlanTime.sessionIdFromPlanId(planId)
      } else {
        null
      }
    // A duo plan from either source makes the session strict, which blocks pauseSession.
    val duoFlag = isDuo || isDuoParticipation
    val participationMode = if (duoFlag) "duo" else null
    val session = FocusSessionData(
      sessionId = UUID.randomUUID().toString().lowercase(),
      planId = planId,
      focusType = if (resolvedDurationMinutes > 0) "once" else "repeat",
      mode = mode,
      state = "active",
      startAt = nowSec,
      endAt = computedEndAt,
      totalMinutes = resolvedDurationMinutes,
      recordId = recordId ?: FocusStateStore.getRecordId(context),
      pausedUntil = null,
      endReason = null,
      strictMode = duoFlag,
      duoSessionId = duoSessionId ?: sessionIdFromPlan,
      duoParticipationMode = participationMode,
      duoTitle = if (isDuo) {
        // Reads the title from the session stored before this one, because saveSession has not
        // replaced it yet.
        FocusStateStore.loadSession(context)?.duoTitle
      } else if (isDuoParticipation && plan != null) {
        plan.optNullableString("name")
      } else {
        null
      },
      partnerNickname = if (isDuoParticipation && plan != null) {
        plan.optNullableString("partner_nickname")
      } else {
        null
      },
      isDelayedSolo = delayedByPlan,
    )

    // An empty list is rejected only outside "allow" mode. "allow" mode adds the essential apps so
    // they stay reachable.
    var blockPackages = FocusStateStore.getBlockPackages(context)
    if (blockPackages.isEmpty() && mode != "allow") {
      throw IllegalStateException("没有选择需要限制的应用")
    }
    if (mode == "allow") {
      blockPackages = blockPackages + FocusEssentialApps.resolve(context)
    }

    // The config and the session are saved before the service, watchdog and VPN start, so those
    // pick up the new state.
    FocusStateStore.saveBlockConfig(context, blockPackages, mode)
    FocusStateStore.saveSession(context, session)
    FocusStateStore.setSignupTrialPending(context, false)
    DuoWaitNotification.hide(context)
    SoloDelayedWaitNotification.hide(context)
    OverlayManager.clearReleasedWhitelist()
    UsageStatsHelper.clearCache()
    FocusEssentialApps.clearCache()
    FocusAppCloser.closeNonAllowedApps(context, mode, blockPackages)
    if (mode == "allow") {
      OverlayManager.setKeepAttached(true)
    } else {
      OverlayManager.setKeepAttached(false)
    }
    startForegroundServiceSafe(context)
    SessionWatchdog.arm(context)
    FocusVpnController.startForSessionIfEnabled(context)
    if (mode == "allow") {
      OverlayManager.show(context)
    }
    return session
  }

  /**
   * The pending quick start and the watchdog are cancelled first. A "user_exit" from a scheduled
   * plan makes the alarm registry skip the current window. planId is captured before clearSession
   * and is then passed to CycleGuardRunner.
   */
  fun stopSession(
    context: Context,
    reason: String = "user_exit",
    openApp: Boolean = true,
    showEndNotification: Boolean = false,
  ) {
    DelayedQuickStart.cancel(context)
    SessionWatchdog.cancel(context)
    val currentSession = FocusStateStore.loadSession(context)
    val planId = currentSession?.planId
    if (
      reason == "user_exit" &&
      !planId.isNullOrBlank() &&
      SchedulePlanTime.isScheduledSessionPlan(planId)
    ) {
      ScheduleAlarmRegistry.skipCurrentWindow(context, planId)
    }
    if (showEndNotification) {
      // The plan name is resolved while the session is still stored.
      ScheduledCovenantNotifier.notifyEnded(context, FocusPlanNaming.resolvePlanName(context, currentSession))
    }
    // The session is cleared before the overlay is hidden and the service stopped.
    FocusStateStore.clearSession(context)
    OverlayManager.clearReleasedWhitelist()
    OverlayManager.clearUiSuppressed()
    OverlayManager.setKeepAttached(false)
    UsageStatsHelper.clearCache()
    OverlayManager.hide(context, openApp)
    FocusVpnController.stopForSession(context)
    context.stopService(Intent(context, FocusForegroundService::class.java))
    CycleGuardRunner.onSessionEnded(context, planId)
  }
}
