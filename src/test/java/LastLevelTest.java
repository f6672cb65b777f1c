import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * After a paid activation: a fight runs out of time and
 * enters nothing; the last level saves a won bout in record 17, and the continue / start over
 * screen resumes from it or starts again.
 */
public class LastLevelTest {
  @Test
  public void timeRunsOutAndTheLastLevelResumesFromItsSave() throws Exception {
    Game.toLevelMap();
    Billing.paid = true;
    Game.press(Game.KEY0);
    Game.waitFor(110, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(189, 10000);
    Game.press(Game.SELECT);
    Game.waitFor(-15, 3000);
    Game.waitUntilArrived();
    // guard every attack and never strike until the clock runs out
    Game.enterLevel();
    Game.fight(false, false);
    Game.waitFor(-22, 3000);
    assertEquals(2, GameCanvas.scene.outcome);
    Game.frames(10);
    Game.press(Game.SELECT);
    Game.waitFor(-20, 3000);
    assertEquals(-1, Game.canvas.newRankIndex);
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitFor(-15, 3000);
    Game.waitUntilArrived();
    while (GameCanvas.levelIndex < 13) {
      Game.press(Game.RIGHT);
      Game.waitUntilArrived();
    }
    // no save yet: the level starts at once
    Game.enterLevel();
    Game.fight(true, true);
    int[] save = Game.ints(17, 2);
    assertEquals(1, save[0]);
    toSaveCheck();
    Game.press(Game.SELECT);
    Game.waitFor(-5, 3000);
    assertEquals(new Integer(1), Game.field(GameCanvas.scene, "bout"));
    assertEquals(new Integer(save[1]), Game.field(GameCanvas.scene, "score"));
    toSaveCheck();
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitFor(-5, 3000);
    assertEquals(new Integer(0), Game.field(GameCanvas.scene, "bout"));
  }

  /**
   * Quits the fight through the pause menu and comes back to the last level's save check.
   */
  private static void toSaveCheck() throws Exception {
    Game.press(Game.BACK);
    Game.waitFor(-13, 3000);
    Game.press(Game.UP);
    Game.press(Game.SELECT);
    Game.waitFor(-6, 3000);
    Game.waitUntilReady();
    Game.press(Game.SELECT);
    Game.waitFor(-4, 3000);
    Game.menu(0);
    Game.waitFor(-15, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(-23, 3000);
    Game.frames(10);
    Game.press(Game.SELECT);
    Game.waitFor(-25, 3000);
  }
}
