/*
 * Derives a display name for a focus session by trying sources in a fixed order: stored plan name,
 * session title, cycle literal, duo titles, then the one-off label. resolveOverlayTitle falls back
 * to a localized overlay title when none of them applies.
 */
package expo.modules.focuslock

import android.content.Context

internal object FocusPlanNaming {
  fun resolveOverlayTitle(context: Context, session: FocusSessionData): String {
    return resolvePlanName(context, session)
      ?: context.getString(FocusLockResources.string.focus_overlay_title)
  }

  fun resolvePlanName(context: Context, session: FocusSessionData?): String? {
    if (session == null) return null

    val planId = session.planId
    FocusPlansMap.getPlanName(context, planId)?.let {
      return it
    }

    session.displayTitle?.let {
      return it
    }

    if (CycleGuardStore.isCyclePlanId(planId)) {
      return "娱乐限额"
    }
    if (!planId.isNullOrBlank() && planId.startsWith("duo_")) {
      FocusStateStore.getDuoTitle(context)?.let {
        return it
      }
      session.duoTitle?.trim()?.takeIf { it.isNotEmpty() }?.let {
        return it
      }
    }
    // Duo plans never get the one-off label, even when their type is "once"; a null planId still
    // qualifies.
    if (session.focusType == "once" && (planId == null || !planId.startsWith("duo_"))) {
      return context.getString(FocusLockResources.string.focus_overlay_plan_once)
    }

    return null
  }
}
