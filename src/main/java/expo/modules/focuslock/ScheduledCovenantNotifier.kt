/*
 * Posts high-priority notifications on a single channel when a scheduled plan needs permissions,
 * starts or ends. Each post first makes sure the channel exists. It then builds a notification
 * whose tap opens the app's launch screen or, for a start with openOverlay, asks the foreground
 * service to show its overlay. Each kind uses its own fixed notification id, so a newer
 * notification of the same kind replaces the older one.
 */
package expo.modules.focuslock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

object ScheduledCovenantNotifier {
  private const val CHANNEL_ID = "scheduled_covenant"
  private const val NOTIFICATION_ID_PERMISSION = 9201
  private const val NOTIFICATION_ID_START = 9202
  private const val NOTIFICATION_ID_END = 9204

  private fun ensureChannel(ctx: Context) {
    // Channels exist only from API 26; re-creating a channel with an existing id is harmless, so
    // this runs on every post.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(CHANNEL_ID, "定时契约", NotificationManager.IMPORTANCE_HIGH)
    notificationManager(ctx).createNotificationChannel(channel)
  }

  private fun notificationManager(ctx: Context): NotificationManager =
    ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  private fun launchPendingIntent(ctx: Context): PendingIntent {
    val launchIntent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later;
    // UPDATE_CURRENT refreshes the extras of an existing matching intent.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getActivity(ctx, 0, launchIntent, flags)
  }

  private fun overlayPendingIntent(ctx: Context): PendingIntent {
    val intent = Intent(ctx, FocusForegroundService::class.java)
      .setAction("expo.modules.focuslock.action.SHOW_OVERLAY")
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // From API 26 a background app may not start a plain service, so the foreground-service
    // variant is used; request code 9203 keeps it distinct from the launch intent's 0.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PendingIntent.getForegroundService(ctx, 9203, intent, flags)
    } else {
      PendingIntent.getService(ctx, 9203, intent, flags)
    }
  }

  fun notifyPermissionRequired(context: Context, planName: String?) {
    val ctx = context.applicationContext
    ensureChannel(ctx)
    // Null or blank plan names fall back to a generic title.
    val title = planName?.takeIf { it.isNotBlank() } ?: "定时契约"
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setContentTitle("定时契约需要权限")
      .setContentText("$title 已到开始时间，请先开启悬浮窗和使用情况权限")
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(launchPendingIntent(ctx))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()
    notificationManager(ctx).notify(NOTIFICATION_ID_PERMISSION, notification)
  }

  fun notifyStarted(context: Context, planName: String?, totalMinutes: Int, openOverlay: Boolean = false) {
    val ctx = context.applicationContext
    ensureChannel(ctx)
    val title = planName?.takeIf { it.isNotBlank() } ?: "专注契约"
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setContentTitle("专注开始")
      .setContentText("$title，${totalMinutes}分钟")
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(if (openOverlay) overlayPendingIntent(ctx) else launchPendingIntent(ctx))
      .setAutoCancel(true)
      .build()
    notificationManager(ctx).notify(NOTIFICATION_ID_START, notification)
  }

  fun notifyEnded(context: Context, planName: String?) {
    val ctx = context.applicationContext
    ensureChannel(ctx)
    val title = planName?.takeIf { it.isNotBlank() } ?: "专注契约"
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setContentTitle("专注结束")
      .setContentText("$title 已完成")
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentIntent(launchPendingIntent(ctx))
      .setAutoCancel(true)
      .build()
    notificationManager(ctx).notify(NOTIFICATION_ID_END, notification)
  }
}
