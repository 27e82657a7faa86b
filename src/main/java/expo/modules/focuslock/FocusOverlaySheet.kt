/*
 * Shows a bottom sheet inside an overlay view in one of several modes: a grid of apps to pick
 * from, or a confirmation card with an icon, title, message, optional typed-phrase gate and
 * cancel/confirm buttons. Each show method first calls resetTearInputUi, then sets the visibility
 * of the shared views for its mode, binds the confirm button to a constructor callback or a
 * per-call action, and calls presentSheet to slide the panel in. hide slides the panel out and
 * clears the mode when the animation ends. Only the tear confirmation turns on keyboard lift,
 * which raises the panel by the keyboard height using insets, insets-animation progress, a
 * reflected height or a delayed estimate. hide turns keyboard lift off again. View work runs on
 * the main looper, while app entries for the grid are resolved on a worker thread and posted back.
 */
package expo.modules.focuslock

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.math.roundToInt

/**
 * All views are looked up once at construction, so overlayRoot must already hold the sheet layout;
 * a null onVpnConfirmed makes showVpnEnableConfirm hide instead of showing.
 */
internal class FocusOverlaySheet(
  private val overlayRoot: View,
  private val onWhitelistAppSelected: (String) -> Unit,
  private val onTearConfirmed: () -> Unit,
  private val onCompleteConfirmed: () -> Unit,
  private val onOrgExitRequested: () -> Unit,
  private val onVpnConfirmed: (() -> Unit)? = null,
) {
  /**
   * Main-looper handler for the delayed lift after focus, the second baseline capture, and handing
   * whitelist results back from the worker thread.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * The watcher that bindTearConfirm attached to tearInput, kept so it can be removed before
   * another is added; otherwise stale watchers would keep toggling the confirm button against an
   * old phrase.
   */
  private var tearInputWatcher: TextWatcher? = null
  /**
   * True between onPrepare and onEnd of a keyboard insets animation; while set, the apply-insets
   * listener and the delayed lift stand aside so onProgress alone moves the panel.
   */
  private var imeAnimating = false

  private val sheet = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet)
  private val scrim = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_scrim)
  private val panel = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_panel)
  private val titleView = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_title)
  private val subtitleView = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_subtitle)
  private val whitelistBody = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_whitelist_body)
  private val grid = overlayRoot.findViewById<GridLayout>(R.id.focus_overlay_sheet_grid)
  private val tearBody = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_tear_body)
  private val closeBtn = overlayRoot.findViewById<ImageView>(R.id.focus_overlay_sheet_close)
  private val confirmIconWrap = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_confirm_icon_wrap)
  private val confirmIcon = overlayRoot.findViewById<ImageView>(R.id.focus_overlay_sheet_confirm_icon)
  private val confirmTitle = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_confirm_title)
  private val tearMessage = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_tear_message)
  private val tearWarning = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_tear_warning)
  private val tearInputSection = overlayRoot.findViewById<View>(R.id.focus_overlay_sheet_tear_input_section)
  private val tearRequiredText = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_tear_required_text)
  private val tearInput = overlayRoot.findViewById<EditText>(R.id.focus_overlay_sheet_tear_input)
  private val tearCancel = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_tear_cancel)
  private val tearConfirm = overlayRoot.findViewById<TextView>(R.id.focus_overlay_sheet_tear_confirm)

  /**
   * Set only while the tear confirmation is shown; every path that raises the panel checks it
   * first.
   */
  private var keyboardLiftEnabled = false
  /**
   * Pixels the panel is raised above rest; presentSheet and applyImeLift translate the panel to
   * its negative.
   */
  private var imeLiftPx = 0
  /**
   * Screen Y of overlayRoot taken when lift is enabled, used to tell that the system moved the
   * whole window; null while lift is off, which makes isOverlayPannedBySystem report false.
   */
  private var imeBaselineScreenY: Int? = null
  /**
   * Guards against adding the same layout listener twice or removing one never added.
   */
  private var imePanWatchInstalled = false

  private val imePanWatchListener =
    ViewTreeObserver.OnGlobalLayoutListener {
      // Runs on every layout pass; if the lift should be skipped, a lift already applied is
      // dropped at once so the panel is not moved on top of a system pan.
      if (!keyboardLiftEnabled || !isShowing()) return@OnGlobalLayoutListener
      if (!shouldSkipPanelImeLift()) return@OnGlobalLayoutListener
      if (imeLiftPx != 0) {
        applyImeLift(0, animate = false)
      }
    }

  /**
   * Pixels per dp; sizes here are in dp times this, so 20 dp at density 2.75 gives 55 px after
   * rounding.
   */
  private val density = overlayRoot.resources.displayMetrics.density

  /**
   * DISPATCH_MODE_CONTINUE_ON_SUBTREE keeps passing the animation on to child views after this
   * callback on overlayRoot.
   */
  private val imeInsetsAnimationCallback =
    object : WindowInsetsAnimationCompat.Callback(
      WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE,
    ) {
      override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        // The typeMask test limits the flag to keyboard animations, ignoring status or navigation
        // bar ones.
        if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) {
          imeAnimating = true
        }
      }

      override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if ((animation.typeMask and WindowInsetsCompat.Type.ime()) != 0) {
          imeAnimating = false
          // At the end the height is read again through resolveImeBottom, which also weighs the
          // reflected height, so the panel settles on the final value with a short animation.
          if (keyboardLiftEnabled && isShowing()) {
            applyImeLift(resolveImeBottom(), animate = true)
          }
        }
      }

      override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>,
      ): WindowInsetsCompat {
        if (keyboardLiftEnabled && isShowing()) {
          // Follows the keyboard frame by frame without animation, since each progress call is
          // already a step; insets are returned unchanged so other views still get them.
          val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
          applyImeLift(imeBottom, animate = false)
        }
        return insets
      }
    }

  init {
    // Scrim, cancel and close all just hide; no mode has its own cancel action.
    scrim.setOnClickListener { hide() }
    tearCancel.setOnClickListener { hide() }
    closeBtn.setOnClickListener { hide() }
    tearInput.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // Done hides the keyboard, drops focus and lowers the panel; returning true consumes the
        // action so default done handling does not run.
        hideKeyboard()
        tearInput.clearFocus()
        applyImeLift(0)
        true
      } else {
        false
      }
    }
    tearInput.setOnFocusChangeListener { _, hasFocus ->
      if (!keyboardLiftEnabled) return@setOnFocusChangeListener
      if (hasFocus) {
        // Gaining focus asks for fresh insets and, 180 ms later, tries an estimated lift in case
        // no inset or animation callback has raised the panel by then.
        sheet.requestApplyInsets()
        handler.postDelayed({ applyDelayedImeLift() }, 180)
      } else {
        applyImeLift(0)
      }
    }
    // The animation callback sits on overlayRoot and the inset listener on sheet; the listener
    // acts only when no keyboard animation is running, so it covers keyboards that appear without
    // animating.
    ViewCompat.setWindowInsetsAnimationCallback(overlayRoot, imeInsetsAnimationCallback)
    ViewCompat.setOnApplyWindowInsetsListener(sheet) { _, insets ->
      if (keyboardLiftEnabled && isShowing() && !imeAnimating) {
        applyImeLift(resolveImeBottom(insets), animate = true)
      }
      // Insets are not consumed, so children of sheet still receive them.
      insets
    }
  }

  fun isShowing(): Boolean = sheet.visibility == View.VISIBLE

  fun hide() {
    // Already hidden means nothing to do, so repeated taps do not restart the slide-out.
    if (sheet.visibility != View.VISIBLE) return
    // Keyboard and lift are torn down before sliding so no lift path moves the panel
    // mid-animation; the window goes back to always-hidden soft input.
    hideKeyboard()
    enableKeyboardLift(false)
    setSoftInputAdjust(false)
    resetTearInputUi()
    // Slides down by the panel height or 360 dp, whichever is larger, while fading: height 600 px
    // at density 2.75 gives 990 px. If presentSheet cancels this animation first, the end action
    // does not run and the new mode stays visible.
    panel.animate()
      .translationY(panel.height.toFloat().coerceAtLeast(360 * density))
      .alpha(0f)
      .setDuration(180)
      .withEndAction {
        // Hides the sheet and every mode body, clears the grid and zeroes the lift so the next
        // presentSheet starts from rest.
        sheet.visibility = View.GONE
        grid.removeAllViews()
        whitelistBody.visibility = View.GONE
        tearBody.visibility = View.GONE
        closeBtn.visibility = View.GONE
        tearInputSection.visibility = View.GONE
        imeLiftPx = 0
        panel.translationY = 0f
      }
      .start()
  }

  /**
   * Finish confirmation with an info icon; the message depends on isDuo, and confirm hides before
   * calling onCompleteConfirmed.
   */
  fun showCompleteConfirm(
    context: Context,
    isDuo: Boolean,
  ) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.colorFilter = null
    confirmIcon.setImageResource(R.drawable.ic_information_circle)
    // Each show method sets the shared icon's size, image and tint itself, since a previous mode
    // may have left different ones.
    confirmIcon.layoutParams = confirmIcon.layoutParams.apply {
      width = (20 * density).roundToInt()
      height = (20 * density).roundToInt()
    }
    confirmTitle.text = context.getString(R.string.focus_overlay_complete_confirm_title)
    tearMessage.text =
      context.getString(
        if (isDuo) {
          R.string.focus_overlay_complete_confirm_message_duo
        } else {
          R.string.focus_overlay_complete_confirm_message
        },
      )
    bindCompleteConfirm(context)
    presentSheet()
  }

  /**
   * Single-button notice: cancel is hidden and OK only hides, so no constructor callback runs.
   */
  fun showInfoMessage(
    context: Context,
    title: String,
    message: String,
  ) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.colorFilter = null
    confirmIcon.setImageResource(R.drawable.ic_information_circle)
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text = title
    tearMessage.text = message
    tearWarning.visibility = View.GONE
    tearCancel.visibility = View.GONE
    tearConfirm.isEnabled = true
    tearConfirm.alpha = 1f
    tearConfirm.setBackgroundResource(R.drawable.focus_btn_primary)
    tearConfirm.setTextColor(Color.WHITE)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text = context.getString(R.string.focus_overlay_info_ok)
    tearConfirm.setOnClickListener { hide() }
    presentSheet()
  }

  /**
   * needApproval chooses title, message and confirm text. Confirm calls onOrgExitRequested without
   * hiding, so the sheet stays until the caller shows another mode or hides it.
   */
  fun showOrgExitConfirm(
    context: Context,
    needApproval: Boolean,
  ) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.setImageResource(R.drawable.ic_warning_outline)
    // Warning icon tinted with the quote color; resetTearInputUi clears this tint for the next
    // mode.
    confirmIcon.setColorFilter(context.getColor(R.color.focus_quote))
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text =
      context.getString(
        if (needApproval) {
          R.string.focus_overlay_org_exit_confirm_title
        } else {
          R.string.focus_overlay_org_leave_confirm_title
        },
      )
    tearMessage.text =
      context.getString(
        if (needApproval) {
          R.string.focus_overlay_org_exit_confirm_message
        } else {
          R.string.focus_overlay_org_leave_confirm_message
        },
      )
    tearCancel.visibility = View.VISIBLE
    tearCancel.text = context.getString(R.string.focus_overlay_tear_confirm_cancel)
    tearConfirm.isEnabled = true
    tearConfirm.alpha = 1f
    tearConfirm.setBackgroundResource(R.drawable.focus_btn_primary)
    tearConfirm.setTextColor(Color.WHITE)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text =
      context.getString(
        if (needApproval) {
          R.string.focus_overlay_org_exit_confirm_ok
        } else {
          R.string.focus_overlay_org_leave_confirm_ok
        },
      )
    tearConfirm.setOnClickListener {
      onOrgExitRequested()
    }
    presentSheet()
  }

  /**
   * Title and message only, with every button hidden, so the user can leave only through close or
   * the scrim.
   */
  fun showOrgExitPrecheckLoading(context: Context) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.colorFilter = null
    confirmIcon.setImageResource(R.drawable.ic_information_circle)
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text = context.getString(R.string.focus_overlay_org_exit_confirm_title)
    tearMessage.text = context.getString(R.string.focus_overlay_org_exit_precheck_loading)
    tearWarning.visibility = View.GONE
    tearCancel.visibility = View.GONE
    tearConfirm.visibility = View.GONE
    presentSheet()
  }

  /**
   * Destructive confirmation gated by a typed phrase; confirm stays disabled until the field
   * matches the required text exactly.
   */
  fun showTearConfirm(
    context: Context,
    isDuo: Boolean,
    signupTrialPending: Boolean = false,
  ) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.setImageResource(R.drawable.ic_warning_outline)
    confirmIcon.setColorFilter(context.getColor(R.color.focus_quote))
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text = context.getString(R.string.focus_overlay_tear_confirm_title)
    tearMessage.text =
      context.getString(
        if (isDuo) {
          R.string.focus_overlay_tear_confirm_message_duo
        } else {
          R.string.focus_overlay_tear_confirm_message
        },
      )
    // The extra warning line appears only when signupTrialPending is set.
    if (signupTrialPending) {
      tearWarning.text = context.getString(R.string.focus_overlay_tear_confirm_signup_trial)
      tearWarning.visibility = View.VISIBLE
    } else {
      tearWarning.visibility = View.GONE
    }
    tearInputSection.visibility = View.VISIBLE
    // One resource serves as both the visible label and the exact text the user must type.
    val requiredRes =
      if (isDuo) {
        R.string.focus_overlay_tear_confirm_required_text_duo
      } else {
        R.string.focus_overlay_tear_confirm_required_text
      }
    tearRequiredText.text = context.getString(requiredRes)
    tearCancel.visibility = View.VISIBLE
    tearCancel.text =
      context.getString(
        if (isDuo) {
          R.string.focus_overlay_tear_confirm_cancel
        } else {
          R.string.focus_overlay_tear_confirm_cancel_solo
        },
      )
    bindTearConfirm(context, requiredRes)
    // Order matters: focus and keyboard are cleared before the sheet appears, the window is set to
    // ADJUST_NOTHING so the system does not resize it, and only then is lift enabled so the
    // baseline is taken with the window at rest.
    tearInput.clearFocus()
    hideKeyboard()
    presentSheet()
    setSoftInputAdjust(true)
    enableKeyboardLift(true)
  }

  /**
   * The action comes per call rather than from the constructor; confirm hides first, then runs
   * onConfirm.
   */
  fun showUsagePermissionConfirm(
    context: Context,
    onConfirm: () -> Unit,
  ) {
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.colorFilter = null
    confirmIcon.setImageResource(R.drawable.ic_information_circle)
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text = context.getString(R.string.focus_overlay_usage_confirm_title)
    tearMessage.text =
      context.getString(
        if (DeviceDisplayName.isXiaomiLike()) {
          R.string.focus_overlay_usage_confirm_message_xiaomi
        } else {
          R.string.focus_overlay_usage_confirm_message
        },
      )
    tearCancel.visibility = View.VISIBLE
    tearCancel.text = context.getString(R.string.focus_overlay_usage_confirm_cancel)
    tearConfirm.isEnabled = true
    tearConfirm.setBackgroundResource(R.drawable.focus_btn_primary)
    tearConfirm.setTextColor(Color.WHITE)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text = context.getString(R.string.focus_overlay_usage_confirm_ok)
    tearConfirm.setOnClickListener {
      hide()
      onConfirm()
    }
    presentSheet()
  }

  fun showVpnEnableConfirm(context: Context) {
    // With no callback there is nothing to confirm, so any visible sheet is hidden and nothing new
    // is shown.
    val confirm = onVpnConfirmed ?: run {
      hide()
      return
    }
    resetTearInputUi()
    titleView.visibility = View.GONE
    subtitleView.visibility = View.GONE
    whitelistBody.visibility = View.GONE
    tearBody.visibility = View.VISIBLE
    closeBtn.visibility = View.VISIBLE
    tearInputSection.visibility = View.GONE
    confirmIconWrap.visibility = View.VISIBLE
    confirmIconWrap.background = null
    confirmIcon.colorFilter = null
    confirmIcon.setImageResource(R.drawable.ic_notification_off)
    confirmIcon.layoutParams =
      confirmIcon.layoutParams.apply {
        width = (20 * density).roundToInt()
        height = (20 * density).roundToInt()
      }
    confirmTitle.text = context.getString(R.string.focus_overlay_vpn_confirm_title)
    tearMessage.text = context.getString(R.string.focus_overlay_vpn_confirm_message)
    tearCancel.visibility = View.VISIBLE
    tearCancel.text = context.getString(R.string.focus_overlay_vpn_confirm_cancel)
    tearConfirm.isEnabled = true
    tearConfirm.setBackgroundResource(R.drawable.focus_btn_primary)
    tearConfirm.setTextColor(Color.WHITE)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text = context.getString(R.string.focus_overlay_vpn_confirm_ok)
    tearConfirm.setOnClickListener {
      hide()
      confirm()
    }
    presentSheet()
  }

  fun showWhitelist(context: Context, packages: List<String>) {
    // An empty list returns before any change, leaving the current sheet as it is.
    if (packages.isEmpty()) return
    resetTearInputUi()
    titleView.visibility = View.VISIBLE
    titleView.text = context.getString(R.string.focus_overlay_whitelist_title)
    subtitleView.text = context.getString(R.string.focus_overlay_whitelist_hint)
    subtitleView.visibility = View.VISIBLE
    whitelistBody.visibility = View.VISIBLE
    tearBody.visibility = View.GONE
    grid.removeAllViews()
    // The sheet appears at once with an empty grid; entries fill in when the worker finishes.
    presentSheet()

    // The worker gets the application context and a copy of the list, so it holds no caller
    // context and does not see later changes to the caller's list.
    val appContext = context.applicationContext
    val packagesSnapshot = packages.toList()
    Thread {
      val pm = appContext.packageManager
      // Packages with no launcher activity or failing lookups are dropped; the rest are sorted by
      // lowercased label.
      val items =
        packagesSnapshot
          .mapNotNull { pkg -> resolveAppItem(pm, pkg) }
          .sortedBy { it.label.lowercase() }
      handler.post {
        // Results bind only if the whitelist is still on screen; if the sheet closed or switched
        // mode meanwhile, they are dropped.
        if (isShowing() && whitelistBody.visibility == View.VISIBLE) {
          bindWhitelistItems(appContext, items)
        }
      }
    }.start()
  }

  private fun bindCompleteConfirm(context: Context) {
    tearCancel.visibility = View.VISIBLE
    tearCancel.text = context.getString(R.string.focus_overlay_tear_confirm_cancel)
    tearConfirm.isEnabled = true
    tearConfirm.alpha = 1f
    tearConfirm.setBackgroundResource(R.drawable.focus_btn_primary)
    tearConfirm.setTextColor(Color.WHITE)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text = context.getString(R.string.focus_overlay_complete_confirm_ok)
    tearConfirm.setOnClickListener {
      hide()
      onCompleteConfirmed()
    }
  }

  private fun bindTearConfirm(
    context: Context,
    requiredRes: Int = R.string.focus_overlay_tear_confirm_required_text,
  ) {
    // The phrase is read once; the watcher compares the whole field with it exactly, so case,
    // spaces and extra characters all count.
    val required = context.getString(requiredRes)
    setTearConfirmEnabled(false)
    tearConfirm.visibility = View.VISIBLE
    tearConfirm.text = context.getString(R.string.focus_overlay_tear_confirm_ok)
    tearConfirm.setOnClickListener {
      // Only an enabled button hides the sheet and calls onTearConfirmed.
      if (tearConfirm.isEnabled) {
        hide()
        onTearConfirmed()
      }
    }
    // The previous watcher is removed before adding this one, so only the current phrase drives
    // the button.
    tearInputWatcher?.let { tearInput.removeTextChangedListener(it) }
    tearInputWatcher =
      object : TextWatcher {
        override fun beforeTextChanged(
          s: CharSequence?,
          start: Int,
          count: Int,
          after: Int,
        ) {}

        override fun onTextChanged(
          s: CharSequence?,
          start: Int,
          before: Int,
          count: Int,
        ) {}

        override fun afterTextChanged(s: Editable?) {
          setTearConfirmEnabled(s?.toString() == required)
        }
      }.also { tearInput.addTextChangedListener(it) }
  }

  /**
   * Enabled shows the solid danger style; disabled shows the muted style with danger-colored text
   * at 0.85 alpha.
   */
  private fun setTearConfirmEnabled(enabled: Boolean) {
    tearConfirm.isEnabled = enabled
    if (enabled) {
      tearConfirm.setBackgroundResource(R.drawable.focus_btn_dialog_danger)
      tearConfirm.setTextColor(Color.WHITE)
      tearConfirm.alpha = 1f
    } else {
      tearConfirm.setBackgroundResource(R.drawable.focus_btn_dialog_danger_disabled)
      tearConfirm.setTextColor(overlayRoot.context.getColor(R.color.focus_danger))
      tearConfirm.alpha = 0.85f
    }
  }

  private fun bindWhitelistItems(
    context: Context,
    items: List<WhitelistAppItem>,
  ) {
    grid.removeAllViews()
    val inflater = LayoutInflater.from(context)
    // Four columns; index 5 lands in column 5 % 4 = 1, row 5 / 4 = 1.
    val columns = 4
    val iconMargin = (8 * density).roundToInt()
    items.forEachIndexed { index, item ->
      val cell = inflater.inflate(R.layout.focus_whitelist_app_item, grid, false)
      // Apps with no icon fall back to the platform default app icon.
      cell.findViewById<ImageView>(R.id.focus_whitelist_app_icon).apply {
        if (item.icon != null) {
          setImageDrawable(item.icon)
        } else {
          setImageResource(android.R.drawable.sym_def_app_icon)
        }
      }
      cell.findViewById<TextView>(R.id.focus_whitelist_app_name).text = item.label
      cell.setOnClickListener {
        // Tapping an app hides the sheet, then passes its package name to onWhitelistAppSelected.
        hide()
        onWhitelistAppSelected(item.packageName)
      }
      val col = index % columns
      val row = index / columns
      val cellParams =
        GridLayout.LayoutParams().apply {
          // Width 0 with column weight 1 makes GridLayout split spare width evenly across the
          // columns.
          width = 0
          height = GridLayout.LayoutParams.WRAP_CONTENT
          columnSpec = GridLayout.spec(col, 1f)
          rowSpec = GridLayout.spec(row)
          setMargins(iconMargin, iconMargin, iconMargin, iconMargin)
        }
      grid.addView(cell, cellParams)
    }
  }

  private fun presentSheet() {
    sheet.visibility = View.VISIBLE
    // Cancels any running panel animation, including hide's slide-out, whose end action then does
    // not run.
    panel.animate().cancel()
    // Posted so the panel has been laid out and its height is known; a height of 0 falls back to
    // 360 dp.
    panel.post {
      val h = if (panel.height > 0) panel.height.toFloat() else 360 * density
      panel.translationY = h
      panel.alpha = 0f
      // Slides to the current lift rather than 0, so a lift already applied is kept.
      panel.animate()
        .translationY(-imeLiftPx.toFloat())
        .alpha(1f)
        .setDuration(240)
        .setInterpolator(DecelerateInterpolator())
        .start()
    }
  }

  private fun setSoftInputAdjust(enabled: Boolean) {
    // Acts only when overlayRoot was added to a WindowManager with WindowManager.LayoutParams;
    // otherwise returns without change.
    val lp = overlayRoot.layoutParams as? WindowManager.LayoutParams ?: return
    val wm = overlayRoot.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return
    lp.softInputMode =
      if (enabled) {
        // ADJUST_NOTHING stops the system from resizing the overlay so the panel lift does the
        // moving; STATE_HIDDEN keeps the keyboard closed on open.
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or
          WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
      } else {
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
      }
    // Exceptions from updateViewLayout, such as when the view is not attached to the window
    // manager, are ignored.
    try {
      wm.updateViewLayout(overlayRoot, lp)
    } catch (_: Exception) {
    }
  }

  private fun enableKeyboardLift(enabled: Boolean) {
    keyboardLiftEnabled = enabled
    if (enabled) {
      // The baseline is taken now and again after one message-queue turn, so a window position
      // still settling is recorded as the rest value.
      sheet.requestApplyInsets()
      captureImeBaseline()
      installImePanWatch(true)
      handler.post { if (keyboardLiftEnabled) captureImeBaseline() }
    } else {
      // Clears the animating flag, drops the panel without animation, removes the layout watch and
      // forgets the baseline.
      imeAnimating = false
      applyImeLift(0, animate = false)
      installImePanWatch(false)
      imeBaselineScreenY = null
    }
  }

  private fun installImePanWatch(enabled: Boolean) {
    val vto = overlayRoot.viewTreeObserver
    // A dead ViewTreeObserver cannot take or drop listeners, so the call returns with the
    // installed flag unchanged.
    if (!vto.isAlive) return
    if (enabled) {
      if (!imePanWatchInstalled) {
        vto.addOnGlobalLayoutListener(imePanWatchListener)
        imePanWatchInstalled = true
      }
    } else if (imePanWatchInstalled) {
      vto.removeOnGlobalLayoutListener(imePanWatchListener)
      imePanWatchInstalled = false
    }
  }

  private fun captureImeBaseline() {
    // Only the Y coordinate is kept; it is the reference isOverlayPannedBySystem compares with.
    val location = IntArray(2)
    overlayRoot.getLocationOnScreen(location)
    imeBaselineScreenY = location[1]
  }

  /** Huawei/Honor 机型，或系统已平移 overlay 窗口时，跳过面板顶起。 */
  private fun shouldSkipPanelImeLift(): Boolean {
    // A true result makes applyImeLift use zero lift and makes the layout watch drop any lift.
    if (isHuaweiLikeManufacturer()) return true
    return isOverlayPannedBySystem()
  }

  private fun isHuaweiLikeManufacturer(): Boolean {
    // Manufacturer and brand are lowercased and matched by substring, so any value containing
    // either name counts.
    val manufacturer = Build.MANUFACTURER.lowercase()
    val brand = Build.BRAND.lowercase()
    return manufacturer.contains("huawei") ||
      manufacturer.contains("honor") ||
      brand.contains("huawei") ||
      brand.contains("honor")
  }

  /** 系统已把 overlay 窗口整体上移（绘制平移）时跳过面板顶起。 */
  private fun isOverlayPannedBySystem(): Boolean {
    // The window counts as panned once it sits more than 24 dp above the baseline: at density 3
    // the threshold is 72 px, so baseline 400 and current 300 gives 100 > 72, true.
    val baseline = imeBaselineScreenY ?: return false
    val location = IntArray(2)
    overlayRoot.getLocationOnScreen(location)
    val shiftThreshold = (24 * density).roundToInt()
    return baseline - location[1] > shiftThreshold
  }

  private fun applyImeLift(
    liftPx: Int,
    animate: Boolean = true,
  ) {
    // Negative heights clamp to 0, and a skip forces 0.
    val effectiveLift = if (shouldSkipPanelImeLift()) 0 else liftPx.coerceAtLeast(0)
    // Equal values return early, so repeated callbacks with the same height do not restart the
    // animation.
    if (effectiveLift == imeLiftPx) return
    imeLiftPx = effectiveLift
    panel.animate().cancel()
    // Animates only while the sheet is visible; otherwise the panel jumps straight to the new
    // offset.
    if (animate && isShowing()) {
      panel.animate()
        .translationY(-effectiveLift.toFloat())
        .setDuration(IME_LIFT_ANIM_MS)
        .setInterpolator(DecelerateInterpolator(1.5f))
        .start()
    } else {
      panel.translationY = -effectiveLift.toFloat()
    }
  }

  private fun applyDelayedImeLift() {
    if (!keyboardLiftEnabled || !tearInput.hasFocus()) return
    // A fallback only: skipped when some lift already exists or a keyboard animation is in
    // progress.
    if (imeLiftPx != 0 || imeAnimating) return
    applyImeLift(resolveImeBottom(allowEstimate = true), animate = true)
  }

  private fun resolveImeBottom(
    insets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(overlayRoot),
    allowEstimate: Boolean = false,
  ): Int {
    // The larger of the inset bottom and the reflected height wins. If both are 0 and insets say
    // the keyboard is hidden, the answer is 0. Otherwise, with allowEstimate and focus, it guesses
    // 36% of screen height: 2400 px gives 864.
    val fromInsets = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
    val fromReflect = reflectedKeyboardHeight()
    val best = maxOf(fromInsets, fromReflect)
    if (best > 0) return best
    if (insets != null && !insets.isVisible(WindowInsetsCompat.Type.ime()) && fromReflect <= 0) {
      return 0
    }
    if (allowEstimate && tearInput.hasFocus()) {
      return (overlayRoot.resources.displayMetrics.heightPixels * 0.36f).toInt()
    }
    return 0
  }

  private fun hideKeyboard() {
    val imm =
      overlayRoot.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        ?: return
    // Hides using the overlay's window token, with no flags.
    imm.hideSoftInputFromWindow(overlayRoot.windowToken, 0)
  }

  private fun reflectedKeyboardHeight(): Int =
    try {
      val imm =
        overlayRoot.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          ?: return 0
      // Calls getInputMethodWindowVisibleHeight through reflection; any exception or non-Int
      // result gives 0.
      val method = InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight")
      (method.invoke(imm) as? Int) ?: 0
    } catch (_: Exception) {
      0
    }

  private fun resetTearInputUi() {
    // Runs at the start of every show and in hide so a previous tear gate leaves no watcher, text,
    // focus, tint, warning or enabled button; the watcher is removed before setText so clearing
    // does not trigger it.
    tearInputWatcher?.let { tearInput.removeTextChangedListener(it) }
    tearInputWatcher = null
    tearInput.setText("")
    tearInput.clearFocus()
    confirmIcon.clearColorFilter()
    tearWarning.visibility = View.GONE
    setTearConfirmEnabled(false)
  }

  private fun resolveAppItem(
    pm: PackageManager,
    packageName: String,
  ): WhitelistAppItem? {
    return try {
      val launchIntent =
        Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(packageName)
      // Packages with no launcher activity return null, and so does any lookup that throws, such
      // as a package that is not installed.
      if (pm.queryIntentActivities(launchIntent, 0).isEmpty()) return null
      val appInfo = pm.getApplicationInfo(packageName, 0)
      WhitelistAppItem(
        packageName,
        pm.getApplicationLabel(appInfo).toString(),
        pm.getApplicationIcon(appInfo),
      )
    } catch (_: Exception) {
      null
    }
  }

  private companion object {
    /**
     * Duration in milliseconds of the animated keyboard lift in applyImeLift.
     */
    const val IME_LIFT_ANIM_MS = 280L
  }
}
