/*
 * Keeps one full-screen window, added through WindowManager, over other apps while a cycle shield
 * session's lock is active. The window is shown when a blocked package is in the foreground and
 * removed otherwise. Each public entry point moves onto the main thread through runOnMain and then
 * checks the stored session, the block list and usage stats before calling showInternal or
 * hideInternal. Calls share overlayView and two navigation flags that the overlay's buttons set.
 * sync reads those flags to keep the overlay down while the user heads to a launcher or to this
 * app.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView

/**
 * Full-screen overlay shown over blocked apps during cycle shield sessions.
 *
 * Once shown, the overlay stays until the user explicitly chooses home or
 * returns to this app; exit is driven by explicit navigation flags.
 */
internal object CycleGuardOverlay {
  private const val TAG = "CycleGuardOverlay"

  /**
   * Bound to the main looper; runOnMain posts work here from other threads, so overlayView is only
   * read and written on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Two-minute window passed to getLastResumedPackage when looking for the last resumed app.
   */
  private const val CYCLE_FG_LOOKBACK_MS = 120_000L

  /**
   * The single overlay window currently added, or null when none is held.
   */
  private var overlayView: View? = null

  /** Set by the home button — suppress the overlay until a home launcher is in the foreground. */
  @Volatile
  private var leavingToHome = false

  /** Set by the covenant button — keep the overlay detached while our own app is in the foreground. */
  @Volatile
  private var holdForOwnApp = false

  /**
   * True only when the stored session is a cycle shield session, its lock is active and overlay
   * drawing is permitted; callers do nothing otherwise.
   */
  private fun canShow(appCtx: Context): Boolean {
    val session = FocusStateStore.loadSession(appCtx)
    if (!FocusLockEngine.isCycleShieldSession(session)) return false
    if (!FocusLockEngine.isSessionLockActive(session)) return false
    return FocusLockEngine.canDrawOverlays(appCtx)
  }

  @Suppress("DEPRECATION")
  fun applyImmersive(view: View) {
    // On API 30 and later the status and navigation bars are hidden, and a swipe reveals them only
    // transiently; older versions use the deprecated flags with sticky immersive mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      view.windowInsetsController?.let { controller ->
        controller.hide(
          WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        )
        controller.systemBarsBehavior =
          WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    } else {
      view.systemUiVisibility =
        View.SYSTEM_UI_FLAG_FULLSCREEN or
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
  }

  /** Clears the overlay reference and removes the view from the window manager if attached. */
  private fun detachInternal(appCtx: Context) {
    val view = overlayView ?: return
    // The reference is cleared before removal, so a failing removeView still leaves no stale view
    // behind.
    overlayView = null
    try {
      val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      if (view.isAttachedToWindow) {
        wm.removeView(view)
      }
    } catch (e: Exception) {
      Log.w(TAG, "removeView failed", e)
    }
  }

  fun hide(context: Context) {
    runOnMain(context) { appCtx ->
      hideInternal(appCtx)
    }
  }

  fun isShowing(): Boolean {
    val view = overlayView ?: return false
    // Both conditions are needed: a view that is attached but hidden, or held but detached, counts
    // as not showing.
    return view.isAttachedToWindow && view.visibility == View.VISIBLE
  }

  /** Shows the overlay right away if a blocked app is already in the foreground. */
  fun notifyLockStarted(context: Context) {
    runOnMain(context) { appCtx ->
      if (!canShow(appCtx)) return@runOnMain
      // A new lock starts with both flags cleared, so an earlier button press cannot keep the
      // overlay suppressed.
      resetNavFlags()
      showIfBlockedForeground(appCtx)
    }
  }

  /** Detaches any existing overlay and shows it again if a blocked app is in the foreground. */
  fun reattachAfterUnlock(context: Context) {
    runOnMain(context) { appCtx ->
      if (!canShow(appCtx)) return@runOnMain
      // The current window is dropped first; if no blocked app is in front, the overlay stays
      // removed.
      detachInternal(appCtx)
      showIfBlockedForeground(appCtx)
    }
  }

