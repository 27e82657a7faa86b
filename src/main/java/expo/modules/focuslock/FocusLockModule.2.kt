package expo.modules.focuslock

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.atomic.AtomicReference

class FocusLockModule : Module() {

  companion object {
    /**
     * Holds no instance until one is set. Every event is sent through ?., so with no instance the
     * event is dropped while the native stop and return home still run.
     */
    private val instanceRef = AtomicReference<FocusLockModule?>(null)

    /**
     * Full stop and reflect the ended state to JS.
     * A completed once_* plan is saved as pending once-complete before the session stops.
     */
    fun emitEnded(context: Context, reason: String) {
      // The session is read before stopSession runs, so the pending once-complete is saved from
      // the session as it stood while still running. Only a "completed" reason with a planId
      // starting "once_" is saved this way.
      val savedData = FocusStateStore.loadSession(context)
      if (reason == "completed" && savedData != null) {
        val p = savedData.planId
        if (p != null && p.startsWith("once_")) {
          FocusStateStore.savePendingOnceComplete(context, savedData)
        }
      }

      FocusLockEngine.stopSession(context, reason)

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
      // Stop and return home both use the application context rather than the caller's.
      val app = context.applicationContext
      instanceRef.get()?.sendEvent(
        "focus-state",
        mapOf(
          "state" to "org_classroom_end",
          "from_overlay" to true
        )
      )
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
      FocusLockEngine.stopSession(app, "org_left")
      FocusAppLauncher.openHome(app)
    }

    /**
     * Tears down the running session from the overlay as a user exit.
     * The reason is recorded via the pending overlay tear before the session stops.
     */
    fun tearFromOverlay(context: Context) {
      val session = FocusStateStore.loadSession(context) ?: return
      // The tear reason is recorded before stopSession, so "user_exit" is stored against this
      // session ahead of teardown.
      FocusStateStore.setPendingOverlayTear(context, session, "user_exit")
      val extra = mutableMapOf<String, Any>(
        "state" to "failed",
        "reason" to "user_exit",
        "from_overlay" to true
      )
      // duo_session_id is added only when the session has one.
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
      // Any other push type, or no saved session, leaves everything untouched.
      if (type != "duo_breach" && type != "duo_complete") return
      val saved = FocusStateStore.loadSession(context) ?: return
      // A push matches either by duoSessionId or by planId; for example, sessionId "abc" matches a
      // saved planId of "duo_abc".
      val match = saved.duoSessionId == sessionId || saved.planId == "duo_$sessionId"
      if (!match) return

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
      // A null or blank classroomId skips the id check, so any org_cls_ session is torn down. An
      // id of "42" requires the planId to be exactly "org_cls_42".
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
}
