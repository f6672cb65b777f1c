import javax.microedition.lcdui.Image;

/**
 * Loads the game's images from the jar root by name.
 */
public final class ResourceLoader {
  /**
   * Returns the image "/" + name + ".png", or null when it can't be read.
   */
  public Image loadImage(String name) {
    try {
      return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    } catch (Exception ex) {
      return null;
    }
  }
}
