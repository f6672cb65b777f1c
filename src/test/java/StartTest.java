import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Logo, loading, sound question, intro and main menu; the first start writes records
 * 1..16.
 */
public class StartTest {
  @Test
  public void firstStartReachesTheMainMenuAndWritesTheRecords() throws Exception {
    Game.start(true);
    Game.waitFor(-2, 3000);
    Game.pastIntro();
    assertEquals(4, GameCanvas.saveStore.read(1)[0]);
    for (int id = 2; id <= 16; ++id) {
      assertNotNull("record " + id, GameCanvas.saveStore.read(id));
    }
  }
}
