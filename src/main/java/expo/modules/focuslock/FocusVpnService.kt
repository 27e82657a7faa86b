/*
 * Runs the local tunnel. Each command other than stop tears down the old tunnel, reloads the
 * stored session and builds a new interface with default IPv4 and IPv6 routes for the selected
 * apps. A daemon thread reads packets from the tunnel and throws them away, so those apps' traffic
 * goes nowhere. Running state is reported to FocusVpnController.markRunning and the overlay is
 * refreshed. tearDown is shared by stop, revoke, destroy and rebuild.
 */
package expo.modules.focuslock

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用级防护：建立本机 VPN（tunnel），进入 tun 的流量只被读出丢弃。
 *
 * - shield 模式：只把被屏蔽的包加入 VPN（allowed），其余应用不经过 tun；
 * - allow 模式：本应用、白名单和必要应用绕过 VPN（disallowed），其余应用的流量进入 tun（近似断网）。
 *
 * 不做 TLS 解密。
 */
class FocusVpnService : VpnService() {

    /**
     * The tunnel descriptor is owned by this service and closed only in tearDown.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    private var drainThread: Thread? = null
    /**
     * This is the keep-running flag of the drain loop. tearDown clears it before closing the
     * descriptor, so the thread stops reading.
     */
    private val draining = AtomicBoolean(false)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // Any other intent rebuilds the tunnel, including the null intent of a sticky restart.
        if (action == ACTION_STOP) {
            tearDown()
            stopSelf()
            return START_NOT_STICKY
        }

        if (!establishTunnel()) {
            FocusVpnController.markRunning(false)
            stopSelf()
            return START_NOT_STICKY
        }

