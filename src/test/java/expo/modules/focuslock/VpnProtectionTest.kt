/*
 * Tests VPN protection: with consent held, the module starts FocusVpnService, which builds a
 * tunnel routing only the blocked apps during a session and stops itself on stop or when there is
 * nothing to route. Without consent, a prepare activity opens and its result decides the stored
 * protection flag. ShadowTunBuilder replaces the Builder calls the host can't run and records the
 * allowed-app list at establish; the tests read that list and the After hook clears it.
 */
package expo.modules.focuslock

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/**
 * The framework's Builder parses addresses with an Android-only libcore call and establishes through
 * the system VPN service, neither of which the host has: addresses, routes, the package check and
 * establish are stood in for; the app lists stay the framework's own.
 */
@Implements(VpnService.Builder::class)
internal class ShadowTunBuilder {
  /**
   * The Builder being shadowed; its own fields still hold the app lists the service set.
   */
  @field:RealObject lateinit var real: VpnService.Builder

  @Implementation fun addAddress(address: String, prefix: Int): VpnService.Builder = real

  @Implementation fun addRoute(address: String, prefix: Int): VpnService.Builder = real

  /**
   * Accepts any package, so listed apps need not be installed on the host.
   */
  @Implementation fun verifyApp(pkg: String) {}

  @Implementation
  fun establish(): ParcelFileDescriptor {
    // Reads the Builder's private config so the tests can see exactly which apps the tunnel would
    // carry.
    val config = ReflectionHelpers.getField<Any>(real, "mConfig")
    allowed = ReflectionHelpers.getField<List<String>?>(config, "allowedApplications")
    val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
    // A read-only descriptor on a temp file gives establish a non-null result without a real
    // tunnel.
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  companion object {
    /**
     * Static, so it outlives one test; resetTun clears it, and it stays null when establish is
     * never reached.
     */
    var allowed: List<String>? = null
  }
}

@Config(shadows = [ShadowTunBuilder::class])
class VpnProtectionTest : FocusTestBase() {
  @After
  fun resetTun() {
    ShadowTunBuilder.allowed = null
  }

  /**
   * Drains the queue of started services and keeps the last one aimed at FocusVpnService; each
   * call consumes earlier intents, and none gives null.
   */
  private fun nextVpnIntent(): Intent? =
    generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.component?.className == FocusVpnService::class.java.name }

  @Test
  fun enabledProtectionTunnelsBlockedAppsDuringSessionAndStopKeepsFlag() {
    // A null prepare result means consent is already held, so startVpn starts the service at once.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, host.call("startVpn", true))
    assertEquals(FocusVpnService.ACTION_START, nextVpnIntent()?.action) // consent held: at once
    selectApps("shield", "com.example.video", "com.example.game")
    host.call("startSession", 25.0, null, "shield", null)

    val start = nextVpnIntent()!!
    assertEquals(FocusVpnService.ACTION_START, start.action)
    val service = Robolectric.buildService(FocusVpnService::class.java, start).create().startCommand(0, 1)
    assertTrue(FocusVpnController.isRunning)
    // Only the blocked apps go through the tunnel; other apps keep their own network.
    assertEquals(setOf("com.example.video", "com.example.game"), ShadowTunBuilder.allowed?.toSet())

    host.call("stopSession", "user_exit")
    val stop = nextVpnIntent()!!
    assertEquals(FocusVpnService.ACTION_STOP, stop.action)
    service.withIntent(stop).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertFalse(FocusVpnController.isRunning)
    // Stopping the session stops the tunnel but leaves protection enabled for the next session.
    assertEquals(true, host.call("isVpnProtectionEnabled"))
  }

  @Test
  fun noSessionNoTunnelAndConsentRulesTheFlag() {
    ShadowVpnService.setPrepareResult(null)
    // With no session running, the service stops itself without establishing, so allowed stays
    // null.
    val service = Robolectric.buildService(FocusVpnService::class.java, Intent(app, FocusVpnService::class.java)).create().startCommand(0, 1)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertFalse(FocusVpnController.isRunning)
    assertNull(ShadowTunBuilder.allowed)

    // A shield list with no other app to route: no tunnel, so no app loses its network.
    selectApps("shield", app.packageName)
    host.call("startSession", 25.0, null, "shield", null)
    val own = Robolectric.buildService(FocusVpnService::class.java, Intent(app, FocusVpnService::class.java)).create().startCommand(0, 1)
    assertTrue(shadowOf(own.get()).isStoppedBySelf)
    assertFalse(FocusVpnController.isRunning)

    // Without consent: the prepare screen opens and overlays stay away until its result.
    ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
    host.call("startVpn", true)
    val prepare = shadowOf(app).nextStartedActivity
    assertEquals(FocusVpnPrepareActivity::class.java.name, prepare.component?.className)
    assertTrue(OverlayManager.isUiSuppressed())
    assertEquals(false, host.call("isVpnProtectionEnabled"))

    val refused = Robolectric.buildActivity(FocusVpnPrepareActivity::class.java, prepare).create()
    // The prepare activity asks the system dialog for a result; the test answers it directly.
    val dialog = shadowOf(refused.get()).nextStartedActivityForResult.intent
    shadowOf(refused.get()).receiveResult(dialog, Activity.RESULT_CANCELED, null)
    // Refusal finishes the activity, lifts the overlay suppression, keeps the flag off and starts
    // no service.
    assertTrue(refused.get().isFinishing)
    assertFalse(OverlayManager.isUiSuppressed())
    assertEquals(false, host.call("isVpnProtectionEnabled"))
    assertNull(nextVpnIntent())

    // A second instance from the same intent gets consent, which sets the flag and starts the
    // service.
    val granted = Robolectric.buildActivity(FocusVpnPrepareActivity::class.java, prepare).create()
    shadowOf(granted.get()).receiveResult(dialog, Activity.RESULT_OK, null)
    assertEquals(true, host.call("isVpnProtectionEnabled"))
    assertEquals(FocusVpnService.ACTION_START, nextVpnIntent()?.action)
  }
}
