/*
 * Keeps the focus session and its side flags in one private SharedPreferences file. The session is
 * stored as a single JSON string: saveSession writes it and copies the record id and duo fields
 * into their own keys, and loadSession parses it back, returning null when it is absent or
 * unreadable. The "pending" values are handed off by a save call and a later consume call that
 * reads the value and removes it, so each is delivered at most once; the overlay-tear value is the
 * exception and needs clearPendingOverlayTear. clearSession removes the session, duo, signup-trial
 * and classroom keys, but leaves the record id, block config, completed-window flags and pending
 * payloads. elapsedMinutes derives elapsed minutes from a session snapshot without writing
 * anything.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * 会话与覆盖层状态的 SharedPreferences 存取。
 */
object FocusStateStore {

    /**
     * Holds the same file name as PREFS_NAME; prefs() always opens this name, so both constants
     * refer to one store.
     */
    private const val PREFS = "focus_lock_prefs"

    private const val KEY_SESSION = "FocusOne.Session.Current"
    private const val KEY_SELECTED_APPS_JSON = "android_selected_apps_json"

    private const val KEY_BLOCK_PACKAGES = "FocusOne.CurrentBlockPackages"
    private const val KEY_BLOCK_MODE = "FocusOne.BlockMode"
    private const val KEY_COMPLETED_SCHEDULED_PREFIX = "FocusOne.CompletedScheduled."
    private const val KEY_AUTOSTART_CONFIRMED = "FocusOne.AutoStartConfirmed"

    private const val KEY_RECORD_ID = "record_id"

    /**
     * Public copy of the file name, so code that opens the file by this name reads the same keys
     * as this object.
     */
    const val PREFS_NAME = "focus_lock_prefs"

    private const val KEY_PENDING_OVERLAY_TEAR = "FocusOne.PendingOverlayTear"
    private const val KEY_PENDING_ENTRY_SOURCE = "FocusOne.PendingEntrySource"
    private const val KEY_PENDING_HONOR_CERTIFICATE = "FocusOne.PendingHonorCertificate"
    private const val KEY_PENDING_ONCE_COMPLETE = "FocusOne.PendingOnceComplete"
    private const val KEY_PENDING_TIMER_MODE = "FocusOne.PendingTimerMode"
    private const val KEY_PENDING_MIN_DURATION = "FocusOne.PendingMinDuration"
    private const val KEY_DUO_SESSION = "FocusOne.DuoSessionId"
    private const val KEY_DUO_MODE = "FocusOne.DuoParticipationMode"
    private const val KEY_DUO_TITLE = "FocusOne.DuoTitle"
    private const val KEY_SIGNUP_TRIAL_PENDING = "FocusOne.SignupTrialPending"
    private const val KEY_ORG_CLASSROOM_ALLOW_EXIT = "FocusOne.OrgClassroom.AllowExit"
    private const val KEY_ORG_CLASSROOM_ORG_ID = "FocusOne.OrgClassroom.OrgId"
    private const val KEY_ORG_CLASSROOM_CLASSROOM_ID = "FocusOne.OrgClassroom.ClassroomId"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Missing fields fall back to defaults (focusType "once", mode "shield", state "active",
     * timerMode "countdown"). Any parse exception returns null, so a corrupt value looks the same
     * as no session.
     */
    fun loadSession(context: Context): FocusSessionData? {
        val raw = prefs(context).getString(KEY_SESSION, null)
            ?: return null
        return try {
            val json = JSONObject(raw)
            // pausedUntil is checked with isNull, so a JSON null written by saveSession reads back
            // as null rather than 0.
            FocusSessionData(
                sessionId = json.optString("sessionId"),
                planId = json.optNullableString("planId"),
                focusType = json.optString("focusType", "once"),
                mode = json.optString("mode", "shield"),
                state = json.optString("state", "active"),
                startAt = json.optLong("startAt"),
                endAt = json.optLong("endAt"),
                totalMinutes = json.optInt("totalMinutes"),
                recordId = json.optNullableString("recordId"),
                pausedUntil = if (json.isNull("pausedUntil")) null else json.optLong("pausedUntil"),
                endReason = json.optNullableString("endReason"),
                strictMode = json.optBoolean("strictMode", false),
                duoSessionId = json.optNullableString("duoSessionId"),
                duoParticipationMode = json.optNullableString("duoParticipationMode"),
                duoTitle = json.optNullableString("duoTitle"),
                displayTitle = json.optNullableString("displayTitle"),
                partnerNickname = json.optNullableString("partnerNickname"),
                selfName = json.optNullableString("selfName"),
                timerMode = json.optString("timerMode", "countdown"),
                minDurationMin = json.optInt("minDurationMin", 0),
                isDelayedSolo = json.optBoolean("isDelayedSolo", false),
            )
        } catch (_: Exception) {
            // Swallowing the exception means callers cannot tell a broken record from an empty
            // one.
            null
        }
    }

