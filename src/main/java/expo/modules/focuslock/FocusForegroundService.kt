/*
 * Runs a sticky foreground service that drives focus-session enforcement. A main-thread loop polls
 * every 100 ms, reloads the stored session, and attaches or removes the lock overlays based on
 * pause state, overlay permission, session kind, mode and the last resumed package. The same loop
 * refreshes the ongoing notification, at most once per second, with remaining or elapsed time and
 * a progress bar. A USER_PRESENT receiver re-attaches the overlay shortly after the screen is
 * unlocked. Polling and the pending re-attach are both posted on one main-looper handler, and when
 * the session is missing or stopped, tick tears everything down and stops the service.
 */
package expo.modules.focuslock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat

import java.util.Locale
import kotlin.math.max

class FocusForegroundService : Service() {
  /**
   * Every runnable goes to the main looper, so tick, the notification throttle and the flags below
   * all run on one thread with no locking.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var pollRunnable: Runnable? = null
  /**
   * Makes the overlay-permission-lost event fire once per loss; tick clears it when permission
   * returns or the session stops.
   */
  private var overlayPermissionLostEmitted = false
  private var unlockReattachRunnable: Runnable? = null
  private var unlockReceiverRegistered = false
  /**
   * Wall-clock millis of the last notification post; it is set when the service goes foreground,
   * so the first throttled refresh comes about one second later.
   */
  private var lastNotificationUpdateMs = 0L

  companion object {
    private const val TAG = "FocusFgs"
    const val ACTION_SHOW_OVERLAY = "expo.modules.focuslock.action.SHOW_OVERLAY"
    private const val NOTIFICATION_ID = 9101
    private const val CHANNEL_ID = "focus_lock_active"
    /**
     * tick runs ten times a second, while notification rebuilds are limited separately by
     * NOTIFICATION_UPDATE_MS.
     */
    private const val POLL_INTERVAL_MS = 100L
    private const val UNLOCK_REATTACH_DELAY_MS = 300L
    private const val NOTIFICATION_UPDATE_MS = 1000L
    private const val OVERLAY_PENDING_REQ = 9103

    /**
     * Splits seconds into hours, minutes and seconds, showing the hour field only when it is
     * nonzero; for example, 3725 gives "1:02:05" and 125 gives "02:05".
     */
    internal fun formatRemainClock(remainSec: Long): String {
      val h = remainSec / 3600
      val m = (remainSec % 3600) / 60
      val s = remainSec % 60
      return if (h > 0) String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
      else String.format(Locale.getDefault(), "%02d:%02d", m, s)
    }
  }

