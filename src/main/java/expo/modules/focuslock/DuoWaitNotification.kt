/*
 * Keeps one ongoing, silent notification that counts down to an expiry given in epoch seconds,
 * optionally showing an invite code. show stores the expiry and code in object fields, creates the
 * channel, publishes, and starts a main-looper ticker. The ticker republishes at most every 30
 * seconds and hides the notification once the expiry passes. hide stops the ticker, clears the
 * fields and cancels the notification. show, hide and the ticker runnable share these plain
 * fields.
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
 * 等待搭子常驻通知（倒计时至 [expireAtSec]）。
 */
object DuoWaitNotification {
    private const val CHANNEL_ID = "focus_duo_wait"

    /**
     * The id is fixed, so each publish replaces the same notification and hide cancels exactly
     * that one.
     */
    private const val NOTIFICATION_ID = 9102

    /**
     * Ticks always run on the main thread, whichever thread called show.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Lets show skip work when the same expiry and code are already posted; hide resets it.
     */
    private var published = false

    private var expireAtSec = 0L

    private var inviteCode = ""

    private var tickRunnable: Runnable? = null

    private const val TICK_MS = 30_000L

    /**
     * Does nothing before Android O. Otherwise the channel is created only when none with this id
     * exists, so an existing channel keeps its earlier settings.
     */
    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return

        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.focus_wait_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.focus_wait_notification_title)
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
        nm.createNotificationChannel(channel)
    }

    /**
     * Uses h:mm:ss when an hour or more remains, otherwise mm:ss; for example, 3725 gives
     * "1:02:05" and 125 gives "02:05".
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

    /**
     * With an invite code, the code text becomes the main line and the remaining time moves to
     * content info; without one, the remaining time is the main line.
     */
    private fun publish(context: Context) {
        val nowSec = System.currentTimeMillis() / 1000
        val remainSec = max(0L, expireAtSec - nowSec)
        val body =
            if (remainSec > 0L) {
                context.getString(
                    R.string.focus_wait_notification_remain,
                    formatRemainClock(remainSec),
                )
            } else {
                context.getString(R.string.focus_wait_notification_expired)
            }
        val code = inviteCode.takeIf { it.isNotEmpty() }
        val summary = code?.let {
            context.getString(R.string.focus_wait_notification_invite_code, it)
        } ?: body

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val contentIntent =
            PendingIntent.getActivity(
                context,
                1,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.focus_wait_notification_title))
                .setContentText(summary)
                .setContentInfo(if (code != null) body else null)
                .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // The countdown chronometer targets the expiry, so the shown clock keeps moving between
        // 30-second ticks.
        if (remainSec > 0L) {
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

    /**
     * Cancels any earlier runnable first, so only one chain is ever pending. Each run hides once
     * the expiry is reached; otherwise it republishes and waits min(30 s, time remaining). For
     * example, 45 s left waits 30 s, then 15 s, then hides.
     */
    private fun startTicker(context: Context) {
        stopTicker()
        val app = context.applicationContext
        val r = object : Runnable {
            override fun run() {
                val nowSec = System.currentTimeMillis() / 1000
                if (expireAtSec <= 0L || expireAtSec <= nowSec) {
                    hide(app)
                    return
                }
                publish(app)
                handler.postDelayed(this, min(TICK_MS, (expireAtSec - nowSec) * 1000L))
            }
        }
        tickRunnable = r
        // The first tick is delayed because the caller has just published; an earlier expiry comes
        // first.
        handler.postDelayed(r, min(TICK_MS, (expireAtSec - System.currentTimeMillis() / 1000) * 1000L))
    }

    private fun stopTicker() {
        tickRunnable?.let { handler.removeCallbacks(it) }
        tickRunnable = null
    }

    fun show(context: Context, expireAtSec: Long, inviteCode: String = "") {
        val app = context.applicationContext
        val nowSec = System.currentTimeMillis() / 1000
        // An expiry at or before now hides the notification instead of showing it.
        if (expireAtSec <= nowSec) {
            hide(app)
            return
        }
        val trimmed = inviteCode.trim()
        // Comparing the trimmed code means a change only in surrounding whitespace does not
        // republish.
        if (published && this.expireAtSec == expireAtSec && this.inviteCode == trimmed) {
            return
        }
        // These fields must be set before publish and startTicker, because both read them.
        this.expireAtSec = expireAtSec
        this.inviteCode = trimmed
        ensureChannel(app)
        publish(app)
        startTicker(app)
    }

    /**
     * Clears the fields and the published flag, so a later show with the same values posts again.
     */
    fun hide(context: Context) {
        val app = context.applicationContext
        stopTicker()
        expireAtSec = 0L
        inviteCode = ""
        published = false
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIFICATION_ID)
    }
}