    /**
     * 更新当前会话的覆盖层显示字段；无会话时只保存待读取的计时模式。
     */
    fun saveOverlayDisplayMeta(
        context: Context,
        title: String?,
        partnerNickname: String?,
        selfName: String?,
        timerMode: String? = null,
        minDurationMin: Int? = null,
        signupTrialPending: Boolean? = null,
    ) {
        // The signup flag is written before the session check, so it is saved even when no session
        // exists.
        if (signupTrialPending != null) {
            setSignupTrialPending(context, signupTrialPending)
        }
        // 会话可能尚未落盘；先持久化倒/正计时模式
        if (timerMode == "countup" || timerMode == "countdown") {
            // Only the two known modes reach the pending keys. Any other value, including null,
            // leaves the pending keys untouched.
            savePendingTimerDisplay(context, timerMode, minDurationMin)
        }
        // With no stored session the method stops here, so title and nicknames are not kept
        // anywhere.
        val current = loadSession(context) ?: return
        // A text field is replaced only when the new value, after trimming, is non-blank and not
        // the literal "null". For example, a title of "  " keeps the stored title.
        val updated = current.copy(
            displayTitle = title?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                ?: current.displayTitle,
            timerMode = when {
                timerMode == "countup" ||
                    timerMode == "countdown" -> timerMode
                else -> current.timerMode
            },
            minDurationMin = when {
                // A null, zero or negative minimum keeps the stored value, so this call cannot
                // reset the minimum to 0.
                minDurationMin != null && minDurationMin > 0 -> minDurationMin
                else -> current.minDurationMin
            },
            partnerNickname = partnerNickname?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                ?: current.partnerNickname,
            selfName = selfName?.trim()?.takeIf { it.isNotBlank() && it != "null" }
                ?: current.selfName,
        )
        // saveSession also rewrites the record id and duo side keys from the updated copy.
        saveSession(context, updated)
    }

    /** 覆盖层入口来源，读取一次后清除。 */
    fun savePendingEntrySource(context: Context, entrySource: String?) {
        // A null or whitespace-only source removes the key, so a later consume returns null.
        val normalized = entrySource?.trim() ?: ""
        prefs(context).edit().apply {
            if (normalized.isEmpty()) remove(KEY_PENDING_ENTRY_SOURCE) else putString(KEY_PENDING_ENTRY_SOURCE, normalized)
        }.apply()
    }

    fun consumePendingEntrySource(context: Context): String? {
        val p = prefs(context)
        val value = p.getString(KEY_PENDING_ENTRY_SOURCE, null)?.trim().orEmpty()
        // The key is removed even when it was absent, so a second call returns null.
        p.edit().remove(KEY_PENDING_ENTRY_SOURCE).apply()
        return value.ifBlank { null }
    }

    /** 荣誉证书待处理数据，读取一次后清除。 */
    fun savePendingHonorCertificate(context: Context, payload: JSONObject) {
        prefs(context).edit()
            .putString(KEY_PENDING_HONOR_CERTIFICATE, payload.toString())
            .apply()
    }

