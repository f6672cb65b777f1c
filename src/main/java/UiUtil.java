import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small drawing helpers shared by the screens, and the game's random numbers. Each drawing
 * helper leaves the clip at the full screen.
 */
public final class UiUtil {
  /**
   * Draws a soft key: the button image in the bottom-left (side 1) or bottom-right (side 2)
   * corner, with the label centred on it in the current colour and font.
   */
  public static void drawSoftKey(Graphics graphics, Image button, String label, int side) {
    graphics.setClip(0, 0, 240, 320);
    int x = side == 1 ? 0 : 240 - button.getWidth();
    int y = 320 - button.getHeight();
    graphics.drawImage(button, x, y, 0);
    graphics.drawString(label, x + (button.getWidth() >> 1), y + (button.getHeight() - graphics.getFont().getHeight() >> 1), 17);
  }

  /**
   * A filled triangle 6 px wide and 10 px high from x, y, pointing left (dir 0) or right (1).
   */
  public static void drawArrow(Graphics graphics, int x, int y, int dir, int color) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    if (dir == 0) {
      graphics.fillTriangle(x, y + 5, x + 6, y, x + 6, y + 10);
    } else {
      graphics.fillTriangle(x + 6, y + 5, x, y, x, y + 10);
    }
  }

  /**
   * A filled triangle 6 px wide and 5 px high from x, y, pointing up (dir 0) or down (1).
   */
  public static void drawVerticalArrow(Graphics graphics, int x, int y, int dir, int color) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    if (dir == 0) {
      graphics.fillTriangle(x + 3, y, x, y + 5, x + 6, y + 5);
    } else {
      graphics.fillTriangle(x + 3, y + 5, x, y, x + 6, y);
    }
  }

  /**
   * Returns 0..n-1 from the game's random generator.
   */
  public static int randomInt(int n) {
    return GameCanvas.random.nextInt(n);
  }
}