  fun sync(context: Context, foregroundPackage: String?) {
    runOnMain(context) { appCtx ->
      val session = FocusStateStore.loadSession(appCtx)
      if (!FocusLockEngine.isCycleShieldSession(session)) {
        hideInternal(appCtx)
        return@runOnMain
      }
      if (!FocusLockEngine.isSessionLockActive(session)) {
        hideInternal(appCtx)
        return@runOnMain
      }
      if (!FocusLockEngine.canDrawOverlays(appCtx)) return@runOnMain

      // Unfiltered last resumed package, trimmed and empty when null; it can be this app or a
      // launcher, which resolveCycleForeground may skip.
      val resumedFg = UsageStatsHelper.getLastResumedPackage(appCtx)
        ?.trim()
        .orEmpty()
      val fg = resolveCycleForeground(appCtx, foregroundPackage)
      val blockPackages = FocusStateStore.getBlockPackages(appCtx)
      val blocked =
        blockPackages.contains(fg) ||
          UsageStatsHelper.findCurrentForegroundIn(appCtx, blockPackages) != null

      // After the home button nothing else is evaluated, even with a blocked app in front, until
      // either package is a launcher; hideInternal then clears the flag.
      if (leavingToHome) {
        if (
          isHomeLauncher(appCtx, fg) ||
          isHomeLauncher(appCtx, resumedFg)
        ) {
          hideInternal(appCtx)
        }
        return@runOnMain
      }

      // After the covenant button the overlay stays detached while this app is last resumed; once
      // another package resumes, the flag drops and normal evaluation continues.
      if (holdForOwnApp) {
        if (resumedFg == appCtx.packageName) {
          detachInternal(appCtx)
          return@runOnMain
        }
        holdForOwnApp = false
      }

      // Example: the overlay is showing and fg is "com.android.systemui", so shouldKeep returns
      // true and it stays; if fg is any other unblocked app, it is hidden.
      if (!blocked) {
        if (
          shouldKeep(appCtx, fg) ||
          shouldKeep(appCtx, resumedFg)
        ) {
          return@runOnMain
        }
        hideInternal(appCtx)
        return@runOnMain
      }

      showInternal(appCtx)
    }
  }

  /** Resolves the foreground package: a blocked app, else the last resumed app, else [fallback]. */
  private fun resolveCycleForeground(appCtx: Context, fallback: String?): String {
    val blockPackages = FocusStateStore.getBlockPackages(appCtx)
    val blocked = UsageStatsHelper.findCurrentForegroundIn(appCtx, blockPackages)
    if (!blocked.isNullOrBlank()) return blocked

    val last = UsageStatsHelper.getLastResumedPackage(
      appCtx,
      CYCLE_FG_LOOKBACK_MS,
      setOf(appCtx.packageName, "com.android.systemui"),
    )
    if (!last.isNullOrBlank()) return last

    return fallback?.trim().orEmpty()
  }

  private fun shouldKeep(appCtx: Context, fg: String): Boolean {
    if (!isShowing()) return false
    // An empty package means the foreground is unknown, so a showing overlay is kept rather than
    // removed.
    if (fg.isEmpty() || fg == appCtx.packageName) return true
    return fg == "com.android.systemui"
  }

  private fun isHomeLauncher(context: Context, packageName: String): Boolean {
    if (packageName.isBlank()) return false
    return try {
      val pm = context.packageManager
      val homeIntent =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
      // Matches any activity that handles the HOME intent, not only the default launcher; a query
      // failure counts as not a launcher.
      pm.queryIntentActivities(homeIntent, 0)
        .any { it.activityInfo?.packageName == packageName }
    } catch (_: Exception) {
      false
    }
  }

  private fun resetNavFlags() {
    leavingToHome = false
    holdForOwnApp = false
  }

