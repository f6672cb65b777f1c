import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without activation only the first level opens, and 450 frames of play ask for
 * activation; back from it returns to the main menu.
 */
public class TrialTest {
  @Test
  public void theTrialOpensOneLevelAndAsksForActivationAfter450Frames() throws Exception {
    Game.toLevelMap();
    assertEquals(1, Game.canvas.unlockedCount);
    // the second level is locked: its info asks for activation
    Game.toUnlockPrompt();
    Game.press(Game.BACK);
    Game.waitFor(-23, 3000);
    Game.frames(10);
    Game.press(Game.BACK);
    Game.waitFor(-15, 3000);
    Game.waitUntilArrived();
    Game.press(Game.LEFT);
    Game.waitUntilArrived();
    Game.enterLevel();
    Game.frames(10);
    assertTrue(Game.canvas.scoreCount > 0);
    // the count runs on across fights; this one starts near its end
    Game.canvas.scoreCount = 440;
    Game.waitFor(110, 3000);
    Game.press(Game.BACK);
    Game.waitFor(-4, 3000);
    assertEquals(0, Game.canvas.scoreCount);
  }
}
