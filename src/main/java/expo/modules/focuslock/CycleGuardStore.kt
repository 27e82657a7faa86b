package expo.modules.focuslock

import android.content.Context

/** 娱乐限额（cycle_*）计划：应用与每个本地日允许使用的分钟数，存于 [FocusPlansMap]。 */
internal object CycleGuardStore {
  private const val PLAN_PREFIX = "cycle_"

  data class Plan(val id: String, val apps: Set<String>, val limitMs: Long)

  fun isCyclePlanId(planId: String?): Boolean = planId?.startsWith(PLAN_PREFIX) == true

  /** Plans with no apps are left out: there is nothing to measure or block. */
  fun loadPlans(context: Context): List<Plan> {
    val map = FocusPlansMap.loadMap(context)
    return map.keys().asSequence().toList().filter(::isCyclePlanId).mapNotNull { id ->
      val plan = map.optJSONObject(id) ?: return@mapNotNull null
      val apps = SchedulePlanTime.packagesFromPlan(plan)
      if (apps.isEmpty()) null else Plan(id, apps, plan.optLong("limit_min", 0L) * 60_000L)
    }
  }
}
