/*
 * Works out which app is in the foreground, and how long chosen apps stay in front, by reading
 * UsageStatsManager's event stream and usage statistics. getLastResumedPackage tries recent resume
 * events first, then per-package last-used times, then a short-lived cached answer; each fresh hit
 * is stored by remember for later calls. The cache and logging fields are mutable object state
 * shared by every caller with no locking, and clearCache resets them together with
 * ShellPackageResolver's cache. The other public helpers replay resume and pause events to find
 * which listed app is still open or to total its foreground time.
 */
package expo.modules.focuslock

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build

object UsageStatsHelper {

  private const val TAG = "FocusLock"

  private const val EVENT_LOOKBACK_MS = 5_000L // 5 sec
  private const val STATS_LOOKBACK_MS = 10_000L // 10 sec
  private const val CACHE_HOLD_MS = 8_000L // 8 sec
  private const val CURRENT_FG_LOOKBACK_MS = 30 * 60 * 1000L // 30 min

  /**
   * hasLoggedFg is kept apart from lastLoggedFg so that a first null result is still logged once,
   * since null cannot also mean "nothing logged yet".
   */
  private var lastLoggedFg: String? = null
  private var hasLoggedFg = false
  private var cachedPackage: String? = null
  private var cachedAtMs = 0L

  /** Avoid log if nothing changed */
  private fun logIfChanged(pkg: String?) {
    if (hasLoggedFg && pkg == lastLoggedFg) return
    hasLoggedFg = true
    lastLoggedFg = pkg
    android.util.Log.d(TAG, pkg ?: "null")
  }

  private fun queryLastResumedFromEvents(
    usageManager: UsageStatsManager,
    lookbackMs: Long = EVENT_LOOKBACK_MS,
    skipPackages: Set<String> = emptySet()
  ): String? {
    val now = System.currentTimeMillis()
    // If queryEvents gives null, the method returns null without falling back.
    val events = usageManager.queryEvents(now - lookbackMs, now) ?: return null
    val event = UsageEvents.Event()
    var topPkg: String? = null
    var topTs = 0L

    while (events.hasNextEvent()) {
      events.getNextEvent(event)
      if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED &&
        event.eventType != UsageEvents.Event.MOVE_TO_FOREGROUND
      ) {
        continue
      }
      val pkg = event.packageName ?: continue
      if (pkg in skipPackages) continue
      // Using >= lets a later event in stream order win a timestamp tie.
      if (event.timeStamp >= topTs) {
        topTs = event.timeStamp
        topPkg = pkg
      }
    }

