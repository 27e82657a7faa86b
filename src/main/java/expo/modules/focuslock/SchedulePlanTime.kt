/*
 * Turns a plan JSON object (start and end minutes of the day, weekday list, optional date range,
 * app list) into concrete time windows in the device's local time zone. Minute bounds come from
 * start/end, with start_min/end_min as a fallback, and a window whose end is not after its start
 * runs past midnight. nextWindow combines the other helpers: it first checks for an overnight
 * window from yesterday that is still running, then walks forward day by day through the
 * date-range, weekday and window checks.
 */
package expo.modules.focuslock

import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/**
 * 计划时间计算工具。
 * `session_*` 形式的计划 id 对应定时会话计划。
 */
object SchedulePlanTime {
  /**
   * Absolute epoch-millisecond bounds; for an overnight plan, endMs falls on the following day.
   */
  data class Window(val startMs: Long, val endMs: Long)

  /** 1=周日, 2=周一…7=周六 -> JS day 0..6 */
  private fun calendarDayToJs(cal: Calendar): Int =
    when (cal.get(Calendar.DAY_OF_WEEK)) {
      /**
       * Sunday maps to 0, matching the 0..6 day numbers stored in the plan's days array.
       */
      Calendar.SUNDAY -> 0
      Calendar.MONDAY -> 1
      Calendar.TUESDAY -> 2
      Calendar.WEDNESDAY -> 3
      Calendar.THURSDAY -> 4
      Calendar.FRIDAY -> 5
      Calendar.SATURDAY -> 6
      else -> 0
    }

  /**
   * Mutates the given calendar in place to local midnight of its current day.
   */
  private fun normalizeToDayStart(cal: Calendar) {
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
  }

  fun durationMinutes(plan: JSONObject): Int {
    val startMin = plan.optInt("start", -1)
    val endMin = plan.optInt("end", -1)
    if (startMin >= 0 && endMin >= 0 && startMin != endMin) {
      // Overnight plans wrap: start 1320 (22:00) and end 360 (06:00) give 1440 - 1320 + 360 = 480
      // minutes.
      return if (endMin > startMin) endMin - startMin else 24 * 60 - startMin + endMin
    }
    // 回退到 start_min / end_min 字段
    val legacyStart = plan.optInt("start_min", -1)
    val legacyEnd = plan.optInt("end_min", -1)
    if (legacyStart >= 0 && legacyEnd >= 0 && legacyStart != legacyEnd) {
      return if (legacyEnd > legacyStart) legacyEnd - legacyStart else 24 * 60 - legacyStart + legacyEnd
    }
    // Reached when both pairs are missing, negative, or have start equal to end.
    return 0
  }

  fun startMinutes(plan: JSONObject): Int {
    val start = plan.optInt("start", -1)
    // Each bound falls back on its own, so start can pair with end_min; a missing start_min yields
    // 0 (midnight).
    return if (start >= 0) start else plan.optInt("start_min", 0)
  }

  fun endMinutes(plan: JSONObject): Int {
    val end = plan.optInt("end", -1)
    return if (end >= 0) end else plan.optInt("end_min", 0)
  }

  fun resolveMode(plan: JSONObject): String {
    val raw = plan.optString("mode", "shield")
    // An empty app set forces allow mode whatever the stored mode says; otherwise the mode
    // defaults to shield when absent.
    if (packagesFromPlan(plan).isEmpty()) return "allow"
    return raw
  }

  fun planDays(plan: JSONObject): Set<Int> {
    val days = plan.optJSONArray("days")
    // A missing or empty days array makes every weekday eligible.
    if (days == null || days.length() == 0) {
      return setOf(0, 1, 2, 3, 4, 5, 6)
    }
    val out = mutableSetOf<Int>()
    for (i in 0 until days.length()) {
      out.add(days.optInt(i))
    }
    return out
  }

  fun isDayEligible(plan: JSONObject, calendar: Calendar): Boolean =
    planDays(plan).contains(calendarDayToJs(calendar))