        FocusVpnController.markRunning(true)
        OverlayManager.refreshVpnAction(applicationContext)
        // START_STICKY lets the system restart the service. A restart goes through establishTunnel
        // again, so it still needs an active session.
        return START_STICKY
    }

    /**
     * Clears the running state and refreshes the overlay so the UI no longer shows protection as
     * on once the system has withdrawn the VPN.
     */
    override fun onRevoke() {
        Log.w(TAG, "vpn revoked by system")
        tearDown()
        FocusVpnController.markRunning(false)
        OverlayManager.refreshVpnAction(applicationContext)
        stopSelf()
        super.onRevoke()
    }

    override fun onDestroy() {
        tearDown()
        FocusVpnController.markRunning(false)
        super.onDestroy()
    }

    private fun establishTunnel(): Boolean {
        // Tearing down first keeps only one tunnel and one drain thread alive when a start arrives
        // while one is already running.
        tearDown()

        val session = FocusStateStore.loadSession(this)
        // With no active lock session, no tunnel is built and onStartCommand marks the service as
        // not running.
        if (session == null || !FocusLockEngine.isSessionLockActive(session)) {
            Log.d(TAG, "no active session, skip vpn")
            return false
        }

        val builder = Builder()
            .setSession(getString(R.string.focus_vpn_session_name))
            .setMtu(1500)
            .addAddress(TUN_IPV4, 32)
            // 默认路由指向 tun；进入 tun 的包只被读出丢弃。
            .addRoute("0.0.0.0", 0)

        // IPv6 is optional: if the address or route is rejected, the exception is swallowed and
        // the tunnel carries IPv4 only.
        try {
            builder.addAddress(TUN_IPV6, 128)
            builder.addRoute("::", 0)
        } catch (_: Exception) {
        }

        // The same stored set is used as the whitelist in allow mode and as the block list in
        // shield mode.
        val whitelist = FocusStateStore.getBlockPackages(this)

        try {
            // Any mode other than "allow", including unknown values, falls through to shield mode.
            when (session.mode) {
                "allow" -> applyAllowMode(builder, whitelist)
                else -> if (!applyShieldMode(builder, whitelist)) return false
            }
        } catch (error: Exception) {
            Log.e(TAG, "configure allowed/disallowed apps failed", error)
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val fd = try {
            // establish returns null when the app is not prepared or has lost consent, which is
            // handled just below.
            builder.establish()
        } catch (error: Exception) {
            Log.e(TAG, "establish failed", error)
            return false
        }

        if (fd == null) {
            Log.e(TAG, "builder.establish returned null")
            return false
        }

        tunInterface = fd
        startDrainLoop(fd)
        Log.d(TAG, "vpn established mode=${session.mode} packages=${whitelist.size}")
        return true
    }

    private fun applyAllowMode(builder: Builder, whitelist: Set<String>) {
        // A linked set drops duplicates, such as this package also appearing in the whitelist.
        // Each package is then disallowed once, in insertion order.
        val disallowed = linkedSetOf<String>()
        disallowed.add(packageName)
        disallowed.addAll(whitelist)
        disallowed.addAll(FocusEssentialApps.resolve(this))
        disallowed.forEach { pkg -> addDisallowedSafe(builder, pkg) }
    }

    /**
     * Only allowed apps use the VPN. Builder rejects mixing allowed and disallowed lists, so this
     * package is skipped rather than disallowed. Returns false when no app was allowed: a builder
     * without allowed apps would route every app into tun, so no tunnel is built then.
     */
    private fun applyShieldMode(builder: Builder, blockPackages: Set<String>): Boolean {
        // Example: an empty block set returns false, so establishTunnel builds nothing and the
        // service stops.
        if (blockPackages.isEmpty()) {
            return false
        }
        var allowed = false
        blockPackages.forEach { pkg ->
            if (pkg != packageName) {
                // The call comes before the OR, so every package is tried even after one
                // succeeded. Example: a missing first package returns false, a second added one
                // sets allowed to true.
                allowed = addAllowedSafe(builder, pkg) || allowed
            }
        }
        return allowed
    }

    /**
     * Uninstalled packages are skipped silently and other errors are logged; neither stops the
     * rest of the configuration.
     */
    private fun addDisallowedSafe(builder: Builder, packageName: String) {
        try {
            builder.addDisallowedApplication(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
        } catch (error: Exception) {
            Log.w(TAG, "addDisallowedApplication failed: $packageName", error)
        }
    }

    private fun addAllowedSafe(builder: Builder, packageName: String): Boolean {
        try {
            builder.addAllowedApplication(packageName)
            return true
        } catch (_: PackageManager.NameNotFoundException) {
        } catch (error: Exception) {
            Log.w(TAG, "addAllowedApplication failed: $packageName", error)
        }
        return false
    }

    private fun startDrainLoop(pfd: ParcelFileDescriptor) {
        draining.set(true)
        drainThread = Thread(
            {
                // The buffer is far larger than the 1500 MTU, so any packet fits in one read.
                val buffer = ByteArray(32767)
                try {
                    FileInputStream(pfd.fileDescriptor).use { stream ->
                        while (draining.get()) {
                            val read = try {
                                // The read blocks. The loop ends when a read throws, returns zero
                                // or end of stream, or the flag is cleared.
                                stream.read(buffer)
                            } catch (_: Exception) {
                                break
                            }
                            if (read <= 0) break
                        }
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "drain loop ended", error)
                }
            },
            "FocusVpnDrain"
        ).apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun tearDown() {
        // The flag is cleared before the descriptor is closed, so the loop does not keep reading
        // after teardown.
        draining.set(false)
        try {
            drainThread?.interrupt()
        } catch (_: Exception) {
        }
        drainThread = null
        try {
            tunInterface?.close()
        } catch (_: Exception) {
        }
        tunInterface = null
    }

    companion object {
        const val ACTION_START = "expo.modules.focuslock.vpn.START"
        const val ACTION_STOP = "expo.modules.focuslock.vpn.STOP"
        private const val TAG = "FocusVpnService"
        /**
         * Single-host addresses in private ranges, added with /32 and /128 prefixes.
         */
        private const val TUN_IPV4 = "10.8.0.2"
        private const val TUN_IPV6 = "fd00:1:fd00::1"
    }
}
