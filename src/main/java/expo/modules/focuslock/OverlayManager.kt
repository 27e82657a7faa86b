package expo.modules.focuslock

import android.content.Context
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * The full-screen lock overlay of shield and allow sessions (`focus_overlay`), its sheet, and the
 * mini bubble that stands in for it while an allow session is released to a whitelisted app.
 */
internal object OverlayManager {
  private const val TAG = "OverlayManager"

  val handler = Handler(Looper.getMainLooper())

  var overlayView: View? = null
    private set
  var ticker: ContentTickerRunnable? = null
    private set
  var miniLockPoll: MiniLockPollRunnable? = null
    private set

  private var sheet: FocusOverlaySheet? = null

  /** True while the overlay window is shrunk to the mini bubble. */
  private var miniMode = false

  /** The delayed start (epoch seconds) the mini bubble counts down to in its waiting form; 0 otherwise. */
  private var waitStartAtSec = 0L

  @Volatile
  private var keepAttached = false

  @Volatile
  private var pinnedFromNotification = false

  @Volatile
  private var uiSuppressed = false

  /** The whitelisted app the allow-mode overlay is released to; null while it locks. */
  @Volatile
  private var releasedWhitelistPackage: String? = null

  @Volatile
  private var whitelistForegroundConfirmed = false

  fun getReleasedWhitelistPackage(): String? = releasedWhitelistPackage

  fun hasWhitelistForegroundConfirmed(): Boolean = whitelistForegroundConfirmed

  fun markWhitelistForegroundConfirmed() {
    whitelistForegroundConfirmed = true
  }

  /** Ends a release: the mini-lock poll stops and the next show covers the screen again. */
  fun clearReleasedWhitelist() {
    releasedWhitelistPackage = null
    whitelistForegroundConfirmed = false
    WhitelistLeaveDetector.reset()
    stopMiniLockPoll()
  }

  fun setKeepAttached(keep: Boolean) {
    keepAttached = keep
  }

  fun isPinnedFromNotification(): Boolean = pinnedFromNotification

  fun isUiSuppressed(): Boolean = uiSuppressed

  /** While the VPN consent dialog is up, no overlay covers it. */
  fun setUiSuppressed(context: Context, suppressed: Boolean) {
    uiSuppressed = suppressed
    if (suppressed) {
      runOnMain(context) { appCtx ->
        detach(appCtx)
        CycleGuardOverlay.hide(appCtx)
      }
    }
  }

  fun clearUiSuppressed() {
    uiSuppressed = false
  }

  /** The full overlay is attached and covering the screen (not the mini bubble). */
  fun isShowing(): Boolean {
    val view = overlayView ?: return false
    return !miniMode && view.isAttachedToWindow && view.visibility == View.VISIBLE
  }

  fun show(context: Context) {
    runOnMain(context) { appCtx ->
      if (uiSuppressed || !FocusLockEngine.canDrawOverlays(appCtx)) return@runOnMain
      val session = FocusStateStore.loadSession(appCtx)
      if (!FocusLockEngine.isSessionLockActive(session)) return@runOnMain
      // The session's own overlay takes the waiting bubble's place.
      if (waitStartAtSec > 0L) detach(appCtx)
      attach(appCtx, mini = session?.mode == "allow" && releasedWhitelistPackage != null)
    }
  }

  /** The notification's tap: show the overlay and keep it whatever app is on top. */
  fun showFromNotification(context: Context) {
    pinnedFromNotification = true
    show(context)
  }

  /** Kept attached in allow mode or when pinned from the notification; otherwise left to the poll. */
  fun ensureAttached(context: Context) {
    if (keepAttached || pinnedFromNotification) show(context)
  }

  fun hide(context: Context, openApp: Boolean = false) {
    runOnMain(context) { appCtx ->
      pinnedFromNotification = false
      val wasAttached = overlayView != null
      detach(appCtx)
      // The user lands back in this app once the lock is gone.
      if (openApp && wasAttached) FocusAppLauncher.openHome(appCtx)
    }
  }

  /** Overlay permission lost: the system may have dropped the window, so drop our reference too. */
  fun reconcileAttachedState(context: Context) {
    runOnMain(context) { appCtx ->
      val view = overlayView ?: return@runOnMain
      if (!view.isAttachedToWindow || !FocusLockEngine.canDrawOverlays(appCtx)) detach(appCtx)
    }
  }

  /** After an unlock some systems leave the window behind the keyguard: add it again. */
  fun forceReattachAfterUnlock(context: Context) {
    runOnMain(context) { appCtx ->
      val wanted = overlayView != null || keepAttached || pinnedFromNotification
      detach(appCtx)
      if (wanted) show(appCtx)
    }
  }

