/*
 * Identifies launcher and system-shell packages by combining the installed home-screen apps found
 * on first use with a fixed list, and caches that set until clearCache.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * 过滤系统主屏 / SystemUI 等「壳」包。
 */
object ShellPackageResolver {
    /**
     * Not synchronized; a launcher installed after the first lookup is missed until clearCache
     * runs.
     */
    private var cached: Set<String>? = null

    private val EXTRA_SHELL_PACKAGES = setOf(
        "com.android.systemui",
        "com.google.android.apps.nexuslauncher",
        "com.miui.home",
        "com.huawei.android.launcher",
        "com.hihonor.android.launcher",
        "com.oppo.launcher",
        "com.vivo.launcher",
        "com.sec.android.app.launcher",
        "com.samsung.android.app.taskedge",
    )

    private fun resolve(context: Context): Set<String> {
        cached?.let { return it }
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val home = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .map { it.activityInfo.packageName }
        val result = (home + EXTRA_SHELL_PACKAGES).toSet()
        cached = result
        return result
    }

    fun clearCache() {
        cached = null
    }

    fun isShellPackage(context: Context, packageName: String): Boolean {
        // Blank names are never shell packages and skip the package query.
        if (packageName.isBlank()) return false
        return resolve(context).contains(packageName)
    }
}
