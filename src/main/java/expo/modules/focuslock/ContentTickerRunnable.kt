/*
 * Refreshes the overlay content once a second while the overlay view is visible; the finally block
 * reschedules it even after an exception, but only while this instance is still OverlayManager's
 * registered ticker.
 */
package expo.modules.focuslock

import android.content.Context
import android.view.View

internal class ContentTickerRunnable(
    private val appCtx: Context
) : Runnable {
    override fun run() {
        try {
            if (OverlayManager.overlayView?.visibility == View.VISIBLE) {
                OverlayManager.updateContent(appCtx)
            }
        } finally {
            if (OverlayManager.ticker === this) {
                OverlayManager.handler.postDelayed(this, 1000L)
            }
        }
    }
}