  private fun runOnMain(context: Context, block: (Context) -> Unit) {
    val appCtx = context.applicationContext
    // Runs inline on the main thread; otherwise the work is posted and the caller returns before
    // it runs.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      block(appCtx)
    } else {
      handler.post { block(appCtx) }
    }
  }

  private fun showIfBlockedForeground(appCtx: Context) {
    val blockPackages = FocusStateStore.getBlockPackages(appCtx)
    val skipPackages = setOf(appCtx.packageName, "com.android.systemui")
    val blocked = UsageStatsHelper.findCurrentForegroundIn(appCtx, blockPackages)
    val resumed = UsageStatsHelper.getLastResumedPackage(
      appCtx,
      CYCLE_FG_LOOKBACK_MS,
      skipPackages,
    )
    // Shown when a blocked package is detected in front, or when the last app resumed within two
    // minutes, excluding this app and system UI, is on the block list.
    if (blocked != null || (!resumed.isNullOrBlank() && blockPackages.contains(resumed))) {
      showInternal(appCtx)
    }
  }

  private fun hideInternal(appCtx: Context) {
    resetNavFlags()
    detachInternal(appCtx)
  }

  private fun showInternal(appCtx: Context) {
    val existing = overlayView
    // Reuse path: an attached window is made visible, set immersive again and refocused instead of
    // adding a second window.
    if (existing != null && existing.isAttachedToWindow) {
      if (existing.visibility != View.VISIBLE) {
        existing.visibility = View.VISIBLE
      }
      applyImmersive(existing)
      existing.requestFocus()
      return
    }

    // The view is no longer attached — drop the stale reference before re-adding.
    if (existing != null) {
      detachInternal(appCtx)
    }

    val wm = appCtx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val inflater = LayoutInflater.from(appCtx)
    val root = inflater.inflate(R.layout.cycle_guard_overlay, null)

    val params = fullWindowParams()

    // Focus lets the key listener receive Back and App Switch; returning true consumes them.
    root.isFocusable = true
    root.isFocusableInTouchMode = true
    root.setOnKeyListener { _, keyCode, _ ->
      keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_APP_SWITCH
    }

    root.findViewById<TextView>(R.id.cycle_guard_overlay_home)
      .setOnClickListener {
        // The overlay stays attached; sync hides it once a launcher is seen in front.
        leavingToHome = true
        holdForOwnApp = false
        FocusAppLauncher.launchSystemHome(appCtx)
      }

    root.findViewById<TextView>(R.id.cycle_guard_overlay_covenant)
      .setOnClickListener {
        leavingToHome = false
        holdForOwnApp = true
        // Detached at once so this app is reachable; sync keeps it detached while this app is in
        // front.
        detachInternal(appCtx)
        FocusAppLauncher.openHome(appCtx)
      }

    try {
      wm.addView(root, params)
    } catch (e: Exception) {
      Log.e(TAG, "addView failed", e)
      // overlayView stays null after a failed add, so a later show builds a new window.
      return
    }
    overlayView = root
    applyImmersive(root)
    root.requestFocus()
  }

  /** A full-screen overlay window over the status bar and cutout; the lock overlay uses it too. */
  fun fullWindowParams(): WindowManager.LayoutParams {
    val params =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
          @Suppress("DEPRECATION")
          WindowManager.LayoutParams.TYPE_PHONE
        },
        FULL_WINDOW_FLAGS,
        PixelFormat.TRANSLUCENT,
      )
    params.gravity = Gravity.TOP or Gravity.START
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      params.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On API 30 and later no inset types or sides are fitted, so the window is not shrunk around
      // the system bars.
      params.fitInsetsTypes = 0
      params.fitInsetsSides = 0
    }
    return params
  }

  /**
   * No not-focusable flag is set, so the window can take key focus; it keeps the screen on and
   * lays out over the whole screen beyond decor limits.
   */
  @Suppress("DEPRECATION")
  const val FULL_WINDOW_FLAGS =
    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
      WindowManager.LayoutParams.FLAG_FULLSCREEN or
      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
}
