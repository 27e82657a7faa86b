/*
 * Kills the background processes of apps that the current focus mode does not permit. Candidates
 * are package names from running processes plus UsageStatsHelper's packages seen in the last 15
 * minutes. Exempt packages are dropped: this app, essential apps, the home launcher, system UI,
 * input methods, names ending in "launcher", unmodified system apps, and any package that can't be
 * looked up. Mode "allow" then kills everything not selected, while any other mode kills only the
 * selected packages. Per-package failures are logged and skipped, and closeNonAllowedApps catches
 * everything, so it never throws to its caller.
 */
package expo.modules.focuslock

import android.app.ActivityManager
import android.content.Context
import android.util.Log

object FocusAppCloser {
  private const val TAG = "FocusAppCloser"

  private fun collectRunningPackages(context: Context): Set<String> {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
      ?: return emptySet()
    // The linked set drops duplicates between the two sources and keeps insertion order.
    val packages = linkedSetOf<String>()
    try {
      val processes = am.runningAppProcesses ?: emptyList()
      for (proc in processes) {
        proc.pkgList?.forEach { pkg ->
          if (!pkg.isNullOrBlank()) {
            packages.add(pkg)
          }
        }
      }
    } catch (e: Exception) {
      Log.w(TAG, "runningAppProcesses unavailable", e)
    }
    try {
      // A failure here is ignored, leaving only the process list.
      packages.addAll(UsageStatsHelper.getRecentPackages(context, 15 * 60 * 1000L))
    } catch (_: Exception) {
    }
    return packages
  }

  private fun isLauncherPackage(context: Context, packageName: String): Boolean {
    return try {
    // Compares against the activity resolved as the default home screen for ACTION_MAIN with
    // CATEGORY_HOME.
    val homeIntent = android.content.Intent(android.content.Intent.ACTION_MAIN)
        .addCategory(android.content.Intent.CATEGORY_HOME)
    val resolveInfo = context.packageManager.resolveActivity(
        homeIntent,
        android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
      )
      resolveInfo?.activityInfo?.packageName == packageName
    } catch (_: Exception) {
      false
    }
  }

  private fun shouldExempt(context: Context, packageName: String): Boolean {
    if (packageName.isBlank()) return true
    if (packageName == context.packageName) return true
    if (FocusEssentialApps.isEssential(context, packageName)) return true
    if (isLauncherPackage(context, packageName)) return true
    if (packageName == "com.android.systemui") return true
    if (packageName.startsWith("com.android.inputmethod")) return true
    if (packageName.endsWith("launcher", ignoreCase = true)) return true
    // Preinstalled system apps are exempt, but ones updated since install are not; a failed lookup
    // exempts the package.
    return try {
      val info = context.packageManager.getApplicationInfo(packageName, 0)
      val isSystem = (info.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0
      val isUpdatedSystem = (info.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
      isSystem && !isUpdatedSystem
    } catch (_: Exception) {
      true
    }
  }

  private fun resolveKillTargets(
    context: Context,
    mode: String,
    selectedPackages: Set<String>,
  ): Set<String> {
    val running = collectRunningPackages(context)
    if (running.isEmpty()) return emptySet()
    return buildList {
      for (pkg in running) {
        if (shouldExempt(context, pkg)) continue
        // With selected = {a}, mode "allow" kills b and c while any other mode kills only a.
        val shouldKill = if (mode == "allow") {
          pkg !in selectedPackages
        } else {
          pkg in selectedPackages
        }
        if (shouldKill) add(pkg)
      }
    }.toSet()
  }

  fun closeNonAllowedApps(context: Context, mode: String, selectedPackages: Set<String>) {
    try {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
      val targets = resolveKillTargets(context, mode, selectedPackages)
      if (targets.isEmpty()) {
        return
      }
      for (pkg in targets) {
        try {
          // This call only affects processes in the background, so the app in the foreground keeps
          // running.
          am.killBackgroundProcesses(pkg)
        } catch (e: Exception) {
          Log.w(TAG, "killBackgroundProcesses failed for $pkg", e)
        }
      }
      Log.d(TAG, "requested kill for ${targets.size} packages mode=$mode")
    } catch (e: Exception) {
      Log.e(TAG, "closeNonAllowedApps failed", e)
    }
  }
}