  private val unlockReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
      // The intent is null-checked, and only the keyguard-dismissed action schedules a re-attach.
      if (intent?.action != Intent.ACTION_USER_PRESENT) return
      scheduleUnlockReattach()
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Also called from onStartCommand; the flag in registerUnlockReceiver makes a repeat call a
    // no-op and lets a failed first registration be retried.
    registerUnlockReceiver()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Goes foreground before anything else, which a service started through startForegroundService
    // or the notification's foreground PendingIntent must do promptly.
    startForegroundWithNotification()
    startPolling()
    registerUnlockReceiver()
    if (intent?.action == ACTION_SHOW_OVERLAY) {
      OverlayManager.showFromNotification(this)
    }
    // After a kill, the system may recreate the service with a null intent, which restarts the
    // loop but skips the overlay show.
    return START_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Best-effort: if the user swipes the app from recents while a session is active,
    // re-start this foreground service so the enforcement loop and notification stay up.
    if (shouldKeepServiceAlive()) {
      // Arm the watchdog in case the process is killed right after task removal.
      SessionWatchdog.arm(applicationContext, delayMs = 2000L)
      val restart = Intent(applicationContext, FocusForegroundService::class.java)
      // Any exception from the restart is swallowed, so super.onTaskRemoved still runs, and the
      // watchdog armed above is left in place.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          applicationContext.startForegroundService(restart)
        } else {
          applicationContext.startService(restart)
        }
      } catch (_: Exception) {
      }
    }
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Drops a pending unlock re-attach so it cannot run after destruction; stopPolling likewise
    // ends the self-reposting loop.
    unlockReattachRunnable?.let { handler.removeCallbacks(it) }
    unlockReattachRunnable = null
    unregisterUnlockReceiver()
    stopPolling()
    super.onDestroy()
  }

  private fun startForegroundWithNotification() {
    ensureNotificationChannel()
    val notification = buildNotification(FocusStateStore.loadSession(this))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    lastNotificationUpdateMs = System.currentTimeMillis()
  }

  private fun buildNotification(session: FocusSessionData?): Notification {
    val pending = overlayPendingIntent()
    val contentText = formatNotificationContent(session)
    val progressPercent = calculateElapsedProgress(session)
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle(getString(R.string.focus_notification_title))
      .setContentText(contentText)
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(pending)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)

    // The progress bar is omitted when calculateElapsedProgress returns null, such as for a
    // count-up session with no minimum duration.
    if (progressPercent != null) {
      builder.setProgress(100, progressPercent, false)
    }
    return builder.build()
  }

  private fun formatNotificationContent(session: FocusSessionData?): String {
    // Session times are epoch seconds, hence the division of currentTimeMillis by 1000; a missing
    // or unstarted session shows the generic text.
    if (session == null || session.startAt <= 0L) {
      return getString(R.string.focus_notification_text)
    }
    val now = System.currentTimeMillis() / 1000
    if (session.isCountup) {
      val elapsedSec = max(0L, now - session.startAt)
      return getString(R.string.focus_notification_elapsed, formatRemainClock(elapsedSec))
    }
    // A countdown without an end after its start falls back to the generic text, and remaining
    // time is clamped to zero once endAt has passed.
    if (session.endAt <= session.startAt) {
      return getString(R.string.focus_notification_text)
    }
    val remainSec = max(0L, session.endAt - now)
    return getString(R.string.focus_notification_remain, formatRemainClock(remainSec))
  }

  private fun calculateElapsedProgress(session: FocusSessionData?): Int? {
    if (session == null || session.startAt <= 0L) return null
    val now = System.currentTimeMillis() / 1000
    // Count-up sessions measure against their minimum duration, and countdowns against endAt minus
    // startAt. For example, startAt 1000, endAt 1600 and now 1150 give 150*100/600 = 25. A
    // count-up with minDurationMin 30 and 2700 s elapsed gives 150, which is clamped to 100.
    val totalSec = when {
      session.isCountup && session.minDurationMin > 0 -> session.minDurationMin * 60L
      session.endAt > session.startAt -> session.endAt - session.startAt
      else -> return null
    }
    if (totalSec <= 0L) return null
    val elapsedSec = max(0L, now - session.startAt)
    return ((elapsedSec * 100L) / totalSec).toInt().coerceIn(0, 100)
  }

  private fun maybeUpdateNotification(session: FocusSessionData?) {
    val now = System.currentTimeMillis()
    // tick calls this every 100 ms, so only about every tenth call actually posts.
    if (now - lastNotificationUpdateMs < NOTIFICATION_UPDATE_MS) return
    lastNotificationUpdateMs = now
    getNotificationManager().notify(NOTIFICATION_ID, buildNotification(session))
  }

  private fun overlayPendingIntent(): PendingIntent {
    // Tapping the notification restarts this service with ACTION_SHOW_OVERLAY, which
    // onStartCommand hands to OverlayManager.showFromNotification. The fixed request code with
    // FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
    val overlayIntent = Intent(this, FocusForegroundService::class.java).setAction(ACTION_SHOW_OVERLAY)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PendingIntent.getForegroundService(
        this,
        OVERLAY_PENDING_REQ,
        overlayIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    } else {
      PendingIntent.getService(
        this,
        OVERLAY_PENDING_REQ,
        overlayIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
  }

  private fun ensureNotificationChannel() {
    // Notification channels exist only from O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      getString(R.string.focus_notification_channel_name),
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = getString(R.string.focus_notification_text)
      setShowBadge(false)
    }
    getNotificationManager().createNotificationChannel(channel)
  }

  private fun getNotificationManager(): NotificationManager {
    return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  private fun registerUnlockReceiver() {
    // Guards against double registration, since both onCreate and onStartCommand call this.
    if (unlockReceiverRegistered) return
    val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On Tiramisu and later, an explicit export flag is passed and the receiver is registered
        // as not exported.
        registerReceiver(unlockReceiver, filter, RECEIVER_NOT_EXPORTED)
      } else {
        registerReceiver(unlockReceiver, filter)
      }
      // Set only on success, so a failure leaves registration to be retried on the next start
      // command.
      unlockReceiverRegistered = true
    } catch (e: Exception) {
      Log.w(TAG, "register USER_PRESENT failed", e)
    }
  }

  private fun unregisterUnlockReceiver() {
    if (!unlockReceiverRegistered) return
    try {
      unregisterReceiver(unlockReceiver)
    } catch (_: Exception) {
    }
    // Cleared even when unregisterReceiver throws.
    unlockReceiverRegistered = false
  }

  private fun scheduleUnlockReattach() {
    // Repeated unlock broadcasts within the delay collapse into one re-attach, because the earlier
    // pending runnable is removed first.
    unlockReattachRunnable?.let { handler.removeCallbacks(it) }
    unlockReattachRunnable = Runnable {
      unlockReattachRunnable = null
      // Suppression, session, lock state and permission are read when the runnable fires, 300 ms
      // after unlock. Cycle-shield sessions use their own overlay's re-attach, and all others use
      // the full-screen one.
      if (OverlayManager.isUiSuppressed()) return@Runnable
      val session = FocusStateStore.loadSession(this) ?: return@Runnable
      if (!FocusLockEngine.isSessionLockActive(session) || !FocusLockEngine.canDrawOverlays(this)) {
        return@Runnable
      }
      if (FocusLockEngine.isCycleShieldSession(session)) {
        CycleGuardOverlay.reattachAfterUnlock(this)
        return@Runnable
      }
      OverlayManager.forceReattachAfterUnlock(this)
    }
    handler.postDelayed(unlockReattachRunnable!!, UNLOCK_REATTACH_DELAY_MS)
  }

  private fun startPolling() {
    // Clearing first keeps repeated onStartCommand calls from running two loops at once.
    stopPolling()
    pollRunnable = Runnable {
      tick()
      // Re-posts after every tick, even one that called stopSelf; the loop ends only when
      // onDestroy calls stopPolling.
      handler.postDelayed(pollRunnable!!, POLL_INTERVAL_MS)
    }
    handler.post(pollRunnable!!)
  }

  private fun stopPolling() {
    pollRunnable?.let { handler.removeCallbacks(it) }
    pollRunnable = null
  }

  /**
   * 주기적으로 스택 최상단 패키지를 확인하고 오버레이를 붙이거나 뗀다.
   */
  private fun tick() {
    // While the UI is suppressed, the whole tick is skipped, including stale-session
    // reconciliation and the notification refresh.
    if (OverlayManager.isUiSuppressed()) {
      return
    }

    // A session whose time is up ends here, and an elapsed pause locks again.
    FocusLockEngine.reconcileStaleSession(this)
    // Reloaded after reconciliation so the checks below see any state it just changed.
    val session = FocusStateStore.loadSession(this)
    // For a stopped or missing session, the watchdog is cancelled, both overlays are removed, the
    // permission flag is reset and the service stops itself.
    if (session == null || session.state == "stopped") {
      SessionWatchdog.cancel(this)
      OverlayManager.setKeepAttached(false)
      CycleGuardOverlay.hide(this)
      OverlayManager.hide(this)
      overlayPermissionLostEmitted = false
      stopSelf()
      return
    }
    SessionWatchdog.refreshIfNeeded(this)
    maybeUpdateNotification(session)

    val now = System.currentTimeMillis() / 1000
    // A session counts as paused by explicit state or by a pausedUntil still in the future, in
    // epoch seconds. The overlays are hidden, but the service and notification keep running.
    val pausedByState = session.state == "paused"
      || (session.pausedUntil != null && session.pausedUntil > now)
    if (pausedByState) {
      OverlayManager.setKeepAttached(false)
      CycleGuardOverlay.hide(this)
      OverlayManager.hide(this)
      return
    }

    // Without overlay permission, the attached-state bookkeeping is reconciled and the loss is
    // reported once until permission comes back.
    if (!FocusLockEngine.canDrawOverlays(this)) {
      OverlayManager.reconcileAttachedState(this)
      if (!overlayPermissionLostEmitted) {
        overlayPermissionLostEmitted = true
        FocusLockModule.emitOverlayPermissionLost(this)
      }
      return
    }
    if (overlayPermissionLostEmitted) {
      overlayPermissionLostEmitted = false
    }

    if (FocusLockEngine.isCycleShieldSession(session)) {
      // Cycle shield sessions use their own overlay, never the full-screen lock (not even allowlist).
      OverlayManager.setKeepAttached(false)
      val topPackage = UsageStatsHelper.getLastResumedPackage(this)
      CycleGuardOverlay.sync(this, topPackage)
      return
    }

    // Allow mode keeps the full-screen overlay attached whatever package is in front.
    if (session.mode == "allow") {
      OverlayManager.setKeepAttached(true)
      OverlayManager.ensureAttached(this)
      return
    }

    // An overlay pinned from the notification tap stays attached regardless of the top package.
    if (OverlayManager.isPinnedFromNotification()) {
      OverlayManager.ensureAttached(this)
      return
    }

    // Otherwise the decision is per foreground package: show when it should be blocked, else hide
    // unless FocusLockEngine says an existing shield overlay should stay.
    val topPackage = UsageStatsHelper.getLastResumedPackage(this)
    val shouldBlockNow = FocusLockEngine.shouldShowLockOverlay(this, topPackage)

    OverlayManager.setKeepAttached(false)
    if (shouldBlockNow) {
      OverlayManager.show(this)
    } else {
      val keepExisting = FocusLockEngine.shouldKeepExistingShieldOverlay(this, topPackage)
      if (!keepExisting) {
        OverlayManager.hide(this)
      }
    }
  }

  private fun shouldKeepServiceAlive(): Boolean {
    // Used by onTaskRemoved; with no stored session, the service is not restarted.
    val session = FocusStateStore.loadSession(this) ?: return false
    return FocusLockEngine.isEffectivelyActive(session)
  }
}
