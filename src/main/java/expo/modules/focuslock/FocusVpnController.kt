/*
 * Controls the local focus-protection VPN. A protection flag is saved in shared preferences, and
 * an in-memory running flag is set by the service. Starting and stopping happen through intents to
 * FocusVpnService. When consent is still missing, requestPrepare hides the overlay UI and opens
 * FocusVpnPrepareActivity. That activity reports back through onPrepareResult, which restores the
 * overlay, saves the flag and launches the service on success. The stop and prepare-result paths
 * refresh the overlay's VPN action, and the service refreshes it once its tunnel is up.
 */
package expo.modules.focuslock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log

internal object FocusVpnController {
    private const val TAG = "FocusVpn"
    /**
     * The protection flag lasts across sessions: session start reads it and session stop leaves it
     * as it is.
     */
    private const val KEY_ENABLED = "FocusOne.Vpn.ProtectionEnabled"

    /**
     * Set by the service through markRunning and cleared by stopVpn. It is volatile so that reads
     * from other threads see the latest write. It is kept only in memory, so it starts false in a
     * new process.
     */
    @Volatile
    private var running = false

    fun isProtectionEnabled(context: Context): Boolean {
        return context.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }

    fun setProtectionEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("focus_lock_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    val isRunning: Boolean
        get() = running

    fun markRunning(value: Boolean) {
        running = value
    }

    /**
     * Called by FocusVpnPrepareActivity. UI suppression is lifted first on both outcomes, so the
     * overlay comes back even after a denial. A denial leaves the saved flag unchanged.
     */
    fun onPrepareResult(context: Context, resultCode: Int) {
        val app = context.applicationContext
        OverlayManager.setUiSuppressed(app, false)
        if (resultCode == Activity.RESULT_OK) {
            setProtectionEnabled(app, true)
            launchVpnService(app)
            OverlayManager.refreshVpnAction(app)
            return
        }
        Log.d(TAG, "user denied vpn permission")
        OverlayManager.refreshVpnAction(app)
    }

    /**
     * prepare returns null only when this app already holds VPN consent; an exception counts as
     * not prepared.
     */
    fun isVpnPrepared(context: Context): Boolean {
        return try {
            VpnService.prepare(context) == null
        } catch (error: Exception) {
            Log.w(TAG, "prepare check failed", error)
            false
        }
    }

    /**
     * Returns true once the consent activity has been started, not once consent is granted; the
     * real outcome arrives later in onPrepareResult.
     */
    fun requestPrepare(context: Context): Boolean {
        return try {
            val app = context.applicationContext
            // Suppression is switched on before launching and switched off again in the catch, so
            // a failed launch does not leave the overlay hidden.
            OverlayManager.setUiSuppressed(app, true)
            // NEW_TASK is required to start an activity from an application context. The other
            // flags keep this brief screen out of recents and skip its animation.
            val intent = Intent(app, FocusVpnPrepareActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
            app.startActivity(intent)
            true
        } catch (error: Exception) {
            Log.e(TAG, "requestPrepare failed", error)
            OverlayManager.setUiSuppressed(context.applicationContext, false)
            false
        }
    }

    /**
     * 先检查授权：未授权时按需拉起授权页；已授权则记下开关状态并启动服务。
     */
    fun startVpn(context: Context, requestPrepareIfNeeded: Boolean): Boolean {
        val app = context.applicationContext
        // If prepare throws, the method returns false before the flag or the overlay is touched.
        val prepareIntent = try {
            VpnService.prepare(app)
        } catch (error: Exception) {
            Log.e(TAG, "VpnService.prepare failed", error)
            return false
        }
        // A non-null intent means consent is still needed. With false, as passed by
        // startForSessionIfEnabled, it returns false without showing any screen. With true, it
        // returns the result of requestPrepare.
        if (prepareIntent != null) {
            if (!requestPrepareIfNeeded) {
                Log.d(TAG, "vpn not prepared, skip auto start")
                return false
            }
            return requestPrepare(app)
        }
        // The flag is saved before launch. The returned true only means startService did not
        // throw; the service can still stop itself when no session is active.
        setProtectionEnabled(app, true)
        return launchVpnService(app)
    }

    /**
     * 仅当防护开关已开启时，才随会话启动（不弹授权页）。
     */
    fun startForSessionIfEnabled(context: Context) {
        // The session only brings up the tunnel if protection was switched on earlier. It never
        // asks for consent, so a revoked consent simply skips the start.
        if (!isProtectionEnabled(context)) return
        startVpn(context, requestPrepareIfNeeded = false)
    }

    /** 会话结束：关闭 tunnel，但不改变防护开关。 */
    fun stopForSession(context: Context) {
        stopVpn(context)
    }

    /** 停止 VPN 服务并刷新悬浮窗中的 VPN 按钮。 */
    fun stopVpn(context: Context) {
        val app = context.applicationContext
        try {
            // Stopping is sent as a start command carrying ACTION_STOP, which makes the service
            // tear down its tunnel and stop itself.
            val intent = Intent(app, FocusVpnService::class.java).setAction(FocusVpnService.ACTION_STOP)
            app.startService(intent)
        } catch (error: Exception) {
            Log.w(TAG, "stop vpn failed", error)
        }
        // Cleared even when the stop intent could not be delivered.
        running = false
        OverlayManager.refreshVpnAction(app)
    }

    /**
     * Each ACTION_START makes the service rebuild the tunnel from the stored session.
     */
    private fun launchVpnService(context: Context): Boolean {
        return try {
            val intent = Intent(context, FocusVpnService::class.java).setAction(FocusVpnService.ACTION_START)
            context.startService(intent)
            true
        } catch (error: Exception) {
            Log.e(TAG, "launch vpn service failed", error)
            false
        }
    }
}
