import javax.microedition.lcdui.Canvas;

/**
 * Maps the phone's raw key codes to the game's key numbers: 2 up, 8 down, 4 left, 6 right, 10
 * confirm, 3 back. Digits keep their codes 48..57.
 */
public final class KeyMapper {
  /**
   * Returns the game key for a raw key code, or -1 for a key the game does not use.
   */
  public static int mapKey(int keyCode) {
    switch (keyCode) {
      case -1:
        return 2;
      case -2:
        return 8;
      case -3:
        return 4;
      case -4:
        return 6;
      case -5:
      case -6:
        // select and the left soft key both confirm
        return 10;
      case -7:
        return 3;
      default:
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
          return keyCode;
        }
        return -1;
    }
  }
}
