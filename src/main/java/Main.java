import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas once, shows it and runs its frame loop on a thread of
 * its own.
 */
public final class Main extends MIDlet {
  private GameCanvas canvas;

  /**
   * The first call builds the canvas and starts its thread. Later calls, after a pause, only show
   * it again.
   */
  public void startApp() {
    Display display = Display.getDisplay(this);
    if (canvas == null) {
      canvas = new GameCanvas(this, display);
      display.setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      display.setCurrent(canvas);
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  /**
   * Ends the MIDlet after the more-games request.
   */
  public void quit() {
    destroyApp(true);
  }
}
