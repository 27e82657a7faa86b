/*
 * Keeps a single shared streak counter across samples, and reset clears it between sessions.
 */
package expo.modules.focuslock

import android.content.Context

/**
 * Tracks consecutive off-whitelist foreground samples before relocking.
 * Shell apps require a longer streak.
 */
object WhitelistLeaveDetector {

  private const val APP_LEAVE_STREAK = 3
  private const val SHELL_LEAVE_STREAK = 5

  private var leaveStreak = 0

  fun reset() {
    leaveStreak = 0
  }

  /**
   * A shell package raises the streak without the allowed check and needs 5 samples; an allowed
   * app resets the streak, and any other app triggers on the third.
   */
  fun shouldRelock(context: Context, fg: String): Boolean {
    if (ShellPackageResolver.isShellPackage(context, fg)) {
      leaveStreak++
      return leaveStreak >= SHELL_LEAVE_STREAK
    }
    if (FocusLockEngine.isForegroundAllowed(context, fg)) {
      leaveStreak = 0
      return false
    }
    leaveStreak++
    return leaveStreak >= APP_LEAVE_STREAK
  }
}
