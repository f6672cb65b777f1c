import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game on MicroEmulator's headless host, as Main is started on a phone, and plays it
 * through raw key codes.
 */
final class Game {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int SELECT = -5;
  static final int BACK = -7;
  static final int KEY0 = 48;
  // a frame takes about 72 ms
  static final int FRAME = 72;

  static GameCanvas canvas;
  static MIDlet midlet;

  /**
   * Starts the MIDlet with its record store in files under target/rms, emptied first when fresh,
   * and waits until the canvas shows.
   */
  static void start(boolean fresh) throws Exception {
    File home = new File("target/rms");
    if (fresh) {
      delete(home);
    }
    System.setProperty("user.home", home.getAbsolutePath());
    Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // the display shows the canvas once the emulator has run its event
    while ((canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent()) == null) {
      Thread.sleep(5);
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; ++i) {
      delete(children[i]);
    }
    file.delete();
  }

  /**
   * Starts the game and plays it to the main menu.
   */
  static void toMainMenu(boolean fresh) throws Exception {
    start(fresh);
    pastIntro();
  }

  /**
   * From the logo: the sound question (answered off) and the intro, to the main menu.
   */
  static void pastIntro() throws InterruptedException {
    waitFor(-14, 10000);
    press(DOWN);
    press(SELECT);
    waitFor(-9, 3000);
    // the intro takes keys once its last figure has slid in
    while (GameCanvas.currentState == -9) {
      press(SELECT);
    }
    waitFor(-4, 3000);
  }

  /**
   * Ends the MIDlet through the exit prompt of the main menu and starts it again.
   */
  static void restart() throws Exception {
    press(BACK);
    waitUntilReady();
    press(SELECT);
    waitUntilEnded();
    toMainMenu(false);
  }

  /**
   * Waits until the MIDlet has ended and the emulator's launcher has taken over.
   */
  static void waitUntilEnded() throws InterruptedException {
    long end = System.currentTimeMillis() + 3000;
    while (MIDletBridge.getCurrentMIDlet() == midlet) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not end");
      }
      Thread.sleep(5);
    }
  }

  /**
   * From a fresh start: names the player "abc" and goes through the greeting to the level map.
   */
  static void toLevelMap() throws Exception {
    toMainMenu(true);
    press(SELECT);
    waitFor(-17, 3000);
    press(RIGHT);
    press(DOWN);
    press(RIGHT);
    press(DOWN);
    press(DOWN);
    press(SELECT);
    waitFor(-22, 3000);
    frames(10);
    press(SELECT);
    waitFor(-15, 3000);
    waitUntilArrived();
  }

  /**
   * Waits until the level map's crosshair has reached the level, when it takes left and right.
   */
  static void waitUntilArrived() throws InterruptedException {
    while (!canvas.arrived || canvas.mapPhase != 1) {
      Thread.sleep(5);
    }
  }

  /**
   * Moves the main menu's cursor to entry and confirms it.
   */
  static void menu(int entry) throws InterruptedException {
    while (WorldMap.selectedIndex != entry) {
      press(DOWN);
    }
    press(SELECT);
  }

  /**
   * From the level map, trial: the next level is locked, so its info opens the unlock prompt.
   */
  static void toUnlockPrompt() throws Exception {
    press(RIGHT);
    waitUntilArrived();
    press(SELECT);
    waitFor(-23, 3000);
    press(SELECT);
    waitFor(188, 3000);
  }

  /**
   * From the level map: the level's info, then its fight.
   */
  static void enterLevel() throws Exception {
    press(SELECT);
    waitFor(-23, 3000);
    frames(10);
    press(SELECT);
    waitFor(-5, 3000);
  }

  /**
   * Plays the fight until it ends, or until record 17 (the last level's save) exists when
   * toSave is set: guards each wind-up and, when strike is set, hits each opening.
   */
  static void fight(boolean strike, boolean toSave) throws Exception {
    int held = 0;
    while (GameCanvas.currentState == -5 && !(toSave && GameCanvas.saveStore.read(17) != null)) {
      BattleScene scene = GameCanvas.scene;
      int phase = scene == null ? 0 : ((Integer) field(scene, "phase")).intValue();
      if (phase == 1) {
        int key = ((Boolean) field(scene, "attackHigh")).booleanValue() ? UP : DOWN;
        if (key != held) {
          if (held != 0) {
            canvas.keyReleased(held);
          }
          canvas.keyPressed(key);
          held = key;
        }
      } else if (phase == 2 && strike) {
        press(SELECT);
        frames(2);
      }
      Thread.sleep(FRAME / 2);
    }
    if (held != 0) {
      canvas.keyReleased(held);
    }
  }

  static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /**
   * Waits for an overlay's opening transition.
   */
  static void waitUntilReady() throws InterruptedException {
    while (!canvas.uiReady) {
      Thread.sleep(5);
    }
  }

  /**
   * Reads the ints of a record.
   */
  static int[] ints(int id, int count) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(id)));
    int[] values = new int[count];
    for (int i = 0; i < count; ++i) {
      values[i] = in.readInt();
    }
    return values;
  }

  /**
   * Presses and releases a key, then lets the game take it.
   */
  static void press(int keyCode) throws InterruptedException {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
    frames(2);
  }

  static void frames(int count) throws InterruptedException {
    Thread.sleep(count * FRAME);
  }

  /**
   * Waits until the game shows state; fails after timeout ms.
   */
  static void waitFor(int state, long timeout) throws InterruptedException {
    long end = System.currentTimeMillis() + timeout;
    while (GameCanvas.currentState != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
      }
      Thread.sleep(5);
    }
  }
}
