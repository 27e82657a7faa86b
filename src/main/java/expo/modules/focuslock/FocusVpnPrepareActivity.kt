/*
 * A short-lived activity that gets VPN consent for FocusVpnController. It reports RESULT_OK
 * straight away when consent already exists. It reports RESULT_CANCELED when prepare or the system
 * dialog launch throws. Otherwise it forwards the dialog's result code. Each outcome ends in
 * finish().
 */
package expo.modules.focuslock

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.util.Log

/**
 * 拉起系统的 VPN 授权弹窗，并把结果交给 FocusVpnController。
 */
class FocusVpnPrepareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val consentIntent = try {
            VpnService.prepare(this)
        } catch (error: Exception) {
            Log.e(TAG, "prepare failed", error)
            FocusVpnController.onPrepareResult(this, RESULT_CANCELED)
            finish()
            return
        }
        // A null consent intent means consent was already granted, so success is reported without
        // showing the system dialog.
        if (consentIntent == null) {
            FocusVpnController.onPrepareResult(this, RESULT_OK)
            finish()
            return
        }
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(consentIntent, REQ_PREPARE)
        } catch (error: Exception) {
            Log.e(TAG, "start prepare activity failed", error)
            FocusVpnController.onPrepareResult(this, RESULT_CANCELED)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results carrying REQ_PREPARE are forwarded, but the activity finishes in every
        // case.
        if (requestCode == REQ_PREPARE) {
            FocusVpnController.onPrepareResult(this, resultCode)
        }
        finish()
    }

    companion object {
        private const val REQ_PREPARE = 9101
        private const val TAG = "FocusVpnPrepare"
    }
}