    /**
     * The key is removed before parsing, so a payload that fails to parse is lost and null is
     * returned.
     */
    fun consumePendingHonorCertificate(context: Context): JSONObject? {
        val raw = prefs(context).getString(KEY_PENDING_HONOR_CERTIFICATE, null) ?: return null
        prefs(context).edit().remove(KEY_PENDING_HONOR_CERTIFICATE).apply()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    /** 待读取的 [timerMode, minDurationMin]；仅 countup 保留最短时长 */
    fun savePendingTimerDisplay(context: Context, timerMode: String?, minDurationMin: Int?) {
        // Every value other than "countup", including null, is stored as "countdown".
        val tm = when (timerMode) {
            "countup" -> "countup"
            else -> "countdown"
        }
        // The minimum is kept only for countup with a positive value. For example, ("countup", 15)
        // stores 15, while ("countdown", 15) and ("countup", null) store 0. The !! runs only after
        // the check shows the value is positive.
        val md = when {
            tm == "countup" &&
                (minDurationMin ?: 0) > 0 -> minDurationMin!!

            else -> 0
        }
        prefs(context).edit()
            .putString(KEY_PENDING_TIMER_MODE, tm)
            .putInt(KEY_PENDING_MIN_DURATION, md)
            .apply()
    }

    /**
     * When nothing was saved, this returns ("countdown", 0). Both keys are cleared on every call.
     */
    fun consumePendingTimerDisplay(context: Context): Pair<String, Int> {
        val p = prefs(context)
        val tm = p.getString(KEY_PENDING_TIMER_MODE, null)
        val md = p.getInt(KEY_PENDING_MIN_DURATION, 0)
        p.edit()
            .remove(KEY_PENDING_TIMER_MODE)
            .remove(KEY_PENDING_MIN_DURATION)
            .apply()
        // The values read back are normalized again, so a stored minimum is returned only together
        // with countup.
        val safeTimer = if (tm == "countup") tm else "countdown"
        val safeMin = if (safeTimer == "countup") md else 0
        return safeTimer to safeMin
    }

    fun saveSession(context: Context, session: FocusSessionData) {
        // planId and recordId are put without JSONObject.NULL. In org.json, putting null removes
        // the key, and isNull is true for a missing key, so both still read back as null.
        val json = JSONObject()
            .put("sessionId", session.sessionId)
            .put("planId", session.planId)
            .put("focusType", session.focusType)
            .put("mode", session.mode)
            .put("state", session.state)
            .put("startAt", session.startAt)
            .put("endAt", session.endAt)
            .put("totalMinutes", session.totalMinutes)
            .put("recordId", session.recordId)
            .put("pausedUntil", session.pausedUntil ?: JSONObject.NULL)
            .put("endReason", session.endReason ?: JSONObject.NULL)
            .put("strictMode", session.strictMode)
            .put("duoSessionId", session.duoSessionId ?: JSONObject.NULL)
            .put("duoParticipationMode", session.duoParticipationMode ?: JSONObject.NULL)
            .put("duoTitle", session.duoTitle ?: JSONObject.NULL)
            .put("displayTitle", session.displayTitle ?: JSONObject.NULL)
            .put("partnerNickname", session.partnerNickname ?: JSONObject.NULL)
            .put("selfName", session.selfName ?: JSONObject.NULL)
            .put("timerMode", session.timerMode)
            .put("minDurationMin", session.minDurationMin)
            .put("isDelayedSolo", session.isDelayedSolo)
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_SESSION, json.toString()).apply()
        // 记录 id 与双人会话字段另存于独立键
        session.recordId?.let { rid ->
            prefs(context).edit().putString(KEY_RECORD_ID, rid).apply()
        }
        // The duo keys are written only when duoSessionId is non-null, and a null recordId skips
        // KEY_RECORD_ID. Earlier values under those keys stay until they are overwritten, or until
        // clearSession for the duo keys.
        session.duoSessionId?.let { sid ->
            prefs(context).edit()
                .putString(KEY_DUO_SESSION, sid)
                .putString(KEY_DUO_MODE, session.duoParticipationMode)
                .putString(KEY_DUO_TITLE, session.duoTitle)
                .apply()
        }
    }

    /**
     * commit() writes synchronously before returning, unlike most writers here, which use apply().
     */
    fun clearSession(context: Context) {
        prefs(context).edit()
            .remove(KEY_SESSION)
            .remove(KEY_DUO_SESSION)
            .remove(KEY_DUO_MODE)
            .remove(KEY_DUO_TITLE)
            .remove(KEY_SIGNUP_TRIAL_PENDING)
            .remove(KEY_ORG_CLASSROOM_ALLOW_EXIT)
            .remove(KEY_ORG_CLASSROOM_ORG_ID)
            .remove(KEY_ORG_CLASSROOM_CLASSROOM_ID)
            .commit()
    }

    /**
     * Returns false until setSignupTrialPending or saveOverlayDisplayMeta sets it.
     */
    fun isSignupTrialPending(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SIGNUP_TRIAL_PENDING, false)

