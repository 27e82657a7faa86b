/*
 * Handles the alarm broadcasts behind scheduled focus locks. Broadcasts with no plan id are
 * dropped unless the action is one of the three that need no plan. Otherwise the receiver keeps
 * the broadcast open with goAsync and a partial wake lock and sends the work to a runner object
 * chosen by the action string. Runner exceptions are logged and swallowed, and the finally block
 * releases the lock and finishes the broadcast.
 */
package expo.modules.focuslock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

class ScheduledCovenantReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        val receivedIntent = intent ?: return
        val action = receivedIntent.action
        // A missing or whitespace-only extra becomes an empty string, so the check below covers
        // null and blank ids alike.
        val planId = receivedIntent.getStringExtra("plan_id")?.trim().orEmpty()
        val isPlanlessAction =
            action == "expo.modules.focuslock.action.SESSION_RESTORE" ||
                action == "expo.modules.focuslock.action.DELAYED_ONCE_START" ||
                action == "expo.modules.focuslock.action.CYCLE_CHECK"
        // This returns before goAsync is called, so no pending result is left unfinished on this
        // path.
        if (planId.isEmpty() && !isPlanlessAction) {
            Log.w(TAG, "empty planId action=$action")
            return
        }

        val pendingResult = goAsync()
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock =
            powerManager
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "focusone:scheduled",
                ).apply {
                    // Not reference-counted, so one release frees it; the 60-second timeout lets
                    // the lock lapse even if release is never reached.
                    setReferenceCounted(false)
                    acquire(60_000L)
                }
        try {
            Log.i(TAG, "alarm action=$action plan=$planId")
            // Any action not listed here does nothing, but the wake lock is still released and the
            // broadcast finished.
            when (action) {
                "expo.modules.focuslock.action.SCHEDULED_START" ->
                    ScheduledCovenantRunner.onStartAlarm(context, planId)
                "expo.modules.focuslock.action.SCHEDULED_END" ->
                    ScheduledCovenantRunner.onEndAlarm(context, planId)
                "expo.modules.focuslock.action.CYCLE_CHECK" ->
                    CycleGuardRunner.onAlarm(context)
                "expo.modules.focuslock.action.SESSION_RESTORE" ->
                    SessionWatchdog.onAlarm(context)
                "expo.modules.focuslock.action.DELAYED_ONCE_START" ->
                    DelayedQuickStart.onAlarm(context, planId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "onReceive failed plan=$planId", e)
        } finally {
            try {
                // The timeout may already have released the lock, so it is checked before release;
                // release errors are ignored so that finish still runs.
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (_: Exception) {
            }
            pendingResult.finish()
        }
    }

    companion object {
        private const val TAG = "ScheduledReceiver"
    }
}
