import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on: key codes, the layout of text in lines and pages, and the guard,
 * block and parry of a fight.
 */
public class RulesTest {
  @BeforeClass
  public static void startAtTheLevelMap() throws Exception {
    Game.toLevelMap();
  }

  @Test
  public void rawKeysMapToTheGamesKeys() {
    int[] raw = {-1, -2, -3, -4, -5, -6, -7, 48, 53, 57, 35, -8};
    int[] game = {2, 8, 4, 6, 10, 10, 3, 48, 53, 57, -1, -1};
    for (int i = 0; i < raw.length; ++i) {
      assertEquals("key " + raw[i], game[i], KeyMapper.mapKey(raw[i]));
    }
  }

  @Test
  public void textBreaksAtSlashNElevenCharactersAndTheWidth() {
    TextBox box = new TextBox(7, 11);
    box.setSize(240, 320);
    box.setText("ab/n/ncd");
    assertEquals(3 * 17, box.getTextHeight(0));
    box.setText("abcdefghijkl");
    assertEquals(2 * 17, box.getTextHeight(0));
    box.setText("1/n2/n3/n4/n5/n6/n7/n8");
    assertEquals(2, box.getPageCount());
    box.setText("abcdef");
    box.setSize(Font.getFont(64, 0, 8).stringWidth("abc"), 320);
    assertEquals(2 * 17, box.getTextHeight(0));
  }

  @Test
  public void aGuardBlocksItsSideOnlyAndAnEarlyStrikeIsParried() throws Exception {
    Game.enterLevel();
    Game.press(Game.SELECT);
    assertTrue(field("stunTimer") > 0);
    // a low guard, held through the first attack (high) and the second (low)
    Game.canvas.keyPressed(Game.DOWN);
    waitForPhase(2);
    assertEquals(2, field("playerHealth"));
    waitForPhase(1);
    waitForPhase(2);
    assertEquals(2, field("playerHealth"));
    assertEquals(LevelData.battlePoints[9] / 2, field("score"));
    Game.canvas.keyReleased(Game.DOWN);
  }

  private static int field(String name) throws Exception {
    return ((Integer) Game.field(GameCanvas.scene, name)).intValue();
  }

  private static void waitForPhase(int phase) throws Exception {
    while (field("phase") != phase) {
      Thread.sleep(5);
    }
  }
}
