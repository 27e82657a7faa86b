package expo.modules.focuslock

import android.content.Context
import android.content.Intent
import android.util.Log

/** Brings apps to the front from the overlays and session endings. */
internal object FocusAppLauncher {
  private const val TAG = "FocusAppLauncher"

  /** This app's own launch screen, so the user is back in the app after a session ends. */
  fun openHome(context: Context) {
    val app = context.applicationContext
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: return
    launch(app, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
  }

  /** The system launcher (the cycle guard's home button). */
  fun launchSystemHome(context: Context) {
    launch(
      context.applicationContext,
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }

  /** Opens another app at its launcher entry; false when it has none or the start fails. */
  fun openApp(context: Context, packageName: String): Boolean {
    val app = context.applicationContext
    val intent = app.packageManager.getLaunchIntentForPackage(packageName) ?: return false
    return launch(app, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun launch(context: Context, intent: Intent): Boolean =
    try {
      context.startActivity(intent)
      true
    } catch (e: Exception) {
      Log.w(TAG, "startActivity failed for $intent", e)
      false
    }
}
