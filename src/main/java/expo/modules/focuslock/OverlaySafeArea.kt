/*
 * Keeps the overlay's status bar row as tall as the system status bar and pads it horizontally
 * clear of system bars and side display cutouts. The values are recomputed on each insets
 * dispatch, on each layout change and once after the first post. Each pass writes padding or
 * height only when the value differs, which avoids a needless relayout every time the layout
 * listener fires.
 */
package expo.modules.focuslock

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

internal object OverlaySafeArea {
  fun installStatusBar(view: View) {
    val statusBar = view.findViewById<LinearLayout>(R.id.focus_overlay_status_bar) ?: return
    val density = view.resources.displayMetrics.density
    // The 24 dp horizontal padding is the minimum on each side, and cutoutGap is the 8 dp
    // clearance added beside a cutout.
    val horizontalBase = (24f * density).toInt()
    val cutoutGap = (8f * density).toInt()

    fun apply() {
      applyStatusBar(view, statusBar, horizontalBase, cutoutGap)
    }

    // The passed insets are returned unconsumed; the padding is computed from the root window
    // insets rather than this argument.
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
      apply()
      insets
    }
    view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> apply() }
    // After the view is attached, this asks for a fresh insets dispatch and applies once, in case
    // no inset callback has fired yet.
    view.post {
      view.requestApplyInsets()
      apply()
    }
  }

  private fun applyStatusBar(
    root: View,
    statusBar: LinearLayout,
    horizontalBase: Int,
    cutoutGap: Int
  ) {
    applyStatusBarInsets(root, statusBar, horizontalBase, cutoutGap)
    val chrome = statusBarHeightPx(root.context)
    val lp = statusBar.layoutParams
    if (lp.height != chrome) {
      lp.height = chrome
      statusBar.layoutParams = lp
    }
  }

  private fun applyStatusBarInsets(
    root: View,
    statusBar: LinearLayout,
    horizontalBase: Int,
    cutoutGap: Int
  ) {
    val insets = ViewCompat.getRootWindowInsets(root)
    val systemBars = insets?.getInsets(WindowInsetsCompat.Type.systemBars())
    var left = maxOf(horizontalBase, systemBars?.left ?: 0)
    var right = maxOf(horizontalBase, systemBars?.right ?: 0)

    insets?.displayCutout?.let { cutout ->
      val width = root.resources.displayMetrics.widthPixels
      cutout.boundingRects.forEach { rect ->
        val centerX = rect.exactCenterX()
        // Cutouts centred in the middle 24% of the width are ignored. For example, with width
        // 1080, a cutout spanning x 900..1000 has its centre at 950, which is above 669.6, so
        // right becomes at least 1080 − 900 + cutoutGap.
        when {
          centerX < width * 0.38f -> left = maxOf(left, rect.right + cutoutGap)
          centerX > width * 0.62f -> right = maxOf(right, width - rect.left + cutoutGap)
        }
      }
    }

    if (statusBar.paddingLeft != left || statusBar.paddingRight != right) {
      statusBar.setPadding(left, 0, right, 0)
    }
  }

  private fun statusBarHeightPx(context: Context): Int {
    // Looks up the platform's status_bar_height dimension by name, and falls back to 24 dp when
    // the id is not found.
    val statusBarHeightId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (statusBarHeightId > 0) {
      context.resources.getDimensionPixelSize(statusBarHeightId)
    } else {
      (24f * context.resources.displayMetrics.density).toInt()
    }
  }
}
