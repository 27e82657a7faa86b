/*
 * Runs the mini-lock poll every 100 ms and reschedules even after an exception, but only while
 * this is the registered poll and shouldRunMiniLockPoll agrees.
 */
package expo.modules.focuslock

import android.content.Context

internal class MiniLockPollRunnable(private val appCtx: Context) : Runnable {
  override fun run() {
    try {
      OverlayManager.tickMiniLockPoll(appCtx)
    } finally {
      if (OverlayManager.miniLockPoll === this && OverlayManager.shouldRunMiniLockPoll()) {
        OverlayManager.handler.postDelayed(this, 100L)
      }
    }
  }
}
