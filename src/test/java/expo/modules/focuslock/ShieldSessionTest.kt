package expo.modules.focuslock

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShieldSessionTest : FocusTestBase() {
  @Test
  fun blockedForegroundAppIsCoveredAndOtherAppIsNot() {
    grantOverlay()
    selectApps("shield", "com.example.video")
    host.call("startSession", 25.0, null, "shield", null)
    bringToFront("com.example.video")
    org.robolectric.Robolectric.buildService(FocusForegroundService::class.java).create().startCommand(0, 1)
    idleFor(200)
    assertTrue(OverlayManager.isShowing())
    bringToFront("com.example.notes")
    idleFor(200)
    assertFalse(OverlayManager.isShowing())
  }
}
