import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The pause menu of a level: resume, help, settings, quit to the main menu.
 */
public class PauseTest {
  @Test
  public void thePauseMenuResumesHelpsSetsAndQuits() throws Exception {
    Game.toLevelMap();
    Game.enterLevel();
    BattleScene fight = GameCanvas.scene;
    Game.press(Game.BACK);
    Game.waitFor(-13, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(-5, 3000);
    assertSame(fight, GameCanvas.scene);
    Game.press(Game.BACK);
    Game.waitFor(-13, 3000);
    // help, then settings, each back to the pause menu
    int[] overlays = {-11, -10};
    for (int i = 0; i < overlays.length; ++i) {
      Game.press(Game.DOWN);
      Game.press(Game.SELECT);
      Game.waitFor(overlays[i], 3000);
      Game.waitUntilReady();
      Game.press(Game.SELECT);
      Game.waitFor(-13, 3000);
    }
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitFor(-6, 3000);
    Game.waitUntilReady();
    Game.press(Game.SELECT);
    Game.waitFor(-4, 3000);
    assertNull(GameCanvas.scene);
  }
}
