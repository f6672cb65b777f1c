import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * A won fight enters the first level's top five, saved in record 3 + 9 and still there
 * after a restart; the result's options; a lost fight enters nothing.
 */
public class PlayTest {
  @Test
  public void aWonFightEntersTheTopFiveAndALostOneDoesNot() throws Exception {
    Game.toLevelMap();
    Game.enterLevel();
    Game.fight(true, false);
    Game.waitFor(-22, 3000);
    assertEquals(0, GameCanvas.scene.outcome);
    int score = GameCanvas.lastScore;
    Game.frames(10);
    Game.press(Game.SELECT);
    Game.waitFor(-20, 3000);
    int rank = Game.canvas.newRankIndex;
    assertTrue(rank >= 0);
    DataInputStream table = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(3 + 9)));
    for (int i = 0; i < rank; ++i) {
      table.readInt();
      table.readUTF();
    }
    assertEquals(score, table.readInt());
    assertEquals("abc", table.readUTF());
    // records view and back
    Game.press(Game.SELECT);
    Game.waitFor(-18, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(-20, 3000);
    // play again, and lose without a guard
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitFor(-5, 3000);
    byte[] saved = GameCanvas.saveStore.read(3 + 9);
    Game.waitFor(-22, 10000);
    assertEquals(1, GameCanvas.scene.outcome);
    Game.frames(10);
    Game.press(Game.SELECT);
    Game.waitFor(-20, 3000);
    assertEquals(-1, Game.canvas.newRankIndex);
    assertArrayEquals(saved, GameCanvas.saveStore.read(3 + 9));
    // the level map, then the main menu and a restart
    Game.press(Game.DOWN);
    Game.press(Game.SELECT);
    Game.waitFor(-15, 3000);
    Game.press(Game.BACK);
    Game.waitFor(-4, 3000);
    Game.restart();
    boolean kept = false;
    for (int i = 0; i < 5; ++i) {
      kept |= Game.canvas.rankingScores[9][i] == score && "abc".equals(Game.canvas.rankingNames[9][i]);
    }
    assertTrue(kept);
  }
}
