/*
 * Keeps plans as one JSON object in private shared preferences, keyed by each plan's trimmed id,
 * and keeps alarm registrations in step with it. Each change loads the whole map, edits it and
 * writes it back. Saving a plan may also store a duo title and register schedule alarms, and
 * deleting cancels them. Pruning drops session plans that are missing from a given id list and
 * re-registers the rest.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object FocusPlansMap {
  private const val KEY_PLANS_MAP = "FocusOne.PlansMap"

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)

  private fun saveMap(context: Context, map: JSONObject) {
    prefs(context).edit().putString(KEY_PLANS_MAP, map.toString()).apply()
  }

  /**
   * Returns false for unparsable JSON or a blank id; an existing plan with the same id is replaced
   * whole.
   */
  @Throws(JSONException::class)
  fun updatePlan(context: Context, planJson: String): Boolean {
    val plan =
      try {
        JSONObject(planJson)
      } catch (_: Exception) {
        return false
      }
    val planId = plan.optString("id").trim()
    if (planId.isEmpty()) return false
    val map = loadMap(context)
    map.put(planId, plan)
    saveMap(context, map)
    val planName = plan.optNullableString("name")
    if (planId.startsWith("duo_") && !planName.isNullOrEmpty()) {
      FocusStateStore.saveDuoTitle(context, planName)
    }
    if (SchedulePlanTime.isScheduledSessionPlan(planId)) {
      ScheduleAlarmRegistry.registerPlan(context, planId)
    }
    return true
  }

  fun loadMap(context: Context): JSONObject {
    // A missing or corrupt stored value yields an empty map, so callers never see a parse failure.
    val json = prefs(context).getString(KEY_PLANS_MAP, null) ?: return JSONObject()
    return try {
      JSONObject(json)
    } catch (_: Exception) {
      JSONObject()
    }
  }

  fun deletePlan(context: Context, planId: String): Boolean {
    if (planId.isBlank()) return false
    // Alarms are cancelled before the stored-entry check, so a plan absent from the map still has
    // its alarms cleared, and a missing entry still returns true.
    if (SchedulePlanTime.isScheduledSessionPlan(planId)) {
      ScheduleAlarmRegistry.cancelPlan(context, planId)
    }
    val map = loadMap(context)
    if (!map.has(planId)) return true
    map.remove(planId)
    saveMap(context, map)
    return true
  }

  fun removeAllPlans(context: Context) {
    ScheduleAlarmRegistry.cancelAll(context)
    prefs(context).edit().remove(KEY_PLANS_MAP).apply()
  }

  fun getPlanName(context: Context, planId: String?): String? {
    if (planId.isNullOrBlank()) return null
    val plan = loadMap(context).optJSONObject(planId) ?: return null
    return plan.optNullableString("name")
  }

  fun pruneSessionPlans(context: Context, activeSessionIdsJson: String): Boolean {
    val activeSessionIds =
      try {
        val arr = JSONArray(activeSessionIdsJson)
        buildSet<String> {
          for (index in 0 until arr.length()) {
            val id = arr.optString(index).trim()
            if (id.isNotEmpty()) add(id)
          }
        }
      } catch (_: Exception) {
        return false
      }

    val map = loadMap(context)
    var changed = false
    // Snapshot the keys so entries can be removed while iterating.
    val planIds = map.keys().asSequence().toList()
    for (planId in planIds) {
      // Keys look like "session_<id>"; for example, "session_42" is kept only if "42" is in the
      // active list.
      if (!planId.startsWith("session_")) continue
      val sessionId = planId.removePrefix("session_")
      if (!activeSessionIds.contains(sessionId)) {
        ScheduleAlarmRegistry.cancelPlan(context, planId)
        map.remove(planId)
        changed = true
      }
    }

    if (changed) saveMap(context, map)

    // Re-registers alarms for every remaining session plan, even when nothing was removed.
    val remainingKeys = map.keys()
    while (remainingKeys.hasNext()) {
      val planId = remainingKeys.next()
      if (planId.startsWith("session_")) {
        ScheduleAlarmRegistry.registerPlan(context, planId)
      }
    }
    return true
  }
}
