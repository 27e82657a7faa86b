package expo.modules.focuslock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Apps that must stay usable in every session: the default dialer and messaging apps. */
internal object FocusEssentialApps {
  @Volatile
  private var cached: Set<String>? = null

  fun resolve(context: Context): Set<String> {
    cached?.let { return it }
    val pm = context.packageManager
    val resolved =
      listOf(Intent(Intent.ACTION_DIAL), Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))
        .mapNotNull { pm.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName }
        // With no default chosen, the system chooser ("android") answers, which is no app to keep.
        .filter { it != "android" }
        .toSet()
    cached = resolved
    return resolved
  }

  fun clearCache() {
    cached = null
  }

  fun isEssential(context: Context, packageName: String): Boolean = packageName in resolve(context)
}