  fun parsePlanDateYmd(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    val trimmed = value.trim()
    // Keeps only the date part: the text before T for timestamps, else the first ten characters,
    // which must split into exactly three dash-separated numbers.
    val datePart = if (trimmed.contains("T")) trimmed.substringBefore("T") else trimmed.substring(0, minOf(10, trimmed.length))
    val parts = datePart.split("-")
    if (parts.size != 3) return null
    return try {
      val y = parts[0].toInt()
      val m = parts[1].toInt() - 1
      val d = parts[2].toInt()
      // Builds local midnight of that date, with the month converted to Calendar's zero-based
      // form; a non-numeric part throws and yields null.
      Calendar.getInstance().apply {
        set(Calendar.YEAR, y)
        set(Calendar.MONTH, m)
        set(Calendar.DAY_OF_MONTH, d)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
      }.timeInMillis
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Both bounds are inclusive because they parse to local midnight and are compared with
   * dayStartMs, which is expected to be a local midnight too; a missing or unparsable bound sets
   * no limit.
   */
  fun isWithinPlanDateRange(plan: JSONObject, dayStartMs: Long): Boolean {
    val start = parsePlanDateYmd(plan.optNullableString("start_date"))
    if (start != null && dayStartMs < start) return false
    val end = parsePlanDateYmd(plan.optNullableString("end_date"))
    if (end != null && dayStartMs > end) return false
    return true
  }

  fun windowOnDay(plan: JSONObject, dayStartMs: Long): Window? {
    val startMin = startMinutes(plan)
    val endMin = endMinutes(plan)
    if (startMin < 0 || endMin < 0 || startMin == endMin) return null
    val startTime = dayStartMs + startMin * 60_000L
    var endTime = dayStartMs + endMin * 60_000L
    // Example: start 1320 and end 360 on day D give a window from D+22h to D+30h, ending at 06:00
    // the next morning.
    if (endMin <= startMin) {
      endTime += 24 * 60 * 60_000L
    }
    return Window(startMs = startTime, endMs = endTime)
  }

  /** 返回覆盖 [fromMs] 或在其之后结束的最近一个时间窗口 */
  fun nextWindow(plan: JSONObject, fromMs: Long = System.currentTimeMillis()): Window? {
    val startMin = startMinutes(plan)
    val endMin = endMinutes(plan)
    val cal = Calendar.getInstance()
    cal.timeInMillis = fromMs
    normalizeToDayStart(cal)
    // Local midnight of the day containing fromMs; every later day is derived from it.
    val todayStart = cal.timeInMillis

    // 跨午夜计划：先检查昨天开始、当前仍在进行中的窗口
    if (endMin < startMin) {
      // One calendar day back, not 24 hours: after a daylight-saving change they differ.
      val yesterday = Calendar.getInstance().apply {
        timeInMillis = todayStart
        add(Calendar.DAY_OF_MONTH, -1)
      }.timeInMillis
      val yesterdayCal = Calendar.getInstance().apply {
        timeInMillis = yesterday
      }
      // The overnight window that began yesterday is returned only while fromMs is still inside
      // it.
      if (isWithinPlanDateRange(plan, yesterday) && isDayEligible(plan, yesterdayCal)) {
        windowOnDay(plan, yesterday)?.let { w ->
          if (fromMs >= w.startMs && fromMs < w.endMs) return w
        }
      }
    }

    for (offset in 0..365) {
      val dayStart = todayStart + offset * 24L * 60 * 60 * 1000
      val dayCal = Calendar.getInstance().apply { timeInMillis = dayStart }
      // Fixed 24-hour steps can move off midnight across a daylight-saving change, so each day is
      // set back to local midnight.
      normalizeToDayStart(dayCal)
      val dayMs = dayCal.timeInMillis
      if (!isWithinPlanDateRange(plan, dayMs)) {
        // Once a day lies past end_date, no later day can qualify, so the search stops; days
        // before start_date are just skipped.
        if (offset > 0 && plan.optNullableString("end_date") != null) {
          val end = parsePlanDateYmd(plan.optNullableString("end_date"))
          if (end != null && dayMs > end) break
        }
        continue
      }
      if (!isDayEligible(plan, dayCal)) continue
      val window = windowOnDay(plan, dayMs) ?: continue
      // The first eligible window that has not yet ended is returned, so a window already in
      // progress today counts as well as a future one; the result is null after 366 days with
      // none.
      if (window.endMs > fromMs) return window
    }
    return null
  }

  fun packagesFromPlan(plan: JSONObject): Set<String> {
    val apps = plan.optJSONArray("apps")
    return AppPickerHelper.packagesFromAppRefs(apps)
  }

  fun isScheduledSessionPlan(planId: String): Boolean =
    planId.startsWith("session_")

  fun sessionIdFromPlanId(planId: String): String =
    planId.removePrefix("session_").trim()

  fun localDayYmd(ms: Long = System.currentTimeMillis()): String {
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    // Locale.US keeps the digits ASCII whatever the device locale; Calendar months are zero-based,
    // hence the +1.
    return String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
  }
}