    fun setSignupTrialPending(context: Context, pending: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_SIGNUP_TRIAL_PENDING, pending)
            .apply()
    }

    fun setOrgClassroomAllowExit(context: Context, allow: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_ORG_CLASSROOM_ALLOW_EXIT, allow)
            .apply()
    }

    /**
     * Null or blank ids are stored as "", and the getters map "" back to null.
     */
    fun setOrgClassroomSession(context: Context, orgId: String?, classroomId: String?, allow: Boolean) {
        prefs(context).edit()
            .putBoolean(KEY_ORG_CLASSROOM_ALLOW_EXIT, allow)
            .putString(KEY_ORG_CLASSROOM_ORG_ID, orgId?.trim()?.ifBlank { "" } ?: "")
            .putString(KEY_ORG_CLASSROOM_CLASSROOM_ID, classroomId?.trim()?.ifBlank { "" } ?: "")
            .apply()
    }

    /**
     * Defaults to true, so exit is allowed when the flag was never set or was removed by
     * clearSession.
     */
    fun getOrgClassroomAllowExit(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ORG_CLASSROOM_ALLOW_EXIT, true)

    fun getOrgClassroomOrgId(context: Context): String? =
        prefs(context).getString(KEY_ORG_CLASSROOM_ORG_ID, null)?.takeIf { it.isNotBlank() }

    fun getOrgClassroomClassroomId(context: Context): String? =
        prefs(context).getString(KEY_ORG_CLASSROOM_CLASSROOM_ID, null)?.takeIf { it.isNotBlank() }

    /**
     * A blank or null title is stored as "", and getDuoTitle returns null for it.
     */
    fun saveDuoTitle(context: Context, title: String?) {
        prefs(context).edit()
            .putString(KEY_DUO_TITLE, title?.trim()?.takeIf { it.isNotBlank() } ?: "")
            .apply()
    }

    fun getDuoTitle(context: Context): String? =
        prefs(context).getString(KEY_DUO_TITLE, null)?.takeIf { it.isNotBlank() }

    /**
     * Reading does not remove the value; clearPendingOverlayTear must be called to drop it.
     */
    fun loadPendingOverlayTear(context: Context): JSONObject? {
        val raw = prefs(context).getString(KEY_PENDING_OVERLAY_TEAR, null) ?: return null
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    /**
     * Stores a small snapshot of the session. A null planId is put directly, which omits the key.
     */
    fun setPendingOverlayTear(context: Context, session: FocusSessionData, reason: String) {
        prefs(context).edit()
            .putString(
                KEY_PENDING_OVERLAY_TEAR,
                JSONObject()
                    .put("reason", reason)
                    .put("planId", session.planId)
                    .put("recordId", session.recordId ?: JSONObject.NULL)
                    .put("duoSessionId", session.duoSessionId ?: JSONObject.NULL)
                    .put("startAt", session.startAt)
                    .put("timerMode", session.timerMode)
                    .put("minDurationMin", session.minDurationMin)
                    .toString(),
            )
            .apply()
    }

    fun clearPendingOverlayTear(context: Context) {
        prefs(context).edit().remove(KEY_PENDING_OVERLAY_TEAR).apply()
    }

    /**
     * Runs only for sessions whose trimmed planId starts with "once_"; other plans write nothing.
     */
    fun savePendingOnceComplete(context: Context, session: FocusSessionData) {
        val planId = session.planId?.trim().orEmpty()
        if (!planId.startsWith("once_")) return
        val nowSec = System.currentTimeMillis() / 1000
        // An endAt of 0 or less uses the current time as the end.
        val endSec = if (session.endAt > 0L) session.endAt else nowSec
        // The session stores seconds, and this payload carries milliseconds.
        val startAtMs = session.startAt * 1000L
        val endAtMs = endSec * 1000L
        // Both minute values are raised to at least 1; for example, a session that ended after 20
        // seconds reports actualMin 1.
        val durationMin = session.totalMinutes.coerceAtLeast(1)
        val actualMin = elapsedMinutes(session, nowSec).coerceAtLeast(1)
        // The title is taken in order from displayTitle, then duoTitle, then the "name" of this
        // planId's entry in FocusPlansMap.loadMap.
        val title = session.displayTitle ?: session.duoTitle ?: run {
            FocusPlansMap.loadMap(context).optJSONObject(planId)?.optNullableString("name")
        }
        // endAt and endedAt carry the same millisecond value.
        val payload = JSONObject()
            .put("planId", planId)
            .put("title", title ?: JSONObject.NULL)
            .put("startedAt", startAtMs)
            .put("endAt", endAtMs)
            .put("endedAt", endAtMs)
            .put("durationMin", durationMin)
            .put("actualMin", actualMin)
            .put("mode", session.mode)
            .put("recordId", session.recordId ?: JSONObject.NULL)
            .put("timerMode", session.timerMode)
            .put("minDurationMin", session.minDurationMin)
        // commit() writes synchronously and overwrites any earlier pending payload.
        prefs(context).edit().putString(KEY_PENDING_ONCE_COMPLETE, payload.toString()).commit()
    }

    fun consumePendingOnceComplete(context: Context): JSONObject? {
        val raw = prefs(context).getString(KEY_PENDING_ONCE_COMPLETE, null) ?: return null
        // The key is removed before parsing, so an unreadable payload is dropped and null is
        // returned.
        prefs(context).edit().remove(KEY_PENDING_ONCE_COMPLETE).commit()
        return try { JSONObject(raw) } catch (_: Exception) { null }
    }

    fun clearPendingOnceComplete(context: Context) {
        prefs(context).edit().remove(KEY_PENDING_ONCE_COMPLETE).commit()
    }

    fun getSelectedAppsJson(context: Context): String? =
        prefs(context).getString(KEY_SELECTED_APPS_JSON, null)

    fun saveSelectedAppsJson(context: Context, json: String) {
        prefs(context).edit().putString(KEY_SELECTED_APPS_JSON, json).apply()
    }

    fun setRecordId(context: Context, recordId: String?) {
        // A null id is stored as "", which getRecordId reports as null.
        prefs(context).edit().putString(KEY_RECORD_ID, recordId ?: "").apply()
    }

    fun saveBlockConfig(context: Context, packages: Set<String>, mode: String) {
        prefs(context).edit()
            .putStringSet(KEY_BLOCK_PACKAGES, packages)
            .putString(KEY_BLOCK_MODE, mode)
            .apply()
    }

    /**
     * Returns an empty set when nothing was saved; the default mode below is "shield".
     */
    fun getBlockPackages(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_BLOCK_PACKAGES, emptySet()) ?: emptySet()

    fun getBlockMode(context: Context): String =
        prefs(context).getString(KEY_BLOCK_MODE, "shield") ?: "shield"

    fun getRecordId(context: Context): String? =
        prefs(context).getString(KEY_RECORD_ID, null)?.takeIf { it.isNotBlank() }

    /**
     * The key joins the session id and window end; for example, session "abc" with end 1700 uses
     * the prefix plus "abc_1700". A blank id or a non-positive end returns false, and the mark
     * below ignores it, so such windows are never recorded.
     */
    fun isScheduledWindowCompleted(
        context: Context,
        sessionId: String,
        windowEndSec: Long,
    ): Boolean {
        if (sessionId.isBlank() || windowEndSec <= 0L) return false
        // clearSession does not remove these per-window keys.
        val key = "$KEY_COMPLETED_SCHEDULED_PREFIX${sessionId}_${windowEndSec}"
        return prefs(context).getBoolean(key, false)
    }

    fun markScheduledWindowCompleted(
        context: Context,
        sessionId: String,
        windowEndSec: Long,
    ) {
        if (sessionId.isBlank() || windowEndSec <= 0L) return
        val key = "$KEY_COMPLETED_SCHEDULED_PREFIX${sessionId}_${windowEndSec}"
        prefs(context).edit().putBoolean(key, true).apply()
    }

    fun setAutoStartConfirmed(context: Context, confirmed: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTOSTART_CONFIRMED, confirmed).apply()
    }

    fun isAutoStartConfirmed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTOSTART_CONFIRMED, false)

    /** 已计时分钟（只读快照，不写盘） */
    fun elapsedMinutes(session: FocusSessionData, nowSec: Long = System.currentTimeMillis() / 1000): Int {
        // Returns 0 without a start time. In countdown mode it also returns 0 when there is no
        // positive total.
        if (session.startAt <= 0L) return 0
        if (!session.isCountup && session.totalMinutes <= 0) return 0
        // endAt serves as the cap only when it falls after startAt; otherwise the current time is
        // used.
        val endEff = if (session.endAt > session.startAt) session.endAt else nowSec
        // The tick is clamped between startAt and the earlier of now and the end.
        val tickSec = min(nowSec, endEff).let { max(session.startAt, it) }
        // This counts minute boundaries crossed, not seconds divided by 60. For example, startAt
        // 119 and tick 121 give 2 − 1 = 1 after 2 seconds, while startAt 120 and tick 179 give 0
        // after 59 seconds.
        val elapsed = max(0, (tickSec / 60L - session.startAt / 60L).toInt())
        // A positive total caps the result; countup with a total of 0 is uncapped.
        return if (session.totalMinutes > 0) {
            min(session.totalMinutes, elapsed)
        } else {
            elapsed
        }
    }
}

fun JSONObject.optNullableString(key: String): String? {
  if (isNull(key)) return null
  // optString returns the text form of a non-string value, so a number 5 becomes "5". isNull above
  // is true both for a missing key and for a JSON null.
  val s = optString(key).trim()
  // Blank values and the literal string "null" are both treated as missing.
  return s.takeIf { it.isNotEmpty() && it != "null" }
}
