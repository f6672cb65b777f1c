import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu (state -4): a seven-entry carousel over the scrolling backdrop. The overlay screens
 * (rankings, settings, help, about, more games, exit) draw on the same backdrop through
 * paintBackground and keep it moving through animate.
 */
public final class WorldMap {
  private GameCanvas canvas;
  /**
   * Entries above, at and below the cursor. The pause menu (-13) borrows these slots for its own
   * four entries, so init rebuilds them from selectedIndex.
   */
  public int[] menuSlots;
  /**
   * Entry under the cursor: 0 start, 1 new game, 2 rankings, 3 settings, 4 help, 5 about, 6 more
   * games. It is also the row of that entry's label in word4 and word41.
   */
  public static int selectedIndex;
  // State chosen by a key, handed to the frame loop by the next update, or -1.
  private int chosenState;

  public WorldMap(GameCanvas canvas) {
    this.canvas = canvas;
    menuSlots = new int[]{6, 0, 1};
    chosenState = -1;
  }

  /**
   * Entry hook of -4. The intro figures are no longer drawn, except the last one, which stays in
   * the backdrop.
   */
  public void init() {
    canvas.releaseIntroImages();
    menuSlots[0] = selectedIndex > 0 ? selectedIndex - 1 : 6;
    menuSlots[1] = selectedIndex;
    menuSlots[2] = selectedIndex < 6 ? selectedIndex + 1 : 0;
    chosenState = -1;
  }

  /**
   * Keeps the music playing and the backdrop moving. Returns a confirmed choice once, else -1.
   */
  public int update() {
    if (canvas.soundEnabled && canvas.soundState != 1) {
      GameCanvas.soundPlayer.load(0);
      GameCanvas.soundPlayer.setVolume(canvas.soundVolume);
      GameCanvas.soundPlayer.play(-1);
      canvas.soundState = 1;
    }

    animate();
    int next = chosenState;
    chosenState = -1;
    return next;
  }

  /**
   * Moves the bottom strip one pixel left. It shares bgScroll with drawScrollBackground, so the
   * strip does not jump between the menu and the other screens.
   */
  public void animate() {
    if (canvas.bgScroll < canvas.bgStripe.getWidth()) {
      ++canvas.bgScroll;
    } else {
      canvas.bgScroll = 0;
    }

  }

  /**
   * Backdrop, strip and the kungfu figure, drawn where the intro left it (centred at 120).
   */
  public void paintBackground(Graphics graphics) {
    int last = canvas.peopleImages.length - 1;
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(canvas.bgTile, 0, 0, 0);

    // two copies side by side cover the screen while the strip moves
    for (int i = 0; i < 2; ++i) {
      graphics.drawImage(canvas.bgStripe, canvas.bgStripe.getWidth() * i - canvas.bgScroll, 320 - canvas.bgStripe.getHeight(), 0);
    }

    graphics.drawImage(canvas.peopleImages[last], 120, canvas.peopleOffsets[last * 2 + 1], 17);
  }

  /**
   * Backdrop, the centre bar, the labels above, at and below the cursor, and the soft keys.
   */
  public void paint(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    paintBackground(graphics);
    int barY = 320 - canvas.frameImage.getHeight() >> 1;
    graphics.drawImage(canvas.frameImage, 0, barY, 0);
    if (canvas.languageIndex == 0) {
      GameCanvas.fontRenderer.drawString(graphics, StringTable.menuLabels[0][menuSlots[0]], 120, barY - 25 - 1, 17, GameCanvas.fontAltLight, 13, 23);
      GameCanvas.fontRenderer.drawString(graphics, StringTable.menuLabels[0][menuSlots[1]], 120, barY - 1, 17, GameCanvas.fontLight, 13, 23);
      GameCanvas.fontRenderer.drawString(graphics, StringTable.menuLabels[0][menuSlots[2]], 120, barY + 27 - 1, 17, GameCanvas.fontAltLight, 13, 23);
    } else {
      // word4 (centre, lit) and word41 (dimmed) hold ten label rows; a clip of one row shows the
      // label of entry n from row n.
      int x = 240 - canvas.word4Image.getWidth() >> 1;
      int w = canvas.word4Image.getWidth();
      int h = canvas.word4Image.getHeight();
      graphics.setClip(x, barY - 25, w, h / 10);
      graphics.drawImage(canvas.word41Image, x, barY - 25 - menuSlots[0] * h / 10, 0);
      graphics.setClip(x, barY, w, h / 10);
      graphics.drawImage(canvas.word4Image, x, barY - menuSlots[1] * h / 10, 0);
      graphics.setClip(x, barY + 27, w, h / 10);
      graphics.drawImage(canvas.word41Image, x, barY + 27 - menuSlots[2] * h / 10, 0);
    }

    UiUtil.drawSoftKey(graphics, canvas.buttonImage, StringTable.softKeys[0], 1);
    UiUtil.drawSoftKey(graphics, canvas.buttonImage, StringTable.softKeys[1], 2);
  }

  /**
   * Up and down rotate the cursor and the three slots with wrap-around over 0..6. Confirm picks
   * the entry's state, back the exit prompt; update hands the choice on.
   */
  public void keyPressed(int key) {
    switch (key) {
      case 2:
      case Canvas.KEY_NUM2:
        if (selectedIndex > 0) {
          --selectedIndex;
        } else {
          selectedIndex = 6;
        }

        for (int j = 0; j < 3; ++j) {
          if (menuSlots[j] > 0) {
            --menuSlots[j];
          } else {
            menuSlots[j] = 6;
          }
        }
        break;
      case 3:
        openOverlay(-7);
        break;
      case 8:
      case Canvas.KEY_NUM8:
        if (selectedIndex < 6) {
          ++selectedIndex;
        } else {
          selectedIndex = 0;
        }

        for (int j = 0; j < 3; ++j) {
          if (menuSlots[j] < 6) {
            ++menuSlots[j];
          } else {
            menuSlots[j] = 0;
          }
        }
        break;
      case 10:
        switch (selectedIndex) {
          case 0:
            // without a name there is no progress yet, so both start entries ask for one
            chosenState = canvas.hasSavedName ? -15 : -17;
            break;
          case 1:
            chosenState = canvas.hasSavedName ? -24 : -17;
            break;
          case 2:
            // browse mode: the rankings screen opens on the first level and leaves to -4
            canvas.inRecordMode = false;
            openOverlay(-18);
            break;
          case 3:
            openOverlay(-10);
            break;
          case 4:
            openOverlay(-11);
            break;
          case 5:
            openOverlay(-8);
            break;
          case 6:
            openOverlay(-99);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Chooses an overlay screen and starts its opening transition, as the pause menu does.
   */
  private void openOverlay(int state) {
    canvas.transitionActive = true;
    canvas.transitionStep = 0;
    canvas.uiReady = false;
    chosenState = state;
  }
}
