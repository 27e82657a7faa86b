/*
 * Shows one ongoing, silent countdown notification for a delayed solo wait and removes it once the
 * wait expires. show stores the expiry, title and minutes in the object's shared fields, creates
 * the channel if needed, publishes immediately and starts a main-looper ticker. Each tick
 * republishes from those fields and reschedules itself, or calls hide once the expiry passes. hide
 * stops the ticker, resets every field and cancels the notification, so a later show always
 * publishes again.
 */
package expo.modules.focuslock

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.core.app.NotificationCompat

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * 单人延时等待的倒计时常驻通知：每 30 秒刷新一次，过期后自动移除。
 */
object SoloDelayedWaitNotification {
    private const val CHANNEL_ID = "focus_solo_delayed_wait"
    private const val NOTIFICATION_ID = 9103
    private const val TICK_MS = 30_000L

    internal val handler = Handler(Looper.getMainLooper())
    private var tickRunnable: Runnable? = null
    private var expireAtSec: Long = 0L
    private var taskTitle: String = ""
    private var delayMinutes: Int = 0
    /**
     * True once a notification has been posted; lets show skip reposting identical content.
     */
    private var published: Boolean = false

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is reused as is, so changes to these settings do not reach devices
        // where the channel already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.focus_solo_delayed_wait_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.focus_solo_delayed_wait_notification_title)
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Example: 3 725 s gives h=1, m=2, s=5 and formats as 1:02:05; 125 s has no hours and formats
     * as 02:05.
     */
    private fun formatRemainClock(remainSec: Long): String {
        val h = remainSec / 3600
        val m = (remainSec % 3600) / 60
        val s = remainSec % 60
        return if (h > 0) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", m, s)
        }
    }

    internal fun publish(context: Context) {
        val nowSec = System.currentTimeMillis() / 1000
        // Clamped at 0 so a late publish shows the expired text instead of a negative clock.
        val remainSec = max(0L, expireAtSec - nowSec)
        val remainFmt = if (remainSec > 0) {
            context.getString(R.string.focus_wait_notification_remain, formatRemainClock(remainSec))
        } else {
            context.getString(R.string.focus_solo_delayed_wait_expired)
        }
        // Text priority is the trimmed task title, then the delay minutes if positive, then the
        // remaining time; the remaining time moves into the content info only when a title takes
        // the main line.
        val contentText = when {
            taskTitle.isNotEmpty() -> taskTitle
            delayMinutes > 0 -> context.getString(R.string.focus_solo_delayed_wait_delay_minutes, delayMinutes)
            else -> remainFmt
        }
        val openApp = PendingIntent.getActivity(
            context,
            2,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.focus_solo_delayed_wait_notification_title))
            .setContentText(contentText)
            .setContentInfo(if (taskTitle.isNotEmpty()) remainFmt else null)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentIntent(openApp)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // With no time left no chronometer is set, so the notification shows only the static
        // expired text.
        if (remainSec > 0) {
            // 系统计时器倒数至过期时刻
            builder
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setWhen(System.currentTimeMillis() + remainSec * 1000L)
                .setShowWhen(true)
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, builder.build())
        published = true
    }

    private fun startTicker(context: Context) {
        // Removing any earlier runnable first keeps a single tick chain when show runs again with
        // new values.
        stopTicker()
        val app = context.applicationContext
        val r = object : Runnable {
            override fun run() {
                val nowSec = System.currentTimeMillis() / 1000
                // A hide sets expireAtSec to 0 and expiry makes it fall behind now; either ends
                // the chain without posting again.
                if (expireAtSec <= 0 || expireAtSec <= nowSec) {
                    hide(app)
                    return
                }
                publish(app)
                // The next delay is the smaller of 30 s and the time left, e.g. 12 s left gives 12
                // 000 ms, so the final tick lands on expiry and hides.
                handler.postDelayed(this, min(TICK_MS, (expireAtSec - nowSec) * 1000L))
            }
        }
        tickRunnable = r
        // The first tick is delayed because show has just published; an earlier expiry comes first.
        handler.postDelayed(r, min(TICK_MS, (expireAtSec - System.currentTimeMillis() / 1000) * 1000L))
    }

    private fun stopTicker() {
        tickRunnable?.let { handler.removeCallbacks(it) }
        tickRunnable = null
    }

    fun hide(context: Context) {
        val app = context.applicationContext
        stopTicker()
        expireAtSec = 0L
        taskTitle = ""
        delayMinutes = 0
        published = false
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }

    fun show(
        context: Context,
        expireAtSec: Long,
        taskTitle: String = "",
        delayMinutes: Int = 0,
    ) {
        val app = context.applicationContext
        val nowSec = System.currentTimeMillis() / 1000
        // An expiry at or before now hides the notification instead of posting a zero countdown.
        if (expireAtSec <= nowSec) {
            hide(app)
            return
        }
        val trimmedTitle = taskTitle.trim()
        // Same expiry, trimmed title and minutes as the posted notification: nothing to refresh,
        // and the running ticker keeps going.
        if (
            published &&
            this.expireAtSec == expireAtSec &&
            this.taskTitle == trimmedTitle &&
            this.delayMinutes == delayMinutes
        ) {
            return
        }
        this.expireAtSec = expireAtSec
        this.taskTitle = trimmedTitle
        this.delayMinutes = delayMinutes
        ensureChannel(app)
        publish(app)
        startTicker(app)
    }
}
