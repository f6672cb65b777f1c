import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * A three-letter name, the greeting, the level map and its levels, a level's info; with a
 * saved name, new game asks first.
 */
public class NewGameTest {
  @Test
  public void aNewGameReachesTheLevelMapAndALevelsInfo() throws Exception {
    Game.toLevelMap();
    DataInputStream progress = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(2)));
    assertTrue(progress.readBoolean());
    assertEquals("abc", progress.readUTF());
    Game.press(Game.RIGHT);
    Game.waitUntilArrived();
    assertEquals(1, GameCanvas.levelIndex);
    Game.press(Game.LEFT);
    Game.waitUntilArrived();
    assertEquals(0, GameCanvas.levelIndex);
    Game.press(Game.SELECT);
    Game.waitFor(-23, 3000);
    Game.frames(10);
    Game.press(Game.BACK);
    Game.waitFor(-15, 3000);
    Game.press(Game.BACK);
    Game.waitFor(-4, 3000);
    Game.menu(1);
    Game.waitFor(-24, 3000);
    Game.press(Game.UP);
    Game.press(Game.SELECT);
    Game.waitFor(-17, 3000);
  }
}
