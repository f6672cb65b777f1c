import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas once, shows it and runs its frame loop on a thread of
 * its own.
 */
public final class Main extends MIDlet {
  private GameCanvas canvas;

  /**
   * The first call builds the canvas and starts its thread. Later calls, after a pause, show the
   * canvas again: its showNotify offers the resume banner.
   */
  public void startApp() {
    if (canvas == null) {
      Display display = Display.getDisplay(this);
      canvas = new GameCanvas(this, display);
      display.setCurrent(canvas);
      new Thread(canvas).start();
    } else {
      // Setting the canvas current again would run its hideNotify after its showNotify here, and
      // leave the game paused.
      canvas.showNotify();
    }
  }

  /**
   * The game is hidden: its hideNotify stops the music and remembers the screen.
   */
  public void pauseApp() {
    canvas.hideNotify();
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
