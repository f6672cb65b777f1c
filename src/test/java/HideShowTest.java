import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Hiding and showing the game (pausing and resuming the MIDlet) brings up the resume banner, and its confirm returns to the
 * screen that was shown, with its state.
 */
public class HideShowTest {
  @Test
  public void theResumeBannerReturnsToTheScreenShown() throws Exception {
    Game.toMainMenu(true);
    Game.press(Game.DOWN);
    // as the emulator pauses and resumes the MIDlet when its window is minimised and restored
    MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
    MIDletBridge.getMIDletAccess(Game.midlet).startApp();
    Game.waitFor(-16, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(-4, 3000);
    assertEquals(1, WorldMap.selectedIndex);
    assertEquals(1, Game.canvas.mapView.menuSlots[1]);
  }
}
