import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Activation fails through the unpaid billing stand-in and offers a retry; paid, three
 * payments open all 14 levels, kept in record 2 across a restart, and the thanks dialog shows.
 */
public class ActivationTest {
  @Test
  public void activationFailsUnpaidAndOpensEveryLevelPaid() throws Exception {
    Game.toLevelMap();
    // the 0 key on a level's info opens the dialog, back returns to the level map
    Game.press(Game.SELECT);
    Game.waitFor(-23, 3000);
    Game.press(Game.KEY0);
    Game.waitFor(110, 3000);
    Game.press(Game.BACK);
    Game.waitFor(-15, 3000);
    // unpaid, from the 0 key on the level map
    Game.press(Game.KEY0);
    Game.waitFor(110, 3000);
    Game.press(Game.SELECT);
    Game.frames(2);
    while (Game.canvas.processing) {
      Thread.sleep(5);
    }
    assertEquals(110, GameCanvas.currentState);
    assertFalse(GameCanvas.purchaseOk);
    Game.press(Game.BACK);
    Game.waitFor(-15, 3000);
    Game.waitUntilArrived();
    // paid, from the unlock prompt of a locked level
    Billing.paid = true;
    Game.toUnlockPrompt();
    Game.press(Game.SELECT);
    Game.waitFor(110, 3000);
    Game.press(Game.SELECT);
    Game.waitFor(189, 10000);
    assertEquals(14, Game.canvas.unlockedCount);
    DataInputStream progress = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(2)));
    progress.readBoolean();
    progress.readUTF();
    assertEquals(14, progress.readInt());
    Game.press(Game.SELECT);
    Game.waitFor(-15, 3000);
    Game.press(Game.BACK);
    Game.waitFor(-4, 3000);
    Game.restart();
    Game.menu(0);
    Game.waitFor(-15, 3000);
    Game.waitUntilArrived();
    assertEquals(14, Game.canvas.unlockedCount);
  }
}