    return topPkg
  }

  private fun queryMostRecentUsage(
    usageManager: UsageStatsManager,
    lookbackMs: Long = STATS_LOOKBACK_MS,
    skipPackages: Set<String> = emptySet()
  ): String? {
    val now = System.currentTimeMillis()
    val begin = now - lookbackMs
    val intervalType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      UsageStatsManager.INTERVAL_BEST
    } else {
      UsageStatsManager.INTERVAL_DAILY
    }

    val stats = usageManager.queryUsageStats(
      intervalType,
      begin,
      now
    ) ?: return null

    // Entries whose lastTimeUsed is zero or older than begin are dropped even when their bucket
    // overlaps the window, so only packages used within the last lookbackMs can win.
    return stats
      .filter { it.lastTimeUsed > 0L && it.lastTimeUsed >= begin }
      .filter { stat ->
        val pkg = stat.packageName
        !pkg.isNullOrBlank() && pkg !in skipPackages
      }
      .maxByOrNull { it.lastTimeUsed }
      ?.packageName
  }

  private fun remember(packageName: String) {
    cachedPackage = packageName
    cachedAtMs = System.currentTimeMillis()
  }

  /**
   * Used only when the usage service is missing: it returns the cached package whatever its age,
   * but when skipBlockPackages is true a cached blocked package gives null.
   */
  private fun resolveWithoutManager(
    blockPackages: Set<String>,
    skipBlockPackages: Boolean
  ): String? {
    val cached = cachedPackage ?: return null
    if (skipBlockPackages && cached in blockPackages) return null
    return cached
  }

  fun clearCache() {
    cachedPackage = null
    cachedAtMs = 0L
    lastLoggedFg = null
    hasLoggedFg = false
    ShellPackageResolver.clearCache()
  }

  fun findCurrentForegroundIn(
    context: Context,
    packages: Set<String>
  ): String? {
    if (packages.isEmpty()) return null
    val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return null
    val now = System.currentTimeMillis()
    val begin = now - CURRENT_FG_LOOKBACK_MS
    return try {
      val events = usageManager.queryEvents(begin, now) ?: return null
      val event = UsageEvents.Event()
      // Maps each listed package to its latest resume time, and a pause or background event
      // removes it. Example: A resumed at 100 and paused at 200, then B resumed at 250, leaves
      // only B, so B is returned.
      val active = HashMap<String, Long>()
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        val pkg = event.packageName ?: continue
        if (pkg !in packages) continue
        when (event.eventType) {
          UsageEvents.Event.ACTIVITY_RESUMED,
          UsageEvents.Event.MOVE_TO_FOREGROUND -> active[pkg] = event.timeStamp
          UsageEvents.Event.ACTIVITY_PAUSED,
          UsageEvents.Event.MOVE_TO_BACKGROUND -> active.remove(pkg)
        }
      }
      active.maxByOrNull { it.value }?.key
    } catch (e: Exception) {
      android.util.Log.w(TAG, "findCurrentForegroundIn failed", e)
      null
    }
  }

  fun getRecentPackages(
    context: Context,
    lookbackMs: Long = 15 * 60 * 1000L
  ): Set<String> {
    val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return emptySet()
    val now = System.currentTimeMillis()
    val begin = now - lookbackMs
    return try {
      val stats = usageManager.queryUsageStats(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          UsageStatsManager.INTERVAL_BEST
        } else {
          UsageStatsManager.INTERVAL_DAILY
        },
        begin,
        now
      ) ?: return emptySet()
      stats
        .filter { it.lastTimeUsed >= begin && !it.packageName.isNullOrBlank() }
        .mapNotNull { it.packageName }
        .toSet()
    } catch (e: Exception) {
      android.util.Log.w(TAG, "getRecentPackages failed", e)
      emptySet()
    }
  }

  /** Sum foreground time for packages since given timestamp (ms). */
  fun sumForegroundMs(context: Context, packages: Set<String>, sinceMs: Long): Long {
    if (packages.isEmpty()) return 0L
    val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return 0L
    val now = System.currentTimeMillis()
    // A sinceMs later than now is clamped to now, which gives an empty window.
    val begin = sinceMs.coerceAtMost(now)
    return try {
      val events = usageManager.queryEvents(begin, now) ?: return 0L
      val event = UsageEvents.Event()
      val active = mutableMapOf<String, Long>()
      var total = 0L
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        val pkg = event.packageName ?: continue
        if (pkg !in packages) continue
        when (event.eventType) {
          UsageEvents.Event.ACTIVITY_RESUMED,
          UsageEvents.Event.MOVE_TO_FOREGROUND -> {
            active[pkg] = event.timeStamp
          }
          UsageEvents.Event.ACTIVITY_PAUSED,
          UsageEvents.Event.MOVE_TO_BACKGROUND -> {
            // A pause with no recorded resume adds nothing, so a session already open before begin
            // contributes no time.
            val start = active.remove(pkg)
            if (start != null) {
              total += (event.timeStamp - start).coerceAtLeast(0L)
            }
          }
        }
      }
      // Sessions still open at the end are counted up to a fresh timestamp. Example: a resume 3000
      // ms ago with no pause adds 3000.
      val nowTs = System.currentTimeMillis()
      active.values.forEach { start ->
        total += (nowTs - start).coerceAtLeast(0L)
      }
      total
    } catch (e: Exception) {
      android.util.Log.w(TAG, "sumForegroundMs failed", e)
      0L
    }
  }

  fun getLastResumedPackage(context: Context): String? =
    getLastResumedPackage(context, EVENT_LOOKBACK_MS, emptySet())

  fun getLastResumedPackage(
    context: Context,
    lookbackMs: Long,
    skipPackages: Set<String>
  ): String? {
    val blockPackages = FocusStateStore.getBlockPackages(context)
    val session = FocusStateStore.loadSession(context)
    // In allow mode a blocked package may not be reported from the stats or cache fallbacks.
    val isAllowMode = session?.mode == "allow"
    val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return resolveWithoutManager(blockPackages, isAllowMode).also(::logIfChanged)

    // An event result is returned as is, even a blocked package in allow mode.
    queryLastResumedFromEvents(usageManager, lookbackMs, skipPackages)?.let { eventPkg ->
      remember(eventPkg)
      logIfChanged(eventPkg)
      return eventPkg
    }

    // In allow mode a blocked stats result is skipped, and the method falls through to the cache.
    queryMostRecentUsage(usageManager, lookbackMs, skipPackages)?.let { statsPkg ->
      if (!isAllowMode || statsPkg !in blockPackages) {
        remember(statsPkg)
        logIfChanged(statsPkg)
        return statsPkg
      }
    }

    // cachedAtMs is set only by remember, so the 8000 ms hold counts from the last fresh
    // detection. Example: remembered 6000 ms ago, it is returned; at 9000 ms the result is null.
    val holdElapsedMs = System.currentTimeMillis() - cachedAtMs
    if (cachedPackage != null &&
      holdElapsedMs <= CACHE_HOLD_MS &&
      cachedPackage !in skipPackages
    ) {
      if (!isAllowMode || cachedPackage !in blockPackages) {
        val cached = cachedPackage!!
        logIfChanged(cached)
        return cached
      }
    }
    logIfChanged(null)
    return null
  }
}
