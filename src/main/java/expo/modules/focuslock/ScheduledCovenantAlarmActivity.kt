/*
 * Wakes the screen over the lock screen, routes the alarm intent by its action to the matching
 * runner, then closes without showing any UI. Start and end alarms need a plan_id extra, while the
 * cycle, restore and delayed-start actions are forwarded either way.
 */
package expo.modules.focuslock

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

/**
 * 定时契约闹钟中继 Activity：点亮屏幕后按 action 分发闹钟事件，随即结束。
 */
class ScheduledCovenantAlarmActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    turnScreenOn()
    val action = intent.action
    // A missing extra becomes an empty string, so the id-based branches below only need to test
    // for emptiness.
    val planId = intent.getStringExtra("plan_id")?.trim().orEmpty()
    Log.i(TAG, "alarm activity action=$action plan=$planId")
    if (action != null) {
      try {
        when (action) {
          "expo.modules.focuslock.action.SCHEDULED_START" -> {
            if (planId.isNotEmpty()) ScheduledCovenantRunner.onStartAlarm(applicationContext, planId)
          }
          "expo.modules.focuslock.action.SCHEDULED_END" -> {
            if (planId.isNotEmpty()) ScheduledCovenantRunner.onEndAlarm(applicationContext, planId)
          }
          "expo.modules.focuslock.action.CYCLE_CHECK" -> {
            CycleGuardRunner.onAlarm(applicationContext)
          }
          "expo.modules.focuslock.action.SESSION_RESTORE" -> {
            SessionWatchdog.onAlarm(applicationContext)
          }
          "expo.modules.focuslock.action.DELAYED_ONCE_START" -> {
            DelayedQuickStart.onAlarm(applicationContext, planId)
          }
        }
      } catch (error: Exception) {
        // Failures are logged and swallowed so that finish() below still runs.
        Log.e(TAG, "alarm activity failed action=$action plan=$planId", error)
      }
    }
    finish()
  }

  private fun turnScreenOn() {
    // From API 27 the Activity methods replace the deprecated window flags used on older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
  }

  companion object {
    private const val TAG = "ScheduledAlarmActivity"
  }
}