  /** The mini bubble's waiting form, counting down to a delayed start while no session holds the overlay. */
  fun showWaitMini(context: Context, startAtSec: Long) {
    runOnMain(context) { appCtx ->
      if (uiSuppressed || !FocusLockEngine.canDrawOverlays(appCtx)) return@runOnMain
      if (FocusLockEngine.isSessionLockActive(FocusStateStore.loadSession(appCtx))) return@runOnMain
      waitStartAtSec = startAtSec
      attach(appCtx, mini = true)
      overlayView?.findViewById<View>(R.id.focus_overlay_mini_dot)?.setBackgroundResource(R.drawable.focus_mini_dot_wait)
    }
  }

  /** Hides the mini bubble's waiting form, which only stands while no session holds the overlay. */
  fun hideWaitMini(context: Context) {
    runOnMain(context) { appCtx ->
      val session = FocusStateStore.loadSession(appCtx)
      if (miniMode && !FocusLockEngine.isSessionLockActive(session)) detach(appCtx)
    }
  }

  fun refreshVpnAction(context: Context) {
    runOnMain(context) { appCtx ->
      val view = overlayView ?: return@runOnMain
      // The button offers protection while the tunnel is down and steps aside once it runs.
      view.findViewById<View>(R.id.focus_overlay_vpn)?.visibility =
        if (FocusVpnController.isRunning) View.GONE else View.VISIBLE
      view.findViewById<TextView>(R.id.focus_overlay_vpn_label)?.text =
        appCtx.getString(R.string.focus_overlay_vpn_enable)
    }
  }

  fun shouldRunMiniLockPoll(): Boolean = releasedWhitelistPackage != null && overlayView != null

  /** While released, watches the foreground and covers the screen again on a real leave. */
  fun tickMiniLockPoll(context: Context) {
    if (releasedWhitelistPackage == null) return
    val foreground = UsageStatsHelper.getLastResumedPackage(context)
    // In allow mode this clears the release only when the leave detector says to relock.
    if (FocusLockEngine.shouldShowLockOverlay(context, foreground)) {
      attach(context.applicationContext, mini = false)
    } else {
      updateContent(context)
    }
  }

  fun updateContent(context: Context) {
    val view = overlayView ?: return
    val nowSec = System.currentTimeMillis() / 1000
    if (waitStartAtSec > 0L) {
      view.findViewById<TextView>(R.id.focus_overlay_mini_countdown)?.text =
        FocusForegroundService.formatRemainClock(max(0L, waitStartAtSec - nowSec))
      return
    }
    val session = FocusStateStore.loadSession(context) ?: return
    val elapsedSec = max(0L, nowSec - session.startAt)
    val remainSec = max(0L, session.endAt - nowSec)
    val clock = FocusForegroundService.formatRemainClock(if (session.isCountup) elapsedSec else remainSec)

    view.findViewById<TextView>(R.id.focus_overlay_mini_countdown)?.text = clock
    if (miniMode) return

    val isDuo = isDuoSession(session)
    val kind = context.getString(kindRes(session, isDuo))
    view.findViewById<TextView>(R.id.focus_overlay_title)?.text =
      FocusPlanNaming.resolveOverlayTitle(context, session)
    view.findViewById<TextView>(R.id.focus_overlay_subtitle)?.text =
      if (session.totalMinutes > 0) {
        context.getString(R.string.focus_overlay_subtitle_duration, kind, session.totalMinutes)
      } else {
        kind
      }
    view.findViewById<TextView>(R.id.focus_overlay_lock_chip_text)?.text =
      context.getString(
        if (session.mode == "allow") R.string.focus_overlay_lock_allow else R.string.focus_overlay_lock_shield,
      )

    view.findViewById<TextView>(R.id.focus_overlay_countdown)?.text = clock
    view.findViewById<TextView>(R.id.focus_overlay_countdown_label)?.text =
      context.getString(
        if (session.isCountup) R.string.focus_overlay_countup_label else R.string.focus_overlay_countdown_label,
      )
    // Count-down: the share of the session left; count-up: the way to its minimum.
    val totalSec = if (session.isCountup) session.minDurationMin * 60L else session.endAt - session.startAt
    val progress = when {
      totalSec <= 0L -> if (session.isCountup) 1f else 0f
      session.isCountup -> elapsedSec.toFloat() / totalSec
      else -> remainSec.toFloat() / totalSec
    }
    view.findViewById<FocusTimeRingView>(R.id.focus_overlay_ring)?.setProgress(progress)

    view.findViewById<TextView>(R.id.focus_overlay_elapsed)?.text =
      if (session.isCountup && session.minDurationMin > 0) {
        context.getString(R.string.focus_overlay_min_duration, session.minDurationMin)
      } else {
        context.getString(
          if (isDuo) R.string.focus_overlay_elapsed_duo else R.string.focus_overlay_elapsed_solo,
          FocusStateStore.elapsedMinutes(session, nowSec),
        )
      }

    view.findViewById<View>(R.id.focus_overlay_duo_header)?.visibility = if (isDuo) View.VISIBLE else View.GONE
    if (isDuo) {
      view.findViewById<TextView>(R.id.focus_overlay_duo_badge)?.text =
        context.getString(R.string.focus_overlay_duo_badge)
      view.findViewById<TextView>(R.id.focus_overlay_partner_name)?.text =
        session.partnerNickname ?: context.getString(R.string.focus_overlay_partner_default)
      view.findViewById<TextView>(R.id.focus_overlay_self_name)?.text =
        session.selfName ?: context.getString(R.string.focus_overlay_self_default)
    }

    view.findViewById<TextView>(R.id.focus_overlay_stop)?.text = context.getString(stopLabelRes(context, session, nowSec))
    view.findViewById<View>(R.id.focus_overlay_whitelist)?.visibility =
      if (session.mode == "allow") View.VISIBLE else View.GONE

    view.findViewById<TextView>(R.id.focus_overlay_status_time)?.text =
      SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    val battery = context.getSystemService(BatteryManager::class.java)
      ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
    view.findViewById<TextView>(R.id.focus_overlay_status_battery)?.text =
      if (battery > 0) "$battery%" else ""
  }

