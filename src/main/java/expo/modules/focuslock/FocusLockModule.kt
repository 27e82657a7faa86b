package expo.modules.focuslock

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class FocusLockModule : Module() {

  companion object {
    private val instanceRef = AtomicReference<FocusLockModule?>(null)
  }

  private fun buildFocusStatus(context: Context): Map<String, Any?> {
    // A pending overlay tear means the last session ended as failed.
    val tear = FocusStateStore.loadPendingOverlayTear(context)
    // The tear check runs first, so a failed ending outranks any stored session and the engine is
    // not resumed in that case.
    if (tear != null) {
      return mapOf(
        "active" to false,
        "failed" to true,
        "end_reason" to tear.optString("reason", "user_exit"),
        "plan_id" to optNullableString(tear, "planId"),
        "record_id" to optNullableString(tear, "recordId"),
        "duo_session_id" to optNullableString(tear, "duoSessionId"),
        "start_at" to tear.optLong("startAt"),
        "timer_mode" to tear.optString("timerMode", "countdown"),
        "min_duration_min" to tear.optInt("minDurationMin", 0),
      )
    }

    FocusLockEngine.resumePersistedSession(context)
    val session = FocusStateStore.loadSession(context) ?: return mapOf("active" to false)
    if (session.state == "stopped") {
      return mapOf("active" to false)
    }
    // Seconds, to compare against the session's endAt.
    val nowSec = System.currentTimeMillis() / 1000L
    // Count-up sessions or an endAt of zero or less have no deadline, so they stay active whatever
    // the clock says. A countdown counts as active only before endAt, and any other state, such as
    // paused, is inactive.
    val active =
      when (session.state) {
        "active" ->
          if (session.isCountup || session.endAt <= 0L) true else nowSec < session.endAt
        else -> false
      }
    val actualMins = FocusStateStore.elapsedMinutes(session, nowSec)
    val planName = FocusPlanNaming.resolvePlanName(context, session)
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
    // A blank packageName falls back to stableId. With stableId "x" and no "id" field, id becomes
    // "x:application". A blank iconUri becomes null.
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
