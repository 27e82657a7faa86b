/*
 * Builds a picker list of user-installed launchable apps with cached PNG icons, opens a range of
 * system settings screens for this app, and turns stored selections back into package names.
 * listLaunchableApps hands each app's icon to cacheIcon, which draws it through
 * drawableToIconBitmap and writes it under cacheDir/app_icons, reusing any non-empty file already
 * there. Most settings openers build one or more intents; openAppNotificationSettings queues many
 * candidates and launches the first that tryStart can resolve and start. packagesFromSelectionJson
 * parses a JSON array and hands it to packagesFromAppRefs; the object holds no mutable fields, and
 * the icon files are the only shared state.
 */
package expo.modules.focuslock

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import org.json.JSONArray

object AppPickerHelper {

    /**
     * Edge length in pixels of every cached icon, and the starting size for drawables that report
     * no intrinsic width or height.
     */
    private const val ICON_SIZE_PX = 96

    /**
     * Falls back to the package name if the label lookup throws; used only as the app_name extra
     * for one ColorOS intent.
     */
    private fun appLabel(context: Context): String {
        return try {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(context.packageName, 0))
                .toString()
        } catch (_: Exception) {
            context.packageName
        }
    }

    private fun cacheIcon(context: Context, packageName: String, drawable: Drawable): String? {
        return try {
            val dir = File(context.cacheDir, "app_icons")
            dir.mkdirs()
            val file = File(dir, "$packageName.png")
            if (file.exists() && file.length() > 0) {
                return "file://${file.absolutePath}"
            }
            val bitmap = drawableToIconBitmap(drawable)
            // PNG is lossless, so the quality argument 85 has no effect on the output.
            FileOutputStream(file).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, output)
            }
            // Only the written file is needed afterwards, so the bitmap's memory is released here.
            if (!bitmap.isRecycled) bitmap.recycle()
            "file://${file.absolutePath}"
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Draws at the drawable's intrinsic size, using 96 for any non-positive dimension, then scales
     * to 96×96. Example: a 192×192 icon is drawn at 192, scaled down to 96, and the 192 bitmap is
     * recycled; a 96×96 icon is returned unscaled.
     */
    private fun drawableToIconBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else ICON_SIZE_PX,
            if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else ICON_SIZE_PX,
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // Bounds must cover the canvas, or the drawable paints at whatever bounds it already had.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        if (bitmap.width != ICON_SIZE_PX || bitmap.height != ICON_SIZE_PX) {
            val scaled = Bitmap.createScaledBitmap(bitmap, ICON_SIZE_PX, ICON_SIZE_PX, true)
            // createScaledBitmap can return the same instance, and recycling it then would hand
            // back a dead bitmap.
            if (scaled !== bitmap) bitmap.recycle()
            return scaled
        }
        return bitmap
    }

    /**
     * Each map carries id "package:application", stableId, packageName and tokenData all set to
     * the package, the label as name, and iconUri, which is null when caching failed. The result
     * is sorted by lowercased label, using the invariant locale of Kotlin's lowercase().
     */
    fun listLaunchableApps(context: Context): List<Map<String, Any?>> {
        val pm = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val resolved = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)

        val seen = mutableSetOf<String>()
        val apps = mutableListOf<Map<String, Any?>>()
        for (info in resolved) {
            val packageName = info.activityInfo.packageName
            // add returns false for a package already handled, so an app with several launcher
            // activities appears once.
            if (!seen.add(packageName)) continue
            if (packageName == context.packageName) continue

            val appInfo = try {
                pm.getApplicationInfo(packageName, 0)
            } catch (_: PackageManager.NameNotFoundException) {
                // A package removed between the query and this lookup is skipped.
                continue
            }
            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            val isUpdatedSystem = (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // Example: a preinstalled app never updated has FLAG_SYSTEM without
            // FLAG_UPDATED_SYSTEM_APP and is dropped; once updated it is kept.
            if (isSystem && !isUpdatedSystem) continue

            val name = pm.getApplicationLabel(appInfo).toString()
            val drawable = pm.getApplicationIcon(appInfo)
            val iconUri = cacheIcon(context, packageName, drawable)

            apps.add(
                mapOf(
                    "id" to "$packageName:application",
                    "stableId" to packageName,
                    "name" to name,
                    "type" to "application",
                    "packageName" to packageName,
                    "tokenData" to packageName,
                    "iconUri" to iconUri,
                ),
            )
        }
        // The cast holds because every map stores name as a String.
        return apps.sortedBy { (it["name"] as String).lowercase() }
    }

    /**
     * No fallback: startActivity throws if nothing handles this action.
     */
    fun openAccessibilitySettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Open notification settings for a package. On Huawei / Honor / MIUI / ColorOS / vivo we try
     * vendor-specific screens first.
     */
    fun openAppNotificationSettings(context: Context) {
        val pkg = context.packageName
        val uid = context.applicationInfo.uid
        // Manufacturer and brand are matched together as substrings, so one device can fall into
        // several vendor groups below.
        val mfr = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase(Locale.US)

        val intents = mutableListOf<Intent>()

        fun add(intent: Intent) {
            intents.add(intent)
        }

        val isHuawei = mfr.contains("huawei") || mfr.contains("honor")
        if (isHuawei) {
            add(
                Intent().setComponent(
                    ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.notificationmanager.ui.NotificationManagmentActivity",
                    ),
                ).putExtra("packageName", pkg).putExtra("pkgName", pkg),
            )
            add(
                Intent().setComponent(
                    ComponentName(
                        "com.hihonor.systemmanager",
                        "com.huawei.notificationmanager.ui.NotificationManagmentActivity",
                    ),
                ).putExtra("packageName", pkg),
            )
        }

        val isXiaomi = mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("poco") || mfr.contains("blackshark")
        if (isXiaomi) {
            add(
                Intent("miui.intent.action.APP_NOTIFICATION_SETTINGS")
                    .putExtra("app_package", pkg)
                    .putExtra("app_uid", uid)
                    .putExtra("extra_pkgname", pkg),
            )
        }

        val isOppo = mfr.contains("oppo") || mfr.contains("realme") || mfr.contains("oneplus")
        if (isOppo) {
            add(
                Intent().setComponent(
                    ComponentName(
                        "com.coloros.notificationmanager",
                        "com.coloros.notificationmanager.AppDetailPreferenceActivity",
                    ),
                ).putExtra("pkg_name", pkg).putExtra("packageName", pkg).putExtra("app_name", appLabel(context)),
            )
            add(Intent("com.coloros.notificationmanager.app.detail").putExtra("pkg_name", pkg).putExtra("packageName", pkg))
        }

        val isVivo = mfr.contains("vivo") || mfr.contains("iqoo")
        if (isVivo) {
            add(
                Intent().setClassName(
                    "com.vivo.notificationmanager",
                    "com.vivo.notificationmanager.NotificationManagerActivity",
                ).putExtra("packagename", pkg).putExtra("packageName", pkg),
            )
        }

        // These vendor screens are added again regardless of the checks above, with fewer extras,
        // for devices whose names did not match; on other devices they do not resolve and tryStart
        // skips them.
        add(
            Intent().setComponent(
                ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.notificationmanager.ui.NotificationManagmentActivity",
                ),
            ).putExtra("packageName", pkg),
        )
        add(
            Intent("miui.intent.action.APP_NOTIFICATION_SETTINGS")
                .putExtra("app_package", pkg)
                .putExtra("app_uid", uid),
        )
        add(
            Intent().setComponent(
                ComponentName(
                    "com.coloros.notificationmanager",
                    "com.coloros.notificationmanager.AppDetailPreferenceActivity",
                ),
            ).putExtra("pkg_name", pkg).putExtra("packageName", pkg),
        )

        // Channel settings exist only from API 26; the channel comes from
        // preferredBannerChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = preferredBannerChannelId(context)
            add(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId),
            )
        }

        // The last two candidates: a notification screen started with no package extra, then the
        // standard per-app screen carrying both the standard package extra and MIUI-style keys.
        add(Intent("android.settings.ALL_APPS_NOTIFICATION_SETTINGS"))
        add(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
                .putExtra("app_package", pkg)
                .putExtra("app_uid", uid),
        )

        // Order decides which screen wins; if no candidate resolves or every start throws, the
        // method returns without any error.
        for (intent in intents) {
            if (tryStart(context, intent)) return
        }
    }

    /**
     * Returns "duo_breach" when that channel exists, otherwise the first of this app's channels
     * with importance at least DEFAULT, otherwise "duo_breach". Below API 26, with no
     * NotificationManager, or on any exception it also returns "duo_breach".
     */
    private fun preferredBannerChannelId(context: Context): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "duo_breach"
        return try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return "duo_breach"
            val channel = nm.notificationChannels.firstOrNull { it.id == "duo_breach" }
            if (channel != null) return channel.id
            nm.notificationChannels.firstOrNull { it.importance >= NotificationManager.IMPORTANCE_DEFAULT }?.id
                ?: "duo_breach"
        } catch (_: Exception) {
            "duo_breach"
        }
    }

    /**
     * True only when the intent resolves to an activity and startActivity does not throw. NEW_TASK
     * is added because the context need not be an Activity, and it changes the caller's intent.
     */
    private fun tryStart(context: Context, intent: Intent): Boolean {
        return try {
            if (intent.resolveActivity(context.packageManager) == null) return false
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Opens the system settings, falling back to this app's details screen. */
    fun openAutoStartSettings(context: Context) {
        // The app details screen is tried only when general settings fails to resolve or start.
        if (tryStart(context, Intent(Settings.ACTION_SETTINGS))) return
        tryStart(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
            },
        )
    }

    fun openUsageAccessSettings(context: Context) {
        // Throws if no activity handles usage access settings.
        context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * The package URI points the overlay permission screen at this app.
     */
    fun openOverlaySettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Three steps, each tried only if the one before threw: the request dialog for this app, then
     * the optimization list, then this app's details. An exception from the last step propagates
     * to the caller.
     */
    fun openBatteryOptimizationSettings(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    // Assigning flags replaces any flags already set rather than adding to them.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
            )
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    },
                )
            } catch (_: Exception) {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${context.packageName}")
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    },
                )
            }
        }
    }

    fun openExactAlarmSettings(context: Context) {
        // The exact-alarm screen exists only from API 31; on older versions nothing opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
            )
        } catch (_: Exception) {
            // Unlike the earlier steps, an exception here reaches the caller.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                },
            )
        }
    }

    /**
     * Accepts strings and objects mixed in one array. Example: " com.x:application " becomes
     * "com.x"; an object uses packageName, or stableId when packageName is blank. Blank results
     * are dropped, duplicates collapse, and null or empty input gives an empty set.
     */
    fun packagesFromAppRefs(refs: JSONArray?): Set<String> {
        if (refs == null || refs.length() == 0) return emptySet()
        val packages = mutableSetOf<String>()
        for (i in 0 until refs.length()) {
            val entry = refs.opt(i)
            when (entry) {
                is String -> {
                    val pkg = entry.trim().substringBefore(":").trim()
                    if (pkg.isNotBlank()) packages.add(pkg)
                }
                else -> {
                    try {
                        // Non-string entries that are not objects, such as numbers or JSON null,
                        // make optJSONObject return null and add nothing.
                        val obj = refs.optJSONObject(i)
                        if (obj != null) {
                            val pkg = obj.optString("packageName").ifBlank { obj.optString("stableId") }
                            if (pkg.isNotBlank()) packages.add(pkg)
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }
        return packages
    }

    fun packagesFromSelectionJson(json: String?): Set<String> {
        // Null or blank input, invalid JSON and non-array JSON all yield an empty set instead of
        // throwing.
        if (json.isNullOrBlank()) return emptySet()
        return try {
            packagesFromAppRefs(JSONArray(json))
        } catch (_: Exception) {
            emptySet()
        }
    }
}