  private fun isDuoSession(session: FocusSessionData): Boolean =
    session.duoSessionId != null || session.duoParticipationMode == "duo" ||
      session.planId?.startsWith("duo_") == true

  private fun isOrgClassroom(session: FocusSessionData): Boolean =
    session.planId?.startsWith("org_cls_") == true

  private fun kindRes(session: FocusSessionData, isDuo: Boolean): Int = when {
    isOrgClassroom(session) -> R.string.focus_overlay_kind_org_classroom
    isDuo -> R.string.focus_overlay_kind_duo
    !session.planId.isNullOrBlank() && SchedulePlanTime.isScheduledSessionPlan(session.planId) ->
      R.string.focus_overlay_kind_covenant
    session.isDelayedSolo && session.isCountup -> R.string.focus_overlay_kind_delayed_countup
    session.isDelayedSolo -> R.string.focus_overlay_kind_delayed
    else -> R.string.focus_overlay_kind_instant
  }

  private fun stopLabelRes(context: Context, session: FocusSessionData, nowSec: Long): Int = when {
    isOrgClassroom(session) ->
      if (FocusStateStore.getOrgClassroomAllowExit(context)) {
        R.string.focus_overlay_org_leave
      } else {
        R.string.focus_overlay_org_exit
      }
    session.isPastCountupMinimum(nowSec) -> R.string.focus_overlay_complete
    else -> R.string.focus_overlay_tear
  }

  /** The stop button opens the sheet that fits the session. */
  private fun onStopClicked(appCtx: Context, sheet: FocusOverlaySheet) {
    val session = FocusStateStore.loadSession(appCtx) ?: return
    val isDuo = isDuoSession(session)
    when {
      isOrgClassroom(session) -> OrgClassroomOverlayController.startExitPrecheck(appCtx, sheet)
      session.isPastCountupMinimum() -> sheet.showCompleteConfirm(appCtx, isDuo)
      else -> sheet.showTearConfirm(appCtx, isDuo, FocusStateStore.isSignupTrialPending(appCtx))
    }
  }

  /** A whitelist pick: the overlay shrinks to the mini bubble and the picked app opens. */
  private fun releaseTo(appCtx: Context, packageName: String) {
    releasedWhitelistPackage = packageName
    whitelistForegroundConfirmed = false
    WhitelistLeaveDetector.reset()
    attach(appCtx, mini = true)
    FocusAppLauncher.openApp(appCtx, packageName)
  }

