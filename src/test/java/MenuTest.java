import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Each main-menu entry opens its screen and comes back; settings are kept across a
 * restart; exit and more games end the MIDlet.
 */
public class MenuTest {
  @Test
  public void everyEntryOpensItsScreenAndComesBack() throws Exception {
    Game.toMainMenu(true);
    // settings: volume 4 up to 6, confirmed into record 1
    Game.menu(3);
    Game.waitFor(-10, 3000);
    Game.waitUntilReady();
    Game.press(Game.RIGHT);
    Game.press(Game.SELECT);
    Game.waitFor(-4, 3000);
    assertEquals(6, GameCanvas.saveStore.read(1)[0]);
    int[] overlays = {-11, -8};
    for (int i = 0; i < overlays.length; ++i) {
      Game.menu(4 + i);
      Game.waitFor(overlays[i], 3000);
      Game.waitUntilReady();
      Game.press(Game.SELECT);
      Game.waitFor(-4, 3000);
    }
    // rankings: browse to the next level's table
    Game.menu(2);
    Game.waitFor(-18, 3000);
    Game.waitUntilReady();
    Game.press(Game.RIGHT);
    assertEquals(1, Game.canvas.selectIndex);
    Game.press(Game.SELECT);
    Game.waitFor(-4, 3000);
    // exit: back returns to the menu, confirm ends the MIDlet
    Game.press(Game.BACK);
    Game.waitFor(-7, 3000);
    Game.waitUntilReady();
    Game.press(Game.BACK);
    Game.waitFor(-4, 3000);
    Game.restart();
    assertEquals(6, Game.canvas.soundVolume);
    // more games: the request, then the MIDlet ends
    Game.menu(6);
    Game.waitFor(-99, 3000);
    Game.waitUntilReady();
    Game.press(Game.SELECT);
    Game.waitUntilEnded();
  }
}
