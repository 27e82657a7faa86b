/*
 * Checks shield mode through FocusForegroundService: the overlay covers a blocked app in front and
 * goes away when another app comes forward. On its own, the service resumes blocking after a pause
 * and ends the session when its time is up.
 */
package expo.modules.focuslock

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

class ShieldSessionTest : FocusTestBase() {
  @Test
  fun blockedForegroundAppIsCoveredAndOtherAppIsNot() {
    grantOverlay()
    selectApps("shield", "com.example.video")
    host.call("startSession", 25.0, null, "shield", null)
    bringToFront("com.example.video")
    // The service is started by hand; idling 200 ms lets it notice which app is in front.
    Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)
    idleFor(200)
    assertTrue(OverlayManager.isShowing())
    bringToFront("com.example.notes")
    idleFor(200)
    assertFalse(OverlayManager.isShowing())
  }

  // The running service alone, with no call from the app, locks again after a pause and ends on time.
  @Test
  @Config(instrumentedPackages = ["expo.modules.focuslock"])
  fun serviceLocksAgainAfterPauseAndEndsTheSessionOnTime() {
    // Instrumenting the module's package makes its System.currentTimeMillis follow Robolectric's
    // clock, which this test moves by minutes.
    grantOverlay()
    selectApps("shield", "com.example.video")
    host.call("startSession", 2.0, "once_morning", "shield", null)
    val service = Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)
    host.call("pauseSession", 1.0)
    // Passing 61 s outlasts the one-minute pause, so the session is active again without any call.
    idleFor(61_000)
    assertEquals("active", FocusStateStore.loadSession(app)?.state)
    // The foreground event carries the advanced clock time.
    bringToFront("com.example.video", nowMs = ShadowSystem.currentTimeMillis())
    idleFor(200)
    assertTrue(OverlayManager.isShowing())

    // This brings the clock to 121.2 s after the start, past the session's 2 minutes.
    idleFor(60_000)
    assertNull(FocusStateStore.loadSession(app))
    assertEquals(mapOf("state" to "ended", "reason" to "completed"), events.last())
    // The consumed once-complete record carries the ended session's plan id.
    assertEquals("once_morning", (host.call("consumePendingOnceComplete") as Map<*, *>)["planId"])
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertFalse(OverlayManager.isShowing())
  }
}