  private fun attach(appCtx: Context, mini: Boolean) {
    val existing = overlayView
    if (existing != null && existing.isAttachedToWindow) {
      if (miniMode != mini) applyMode(appCtx, existing, mini)
      existing.visibility = View.VISIBLE
      return
    }
    if (existing != null) detach(appCtx)

    val root = LayoutInflater.from(appCtx).inflate(R.layout.focus_overlay, null)
    val overlaySheet = FocusOverlaySheet(
      root,
      onWhitelistAppSelected = { pkg -> releaseTo(appCtx, pkg) },
      onTearConfirmed = { FocusLockModule.tearFromOverlay(appCtx) },
      onCompleteConfirmed = { FocusLockModule.emitEnded(appCtx, "completed") },
      onOrgExitRequested = { sheet?.let { OrgClassroomOverlayController.submitExitRequest(appCtx, it) } },
      onVpnConfirmed = {
        FocusVpnController.startVpn(appCtx, requestPrepareIfNeeded = true)
        refreshVpnAction(appCtx)
      },
    )
    root.findViewById<View>(R.id.focus_overlay_stop)?.setOnClickListener { onStopClicked(appCtx, overlaySheet) }
    root.findViewById<View>(R.id.focus_overlay_whitelist)?.setOnClickListener {
      overlaySheet.showWhitelist(appCtx, FocusStateStore.getBlockPackages(appCtx).sorted())
    }
    root.findViewById<View>(R.id.focus_overlay_vpn)?.setOnClickListener { overlaySheet.showVpnEnableConfirm(appCtx) }
    root.isFocusable = true
    root.isFocusableInTouchMode = true
    root.setOnKeyListener { _, keyCode, event ->
      if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_APP_SWITCH) return@setOnKeyListener false
      if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
        // Back closes the sheet, or lets go of an overlay pinned from the notification in shield
        // mode; the lock itself never goes away by back.
        when {
          overlaySheet.isShowing() -> overlaySheet.hide()
          pinnedFromNotification && !keepAttached -> hide(appCtx)
        }
      }
      true
    }

    val params = CycleGuardOverlay.fullWindowParams()
    try {
      windowManager(appCtx).addView(root, params)
    } catch (e: Exception) {
      Log.e(TAG, "addView failed", e)
      return
    }
    overlayView = root
    sheet = overlaySheet
    miniMode = false
    OverlaySafeArea.installStatusBar(root)
    applyMode(appCtx, root, mini)
    refreshVpnAction(appCtx)
    if (!mini && !FocusLockEngine.hasUsageAccess(appCtx)) {
      overlaySheet.showUsagePermissionConfirm(appCtx) { AppPickerHelper.openUsageAccessSettings(appCtx) }
    }
    ticker = ContentTickerRunnable(appCtx).also { handler.post(it) }
  }

  /** Switches one window between the full overlay and the mini bubble. */
  private fun applyMode(appCtx: Context, root: View, mini: Boolean) {
    miniMode = mini
    val group = root as ViewGroup
    for (i in 0 until group.childCount) {
      val child = group.getChildAt(i)
      when (child.id) {
        R.id.focus_overlay_mini -> child.visibility = if (mini) View.VISIBLE else View.GONE
        // The sheet keeps its own visibility while the overlay is full.
        R.id.focus_overlay_sheet -> if (mini) child.visibility = View.GONE
        else -> child.visibility = if (mini) View.GONE else View.VISIBLE
      }
    }
    val params = root.layoutParams as WindowManager.LayoutParams
    if (mini) {
      params.width = WindowManager.LayoutParams.WRAP_CONTENT
      params.height = WindowManager.LayoutParams.WRAP_CONTENT
      params.gravity = Gravity.TOP or Gravity.END
      params.flags = MINI_WINDOW_FLAGS
    } else {
      params.width = WindowManager.LayoutParams.MATCH_PARENT
      params.height = WindowManager.LayoutParams.MATCH_PARENT
      params.gravity = Gravity.TOP or Gravity.START
      params.flags = CycleGuardOverlay.FULL_WINDOW_FLAGS
    }
    try {
      windowManager(appCtx).updateViewLayout(root, params)
    } catch (e: Exception) {
      Log.w(TAG, "updateViewLayout failed", e)
    }
    if (mini) {
      startMiniLockPoll(appCtx)
    } else {
      stopMiniLockPoll()
      CycleGuardOverlay.applyImmersive(root)
      root.requestFocus()
    }
    updateContent(appCtx)
  }

  private fun startMiniLockPoll(appCtx: Context) {
    stopMiniLockPoll()
    miniLockPoll = MiniLockPollRunnable(appCtx).also { handler.postDelayed(it, 100L) }
  }

  private fun stopMiniLockPoll() {
    miniLockPoll?.let { handler.removeCallbacks(it) }
    miniLockPoll = null
  }

  private fun detach(appCtx: Context) {
    ticker?.let { handler.removeCallbacks(it) }
    ticker = null
    stopMiniLockPoll()
    waitStartAtSec = 0L
    val view = overlayView ?: return
    // Cleared first, so a failing removal still drops the reference.
    overlayView = null
    sheet = null
    miniMode = false
    try {
      // A view added in this frame is not attached before its first traversal: remove it all the same.
      windowManager(appCtx).removeView(view)
    } catch (e: Exception) {
      Log.w(TAG, "removeView failed", e)
    }
  }

  private fun windowManager(context: Context): WindowManager =
    context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

  /** Window views are added and removed on the main thread, always with the application context. */
  private fun runOnMain(context: Context, block: (Context) -> Unit) {
    val appCtx = context.applicationContext
    if (Looper.myLooper() == Looper.getMainLooper()) block(appCtx) else handler.post { block(appCtx) }
  }

  private const val MINI_WINDOW_FLAGS =
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
}
