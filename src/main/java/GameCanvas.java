/*
 * Runs a fixed-rate game loop on its own thread and switches between full-screen screens
 * identified by integer state codes. Each frame it drains the queued key events into the current
 * state's handlers, calls the exit hook of the old state, runs the init hook of a newly requested
 * state, updates the current state, and paints it. Every screen is a set of init, update, draw and
 * key methods keyed by the same code, and handlers move on by assigning nextState rather than
 * calling each other. Static fields tie the screens together: levelIndex, levelOrder, the scene,
 * the map view and the save store. Progress, the volume byte and one top-five table per level are
 * stored as small byte records through SaveStore. Several draw methods also advance animation
 * counters, so their timing follows the paint rate.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. Runs the frame loop and drives every screen
 * (logo, loading, menus, world map, level select, records, activation)
 * as a state machine keyed by nextState / currentState.
 */
public final class GameCanvas extends Canvas
  implements Runnable {
  /**
   * Owning MIDlet, used to end the application and to issue the platform request on the more-games
   * screen.
   */
  private Main midlet;
  /**
   * Created near the end of loadAssets, so it is null until loading has run.
   */
  public static Random random;
  public boolean running;
  /**
   * Set by hideNotify and cleared by showNotify. While it is true the frame loop does no work. It
   * is volatile so that the loop thread sees changes made from the platform's notification
   * callbacks.
   */
  public volatile boolean paused;
  /**
   * Counts frames within the current state. updateState resets it to 0 on every switch, and
   * updateCurrentState counts it up to 2520 and then back to 0. The blink code reads it through %
   * 2, % 3 and % 20 tests.
   */
  public static int frameCounter;
  /**
   * Shared per-screen counter whose meaning depends on the state. It is the frame count on the
   * logo, the scroll offset on about, help and talk, the confirmation flag (20 or 19) on exit, and
   * the blink phase on the intro and result screens.
   */
  public static int stateTimer;
  public Image logoImage;
  public Image logoBackground;
  /**
   * Column 0..7 of the eight-column overlay sheet drawn over the logo. updateLogo counts it down
   * from 7.
   */
  public int logoFade;
  public Image[] peopleImages;
  public String[] peopleNames;
  public int[] peopleOffsets;
  /**
   * Number of figures the intro already shows. drawIntroStory raises it by one per white flash, up
   * to peopleImages.length - 2.
   */
  public byte peopleRevealed;
  /**
   * Set by updateIntro every third frame and consumed by drawIntroStory, which performs the actual
   * reveal.
   */
  public boolean revealPending;
  /**
   * Intro stage: 0 reveals figures one by one, 1 slides the next figure up from below, and 2
   * slides the last figure in from the right.
   */
  public byte introPhase;
  public int introOffsetY;
  public int introOffsetX;

  public Image anyKeyImage;

  public Image buttonImage;

  public Image button1Image;

  public Image talkImage;

  public Image npcImage;
  /**
   * Set to 1 by a key on the intro. updateIntro then returns -4.
   */
  public byte exitRequested;
  /**
   * Requested state. Any handler may assign it, and updateState applies it at the start of the
   * next frame's update step.
   */
  public static int nextState;
  /**
   * State whose update, draw and key methods run. It is normally copied from nextState by
   * updateState.
   */
  public static int currentState;
  /**
   * State interrupted by hideNotify. The resume banner returns to it.
   */
  public int previousState;
  public static ResourceLoader resources;
  public static BattleScene scene;
  public static WorldMap mapView;
  public static SoundPlayer soundPlayer;
  public static SaveStore saveStore;
  /**
   * loadTotal is the number of advanceLoading steps, and loadBarWidth is the filled width in
   * pixels, out of 212.
   */
  public int loadTotal;
  public int loadDone;
  public int loadBarWidth;
  private int keyIndex;
  private int keyCount;
  /**
   * Up to five [type, mapped key] pairs per frame, where type 1 is a press and type 2 a release.
   * keyCount is the fill level and keyIndex is dispatchKeys' read position.
   */
  private int[][] keyQueue;
  public boolean soundEnabled;
  /**
   * 0 means stopped, 1 means music is playing, 2 means it was stopped after a level result. Update
   * methods restart track 0 whenever the value is not 1 and sound is enabled.
   */
  public byte soundState;
  /**
   * Stored as the single byte of record 1. The settings screen shows it multiplied by 10, so 0..10
   * appears as 0..100.
   */
  public byte soundVolume;
  public byte editVolume;
  /**
   * True from enterScene until the level is quit or its result is recorded. Help, settings and
   * similar screens check it to decide whether they sit over the running level or over the world
   * map.
   */
  public static boolean sceneReady;
  private static long lastFrameTime;
  /**
   * Page of textBoxMain shown in the activation dialog. Key 10 advances it.
   */
  public int dialogCursor;
  public int startFlag;
  public TextBox textBoxMain;
  public TextBox textBoxSecondary;
  public TextBox textBoxTertiary;
  /**
   * Highlighted pause-menu entry, 0..3. It always equals mapView.menuSlots[1] because both rotate
   * together.
   */
  public int pauseCursor;
  public boolean soundOnChosen;
  /**
   * 0 selects the volume row and 1 selects the sound on/off row.
   */
  public byte settingsRow;
  /**
   * This field and editVolume are edit copies for the settings screen. They replace soundEnabled
   * and soundVolume only when the player confirms.
   */
  public boolean editSoundEnabled;
  /**
   * Top-five names per level number, parallel to rankingScores. loadRanking replaces the default
   * entries from storage.
   */
  public String[][] rankingNames;
  public String playerName = "";
  /**
   * Three indices into LevelData.nameAlphabet, one per name character.
   */
  public int[] nameChars;
  public int nameCursor;
  /**
   * Default top-five scores per level number, each row in descending order. recordScore relies on
   * this order when it inserts a score.
   */
  public int[][] rankingScores;
  public int newScore;
  /**
   * Zero-based rank reached by newScore, or -1 when the score did not enter the table.
   */
  public int newRankIndex;
  public static FontSheet fontRenderer;
  public static Image fontMain;
  public static Image fontLight;
  public static Image fontHeavy;
  public static Image fontAlt;
  public static Image fontAltLight;
  /**
   * Arrow offset for the name entry, toggled between 0 and 2.
   */
  public int blinkOffset;
  public boolean hasSavedName;
  /**
   * Number of positions along levelOrder that may be played. drawLevelMap forces it to 1 or 14
   * each time the map is painted.
   */
  public int unlockedCount;
  public Image titleImage;
  /**
   * 0 draws text with the bitmap font sheets and TextBox. 1 uses the pre-rendered word images and
   * the system font. updateLogo sets it to 1.
   */
  public int languageIndex;
  public boolean scrollUp;
  public boolean scrollDown;
  /**
   * scrollStart is the length of the scroll-bar thumb computed by startScroll. scrollRange is the
   * visible height of the scrolling text.
   */
  public int scrollStart;
  public int scrollRange;
  public Image loadingImage0;
  public Image loadingImage1;
  /**
   * transitionActive sets the direction of the stripe animation: true opens and false closes.
   * transitionStep counts 0..3, and uiReady becomes true when opening reaches 3. Screens leave
   * once closing has brought the step back to 0.
   */
  public boolean transitionActive;
  public int transitionStep;
  public boolean uiReady;
  /**
   * When set, initPauseMenu resets the carousel to its first entry.
   */
  public boolean pendingInit;
  /**
   * Position in levelOrder, not a level number. levelOrder[levelIndex] gives the level number that
   * indexes scene calls, rankings, levelPositions and the word sheets.
   */
  public static int levelIndex;
  /**
   * Position in levelOrder browsed on the rankings screen.
   */
  public int selectIndex;
  /**
   * Horizontal slide offset of the level-map texts and icon: 240 means off screen and 0 means in
   * place.
   */
  public int slideOffsetX;
  public boolean crosshairUp;
  public boolean crosshairRight;
  public Image[] iconImages;
  public Image lockImage;
  public Image lightImage;
  /**
   * Half-closure of the world-map reveal clip, in units of 5 pixels per side. 0 means the map is
   * fully shown.
   */
  public int mapOffsetY;
  public Image worldImage;

  // per level: x, y on the world map and icon number
  public int[] levelPositions;
  /**
   * Play order: entry i is the level number at position i. It is filled in the static initialiser.
   */
  public static int[] levelOrder;
  /**
   * Indexed by position, like levelIndex: the lowest rank, counted from 1, that still opens the
   * next position. Filled in the static initialiser.
   */
  public static int[] levelWinThresholds;
  /**
   * Crosshair position in map pixels. The Limit fields hold the destination it moves toward.
   */
  public int targetX;
  public int targetY;
  public int targetXLimit;
  public int targetYLimit;
  /**
   * Diameter of the blinking ring at the crosshair. It cycles 0, 8, 12 once per paint.
   */
  public int blinkPhase;
  /**
   * 0 opens the map, 1 is interactive, 2 closes it and then leaves.
   */
  public byte mapPhase;
  public boolean arrived;
  /**
   * 0 when the score entered the top five and 1 when it did not. It also offsets the option list
   * of the result screen.
   */
  public int resultType;
  public Image resultImage;
  public Image bgTile;
  public Image bgStripe;
  public Image popupImage;
  /**
   * popupFrame selects one of two frames in the popup image. popupX and popupY are slide offsets,
   * and popupTimer counts the frames of flicker before sliding.
   */
  public int popupFrame;
  public int popupX;
  public int popupTimer;
  public int popupY;
  /**
   * Scroll position of the bottom stripe, 0..stripe width.
   */
  public int bgScroll;
  public int resultCursor;
  /**
   * True when the rankings are shown after a level result, rather than browsed from the menu.
   */
  public boolean inRecordMode;
  public int newRankPos;
  /**
   * Score of the finished level. recordScore copies it into newScore.
   */
  public static int lastScore;
  public Image frameImage;
  /**
   * blinkTimer counts NPC blink toggles still to do. panelX slides the dialog panel (240 off
   * screen, 0 in place), and blinkState is the NPC frame.
   */
  public int blinkTimer;
  public int panelX;
  public int blinkState;
  public boolean panelClosing;
  /**
   * Chooses where a closing screen goes. It is cleared by the key that confirms forward rather
   * than backing out.
   */
  public boolean isMainFlow;
  public boolean confirmChoice;
  public Image sparkleImage;
  /**
   * Current animation column (0..2) of each of the three rank sparkle rows.
   */
  public int[] sparkleFrames;
  public boolean hasSave;
  public boolean startOver;
  public boolean wasPaused;
  /**
   * Set to 30 in loadAssets. The talk and level-info panels grow and shift with it.
   */
  public int titleY;
  public Image word4Image;
  public Image word41Image;
  public Image word6Image;
  public Image word5Image;
  public int scoreCount;
  /**
   * Counts painted frames of the running level. Painting the world map resets it.
   */
  public static int frameCount;
  /**
   * Frames left on the activation progress bar, counted down from 80.
   */
  public int dialogTimer;
  public boolean processing;

  public boolean canProcess;
  /**
   * Result of the most recent Billing.pay call only.
   */
  public static boolean purchaseOk;
  public byte savedFlag;
  public int[] savedFlags;
  /**
   * Number of successful activations, 0..3. Reaching 3 completes activation, and drawLevelMap then
   * moves it to 4 when it opens the thanks dialog.
   */
  public static int unlockStage;
  public static String dialogMessage;
  public static String thanksText;
  public static String unlockText;
  /**
   * Copy of the integer read from record 2 while loading. Painting the sound prompt restores
   * unlockStage from it.
   */
  private int savedUnlockStage = 0;

  /**
   * Acts only when no level is active. The exit path uses it before stopping the loop.
   */
  private static void releaseScene() {
    if (!sceneReady && scene != null) {
      scene.release(levelOrder[levelIndex]);
      scene = null;
    }
  }

  /**
   * Only sets the loop flags. The thread that executes run is started outside this class.
   */
  private void start() {
    running = true;
    paused = false;
  }

  private void stop() {
    running = false;
  }

  /**
   * Called by the platform when the canvas is hidden. It stops music unless the logo or title
   * state is pending. It remembers the state to resume into, keeping the earlier one if the resume
   * banner (-16) is itself pending. wasPaused records whether that state was settings (-10), so
   * that initSettings keeps the unsaved edit copies.
   */
  public final void hideNotify() {
    paused = true;
    if (nextState != -2 && nextState != -21 && soundEnabled) {
      if (soundPlayer != null) {
        soundPlayer.stop();
      }
      soundState = 0;
    }
    if (nextState != -16) {
      previousState = nextState;
    }
    wasPaused = previousState == -10;
  }

  /**
   * Called when the canvas is shown again. It routes to the resume banner (-16) except during the
   * logo (-2) and title (-21) states, and clearing paused restarts the frame loop.
   */
  public final void showNotify() {
    if (nextState != -2 && nextState != -21) {
      nextState = -16;
    }
    paused = false;
  }

  /**
   * Each frame runs, in order: the queued keys, the exit hook of the old state, the state switch,
   * the state update, then the paint.
   */
  public final void run() {
    while (running) {
      if (!paused) {
        lastFrameTime = System.currentTimeMillis();
        // The keys go to the old state before its exit hook releases its scene.
        dispatchKeys();
        onStateExit();
        updateState();
        updateCurrentState();
        repaint();
        if (currentState != -7) {
          serviceRepaints();
        }
        // hold each frame to at least 62 ms
        while (System.currentTimeMillis() - lastFrameTime < 62L) {
          Thread.yield();
        }
        // The sleep comes after the busy wait, so a frame lasts at least about 72 ms, which is
        // fewer than 14 frames per second.
        try {
          Thread.sleep(10L);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Prepares shared helpers and text boxes but loads no game assets; the loading state does that.
   * currentState -1 differs from nextState -2, so the first updateState runs resetStateTimer and
   * enters the logo.
   */
  public GameCanvas(Main midlet, Display display) {
    this.peopleImages = new Image[7];
    this.peopleNames = new String[]{"people6", "people5", "people4", "people3", "people2", "people1", "kungfu"};
    // Seven x, y pairs, one per peopleImages entry. drawIntroStory reads pair i at indices 2i and
    // 2i + 1.
    this.peopleOffsets = new int[]{79, 64, 47, 90, 122, 105, 122, 147, 23, 110, 77, 148, 304, 13};
    // Default names, one row of five per level number. loadRanking overwrites them from records
    // 3..16.
    this.rankingNames = new String[][]{{"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"},
        {"com", "com", "com", "com", "com"}, {"com", "com", "com", "com", "com"}};
    this.nameChars = new int[3];
    // One descending row of five per level number. For example, level number 10 starts with 40000
    // at rank 1 and 15000 at rank 5.
    this.rankingScores = new int[][]{{6000, 5000, 3000, 2000, 1500}, {7000, 5000, 3000, 2000, 1500}, {8000, 7000, 5000, 3000, 2000},
        {4000, 3000, 2000, 1500, 1000}, {4000, 3000, 2500, 2000, 1500}, {9000, 6000, 4000, 2500, 2000},
        {5000, 3500, 2000, 1500, 1000}, {1000, 900, 800, 600, 400}, {600, 550, 500, 400, 300},
        {8000, 7000, 5000, 3000, 2000}, {40000, 30000, 25000, 20000, 15000}, {4300, 4000, 3500, 2500, 2000},
        {1500, 1200, 1000, 800, 600}, {3500, 3000, 2500, 2000, 1000}};
    this.iconImages = new Image[14];
    // Icon numbers run from 1 to 14 and are used minus one as indices into iconImages.
    this.levelPositions = new int[]{106, 49, 1, 180, 42, 2, 188, 36, 3, 42, 20, 4, 44, 52, 5, 161, 41, 6, 44, 38, 7, 90, 45, 8, 50, 40, 9, 40, 30, 10, 42, 58, 11, 83, 39, 12, 169, 36, 13, 168, 97, 14};
    this.sparkleFrames = new int[3];
    this.savedFlags = new int[3];
    this.scoreCount = 0;
    this.lastNextState = 0;
    this.proVersion = false;
    this.midlet = midlet;
    startFlag = 0;
    currentState = -1;
    nextState = -2;
    keyCount = 0;
    // Five slots: keyPressed and keyReleased drop further events until dispatchKeys empties the
    // queue.
    keyQueue = new int[5][2];
    resources = new ResourceLoader();
    textBoxMain = new TextBox(7, 11);
    textBoxSecondary = new TextBox(7, 11);
    textBoxTertiary = new TextBox(7, 11);
    soundPlayer = new SoundPlayer();
    // Track 0 is the one the menu screens loop with play(-1) whenever soundState is not 1.
    soundPlayer.load(0);
    sceneReady = false;
    setFullScreenMode(true);
    soundState = 0;
    wasPaused = false;
    start();
  }

  /**
   * Resets the activation dialog before state 110 is entered. After one or two activations the
   * text gets the remaining count, 3 - unlockStage, appended and is stored back into
   * dialogMessage; at 0 or 3 the current dialogMessage is reused. dialogTimer 80 is the length, in
   * frames, of the progress bar that updateActivation counts down.
   */
  public final void prepareDialog() {
    canProcess = true;
    purchaseOk = false;
    textBoxMain.setSize(220, 290);
    if (unlockStage != 3 && unlockStage != 0) {
      dialogMessage = new StringBuffer().append("14款独立游戏超值大集/n合！截拳道、太极、轻/n功、梯云纵，招招感悟/n中国武术奥秘！/n/n激活可永久享受游戏！/n还需要激活").append(3 - unlockStage).append("次").toString();
    }
    textBoxMain.setText(dialogMessage);
    dialogTimer = 80;
    dialogCursor = 0;
    processing = false;
  }

  /**
   * Works only while processing. It counts dialogTimer from 80 down to 0, one step per frame, and
   * drawActivation shows this as a bar 80 - dialogTimer pixels wide. If the last payment failed, a
   * retry message replaces the text and processing is cleared. If it succeeded, savedFlags is
   * marked, and at three activations all 14 levels open and progress is saved. Every path returns
   * -1.
   */
  private int updateActivation() {
    if (processing) {
      if (dialogTimer > 0) {
        --dialogTimer;
      } else {
        if (dialogTimer <= 0) {
          if (purchaseOk) {
            savedFlags[savedFlag] = 1;
            if (unlockStage == 3) {
              unlockedCount = 14;
              // Same record-2 layout that loadAssets reads: name flag, name, unlock integer,
              // position.
              ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
              DataOutputStream dataOut = new DataOutputStream(byteOut);
              try {
                dataOut.writeBoolean(hasSavedName);
                dataOut.writeUTF(playerName);
                dataOut.writeInt(unlockedCount);
                dataOut.writeInt(levelIndex);
                dataOut.close();
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              saveStore.write(2, byteOut.toByteArray());
              // Painting -5 or -15 sets lastNextState, so it holds whichever of the running level
              // or the level map was drawn last.
              if (lastNextState == -5) {
                // Icons are reloaded from resources before the level map or the level is shown
                // again.
                for (int i = 0; i < iconImages.length; ++i) {
                  iconImages[i] = resources.loadImage(new StringBuffer().append("icon").append(i + 1).toString());
                }

                nextState = -5;
              } else {
                for (int i = 0; i < iconImages.length; ++i) {
                  iconImages[i] = resources.loadImage(new StringBuffer().append("icon").append(i + 1).toString());
                }

                currentState = -15;
              }

              return -1;
            }
          } else {
            textBoxMain.setText("激活失败！！/n是否要继续激活？");
            processing = false;
            dialogTimer = 80;
          }
        }

        return -1;
      }
    }

    return -1;
  }

  /**
   * Drawn for state 188, which has no init or update method. Its text is set on every paint, and
   * its keys go to handleKeyUnlockPrompt.
   */
  private void drawUnlockPrompt(Graphics graphics) {
    graphics.setColor(0);
    graphics.drawRect(10, 100, 220, 100);
    graphics.setColor(16777215);
    graphics.fillRect(10, 100, 220, 100);
    graphics.setColor(0);
    textBoxMain.setSize(210, 290);
    textBoxMain.setText(unlockText);
    textBoxMain.drawPage(graphics, 10, 0, 0, dialogCursor);
  }

  /**
   * Drawn for state 189, entered from drawLevelMap once activation is complete. Only key 10 is
   * handled there.
   */
  private void drawThanks(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(40, 100, 140, 90);
    graphics.setColor(0);
    graphics.drawRect(40, 100, 140, 90);
    textBoxMain.setSize(220, 290);
    textBoxMain.setText(thanksText);
    textBoxMain.drawPage(graphics, 10, 0, 0, dialogCursor);
    UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
  }

  /**
   * While processing, it draws a black screen with a wait line and a progress bar: the bar at x 80
   * grows from 0 to 80 pixels inside an 82 by 12 frame. Otherwise it shows page dialogCursor of
   * the dialog, with the confirm and back soft keys only on the last page.
   */
  private void drawActivation(Graphics graphics) {
    if (!processing) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.fillRect(15, 0, 210, 290);
      graphics.setColor(0);
      graphics.drawRect(15, 0, 210, 290);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(15920323);
      textBoxMain.drawPage(graphics, 10, 0, 0, dialogCursor);
      if (dialogCursor == textBoxMain.getPageCount() - 1) {
        graphics.setColor(11570518);
        graphics.setColor(255, 0, 0);
        UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
        UiUtil.drawSoftKey(graphics, buttonImage, "返回", 2);
      }

      graphics.setClip(0, 0, 240, 320);
    } else {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16711680);
      graphics.drawString("处理中,请稍等...", 120, 290, 17);
      graphics.fillRect(80, 106, 80 - dialogTimer, 10);
      graphics.setColor(16777215);
      graphics.drawRect(79, 105, 82, 12);
    }

  }

  /**
   * Key 3 returns to level info (-23). Key 10 resets and opens the activation dialog (110).
   */
  private void handleKeyUnlockPrompt(int key) {
    switch (key) {
      case 3:
        nextState = -23;
        break;
      case 10:
        prepareDialog();
        nextState = 110;
    }

  }

  /**
   * Key 10 leaves for the running level when scoreCount is at least 450, otherwise for the screen
   * recorded in lastNextState.
   */
  private void handleKeyThanks(int key) {
    if (key == 10) {
      if (scoreCount >= 450) {
        nextState = -5;
        return;
      }
      nextState = lastNextState;
    }
  }

  /**
   * Key 3 leaves the dialog: to the world map with the pause word sheets reloaded when scoreCount
   * is at least 450, otherwise to the level map. Key 10 pages through the text and, on the last
   * page, starts the payment run.
   */
  private void handleKeyActivation(int key) {
    switch (key) {
      case 3:
        if (scoreCount >= 450) {
          scoreCount = 0;
          word4Image = resources.loadImage("word4");
          word41Image = resources.loadImage("word41");
          nextState = -4;
          return;
        }
        nextState = -15;
        return;
      case 10:
        if (dialogCursor < textBoxMain.getPageCount() - 1) {
          ++dialogCursor;
          return;
        }
        // processing blocks a second payment run while the bar is counting. If canProcess is
        // false, the player goes to the level map instead.
        if (!processing) {
          if (canProcess) {
            processing = true;
            // three successful activations are needed in total
            switch (unlockStage) {
              // From stage 0 up to three payments are requested in one go, from stage 1 up to two,
              // and from stage 2 one. A run in which each payment succeeds therefore ends at
              // exactly 3, and purchaseOk keeps only the last result for updateActivation.
              case 0:
                for (int j = 0; j < 3; ++j) {
                  purchaseOk = Billing.pay("YOUR_SERVICE_CODE", "YOUR_SERVICE_NUMBER");
                  if (purchaseOk) {
                    ++unlockStage;
                  }
                }
                break;
              case 1:
                for (int j = 0; j < 2; ++j) {
                  purchaseOk = Billing.pay("YOUR_SERVICE_CODE", "YOUR_SERVICE_NUMBER");
                  if (purchaseOk) {
                    ++unlockStage;
                  }
                }
                break;
              case 2:
                purchaseOk = Billing.pay("YOUR_SERVICE_CODE", "YOUR_SERVICE_NUMBER");
                if (purchaseOk) {
                  ++unlockStage;
                }
                break;
              default:
                break;
            }

            // The integer written here is unlockStage, stored in the slot that loadAssets reads
            // into both unlockedCount and savedUnlockStage.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            try {
              dataOut.writeBoolean(hasSavedName);
              dataOut.writeUTF(playerName);
              dataOut.writeInt(unlockStage);
              dataOut.writeInt(levelIndex);
              dataOut.close();
            } catch (Exception ex) {
              ex.printStackTrace();
            }

            saveStore.write(2, byteOut.toByteArray());
            return;
          }
          nextState = -15;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Applies a pending state change. It resets frameCounter, runs the new state's init hook, then
   * makes it current. States without a case (-6, -99, 110, 188, 189) switch with no init. The
   * scene prepare call at the top runs on every frame in which nextState is -5, not only on entry.
   */
  private void updateState() {
    if (nextState == -5 && scene != null) {
      scene.prepare(levelOrder[levelIndex]);
    }

    if (nextState != currentState) {
      frameCounter = 0;
      switch (nextState) {
        case -25:
          initCheck();
          break;
        case -24:
          initNewGame();
          break;
        case -23:
          initLevelInfo();
          break;
        case -22:
          initTalk();
          break;
        case -21:
          initTitle();
          break;
        case -20:
          recordScore();
          break;
        case -18:
          initRankings();
          break;
        case -17:
          initNameInput();
          break;
        case -16:
          initBanner();
          break;
        case -15:
          initLevelMap();
          break;
        case -14:
          initSoundPrompt();
          break;
        case -13:
          initPauseMenu();
          break;
        case -11:
          initHelp();
          break;
        case -10:
          initSettings();
          break;
        case -9:
          initIntro();
          break;
        case -8:
          initAbout();
          break;
        case -7:
          initExit();
          break;
        case -6:
        default:
          break;
        case -5:
          enterScene();
          break;
        case -4:
          mapView.init();
          break;
        case -3:
          initLoading();
          break;
        case -2:
          resetStateTimer();
      }

      currentState = nextState;
    }
  }

  /**
   * Advances frameCounter, runs the current state's update, and adopts the returned value as
   * nextState unless it is -1. updateLogo, updateLoading, updateIntro, updateScene and the world
   * map's update return their target. All other update methods return -1 and, when they leave,
   * assign nextState themselves. States 188 and 189 have no update.
   */
  private void updateCurrentState() {
    int next = -1;
    if (frameCounter < 2520) {
      ++frameCounter;
    } else {
      frameCounter = 0;
    }

    switch (currentState) {
      case -99:
        next = updateMoreGames();
        break;
      case -25:
        next = updateCheck();
        break;
      case -24:
        next = updateNewGame();
        break;
      case -23:
        next = updateLevelInfo();
        break;
      case -22:
        next = updateTalk();
        break;
      case -21:
        next = updateTitle();
        break;
      case -20:
        next = updateResult();
        break;
      case -18:
        next = updateRankings();
        break;
      case -17:
        next = updateCursorBlink();
        break;
      case -16:
        next = updateBanner();
        break;
      case -15:
        next = updateLevelMap();
        break;
      case -14:
        next = updateSoundPrompt();
        break;
      case -13:
        next = updatePauseMenu();
        break;
      case -11:
        next = updateHelp();
        break;
      case -10:
        next = updateSettings();
        break;
      case -9:
        next = updateIntro();
        break;
      case -8:
        next = updateAbout();
        break;
      case -7:
        next = updateExit();
        break;
      case -6:
        next = updateQuitLevel();
        break;
      case -5:
        next = updateScene();
        break;
      case -4:
        next = mapView.update();
        break;
      case -3:
        next = updateLoading();
        break;
      case -2:
        next = updateLogo();
        break;
      case 110:
        next = updateActivation();
    }

    if (next != -1) {
      nextState = next;
    }

  }

  /**
   * Draws only the current state. Some cases also change state: -15 and -5 record lastNextState,
   * -5 counts frameCount and -4 resets it, and -14 restores unlockStage from savedUnlockStage on
   * every paint.
   */
  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.drawRect(0, 0, 240, 320);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    switch (currentState) {
      case -99:
        drawMoreGames(graphics);
        return;
      case -25:
        drawCheck(graphics);
        break;
      case -24:
        drawNewGame(graphics);
        return;
      case -23:
        drawLevelInfo(graphics);
        return;
      case -22:
        drawTalk(graphics);
        return;
      case -21:
        drawTitle(graphics);
        return;
      case -20:
        drawResult(graphics);
        return;
      case -18:
        drawRankings(graphics);
        return;
      case -17:
        drawNameInput(graphics);
        return;
      case -16:
        drawBanner(graphics);
        return;
      case -15:
        lastNextState = -15;
        drawLevelMap(graphics);
        return;
      case -14:
        unlockStage = savedUnlockStage;
        drawSoundPrompt(graphics);
        return;
      case -13:
        drawPauseMenu(graphics);
        return;
      case -11:
        drawHelp(graphics);
        return;
      case -10:
        drawSettings(graphics);
        return;
      case -9:
        drawIntroStory(graphics);
        return;
      case -8:
        drawAbout(graphics);
        return;
      case -7:
        drawExit(graphics);
        return;
      case -6:
        drawQuitLevel(graphics);
        return;
      case -5:
        lastNextState = -5;
        frameCount++;
        drawScene(graphics);
        return;
      case -4:
        frameCount = 0;
        mapView.paint(graphics);
        return;
      case -3:
        drawLoadingBar(graphics);
        return;
      case -2:
        drawLogo(graphics);
        return;
      case 110:
        drawActivation(graphics);
        return;
      case 188:
        drawUnlockPrompt(graphics);
        return;
      case 189:
        drawThanks(graphics);
    }

  }

  /**
   * Runs before updateState, while currentState is still the old state. Leaving -5 calls
   * exitScene, which keeps the scene as long as sceneReady holds.
   */
  private void onStateExit() {
    if (nextState != currentState) {
      switch (currentState) {
        case -5:
          exitScene();
          break;
        case -3:
        case -2:
      }

    }
  }

  // keys are queued here and handled once per frame in dispatchKeys
  public final void keyPressed(int key) {
    // The raw code is mapped through KeyMapper here, so every handler sees mapped values. Presses
    // beyond five in one frame are dropped.
    if (keyCount < 5) {
      keyQueue[keyCount][0] = 1;
      keyQueue[keyCount++][1] = KeyMapper.mapKey(key);
    }

  }

  /**
   * Releases share the queue with presses and count against the same limit of five.
   */
  public final void keyReleased(int key) {
    if (keyCount < 5) {
      keyQueue[keyCount][0] = 2;
      keyQueue[keyCount++][1] = KeyMapper.mapKey(key);
    }

  }

  /**
   * Passes each queued event, in arrival order, to the current state's handlers, then empties the
   * queue. Release events reach a handler only in -23, -22, -11 and -5, which track held keys;
   * other states skip them, and the logo state (-2) discards every key. A handler that sets
   * nextState does not stop the loop, so later events in the same frame still go to the old state.
   */
  private void dispatchKeys() {
    keyIndex = 0;
    switch (currentState) {
      case -99:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyMoreGames(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -25:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyCheck(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -24:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyNewGame(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -23:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyLevelInfo(keyQueue[keyIndex++][1]);
          } else {
            handleKeyLevelInfoRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      case -22:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyTalk(keyQueue[keyIndex++][1]);
          } else {
            handleKeyTalkRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      case -21:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyTitleMenu(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -20:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyResult(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -18:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyRankings(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -17:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyNameInput(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -16:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyBanner(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -15:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyLevelMap(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -14:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeySoundPrompt(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -13:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyPauseMenu(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -11:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyHelp(keyQueue[keyIndex++][1]);
          } else {
            handleKeyHelpRelease(keyQueue[keyIndex++][1]);
          }
        }
        break;
      case -10:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeySettings(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -9:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyAnyKey(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -8:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyAbout(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -7:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyExit(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -6:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyQuitLevel(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -5:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            keyScene(keyQueue[keyIndex++][1]);
          } else {
            keyReleaseScene(keyQueue[keyIndex++][1]);
          }
        }
        break;
      case -4:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            mapView.keyPressed(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case -2:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            ++keyIndex;
          } else {
            ++keyIndex;
          }
        }
        break;
      case 110:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyActivation(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case 188:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyUnlockPrompt(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
        break;
      case 189:
        while (keyIndex < keyCount) {
          if (keyQueue[keyIndex][0] == 1) {
            handleKeyThanks(keyQueue[keyIndex++][1]);
          } else {
            ++keyIndex;
          }
        }
    }

    keyCount = 0;
  }

  private static void resetStateTimer() {
    stateTimer = 0;
  }

  /**
   * Runs once per frame while stateTimer goes from 0 to 40. At 0 it loads the overlay and the
   * first logo, at 20 it switches to a second logo, and meanwhile logoFade falls from 7 to 0. At
   * stateTimer 41, or if logoImage is null, it steps logoFade up once, sets languageIndex to 1 and
   * returns -3 for loading.
   */
  private int updateLogo() {
    if (stateTimer == 0) {
      // The overlay first: paint may run between these lines, and it draws once logoImage is set.
      logoBackground = resources.loadImage("touming");
      logoImage = resources.loadImage("logo");
      logoFade = 7;
    }

    if (stateTimer == 20) {
      logoImage = resources.loadImage("Logo3");
    }

    if (logoImage != null && stateTimer <= 40) {
      if (logoFade > 0) {
        --logoFade;
      }

      ++stateTimer;
      return -1;
    } else {
      if (logoFade < 8) {
        ++logoFade;
      }

      languageIndex = 1;
      return -3;
    }
  }

  /**
   * Cuts the overlay sheet into an 8 by 8 grid of cells and tiles them over the screen. Each
   * screen cell clips to its own area and shifts the sheet left by logoFade cells, so every cell
   * shows the sheet's top-row cell in column logoFade. With a 320-pixel-wide sheet a cell is 40
   * wide, and logoFade 3 shows sheet pixels 120..159 in every screen column.
   */
  private void drawLogo(Graphics graphics) {
    if (logoImage != null) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 240, 320);
      if (logoFade < 8) {
        graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, 320 - logoImage.getHeight() >> 1, 20);
      }

      for (int i = 0; i < 240 / (logoBackground.getWidth() / 8) + 1; ++i) {
        for (int j = 0; j < 320 / (logoBackground.getHeight() / 8) + 1; ++j) {
          graphics.setClip(i * (logoBackground.getWidth() / 8), j * (logoBackground.getHeight() / 8), logoBackground.getWidth() / 8, logoBackground.getHeight() / 8);
          graphics.drawImage(logoBackground, i * (logoBackground.getWidth() / 8) - logoFade * (logoBackground.getWidth() / 8), j * (logoBackground.getHeight() / 8), 0);
        }
      }

    }
  }

  private void initLoading() {
    loadTotal = 8;
    loadDone = 0;
    loadBarWidth = 0;
  }

  /**
   * All loading happens inside this single update step, so the frame loop waits until loadAssets
   * returns. The sound prompt (-14) follows.
   */
  private int updateLoading() {
    loadAssets();
    return -14;
  }

  /**
   * The bar fills columns from x 14 inside the 216-wide frame at x 12. The shade 64 + |32 - (i &
   * 63)| * 4 repeats every 64 columns: 192 at column 0, darkest 64 at column 32, 188 at column 63.
   */
  private void drawLoadingBar(Graphics graphics) {
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(16777215);
    graphics.drawRect(12, 162, 216, 12);

    for (int i = 0; i < loadBarWidth; ++i) {
      int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
      graphics.setColor(shade, shade, shade);
      graphics.fillRect(14 + i, 164, 1, 9);
    }

  }

  /**
   * loadTotal is 8 and loadAssets calls this eight times, so the width ends at 8 * 212 / 8 = 212.
   * After three calls it is 3 * 212 / 8 = 79.
   */
  private void advanceLoading() {
    ++loadDone;
    loadBarWidth = loadDone * 212 / loadTotal;
    repaint();
  }

  /**
   * Loads images, fonts, settings and saved progress in one pass, advancing the bar at eight
   * points. Record 1 holds the volume byte, record 2 the progress (name flag, name, unlock
   * integer, position), and record 3 + level number holds that level's top five. Missing records 1
   * and 2 are written with defaults, and every ranking table is written back after loading.
   */
  private void loadAssets() {
    this.advanceLoading();
    this.releaseTitleImage();
    this.titleY = 30;
    this.logoImage = null;
    this.logoImage = resources.loadImage("title");

    int i;
    for (i = 0; i < this.peopleImages.length; ++i) {
      // Only the last figure has a language-specific image, whose name has languageIndex appended.
      if (i == this.peopleImages.length - 1) {
        this.peopleImages[i] = resources.loadImage(new StringBuffer().append(this.peopleNames[i]).append(this.languageIndex).toString());
      } else {
        this.peopleImages[i] = resources.loadImage(this.peopleNames[i]);
      }
    }

    // The reveal starts with revealPending set, so the very first intro paint flashes and shows
    // one figure.
    this.peopleRevealed = 0;
    this.revealPending = true;
    this.introPhase = 0;
    this.introOffsetY = 320;
    this.introOffsetX = 240;
    this.advanceLoading();
    this.advanceLoading();
    // saveStore is created here. No record can be read or written before the loading state has
    // run.
    saveStore = new SaveStore("Game");
    this.buttonImage = resources.loadImage("aj");
    this.button1Image = resources.loadImage("aj1");
    this.frameImage = resources.loadImage("xuantiao");
    this.sparkleImage = resources.loadImage("jiangbei");

    for (i = 0; i < this.sparkleFrames.length; ++i) {
      this.sparkleFrames[i] = 0;
    }

    for (i = 0; i < this.iconImages.length; ++i) {
      this.iconImages[i] = resources.loadImage(new StringBuffer().append("icon").append(i + 1).toString());
    }

    this.lockImage = resources.loadImage("lock");
    this.lightImage = resources.loadImage("liangdian");
    this.worldImage = resources.loadImage("world");
    this.bgTile = resources.loadImage("baseMap2");
    this.bgStripe = resources.loadImage("baseMap3");
    this.bgScroll = 0;
    this.advanceLoading();
    fontRenderer = new FontSheet();
    fontMain = resources.loadImage(LevelData.fontImageNames[0]);
    fontLight = resources.loadImage(new StringBuffer().append(LevelData.fontImageNames[0]).append("L").toString());
    fontHeavy = resources.loadImage(new StringBuffer().append(LevelData.fontImageNames[0]).append("XL").toString());
    fontAlt = resources.loadImage(new StringBuffer().append(LevelData.fontImageNames[0]).append("1").toString());
    fontAltLight = resources.loadImage(new StringBuffer().append(LevelData.fontImageNames[0]).append("L1").toString());
    fontRenderer.setImage(fontMain, 9, 17);
    fontRenderer.defineGlyphs(0, 26, 36, LevelData.glyphChars[0]);
    // The word sheets are only drawn with languageIndex 1, which replaces bitmap-font labels with
    // pre-rendered images.
    if (this.languageIndex == 1) {
      this.anyKeyImage = resources.loadImage("anykey");
      this.word4Image = resources.loadImage("word4");
      this.word41Image = resources.loadImage("word41");
      this.word6Image = resources.loadImage("word6");
      this.word5Image = resources.loadImage("word5");
    }

    this.talkImage = resources.loadImage("talk");
    this.advanceLoading();
    this.loadingImage0 = resources.loadImage("loading0");
    this.loadingImage1 = resources.loadImage("loading1");
    this.npcImage = resources.loadImage("npc");
    levelIndex = 0;
    this.advanceLoading();
    byte[] soundData;
    // A missing record 1 means a first run: sound starts on at volume 4, and that byte is written
    // back.
    if ((soundData = saveStore.read(1)) == null) {
      soundData = new byte[1];
      this.soundEnabled = true;
      this.soundVolume = 4;
      soundData[0] = this.soundVolume;
      soundPlayer.setVolume(this.soundVolume);
      saveStore.write(1, soundData);
    } else {
      this.soundVolume = soundData[0];
      // On/off is not stored. It is derived from the volume, so a stored 0 means sound off.
      if (this.soundVolume > 0) {
        this.soundEnabled = true;
        soundPlayer.setVolume(this.soundVolume);
      } else {
        this.soundEnabled = false;
      }
    }

    this.advanceLoading();
    byte[] progressData;
    if ((progressData = saveStore.read(2)) != null) {
      DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(progressData));

      try {
        this.hasSavedName = dataIn.readBoolean();
        this.playerName = dataIn.readUTF();
        // The same integer fills unlockedCount and savedUnlockStage. drawLevelMap later forces
        // unlockedCount to 1 or 14. If the record ends early, the catch leaves later fields at
        // their previous values.
        this.savedUnlockStage = this.unlockedCount = dataIn.readInt();
        levelIndex = dataIn.readInt();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(byteOut);

      try {
        dataOut.writeBoolean(this.hasSavedName);
        dataOut.writeUTF(this.playerName);
        dataOut.writeInt(this.unlockedCount);
        dataOut.writeInt(levelIndex);
        dataOut.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      progressData = byteOut.toByteArray();
      saveStore.write(2, progressData);
    }

    // Rankings are loaded by level number 0..13. levelOrder holds each of these once, so its
    // length equals the number of table rows.
    for (i = 0; i < levelOrder.length; ++i) {
      this.loadRanking(i);
    }

    random = new Random();
    mapView = new WorldMap(this);

    // Writing every table back creates records 3..16 on a first run.
    for (i = 0; i < levelOrder.length; ++i) {
      this.saveRanking(i);
    }

    this.advanceLoading();
  }

  /**
   * Init hook of -5. When a level is already active (sceneReady), only the result images are
   * dropped, which is how resuming from the pause menu keeps the level going. Otherwise any
   * leftover scene is released, music stops, and a new scene is built and prepared for
   * levelOrder[levelIndex].
   */
  private void enterScene() {
    clearResult();
    if (!sceneReady) {
      if (scene != null) {
        scene.release(levelOrder[levelIndex]);
        scene = null;
        // Asks the VM to collect the released scene before the next one allocates its resources.
        System.gc();
      }

      if (soundEnabled && soundState != 0) {
        soundPlayer.stop();
        soundState = 0;
      }

      scene = new BattleScene(this);
      scene.prepare(levelOrder[levelIndex]);
      sceneReady = true;
    }
  }

  /**
   * A return value other than -1 becomes nextState through updateCurrentState.
   */
  private static int updateScene() {
    return scene.update(levelOrder[levelIndex]);
  }

  private static void drawScene(Graphics graphics) {
    scene.paint(levelOrder[levelIndex], graphics);
  }

  /**
   * Leaving -5 for a pause screen keeps the scene, because sceneReady stays true until the level
   * is quit (handleKeyQuitLevel) or finished (recordScore).
   */
  private static void exitScene() {
    if (!sceneReady) {
      scene.release(levelOrder[levelIndex]);
      scene = null;
    }
  }

  private static void keyScene(int key) {
    scene.keyPressed(levelOrder[levelIndex], key);
  }

  private static void keyReleaseScene(int key) {
    scene.keyReleased(levelOrder[levelIndex], key);
  }

  /**
   * Goes back to the pause menu (-13) once key 3 has started closing and the stripe animation has
   * reached step 0.
   */
  private int updateQuitLevel() {
    if (!transitionActive && transitionStep == 0) {
      nextState = -13;
    }

    return -1;
  }

  private void drawQuitLevel(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    scene.paintBackground(levelOrder[levelIndex], graphics);
    drawFadeTransition(graphics, transitionActive);
    // The prompt and soft keys appear only after the opening animation has set uiReady.
    if (uiReady) {
      if (languageIndex == 0) {
        fontRenderer.drawString(graphics, StringTable.returnPrompt[languageIndex], 120, 140, 17, fontMain, 9, 17);
      } else {
        graphics.drawString(StringTable.returnPrompt[languageIndex], 120, 140, 17);
      }

      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[1], 2);
    }

  }

  /**
   * Key 3 starts the closing animation back to the pause menu. Key 10 abandons the level: it
   * releases the scene, clears sceneReady so later screens treat play as outside a level, builds a
   * fresh WorldMap and goes to -4.
   */
  private void handleKeyQuitLevel(int key) {
    switch (key) {
      case 3:
        if (uiReady) {
          transitionActive = false;
          uiReady = false;
        }
        break;
      case 10:
        // The pause word sheets are reloaded because level info may have replaced them with the
        // word44 sheets.
        word4Image = resources.loadImage("word4");
        word41Image = resources.loadImage("word41");
        if (sceneReady) {
          if (scene != null) {
            scene.release(levelOrder[levelIndex]);
            scene = null;
          }

          sceneReady = false;
        }

        mapView = null;
        mapView = new WorldMap(this);
        pauseCursor = 0;
        WorldMap.selectedIndex = 0;
        nextState = -4;
    }

  }

  /**
   * stateTimer 20 means the exit is not yet confirmed. handleKeyExit lowers it to 19 to request
   * the exit.
   */
  private void initExit() {
    // textBoxMain is sized to the full screen so the exit prompt lays out over the whole canvas.
    stateTimer = 20;
    textBoxMain.setText(StringTable.exitPrompt[languageIndex]);
    textBoxMain.setSize(240, 320);
  }

  /**
   * Once handleKeyExit has lowered stateTimer below 20, the next update releases any idle scene,
   * stops the loop and destroys the MIDlet. While it is still 20, a finished closing animation
   * returns to the world map (-4).
   */
  private int updateExit() {
    if (soundEnabled && soundState != 0) {
      soundPlayer.stop();
      soundState = 0;
    }

    if (stateTimer != 20) {
      releaseScene();
      stop();
      midlet.destroyApp(true);
    }

    mapView.animate();
    if (!transitionActive && transitionStep == 0 && stateTimer == 20) {
      nextState = -4;
    }

    return -1;
  }

  private void drawExit(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    mapView.paintBackground(graphics);
    drawFadeTransition(graphics, transitionActive);
    if (uiReady) {
      if (languageIndex == 0) {
        textBoxMain.drawPageWithFont(graphics, 0, 0, 16777215, 0, fontMain);
      } else {
        textBoxMain.drawPage(graphics, 0, 0, 16777215, 0);
      }

      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[1], 2);
    }

  }

  /**
   * Key 3 starts closing back to the map. Key 10 confirms, but only after the prompt has opened
   * and only once.
   */
  private void handleKeyExit(int key) {
    switch (key) {
      case 3:
        if (uiReady) {
          transitionActive = false;
          uiReady = false;
        }
        break;
      case 10:
        if (uiReady && stateTimer == 20) {
          --stateTimer;
        }
    }

  }

  /**
   * The box height equals the full text height, and stateTimer serves as the scroll offset.
   * scrollRange 100 adds extra pixels before the offset wraps.
   */
  private void initAbout() {
    textBoxMain.setText(StringTable.aboutText[languageIndex]);
    textBoxMain.setSize(220, textBoxMain.getTextHeight(languageIndex));
    stateTimer = 0;
    scrollRange = 100;
  }

  /**
   * Once uiReady is set, the text scrolls up one pixel per frame and the offset wraps to 0 after
   * text height + 100. For a 300-pixel text the top moves from y 214 down to 214 - 400 = -186 and
   * then restarts. Closing the stripes returns to the world map.
   */
  private int updateAbout() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    if (uiReady) {
      if (stateTimer < textBoxMain.getTextHeight(languageIndex) + scrollRange) {
        ++stateTimer;
      } else {
        stateTimer = 0;
      }
    }

    mapView.animate();
    if (!transitionActive && transitionStep == 0) {
      nextState = -4;
    }

    return -1;
  }

  /**
   * Same pattern as help: outside a level it animates the map and leaves to -4, and over a level
   * it returns to the pause menu -13, in both cases once closing has finished.
   */
  private int updateMoreGames() {
    if (!sceneReady && soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    updateScroll(textBoxMain);
    if (!sceneReady) {
      mapView.animate();
    }

    if (!transitionActive && transitionStep == 0) {
      if (!sceneReady) {
        nextState = -4;
      } else {
        nextState = -13;
      }
    }

    return -1;
  }

  private void drawMoreGames(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    mapView.paintBackground(graphics);
    drawFadeTransition(graphics, transitionActive);
    graphics.setColor(16777215);
    graphics.drawString("你确定访问更多游戏", 55, 150, 0);
    graphics.drawString("频道，并退出游戏吗？", 50, 170, 0);
    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[1], 2);
  }

  /**
   * Key 3 starts closing. Key 10 issues the platform request and then quits, whether or not the
   * request threw.
   */
  private void handleKeyMoreGames(int key) {
    switch (key) {
      case 3:
        if (uiReady) {
          transitionActive = false;
          uiReady = false;
        }
        break;
      case 10:
        try {
          midlet.platformRequest("http://g1.ucweb.com:8040/ucgame/wap");
        } catch (Exception ex) {
          ex.toString();
        }

        midlet.quit();
    }

  }

  private void drawAbout(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    mapView.paintBackground(graphics);
    drawFadeTransition(graphics, transitionActive);
    if (uiReady) {
      if (languageIndex == 0) {
        textBoxMain.drawFontClipped(graphics, 10, 214 - stateTimer, 100, 210);
      } else {
        textBoxMain.drawClipped(graphics, 10, 214 - stateTimer, 16777215, 100, 210);
      }

      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
  }

  /**
   * Key 10 starts closing, which updateAbout turns into a return to the world map.
   */
  private void handleKeyAbout(int key) {
    switch (key) {
      case 10:
        if (uiReady) {
          transitionActive = false;
          uiReady = false;
        }
        break;
      default:
    }

  }

  /**
   * Resets the blink counter and the exit flag. Figure positions and the reveal count keep the
   * values set in loadAssets.
   */
  private void initIntro() {
    stateTimer = 0;
    exitRequested = 0;
  }

  /**
   * Keeps the last figure image, the only language-specific one, and drops the others together
   * with logoImage, which holds the title picture after loading.
   */
  public final void releaseIntroImages() {
    logoImage = null;
    anyKeyImage = null;

    for (int i = 0; i < this.peopleImages.length - 1; ++i) {
      this.peopleImages[i] = null;
    }

  }

  /**
   * Loops music, then advances the intro. Phase 0 sets revealPending every third frame and moves
   * on after the fifth figure is shown. Phase 1 slides the next figure up, and phase 2 slides the
   * last one in from the right and then blinks the prompt. Any accepted key makes it return -4.
   */
  private int updateIntro() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    if (introPhase == 0) {
      if (stateTimer < 2) {
        ++stateTimer;
      } else {
        stateTimer = 0;
        revealPending = true;
        // peopleRevealed is raised in paint, so this check sees the count before the pending
        // reveal is drawn. Phase 1 starts on the first tick after the fifth figure has appeared.
        if (peopleRevealed == this.peopleImages.length - 2) {
          ++introPhase;
        }
      }
    } else if (introPhase == 1) {
      // From 320, steps of 32 reach 0 after 10 frames. The next frame fixes the offset at 0 and
      // starts phase 2.
      if (introOffsetY > 0) {
        introOffsetY -= 32;
      } else {
        introOffsetY = 0;
        ++introPhase;
      }
    } else if (introPhase == 2) {
      // 240 falls by 32 to 16 and then to -16, so the last figure overshoots by 16 pixels for one
      // frame before being set to 0.
      if (introOffsetX > 0) {
        introOffsetX -= 32;
      } else {
        introOffsetX = 0;
        // stateTimer then cycles 0..10, and drawIntroStory shows the prompt while it is below 5.
        if (stateTimer < 10) {
          ++stateTimer;
        } else {
          stateTimer = 0;
        }
      }
    }

    return exitRequested == 1 ? -4 : -1;
  }

  /**
   * Draws the backdrop and each revealed figure at its stored offset. From phase 1 it adds the
   * next figure sliding up, and from phase 2 the last figure, centred on x 120 plus introOffsetX.
   * Revealing happens here in paint, so each new figure needs an update to set revealPending and a
   * paint to apply it.
   */
  private void drawIntroStory(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    if (logoImage != null) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(logoImage, 0, 0, 0);

      for (int i = 0; i < peopleRevealed; ++i) {
        graphics.drawImage(peopleImages[i], peopleOffsets[i * 2], peopleOffsets[i * 2 + 1], 0);
      }

      if (introPhase > 0) {
        graphics.drawImage(peopleImages[peopleRevealed], peopleOffsets[peopleRevealed * 2], peopleOffsets[peopleRevealed * 2 + 1] + introOffsetY, 0);
      }

      if (introPhase > 1) {
        graphics.drawImage(peopleImages[peopleRevealed + 1], 120 + introOffsetX, peopleOffsets[(peopleRevealed + 1) * 2 + 1], 17);
      }

      if (stateTimer < 5 && introOffsetX == 0) {
        if (languageIndex == 0) {
          fontRenderer.drawString(graphics, StringTable.pressAnyKey[languageIndex], 120, 280, 17, fontLight, 13, 23);
        } else {
          graphics.drawImage(anyKeyImage, 240 - anyKeyImage.getWidth() >> 1, 280, 0);
        }
      }

      // white flash each time another figure is revealed
      if (revealPending && peopleRevealed < this.peopleImages.length - 2) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        ++peopleRevealed;
        revealPending = false;
      }

    }
  }

  /**
   * Keys count only after the last figure has settled. A mapped value of -1 is ignored.
   */
  private void handleKeyAnyKey(int key) {
    if (introOffsetX == 0 && key != -1) {
      exitRequested = 1;
    }

  }

  /**
   * The visible band is 120 pixels high. The box width depends on languageIndex, so the text
   * height and thumb length differ per language.
   */
  private void initHelp() {
    textBoxMain.setText(StringTable.helpText[languageIndex]);
    if (languageIndex == 0) {
      textBoxMain.setSize(170, textBoxMain.getTextHeight(languageIndex));
    } else {
      textBoxMain.setSize(80, textBoxMain.getTextHeight(languageIndex));
    }

    startScroll(textBoxMain, 120);
  }

  // scrollStart holds the scroll bar length for a text of the given visible height
  private void startScroll(TextBox box, int range) {
    stateTimer = 0;
    scrollStart = 0;
    scrollRange = range;
    scrollUp = false;
    scrollDown = false;
    // With text height 320 and range 120 the overflow is 200, giving 20 ten-pixel steps and step
    // 6. scrollStart is then 120 % 20 + 5 * 20 = 100, the thumb moves stateTimer / 10 up to 20
    // pixels, and it ends at 100 + 20 = 120. If the steps outnumber the range, step is 0 and
    // scrollStart drops below zero, which drawScrollBox treats as not scrollable.
    if (box.getTextHeight(languageIndex) - scrollRange > 10) {
      int step = scrollRange / ((box.getTextHeight(languageIndex) - scrollRange) / 10);
      scrollStart = scrollRange % ((box.getTextHeight(languageIndex) - scrollRange) / 10) + (step - 1) * ((box.getTextHeight(languageIndex) - scrollRange) / 10);
    } else {
      // For an overflow of 10 or less, such as height 125, the overflow is 5, scrollStart is 115
      // and the thumb moves stateTimer % 10. An overflow of 0 or less gives scrollStart >=
      // scrollRange, so the text is drawn centred without scrolling.
      scrollStart = scrollRange - (box.getTextHeight(languageIndex) - scrollRange);
    }

  }

  /**
   * stateTimer is the scroll offset. scrollUp adds 10 per frame up to the overflow (text height
   * minus range), and scrollDown subtracts 10 per frame down to 0.
   */
  private void updateScroll(TextBox box) {
    if (scrollUp) {
      stateTimer += 10;
      if (stateTimer > box.getTextHeight(languageIndex) - scrollRange) {
        stateTimer = box.getTextHeight(languageIndex) - scrollRange;
      }
    }

    if (scrollDown) {
      stateTimer -= 10;
      if (stateTimer < 0) {
        stateTimer = 0;
      }
    }

  }

  /**
   * Scrolls only when 0 < scrollStart < scrollRange, as set by startScroll. The text is clipped to
   * a band scrollRange high starting at y and shifted up by stateTimer. A bar outline scrollRange
   * high, with a filled thumb scrollStart long, is drawn at boxX, boxY. Otherwise the text is
   * centred vertically, (bottom - y + 5 - height) >> 1 below y.
   */
  private void drawScrollBox(Graphics graphics, TextBox box, int x, int y, int boxX, int boxY, int boxW, int top, int bottom) {
    if (scrollStart > 0 && scrollStart < scrollRange) {
      if (languageIndex == 0) {
        graphics.setClip(0, y, 240, scrollRange);
        box.drawClippedWithFont(graphics, x, y - stateTimer, fontMain, top, bottom);
      } else {
        graphics.setClip(0, y, 240, scrollRange);
        box.drawClipped(graphics, x, y - stateTimer, 16777215, top, bottom);
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawRect(boxX, boxY, boxW, scrollRange);
      if (box.getTextHeight(languageIndex) - scrollRange > 10) {
        graphics.fillRect(boxX, boxY + stateTimer / 10, boxW, scrollStart);
      } else {
        graphics.fillRect(boxX, boxY + stateTimer % 10, boxW, scrollStart);
      }
    } else {
      graphics.setClip(0, 0, 240, 320);
      if (languageIndex == 0) {
        box.drawClippedWithFont(graphics, x, y + (bottom - y + 5 - box.getTextHeight(languageIndex) >> 1), fontMain, top, bottom);
      } else {
        box.drawClipped(graphics, x, y + (bottom - y + 5 - box.getTextHeight(languageIndex) >> 1), 16777215, top, bottom);
      }
    }

  }

  /**
   * Help opens either from the world map or over a paused level. Outside a level it animates the
   * map and returns to -4, and inside one it returns to the pause menu -13, both once closing has
   * finished.
   */
  private int updateHelp() {
    if (!sceneReady && soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    updateScroll(textBoxMain);
    if (!sceneReady) {
      mapView.animate();
    }

    if (!transitionActive && transitionStep == 0) {
      if (!sceneReady) {
        nextState = -4;
      } else {
        nextState = -13;
      }
    }

    return -1;
  }

  private void drawHelp(Graphics graphics) {
    // The background is the world map outside a level and the frozen level inside one.
    if (!sceneReady) {
      mapView.paintBackground(graphics);
    } else {
      scene.paintBackground(levelOrder[levelIndex], graphics);
    }

    drawFadeTransition(graphics, transitionActive);
    if (uiReady) {
      if (languageIndex == 0) {
        drawScrollBox(graphics, textBoxMain, 35, 100, 232, 100, 4, 50, 220);
      } else {
        drawScrollBox(graphics, textBoxMain, 78, 100, 232, 100, 4, 50, 220);
      }

      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
    }

  }

  /**
   * Presses set the scroll flags and handleKeyHelpRelease clears them, so the text keeps moving
   * while the key is held. Key 10 starts closing. Every action waits for uiReady.
   */
  private void handleKeyHelp(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (uiReady) {
          scrollDown = true;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (uiReady) {
          scrollUp = true;
        }
        break;
      case 10:
        if (uiReady) {
          transitionActive = false;
          uiReady = false;
        }
        break;
      default:
        break;
    }

  }

  private void handleKeyHelpRelease(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        scrollDown = false;
        break;
      case 8:
      case KEY_NUM8:
        scrollUp = false;
        break;
      default:
        break;
    }

  }

  /**
   * Copies the live values into the edit copies unless the screen is being resumed after
   * hideNotify (wasPaused); in that case the copies and the selected row are kept. Music starts if
   * the edit copy has sound on.
   */
  private void initSettings() {
    if (!wasPaused) {
      settingsRow = 0;
      editSoundEnabled = soundEnabled;
      editVolume = soundVolume;
    }

    if (wasPaused) {
      wasPaused = false;
    }

    if (editSoundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

  }

  /**
   * Has the same exits as updateHelp: -4 outside a level and -13 over one, once closing has
   * finished.
   */
  private int updateSettings() {
    if (!sceneReady) {
      mapView.animate();
    }

    if (!transitionActive && transitionStep == 0) {
      if (!sceneReady) {
        nextState = -4;
      } else {
        nextState = -13;
      }
    }

    return -1;
  }

  /**
   * The selected row is drawn in fontMain or white, the other in fontAlt or grey, and yellow
   * arrows frame the selected row. The volume appears as editVolume * 10, at x 156 for 0, 152 for
   * 10..90 and 148 for 100, moving left as it gains digits.
   */
  private void drawSettings(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    if (!sceneReady) {
      mapView.paintBackground(graphics);
    } else {
      scene.paintBackground(levelOrder[levelIndex], graphics);
    }

    drawFadeTransition(graphics, transitionActive);
    if (uiReady) {
      if (settingsRow == 0) {
        if (languageIndex == 0) {
          fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][1], 40, 130, 0, fontMain, 9, 17);
          fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][2], 40, 180, 0, fontAlt, 9, 17);
        } else {
          graphics.setColor(16777215);
          graphics.drawString(StringTable.settingsLabels[languageIndex][1], 40, 130, 0);
          graphics.setColor(7829367);
          graphics.drawString(StringTable.settingsLabels[languageIndex][2], 40, 180, 0);
        }

        UiUtil.drawArrow(graphics, 120, 135, 0, 16776960);
        UiUtil.drawArrow(graphics, 195, 135, 1, 16776960);
        UiUtil.drawArrow(graphics, 120, 185, 0, 9737364);
        UiUtil.drawArrow(graphics, 195, 185, 1, 9737364);
        if (languageIndex == 0) {
          if (editSoundEnabled) {
            fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][3], 160, 180, 17, fontAlt, 9, 17);
          } else {
            fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][4], 160, 180, 17, fontAlt, 9, 17);
          }
        } else {
          graphics.setColor(7829367);
          if (editSoundEnabled) {
            graphics.drawString(StringTable.settingsLabels[languageIndex][3], 160, 180, 17);
          } else {
            graphics.drawString(StringTable.settingsLabels[languageIndex][4], 160, 180, 17);
          }
        }

        if (editVolume > 0 && editVolume < 10) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 152, 130, 0, fontMain, 9, 17);
        } else if (editVolume == 0) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 156, 130, 0, fontMain, 9, 17);
        } else if (editVolume == 10) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 148, 130, 0, fontMain, 9, 17);
        }
      } else {
        if (languageIndex == 0) {
          fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][1], 40, 130, 0, fontAlt, 9, 17);
          fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][2], 40, 180, 0, fontMain, 9, 17);
        } else {
          graphics.setColor(7829367);
          graphics.drawString(StringTable.settingsLabels[languageIndex][1], 40, 130, 0);
          graphics.setColor(16777215);
          graphics.drawString(StringTable.settingsLabels[languageIndex][2], 40, 180, 0);
        }

        UiUtil.drawArrow(graphics, 120, 135, 0, 9737364);
        UiUtil.drawArrow(graphics, 195, 135, 1, 9737364);
        UiUtil.drawArrow(graphics, 120, 185, 0, 16776960);
        UiUtil.drawArrow(graphics, 195, 185, 1, 16776960);
        if (languageIndex == 0) {
          if (editSoundEnabled) {
            fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][3], 160, 180, 17, fontMain, 9, 17);
          } else {
            fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][4], 160, 180, 17, fontMain, 9, 17);
          }
        } else {
          graphics.setColor(16777215);
          if (editSoundEnabled) {
            graphics.drawString(StringTable.settingsLabels[languageIndex][3], 160, 180, 17);
          } else {
            graphics.drawString(StringTable.settingsLabels[languageIndex][4], 160, 180, 17);
          }
        }

        if (editVolume > 0 && editVolume < 10) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 152, 130, 0, fontAlt, 9, 17);
        } else if (editVolume == 0) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 156, 130, 0, fontAlt, 9, 17);
        } else if (editVolume == 10) {
          fontRenderer.drawString(graphics, new StringBuffer().append(editVolume * 10).toString(), 148, 130, 0, fontAlt, 9, 17);
        }
      }

      UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
    }

  }

  /**
   * Keys 4 and 6 change the volume by 2 on row 0, within 0..10, and toggle sound on row 1; the
   * player is updated at once as a preview. From 4, three presses of 6 give 6, 8 and 10, shown as
   * 60, 80 and 100. Key 10 makes the edit copies live, writes only the volume byte to record 1,
   * and starts closing.
   */
  private void handleKeySettings(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (uiReady && settingsRow == 1) {
          settingsRow = 0;
        }
        break;
      case 4:
      case KEY_NUM4:
        if (uiReady) {
          if (settingsRow == 1) {
            if (!editSoundEnabled) {
              editSoundEnabled = true;
              soundPlayer.play(-1);
              soundState = 1;
            } else {
              editSoundEnabled = false;
              soundPlayer.stop();
              soundState = 0;
            }
          } else if (editVolume > 0) {
            editVolume -= 2;
            soundPlayer.setVolume(editVolume);
          }
        }
        break;
      case 6:
      case KEY_NUM6:
        if (uiReady) {
          if (settingsRow == 1) {
            if (editSoundEnabled) {
              editSoundEnabled = false;
              soundPlayer.stop();
              soundState = 0;
            } else {
              editSoundEnabled = true;
              soundPlayer.play(-1);
              soundState = 1;
            }
          } else if (editVolume < 10) {
            editVolume += 2;
            soundPlayer.setVolume(editVolume);
          }
        }
        break;
      case 8:
      case KEY_NUM8:
        if (uiReady && settingsRow == 0) {
          settingsRow = 1;
        }
        break;
      case 10:
        if (uiReady) {
          soundVolume = editVolume;
          soundEnabled = editSoundEnabled;
          byte soundBytes[] = new byte[1];
          soundBytes[0] = soundVolume;
          saveStore.write(1, soundBytes);
          transitionActive = false;
          uiReady = false;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Resets the carousel only when pendingInit is set, so coming back from help or settings keeps
   * the earlier selection.
   */
  private void initPauseMenu() {
    if (pendingInit) {
      mapView.menuSlots[0] = 3;
      mapView.menuSlots[1] = 0;
      mapView.menuSlots[2] = 1;
      pauseCursor = 0;
      pendingInit = false;
    }

  }

  /**
   * Music is stopped again on every frame while the pause menu is shown, if sound is enabled.
   */
  private int updatePauseMenu() {
    if (soundEnabled) {
      soundPlayer.stop();
      soundState = 0;
    }

    return -1;
  }

  /**
   * menuSlots holds the entries shown above, at and below the centre row. The centre entry uses
   * fontLight or word4Image, and its neighbours fontAltLight or word41Image. The word sheets hold
   * ten rows, and LevelData.wordRows maps an entry to the row that is shifted into a one-row clip.
   */
  private void drawPauseMenu(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    scene.paintBackground(levelOrder[levelIndex], graphics);
    drawStripes(graphics, 0);
    if (languageIndex == 0) {
      fontRenderer.drawString(graphics, StringTable.stageMenuLabels[languageIndex][mapView.menuSlots[0]], 120, (320 - frameImage.getHeight() >> 1) - 25 - 1, 17, fontAltLight, 13, 23);
      fontRenderer.drawString(graphics, StringTable.stageMenuLabels[languageIndex][mapView.menuSlots[1]], 120, (320 - frameImage.getHeight() >> 1) - 1, 17, fontLight, 13, 23);
      fontRenderer.drawString(graphics, StringTable.stageMenuLabels[languageIndex][mapView.menuSlots[2]], 120, (320 - frameImage.getHeight() >> 1) + 27 - 1, 17, fontAltLight, 13, 23);
    } else {
      graphics.setClip(240 - word4Image.getWidth() >> 1, (320 - frameImage.getHeight() >> 1) - 25, word4Image.getWidth(), word4Image.getHeight() / 10);
      graphics.drawImage(word41Image, 240 - word4Image.getWidth() >> 1, (320 - frameImage.getHeight() >> 1) - 25 - LevelData.wordRows[mapView.menuSlots[0]] * word4Image.getHeight() / 10, 0);
      graphics.setClip(240 - word4Image.getWidth() >> 1, 320 - frameImage.getHeight() >> 1, word4Image.getWidth(), word4Image.getHeight() / 10);
      graphics.drawImage(word4Image, 240 - word4Image.getWidth() >> 1, (320 - frameImage.getHeight() >> 1) - LevelData.wordRows[mapView.menuSlots[1]] * word4Image.getHeight() / 10, 0);
      graphics.setClip(240 - word4Image.getWidth() >> 1, (320 - frameImage.getHeight() >> 1) + 27, word4Image.getWidth(), word4Image.getHeight() / 10);
      graphics.drawImage(word41Image, 240 - word4Image.getWidth() >> 1, (320 - frameImage.getHeight() >> 1) + 27 - LevelData.wordRows[mapView.menuSlots[2]] * word4Image.getHeight() / 10, 0);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[1], 2);
  }

  /**
   * Four-entry carousel. Up and down rotate pauseCursor and the three visible slots together,
   * wrapping within 0..3. Confirm: 0 resumes, 1 opens help, 2 settings, 3 the quit prompt; the
   * last three start an opening transition. Key 3 also resumes.
   */
  private void handleKeyPauseMenu(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (pauseCursor > 0) {
          --pauseCursor;
        } else {
          pauseCursor = 3;
        }

        // Slots rotate with the cursor, so menuSlots[1] stays equal to pauseCursor. From cursor 0
        // with slots 3, 0, 1, key 2 gives cursor 3 with slots 2, 3, 0.
        for (int j = 0; j < 3; ++j) {
          if (mapView.menuSlots[j] > 0) {
            --mapView.menuSlots[j];
          } else {
            mapView.menuSlots[j] = 3;
          }
        }
        break;
      case 3:
        nextState = -5;
        break;
      case 8:
      case KEY_NUM8:
        if (pauseCursor < 3) {
          ++pauseCursor;
        } else {
          pauseCursor = 0;
        }

        for (int j = 0; j < 3; ++j) {
          if (mapView.menuSlots[j] < 3) {
            ++mapView.menuSlots[j];
          } else {
            mapView.menuSlots[j] = 0;
          }
        }
        break;
      case 10:
        // Case 0 falls through to the return in default after requesting the level.
        switch (pauseCursor) {
          case 0:
            nextState = -5;
          default:
            return;
          case 1:
            transitionActive = true;
            transitionStep = 0;
            uiReady = false;
            nextState = -11;
            return;
          case 2:
            transitionActive = true;
            transitionStep = 0;
            uiReady = false;
            nextState = -10;
            return;
          case 3:
            transitionActive = true;
            transitionStep = 0;
            uiReady = false;
            nextState = -6;
        }
        break;
      default:
        break;
    }

  }

  private void initSoundPrompt() {
    soundOnChosen = true;
  }

  /**
   * The prompt has no timed behaviour. Only handleKeySoundPrompt leaves it.
   */
  private static int updateSoundPrompt() {
    return -1;
  }

  /**
   * Startup sound prompt. soundOnChosen set highlights the first label.
   */
  private void drawSoundPrompt(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    if (!soundOnChosen) {
      if (languageIndex == 0) {
        fontRenderer.drawString(graphics, StringTable.yesLabel[languageIndex], 120, 160, 17, fontAlt, 9, 17);
        fontRenderer.drawString(graphics, StringTable.noLabel[languageIndex], 120, 190, 17, fontMain, 9, 17);
      } else {
        graphics.setColor(7829367);
        graphics.drawString(StringTable.yesLabel[languageIndex], 120, 160, 17);
        graphics.setColor(16777215);
        graphics.drawString(StringTable.noLabel[languageIndex], 120, 190, 17);
      }
    } else if (languageIndex == 0) {
      fontRenderer.drawString(graphics, StringTable.yesLabel[languageIndex], 120, 160, 17, fontMain, 9, 17);
      fontRenderer.drawString(graphics, StringTable.noLabel[languageIndex], 120, 190, 17, fontAlt, 9, 17);
    } else {
      graphics.setColor(16777215);
      graphics.drawString(StringTable.yesLabel[languageIndex], 120, 160, 17);
      graphics.setColor(7829367);
      graphics.drawString(StringTable.noLabel[languageIndex], 120, 190, 17);
    }

    if (languageIndex == 0) {
      fontRenderer.drawString(graphics, StringTable.settingsLabels[languageIndex][0], 120, 130, 17, fontMain, 9, 17);
    } else {
      graphics.setColor(16777215);
      graphics.drawString(StringTable.settingsLabels[languageIndex][0], 120, 130, 17);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
  }

  /**
   * Keys 2 and 8 move the highlight. Key 10 with a stored volume above 0 sets soundEnabled from
   * the choice. With volume 0, choosing on restores volume 4, and choosing off leaves sound off as
   * loaded. Either way the intro (-9) follows.
   */
  private void handleKeySoundPrompt(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (!soundOnChosen) {
          soundOnChosen = true;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (soundOnChosen) {
          soundOnChosen = false;
        }
        break;
      case 10:
        if (soundVolume > 0) {
          soundEnabled = soundOnChosen;
        } else if (soundOnChosen) {
          soundVolume = 4;
          soundEnabled = soundOnChosen;
        }

        nextState = -9;
        break;
      default:
        break;
    }

  }

  /**
   * Starts the crosshair already on the current level, so the first phase-1 step only clamps it
   * and sets arrived. mapOffsetY starts at half of a fifth of the world image height plus 2, a
   * value at which the reveal clip in drawLevelMap has no height.
   */
  private void initLevelMap() {
    crosshairUp = false;
    crosshairRight = false;
    blinkPhase = 0;
    targetX = levelPositions[3 * levelOrder[levelIndex]];
    targetY = levelPositions[3 * levelOrder[levelIndex] + 1];
    targetXLimit = targetX;
    targetYLimit = targetY;
    mapOffsetY = (worldImage.getHeight() / 5 >> 1) + 2;
    slideOffsetX = 240;
    arrived = false;
    mapPhase = 0;
    isMainFlow = true;
    if (languageIndex == 0) {
      textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[levelIndex]]);
      textBoxMain.setSize(240, 32);
      textBoxSecondary.setText(StringTable.levelDescriptions[languageIndex][levelOrder[levelIndex]]);
      textBoxSecondary.setSize(120, 32);
    }

  }

  /**
   * Phase 0 slides the texts in 32 pixels per frame and opens the map by 2 units (10 clip pixels
   * per side) per frame. For a 100-pixel world image mapOffsetY goes 12, 10 … 0, and phase 1
   * begins on the seventh frame. Phase 1 moves the crosshair 10 pixels across and 5 vertically per
   * frame toward its limits. Phase 2 reverses the opening and then goes to the world map (-4) or
   * level info (-23), depending on isMainFlow.
   */
  private int updateLevelMap() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    if (mapPhase == 0) {
      if (slideOffsetX > 0) {
        slideOffsetX -= 32;
      } else {
        slideOffsetX = 0;
      }

      if (mapOffsetY > 0) {
        mapOffsetY -= 2;
      } else {
        mapOffsetY = 0;
        mapPhase = 1;
      }
    } else if (mapPhase == 1) {
      if (slideOffsetX > 0) {
        slideOffsetX -= 32;
      } else {
        slideOffsetX = 0;
      }

      // arrived becomes true as soon as x reaches its limit, even if y is still moving.
      if (crosshairRight) {
        targetX += 10;
        if (targetX > targetXLimit) {
          targetX = targetXLimit;
          arrived = true;
        }
      } else {
        targetX -= 10;
        if (targetX < targetXLimit) {
          targetX = targetXLimit;
          arrived = true;
        }
      }

      if (crosshairUp) {
        targetY -= 5;
        if (targetY < targetYLimit) {
          targetY = targetYLimit;
        }
      } else {
        targetY += 5;
        if (targetY > targetYLimit) {
          targetY = targetYLimit;
        }
      }
    } else if (mapPhase == 2) {
      if (slideOffsetX < 240) {
        slideOffsetX += 32;
      } else {
        slideOffsetX = 240;
      }

      if (mapOffsetY < (worldImage.getHeight() / 5 >> 1) + 2) {
        mapOffsetY += 2;
      } else {
        mapOffsetY = (worldImage.getHeight() / 5 >> 1) + 2;
        if (isMainFlow) {
          nextState = -4;
        } else {
          nextState = -23;
        }
      }
    }

    return -1;
  }

  /**
   * Painting also updates unlock state. unlockedCount becomes 14 only if it already was 14 or
   * proVersion is set, and 1 otherwise. A completed activation (unlockStage 3) switches to the
   * thanks state 189 and raises unlockStage to 4, so this happens once.
   */
  private void drawLevelMap(Graphics graphics) {
    // without activation only the first level stays open
    if (unlockedCount != 14 && !proVersion) {
      unlockedCount = 1;
    } else {
      unlockedCount = 14;
    }

    if (worldImage == null) {
      worldImage = resources.loadImage("world");
    }

    int nameY = 60 + worldImage.getHeight() + 40;
    int iconY = nameY;
    drawScrollBackground(graphics);
    // The clip is the world image with mapOffsetY * 5 pixels removed from its top and bottom
    // edges, which gives the open and close effect.
    graphics.setClip(0, 60 + mapOffsetY * 5, worldImage.getWidth(), worldImage.getHeight() - (mapOffsetY << 1) * 5);
    graphics.drawImage(worldImage, 0, 60, 0);
    if (mapPhase == 1) {
      // Lights mark the first unlockedCount positions in play order. levelPositions is indexed by
      // level number, so each position is looked up through levelOrder.
      for (int i = 0; i < levelPositions.length / 3; ++i) {
        if (i < unlockedCount) {
          graphics.drawImage(lightImage, levelPositions[3 * levelOrder[i]] - (lightImage.getWidth() >> 1), levelPositions[3 * levelOrder[i] + 1] + 60 - (lightImage.getHeight() >> 1), 0);
        }
      }

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16711680);
      graphics.drawLine(targetX, 60, targetX, 60 + worldImage.getHeight());
      graphics.drawLine(0, 60 + targetY, worldImage.getWidth(), 60 + targetY);
    }

    if (arrived && mapPhase == 1) {
      graphics.setClip(0, 0, 240, 320);
      if (blinkPhase == 0) {
        blinkPhase = 8;
      } else if (blinkPhase == 8) {
        blinkPhase = 12;
      } else if (blinkPhase == 12) {
        blinkPhase = 0;
      }

      graphics.drawArc(targetX - (blinkPhase >> 1), 60 + targetY - (blinkPhase >> 1), blinkPhase, blinkPhase, 0, 360);
      if (levelIndex >= unlockedCount) {
        graphics.drawImage(lockImage, targetX + 4, 60 + targetY + 4, 0);
      }
    }

    if (languageIndex == 0) {
      textBoxMain.drawPageWithFont(graphics, 0, 20 - slideOffsetX, 0, 0, fontMain);
    } else {
      if (word6Image == null) {
        word6Image = resources.loadImage("word6");
      }

      // word6Image holds 14 rows, one per level number. Shifting it up by levelOrder[levelIndex]
      // rows puts that row into the one-row clip, and word5Image below works the same way.
      graphics.setClip(240 - word6Image.getWidth() >> 1, 28 - slideOffsetX, word6Image.getWidth(), word6Image.getHeight() / 14);
      graphics.drawImage(word6Image, 240 - word6Image.getWidth() >> 1, 28 - slideOffsetX - levelOrder[levelIndex] * word6Image.getHeight() / 14, 0);
    }

    // Each icon holds two halves side by side under a half-width clip. Unlocked positions show the
    // left half, and locked ones shift the image left so the right half shows.
    graphics.setClip(20 - slideOffsetX, iconY, iconImages[levelPositions[3 * levelOrder[levelIndex] + 2] - 1].getWidth() >> 1, iconImages[levelPositions[3 * levelOrder[levelIndex] + 2] - 1].getHeight());
    if (levelIndex < unlockedCount) {
      graphics.drawImage(iconImages[levelPositions[3 * levelOrder[levelIndex] + 2] - 1], 20 - slideOffsetX, iconY, 0);
    } else {
      graphics.drawImage(iconImages[levelPositions[3 * levelOrder[levelIndex] + 2] - 1], 20 - slideOffsetX - (iconImages[levelPositions[3 * levelOrder[levelIndex] + 2] - 1].getWidth() >> 1), iconY, 0);
    }

    graphics.setClip(0, 0, 240, 320);
    if (languageIndex == 0) {
      textBoxSecondary.drawPageWithFont(graphics, 115 + slideOffsetX, nameY, 0, 0, fontMain);
    } else {
      if (word5Image == null) {
        word5Image = resources.loadImage("word5");
      }

      graphics.setClip(125 + slideOffsetX, nameY + 20, word5Image.getWidth(), word5Image.getHeight() / 14);
      graphics.drawImage(word5Image, 125 + slideOffsetX, nameY + 20 - levelOrder[levelIndex] * word5Image.getHeight() / 14, 0);
    }

    if (mapPhase == 1) {
      if (levelIndex > 0) {
        UiUtil.drawArrow(graphics, 10, 35, 0, 12840432);
      }

      if (levelIndex < levelOrder.length - 1) {
        UiUtil.drawArrow(graphics, 225, 35, 1, 12840432);
      }
    }

    if (unlockedCount != 14) {
      graphics.setColor(255, 0, 0);
      graphics.drawString("0键  开启正版", 80, 300, 0);
    }

    if (levelIndex < unlockedCount) {
      UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
    } else {
      UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
      graphics.setColor(255, 0, 0);
      graphics.drawString("0键  开启正版", 80, 300, 0);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[1], 2);
    if (unlockStage == 3) {
      nextState = 189;
      unlockStage = 4;
    }

  }

  /**
   * Key 3 starts closing toward the world map and reloads the pause word sheets. Keys 4 and 6 step
   * the position along levelOrder, but only after the crosshair has arrived; they retarget it and
   * slide the texts in again. Key 10 closes toward level info, and KEY_NUM0 opens activation while
   * not all levels are open.
   */
  private void handleKeyLevelMap(int key) {
    switch (key) {
      case 3:
        word4Image = resources.loadImage("word4");
        word41Image = resources.loadImage("word41");
        mapPhase = 2;
        break;
      case 4:
      case KEY_NUM4:
        if (arrived && mapPhase == 1 && levelIndex > 0) {
          --levelIndex;
          textBoxMain.setText(StringTable.levelNames[this.languageIndex][levelOrder[levelIndex]]);
          textBoxSecondary.setText(StringTable.levelDescriptions[this.languageIndex][levelOrder[levelIndex]]);
          targetXLimit = levelPositions[3 * levelOrder[levelIndex]];
          targetYLimit = levelPositions[3 * levelOrder[levelIndex] + 1];
          // crosshairRight means x increases toward the target, and crosshairUp means y decreases
          // toward it.
          if (targetX < targetXLimit) {
            crosshairRight = true;
          } else {
            crosshairRight = false;
          }

          if (targetY < targetYLimit) {
            crosshairUp = true;
          } else {
            crosshairUp = false;
          }

          arrived = false;
          slideOffsetX = 240;
        }
        break;
      case 6:
      case KEY_NUM6:
        if (arrived && mapPhase == 1 && levelIndex < levelOrder.length - 1) {
          ++levelIndex;
          textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[levelIndex]]);
          textBoxSecondary.setText(StringTable.levelDescriptions[languageIndex][levelOrder[levelIndex]]);
          targetXLimit = levelPositions[3 * levelOrder[levelIndex]];
          targetYLimit = levelPositions[3 * levelOrder[levelIndex] + 1];
          if (targetX < targetXLimit) {
            crosshairRight = true;
          } else {
            crosshairRight = false;
          }

          if (targetY < targetYLimit) {
            crosshairUp = true;
          } else {
            crosshairUp = false;
          }

          arrived = false;
          slideOffsetX = 240;
        }
        break;
      case 10:
        mapPhase = 2;
        isMainFlow = false;
        break;
      case KEY_NUM0:
        if (unlockedCount != 14) {
          prepareDialog();
          nextState = 110;
        }
        break;
      default:
        break;
    }

  }

  /**
   * The banner is shown after showNotify, until key 10 returns to previousState.
   */
  private void initBanner() {
    textBoxMain.setText(StringTable.resumeText[languageIndex]);
    textBoxMain.setSize(200, 320);
  }

  private static int updateBanner() {
    return -1;
  }

  private void drawBanner(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    if (languageIndex == 0) {
      textBoxMain.drawPageWithFont(graphics, 20, 0, 16777215, 0, fontMain);
    } else {
      textBoxMain.drawPage(graphics, 20, 0, 16777215, 0);
    }

  }

  /**
   * nextState then differs from -16, so the resumed state's init hook runs again on the next
   * frame.
   */
  private void handleKeyBanner(int key) {
    switch (key) {
      case 10:
        nextState = previousState;
    }

  }

  /**
   * Starts from an empty name with all three characters at alphabet index 0.
   */
  private void initNameInput() {
    blinkOffset = 0;
    nameCursor = 0;
    playerName = new String();

    for (int i = 0; i < 3; ++i) {
      nameChars[i] = 0;
    }

    textBoxMain.setText(StringTable.namePrompt[languageIndex]);
    if (languageIndex == 0) {
      textBoxMain.setSize(220, 30);
    } else {
      textBoxMain.setSize(160, 30);
    }

  }

  /**
   * Toggles the arrow offset between 0 and 2 on every even frame, which is every second frame.
   */
  private int updateCursorBlink() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    if (frameCounter % 2 == 0) {
      if (blinkOffset == 0) {
        blinkOffset = 2;
      } else {
        blinkOffset = 0;
      }
    }

    return -1;
  }

  /**
   * Characters sit 12 pixels apart from x 105. The two arrows over and under the cursor bounce by
   * blinkOffset.
   */
  private void drawNameInput(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    drawScrollBackground(graphics);
    if (languageIndex == 0) {
      textBoxMain.drawPageWithFont(graphics, 10, 110, 16777215, 0, fontMain);
    } else {
      textBoxMain.drawPage(graphics, 40, 110, 16777215, 0);
    }

    if (nameCursor <= 2) {
      graphics.setColor(11842740);
    }

    for (int i = 0; i < 3; ++i) {
      fontRenderer.drawString(graphics, LevelData.nameAlphabet[nameChars[i]], 105 + 12 * i, 177, 20, fontMain, 9, 17);
    }

    UiUtil.drawVerticalArrow(graphics, 107 + 12 * nameCursor, 167 - blinkOffset + 3, 0, 16777215);
    UiUtil.drawVerticalArrow(graphics, 107 + 12 * nameCursor, 187 + blinkOffset + 6, 1, 16777215);
    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
  }

  /**
   * Keys 2 and 8 cycle the character under the cursor through LevelData.nameAlphabet with
   * wrap-around, and keys 3, 4 and 6 move the cursor with wrap over 0..2. Key 10 builds the
   * three-character name and resets progress to position 0, with all 14 open if proVersion is set.
   * It then saves record 2 and goes to the talk screen (-22).
   */
  private void handleKeyNameInput(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (nameCursor <= 2) {
          if (nameChars[nameCursor] > 0) {
            --nameChars[nameCursor];
          } else {
            nameChars[nameCursor] = LevelData.nameAlphabet.length - 1;
          }
        }
        break;
      case 3:
      case 4:
      case KEY_NUM4:
        if (nameCursor > 0) {
          --nameCursor;
        } else {
          nameCursor = 2;
        }
        break;
      case 6:
      case KEY_NUM6:
        if (nameCursor < 2) {
          ++nameCursor;
        } else {
          nameCursor = 0;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (nameCursor <= 2) {
          if (nameChars[nameCursor] < LevelData.nameAlphabet.length - 1) {
            ++nameChars[nameCursor];
          } else {
            nameChars[nameCursor] = 0;
          }
        }
        break;
      case 10:
        for (int j = 0; j < 3; ++j) {
          playerName = new StringBuffer().append(playerName).append(LevelData.nameAlphabet[nameChars[j]]).toString();
        }

        unlockedCount = 1;
        levelIndex = 0;
        hasSavedName = true;
        mapView.menuSlots[0] = 6;
        mapView.menuSlots[1] = 0;
        mapView.menuSlots[2] = 1;
        WorldMap.selectedIndex = 0;
        if (proVersion) {
          unlockedCount = 14;
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
          dataOut.writeBoolean(hasSavedName);
          dataOut.writeUTF(playerName);
          dataOut.writeInt(unlockedCount);
          dataOut.writeInt(levelIndex);
          dataOut.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        saveStore.write(2, byteOut.toByteArray());
        nextState = -22;
        break;
      default:
        break;
    }

  }

  /**
   * The title text is only needed for languageIndex 0. Language 1 draws the level name from
   * word6Image.
   */
  private void initRankings() {
    selectIndex = 0;
    if (languageIndex == 0) {
      if (!inRecordMode) {
        textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[selectIndex]]);
      } else {
        textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[levelIndex]]);
      }

      textBoxMain.setSize(240, 32);
    }

  }

  /**
   * In record mode the map is not animated and nothing leaves on its own; key 10 goes back to the
   * result screen instead.
   */
  private int updateRankings() {
    if (!inRecordMode) {
      mapView.animate();
      if (soundEnabled && soundState != 1) {
        soundPlayer.load(0);
        soundPlayer.setVolume(soundVolume);
        soundPlayer.play(-1);
        soundState = 1;
      }
    }

    if (!transitionActive && transitionStep == 0 && !inRecordMode) {
      nextState = -4;
    }

    return -1;
  }

  /**
   * tableY places the table three frame heights plus 5 above the centred frame row. Ranks 1-3 get
   * sparkle icons and ranks 4-5 get numbers. In record mode the new entry (newRankPos) is drawn in
   * fontMain and the others in fontAlt.
   */
  private void drawRankings(Graphics graphics) {
    if (!inRecordMode) {
      mapView.paintBackground(graphics);
      drawFadeTransition(graphics, transitionActive);
    } else {
      drawScrollBackground(graphics);
    }

    if (inRecordMode || uiReady) {
      int tableY = (320 - frameImage.getHeight() >> 1) - 3 * frameImage.getHeight() - 5;

      int j;
      if (languageIndex == 0) {
        textBoxMain.drawPageWithFont(graphics, 0, tableY + 10, 0, 0, fontMain);
      } else {
        graphics.setClip(240 - word6Image.getWidth() >> 1, tableY + 10, word6Image.getWidth(), word6Image.getHeight() / 14);
        if (!inRecordMode) {
          graphics.drawImage(word6Image, 240 - word6Image.getWidth() >> 1, tableY + 10 - levelOrder[selectIndex] * word6Image.getHeight() / 14, 0);
        } else {
          graphics.drawImage(word6Image, 240 - word6Image.getWidth() >> 1, tableY + 10 - levelOrder[levelIndex] * word6Image.getHeight() / 14, 0);
        }
      }

      if (inRecordMode) {
        for (j = 0; j < rankingScores[levelOrder[levelIndex]].length; ++j) {
          if (newRankPos == j) {
            if (j > 2) {
              fontRenderer.drawString(graphics, new StringBuffer().append(j + 1).toString(), 35, tableY + 40 + 20 * j, 0, fontMain, 9, 17);
            }

            fontRenderer.drawString(graphics, rankingNames[levelOrder[levelIndex]][j], 50, tableY + 40 + 20 * j, 0, fontMain, 9, 17);
            fontRenderer.drawString(graphics, new StringBuffer().append(rankingScores[levelOrder[levelIndex]][j]).toString(), 205, tableY + 40 + 20 * j, 24, fontMain, 9, 17);
          } else {
            if (j > 2) {
              fontRenderer.drawString(graphics, new StringBuffer().append(j + 1).toString(), 35, tableY + 40 + 20 * j, 0, fontAlt, 9, 17);
            }

            fontRenderer.drawString(graphics, rankingNames[levelOrder[levelIndex]][j], 50, tableY + 40 + 20 * j, 0, fontAlt, 9, 17);
            fontRenderer.drawString(graphics, new StringBuffer().append(rankingScores[levelOrder[levelIndex]][j]).toString(), 205, tableY + 40 + 20 * j, 24, fontAlt, 9, 17);
          }
        }
      } else {
        for (j = 0; j < rankingScores[levelOrder[selectIndex]].length; ++j) {
          if (j > 2) {
            fontRenderer.drawString(graphics, new StringBuffer().append(j + 1).toString(), 35, tableY + 40 + 20 * j, 0, fontMain, 9, 17);
          }

          fontRenderer.drawString(graphics, rankingNames[levelOrder[selectIndex]][j], 50, tableY + 40 + 20 * j, 0, fontMain, 9, 17);
          fontRenderer.drawString(graphics, new StringBuffer().append(rankingScores[levelOrder[selectIndex]][j]).toString(), 205, tableY + 40 + 20 * j, 24, fontMain, 9, 17);
        }

        UiUtil.drawArrow(graphics, 10, 160, 0, 16777215);
        UiUtil.drawArrow(graphics, 225, 160, 1, 16777215);
      }

      for (j = 0; j < 3; ++j) {
        drawBlinkIcon(graphics, j, 30, tableY + 37 + 20 * j);
      }
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
  }

  /**
   * Browsing wraps selectIndex over all 14 positions. In record mode key 10 returns to state -20,
   * where recordScore does nothing because sceneReady is already false, so the same result is
   * shown again.
   */
  private void handleKeyRankings(int key) {
    switch (key) {
      case 4:
      case KEY_NUM4:
        if (uiReady && !inRecordMode) {
          if (selectIndex > 0) {
            --selectIndex;
          } else {
            selectIndex = levelOrder.length - 1;
          }

          textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[selectIndex]]);
        }
        break;
      case 6:
      case KEY_NUM6:
        if (uiReady && !inRecordMode) {
          if (selectIndex < levelOrder.length - 1) {
            ++selectIndex;
          } else {
            selectIndex = 0;
          }

          textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[selectIndex]]);
        }
        break;
      case 10:
        if (!inRecordMode) {
          if (uiReady) {
            transitionActive = false;
            uiReady = false;
          }

          return;
        }

        nextState = -20;
    }

  }

  /**
   * Writes the five score and name pairs of one level number, interleaved, to record 3 + levelNo.
   * loadRanking reads the same layout.
   */
  private void saveRanking(int levelNo) {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);

    try {
      for (int j = 0; j < rankingScores[levelNo].length; ++j) {
        dataOut.writeInt(rankingScores[levelNo][j]);
        dataOut.writeUTF(rankingNames[levelNo][j]);
      }

      dataOut.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    saveStore.write(3 + levelNo, byteOut.toByteArray());
  }

  /**
   * A missing record leaves the defaults. A short record stops at the first failing read and keeps
   * the entries read before it.
   */
  private void loadRanking(int levelNo) {
    byte[] rankBytes;
    if ((rankBytes = saveStore.read(3 + levelNo)) != null) {
      DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(rankBytes));

      try {
        for (int j = 0; j < this.rankingScores[levelNo].length; ++j) {
          this.rankingScores[levelNo][j] = dataIn.readInt();
          this.rankingNames[levelNo][j] = dataIn.readUTF();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

  }

  // nine-slice draw: the image holds 3x3 tiles for corners, edges and centre
  private static void drawTiledImage(Graphics graphics, Image image, int x, int y, int w, int h)
   {
    // tile is a third of the image width. Columns and rows are counted with rounding up, so the
    // frame covers w by h even when these are not multiples of tile.
    graphics.setClip(0, 0, 240, 320);
    int tile = image.getWidth() / 3;
    int cols = w / tile;
    int padX;
    // padX is how far the last column falls short of a full tile. When w is a multiple of tile it
    // is 0 and no extra column is added.
    if ((padX = tile - w % tile) == tile) {
      padX = 0;
    } else {
      ++cols;
    }

    int rows = h / tile;
    int padY;
    if ((padY = tile - h % tile) == tile) {
      padY = 0;
    } else {
      ++rows;
    }

    for (int c = 0; c < cols; ++c) {
      for (int r = 0; r < rows; ++r) {
        if (c == 0) {
          if (r == 0) {
            graphics.setClip(x, y, tile, tile);
            graphics.drawImage(image, x, y, 0);
          } else if (r == rows - 1) {
            graphics.setClip(x, y + r * tile, tile, tile);
            // Tiles of the last row and column are pulled back by padY and padX so that the edge
            // ends exactly at y + h and x + w. For w 232 and 10-pixel tiles there are 24 columns
            // and padX is 8. The right edge tile is placed at x + 222 and ends at x + 232.
            graphics.drawImage(image, x, y + r * tile - padY - (tile << 1), 0);
          } else {
            graphics.setClip(x, y + r * tile, tile, tile);
            graphics.drawImage(image, x, y + r * tile - tile, 0);
          }
        } else if (c < cols - 1) {
          if (r == 0) {
            graphics.setClip(x + c * tile, y, tile, tile);
            graphics.drawImage(image, x + c * tile - tile, y, 0);
          } else if (r == rows - 1) {
            graphics.setClip(x + c * tile, y + r * tile, tile, tile);
            graphics.drawImage(image, x + c * tile - tile, y + r * tile - padY - (tile << 1), 0);
          } else {
            graphics.setClip(x + c * tile, y + r * tile, tile, tile);
            graphics.drawImage(image, x + c * tile - tile, y + r * tile - tile, 0);
          }
        } else if (c == cols - 1) {
          if (r == 0) {
            graphics.setClip(x + c * tile, y, tile, tile);
            graphics.drawImage(image, x + c * tile - padX - (tile << 1), y, 0);
          } else if (r == rows - 1) {
            graphics.setClip(x + c * tile, y + r * tile, tile, tile);
            graphics.drawImage(image, x + c * tile - padX - (tile << 1), y + r * tile - padY - (tile << 1), 0);
          } else {
            graphics.setClip(x + c * tile, y + r * tile, tile, tile);
            graphics.drawImage(image, x + c * tile - padX - (tile << 1), y + r * tile - tile, 0);
          }
        }
      }
    }

  }

  /**
   * Init hook of -20. It acts only right after a level (sceneReady): it releases the scene,
   * inserts lastScore into that level's top five, chooses the win or lose presentation and
   * prepares the texts. Re-entering from the rankings finds sceneReady false and keeps the earlier
   * result.
   */
  private void recordScore() {
    if (sceneReady) {
      if (soundEnabled) {
        soundPlayer.stop();
        soundState = 2;
      }

      if (scene != null) {
        scene.release(levelOrder[levelIndex]);
        scene = null;
      }

      sceneReady = false;
      newScore = lastScore;
      newRankIndex = -1;

      int j;
      // The first entry the new score beats is where it goes; ties do not displace. With 6000,
      // 5000, 3000, 2000, 1500 and a score of 3500, j is 2 and the row becomes 6000, 5000, 3500,
      // 3000, 2000.
      for (j = 0; j < rankingScores[levelOrder[levelIndex]].length; ++j) {
        if (newScore > rankingScores[levelOrder[levelIndex]][j]) {
          for (int i = rankingScores[levelOrder[levelIndex]].length - 1; i > j; --i) {
            rankingScores[levelOrder[levelIndex]][i] = rankingScores[levelOrder[levelIndex]][i - 1];
            rankingNames[levelOrder[levelIndex]][i] = rankingNames[levelOrder[levelIndex]][i - 1];
          }

          rankingScores[levelOrder[levelIndex]][j] = this.newScore;
          newRankIndex = j;
          break;
        }
      }

      stateTimer = 0;
      resultCursor = 0;
      // popupX -120 keeps drawResult from drawing a popup. popupY 0 shows the result image
      // immediately.
      if (newRankIndex == -1) {
        resultType = 1;
        resultImage = resources.loadImage("lose");
        popupY = 0;
        popupX = -120;
      } else {
        resultType = 0;
        newRankPos = newRankIndex;
        resultImage = resources.loadImage("win");
        rankingNames[levelOrder[levelIndex]][newRankIndex] = playerName;
        saveRanking(levelOrder[levelIndex]);
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
          dataOut.writeBoolean(hasSavedName);
          dataOut.writeUTF(playerName);
          dataOut.writeInt(unlockedCount);
          dataOut.writeInt(levelIndex);
          dataOut.close();
        } catch (Exception ex) {
          ex.printStackTrace();
        }

        saveStore.write(2, byteOut.toByteArray());
        // Ranks 1-3 also get a two-frame popup per rank. It flickers for 50 frames while the
        // result image waits off screen at popupY 240, then both slide.
        if (newRankPos < 3) {
          popupImage = resources.loadImage(new StringBuffer().append("yaodai").append(newRankPos).toString());
          popupFrame = 0;
          // (240 - half width) >> 1 centres one frame of the popup horizontally.
          popupX = 240 - (popupImage.getWidth() >> 1) >> 1;
          popupY = 240;
          popupTimer = 50;
        } else {
          popupY = 0;
          popupX = -120;
        }
      }

      if (resultType == 0) {
        textBoxSecondary.setText(new StringBuffer().append(StringTable.resultTitles[languageIndex][resultType]).append(newRankIndex + 1).toString());
      } else {
        textBoxSecondary.setText(StringTable.resultTitles[languageIndex][resultType]);
      }

      if (languageIndex == 0) {
        textBoxSecondary.setSize(230, 30);
      } else {
        textBoxSecondary.setSize(200, 30);
      }

      // The unlock message is prepared when the rank is within the threshold for this position,
      // the level is the newest unlocked one, and the score ranked. At position 0 the threshold is
      // 3, so ranks 1..3 qualify.
      if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1) {
        textBoxTertiary.setText(StringTable.unlockMessages[languageIndex][2]);
        if (languageIndex == 0) {
          textBoxTertiary.setSize(230, 30);
        } else {
          textBoxTertiary.setSize(200, 30);
        }
      }

    }
  }

  /**
   * Plays track 2 once for an unranked result and track 1 once for a ranked one. After popupTimer
   * runs out, the result image slides left 32 pixels per frame from popupY 240 to 0, and the popup
   * slides out to -120.
   */
  private int updateResult() {
    if (soundEnabled && soundState != 1) {
      if (newRankIndex == -1) {
        soundPlayer.load(2);
      } else {
        soundPlayer.load(1);
      }

      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(1);
      soundState = 1;
    }

    if (popupTimer > 0) {
      --popupTimer;
      if (frameCounter % 2 == 0) {
        if (popupFrame == 0) {
          popupFrame = 1;
        } else {
          popupFrame = 0;
        }
      }
    } else {
      popupY -= 32;
      if (popupY < 0) {
        popupY = 0;
      }

      popupX -= 32;
      if (popupX < -120) {
        popupX = -120;
      }
    }

    return -1;
  }

  private void clearResult() {
    resultImage = null;
    popupImage = null;
  }

  /**
   * The result image shows once popupY is below 240, and the popup while popupX is above -120. The
   * unlock message blinks with stateTimer cycling 0..10 and shows above 5, while unlockedCount is
   * below 14. A ranked result lists options from index 0 and an unranked one from index 1, with
   * the selected option redrawn on top; for language 1 rows 2, 8 and 7 of the word sheets are
   * used.
   */
  private void drawResult(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    drawScrollBackground(graphics);
    if (popupY < 240) {
      graphics.drawImage(resultImage, 120 + popupY, 115, 17);
    }

    if (popupX > -120) {
      graphics.setClip(popupX, 115, popupImage.getWidth() >> 1, popupImage.getHeight());
      graphics.drawImage(popupImage, popupX - (popupImage.getWidth() >> 1) * popupFrame, 115, 0);
    }

    graphics.setClip(0, 0, 240, 320);
    if (languageIndex == 0) {
      textBoxSecondary.drawPageWithFont(graphics, 5, 40, 16777215, 0, fontMain);
    } else {
      textBoxSecondary.drawPage(graphics, 20, 40, 16777215, 0);
    }

    if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1 && unlockedCount < 14) {
      if (stateTimer < 10) {
        ++stateTimer;
      } else {
        stateTimer = 0;
      }

      if (stateTimer > 5) {
        if (languageIndex == 0) {
          textBoxTertiary.drawPageWithFont(graphics, 5, 60, 16777215, 0, fontMain);
        } else {
          textBoxTertiary.drawPage(graphics, 20, 60, 16777215, 0);
        }
      }
    }

    int i;
    if (languageIndex == 0) {
      for (i = resultType; i < 3; ++i) {
        fontRenderer.drawString(graphics, StringTable.resultOptions[languageIndex][i], 120, 220 + 20 * (i - resultType), 17, fontAlt, 9, 17);
      }

      fontRenderer.drawString(graphics, StringTable.resultOptions[languageIndex][resultCursor + resultType], 120, 220 + 20 * resultCursor, 17, fontMain, 9, 17);
    } else {
      int[] offsets = new int[]{2, 8, 7};

      for (i = resultType; i < 3; ++i) {
        graphics.setClip(240 - word4Image.getWidth() >> 1, 220 + 30 * (i - resultType), word4Image.getWidth(), word4Image.getHeight() / 10);
        graphics.drawImage(word41Image, 240 - word4Image.getWidth() >> 1, 220 + 30 * (i - resultType) - word4Image.getHeight() / 10 * offsets[i], 0);
      }

      graphics.setClip(240 - word4Image.getWidth() >> 1, 220 + 30 * resultCursor, word4Image.getWidth(), word4Image.getHeight() / 10);
      graphics.drawImage(word4Image, 240 - word4Image.getWidth() >> 1, 220 + 30 * resultCursor - word4Image.getHeight() / 10 * offsets[resultType + resultCursor], 0);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, StringTable.softKeys[0], 1);
  }

  /**
   * The chosen option is resultCursor + resultType. 0 opens the rankings in record mode, 1 replays
   * the level (-5), and 2 stops music and goes to the level map (-15). Both of the last two open
   * the next position when the unlock condition holds; the rankings path returns to this screen,
   * so it can still open it later.
   */
  private void handleKeyResult(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (resultCursor > 0) {
          --resultCursor;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (resultCursor < 2 - resultType) {
          ++resultCursor;
        }
        break;
      case 10:
        switch (resultCursor) {
          case 0:
            if (resultType == 1) {
              if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1 && unlockedCount < 14) {
                ++unlockedCount;
              }

              nextState = -5;
            } else {
              inRecordMode = true;
              nextState = -18;
            }
            break;
          case 1:
            if (resultType == 1) {
              if (soundEnabled) {
                soundPlayer.stop();
                soundState = 2;
              }

              if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1 && unlockedCount < 14) {
                ++unlockedCount;
              }

              nextState = -15;
            } else {
              if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1 && unlockedCount < 14) {
                ++unlockedCount;
              }

              nextState = -5;
            }
            break;
          case 2:
            if (soundEnabled) {
              soundPlayer.stop();
              soundState = 2;
            }

            if (newRankIndex + 1 <= levelWinThresholds[levelIndex] && levelIndex == unlockedCount - 1 && newRankIndex != -1 && unlockedCount < 14) {
              ++unlockedCount;
            }

            nextState = -15;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Selecting language 0 here is the default highlight of the title menu.
   */
  private void initTitle() {
    buttonImage = resources.loadImage("aj");
    titleImage = resources.loadImage("word3");
    languageIndex = 0;
  }

  private static int updateTitle() {
    return -1;
  }

  private void releaseTitleImage() {
    titleImage = null;
  }

  /**
   * The title image holds two labels stacked, and each half is drawn through its own clip. The
   * arrow sits next to the label of the current languageIndex.
   */
  private void drawTitle(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setClip(240 - titleImage.getWidth() >> 1, 160 - (titleImage.getHeight() >> 1) - 15, titleImage.getWidth(), titleImage.getHeight() >> 1);
    graphics.drawImage(titleImage, 240 - titleImage.getWidth() >> 1, 160 - (titleImage.getHeight() >> 1) - 15, 0);
    graphics.setClip(240 - titleImage.getWidth() >> 1, 175, titleImage.getWidth(), titleImage.getHeight() >> 1);
    graphics.drawImage(titleImage, 240 - titleImage.getWidth() >> 1, 175 - (titleImage.getHeight() >> 1), 0);
    if (languageIndex == 0) {
      UiUtil.drawArrow(graphics, (240 - titleImage.getWidth() >> 1) - 10, 160 - (titleImage.getHeight() >> 1) - 8, 1, 16777215);
    } else {
      UiUtil.drawArrow(graphics, (240 - titleImage.getWidth() >> 1) - 10, 182, 1, 16777215);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
  }

  /**
   * Key 2 selects language 0 and key 8 language 1. Key 10 starts loading (-3).
   */
  private void handleKeyTitleMenu(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (languageIndex == 1) {
          languageIndex = 0;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (languageIndex == 0) {
          languageIndex = 1;
        }
        break;
      case 10:
        nextState = -3;
        break;
      default:
        break;
    }

  }

  /**
   * Outside a level the NPC shows its greeting, and after a level the text is chosen by
   * scene.outcome. The visible band is 65 + titleY + 5, which is 100 pixels with titleY 30.
   */
  private void initTalk() {
    if (scene == null) {
      textBoxSecondary.setText(StringTable.npcGreeting[languageIndex]);
    } else {
      textBoxSecondary.setText(StringTable.sceneMessages[languageIndex][scene.outcome]);
    }

    if (languageIndex == 0) {
      textBoxSecondary.setSize(170, textBoxSecondary.getTextHeight(languageIndex));
    } else {
      textBoxSecondary.setSize(70, textBoxSecondary.getTextHeight(languageIndex));
    }

    startScroll(textBoxSecondary, 65 + titleY + 5);
    blinkTimer = 20;
    panelX = 240;
    blinkState = 0;
    panelClosing = false;
    isMainFlow = true;
  }

  /**
   * Loops music outside a level and keeps it stopped after one. Closing slides the panel right by
   * 32 per frame and, once it is past 240, goes to the world map (-4). Otherwise it goes to the
   * level map (-15), or to the result (-20) after a level.
   */
  private int updateTalk() {
    if (scene == null) {
      if (soundEnabled && soundState != 1) {
        soundPlayer.load(0);
        soundPlayer.setVolume(soundVolume);
        soundPlayer.play(-1);
        soundState = 1;
      }
    } else if (soundEnabled && soundState != 0) {
      soundPlayer.stop();
      soundState = 0;
    }

    if (panelClosing) {
      panelX += 32;
      if (panelX > 240) {
        if (isMainFlow) {
          nextState = -4;
        } else if (scene == null) {
          nextState = -15;
        } else {
          nextState = -20;
        }
      }
    } else if (panelX > 0) {
      panelX -= 32;
    } else {
      panelX = 0;
      // While blinkTimer runs, the NPC frame toggles every third frame and blinkTimer drops once
      // per toggle. Afterwards the frame stays 0, and on every 20th frame a new run of
      // (UiUtil.randomInt(3) + 1) * 10 toggles begins.
      if (blinkTimer > 0) {
        if (frameCounter % 3 == 0) {
          if (blinkState == 0) {
            blinkState = 1;
          } else {
            blinkState = 0;
          }

          --blinkTimer;
        }
      } else {
        blinkState = 0;
        if (frameCounter % 20 == 0) {
          blinkTimer = (UiUtil.randomInt(3) + 1) * 10;
        }
      }
    }

    updateScroll(textBoxSecondary);
    return -1;
  }

  /**
   * Advances bgScroll one pixel per paint and wraps after one stripe width. Drawing the stripe
   * twice, one width apart and shifted by bgScroll, keeps the bottom band covered.
   */
  private void drawScrollBackground(Graphics graphics) {
    if (bgScroll < bgStripe.getWidth()) {
      ++bgScroll;
    } else {
      bgScroll = 0;
    }

    graphics.drawImage(bgTile, 0, 0, 0);

    for (int i = 0; i < 2; ++i) {
      graphics.drawImage(bgStripe, bgStripe.getWidth() * i - bgScroll, 320 - bgStripe.getHeight(), 0);
    }

  }

  /**
   * With titleY 30 the panel starts at y 190 and is 232 by 113. The NPC stands on top of it, at y
   * 190 minus its height.
   */
  private void drawTalk(Graphics graphics) {
    int baseY = 220 - titleY;
    int npcY = baseY - npcImage.getHeight();
    graphics.setClip(0, 0, 240, 320);
    if (scene == null) {
      drawScrollBackground(graphics);
    } else {
      scene.paintBackground(levelOrder[levelIndex], graphics);
    }

    drawTiledImage(graphics, talkImage, 4 + panelX, baseY, 232, 78 + titleY + 5);
    if (panelX == 0) {
      if (languageIndex == 0) {
        drawScrollBox(graphics, textBoxSecondary, 39, baseY + 5, 226, baseY + 7, 4, baseY, baseY + 60 + titleY);
      } else {
        drawScrollBox(graphics, textBoxSecondary, 82, baseY + 5, 226, baseY + 7, 4, baseY, baseY + 60 + titleY);
      }
    }

    // npcImage holds two frames side by side. blinkState shifts the image by half its width under
    // a half-width clip, and panelX slides the NPC out to the left while the panel moves right.
    graphics.setClip(4 - panelX, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
    graphics.drawImage(npcImage, 4 - panelX - blinkState * (npcImage.getWidth() >> 1), npcY, 0);
    UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
    if (scene == null) {
      UiUtil.drawSoftKey(graphics, buttonImage, "返回", 2);
    }

  }

  /**
   * Scroll keys work only when the text can scroll and the panel is at rest. Key 3, outside a
   * level only, closes toward the world map. Key 10 closes toward the level map, or toward the
   * result after a level.
   */
  private void handleKeyTalk(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (panelX == 0 && !panelClosing && scrollStart > 0 && scrollStart < scrollRange) {
          scrollDown = true;
        }
        break;
      case 3:
        if (scene == null) {
          if (panelX == 0 && !panelClosing) {
            panelClosing = true;
          }
        }
        break;
      case 8:
      case KEY_NUM8:
        if (panelX == 0 && !panelClosing && scrollStart > 0 && scrollStart < scrollRange) {
          scrollUp = true;
        }
        break;
      case 10:
        if (panelX == 0 && !panelClosing) {
          panelClosing = true;
          isMainFlow = false;
        }
    }

  }

  private void handleKeyTalkRelease(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        scrollDown = false;
        break;
      case 8:
      case KEY_NUM8:
        scrollUp = false;
        break;
      default:
        break;
    }

  }

  /**
   * A "/n" is appended to the intro text of the newest unlocked position, and of any beyond it,
   * except position 13.
   */
  private void initLevelInfo() {
    if (languageIndex == 0) {
      textBoxMain.setText(StringTable.levelNames[languageIndex][levelOrder[levelIndex]]);
      textBoxMain.setSize(240, 32);
    }

    if (levelIndex >= unlockedCount - 1 && levelIndex != 13) {
      textBoxSecondary.setText(new StringBuffer().append(StringTable.levelIntros[languageIndex][levelOrder[levelIndex]]).append("/n").toString());
    } else {
      textBoxSecondary.setText(StringTable.levelIntros[languageIndex][levelOrder[levelIndex]]);
    }

    if (languageIndex == 0) {
      textBoxSecondary.setSize(170, textBoxSecondary.getTextHeight(languageIndex));
    } else {
      textBoxSecondary.setSize(70, textBoxSecondary.getTextHeight(languageIndex));
    }

    // The visible band is 65 + titleY, 95 pixels with titleY 30, which is five less than on the
    // talk screen.
    startScroll(textBoxSecondary, 65 + titleY);
    blinkTimer = 20;
    panelX = 240;
    blinkState = 0;
    panelClosing = false;
    isMainFlow = true;
  }

  /**
   * Panel slides in and out like updateTalk, with different exits.
   */
  private int updateLevelInfo() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    if (panelClosing) {
      panelX += 32;
      if (panelX > 240) {
        // Outside a level, key 3 leads back to the level map, and key 10 starts the level or, for
        // level number 13, goes first to the check screen -25. Over an active level, closing
        // always returns to it.
        if (!sceneReady) {
          if (isMainFlow) {
            nextState = -15;
          } else if (levelOrder[levelIndex] == 13) {
            nextState = -25;
          } else {
            nextState = -5;
          }
        } else {
          nextState = -5;
        }
      }
    } else if (panelX > 0) {
      panelX -= 32;
    } else {
      panelX = 0;
      if (blinkTimer > 0) {
        if (frameCounter % 3 == 0) {
          if (blinkState == 0) {
            blinkState = 1;
          } else {
            blinkState = 0;
          }

          --blinkTimer;
        }
      } else {
        blinkState = 0;
        if (frameCounter % 20 == 0) {
          blinkTimer = (UiUtil.randomInt(3) + 1) * 10;
        }
      }
    }

    updateScroll(textBoxSecondary);
    return -1;
  }

  /**
   * The top-five table of the level slides in from above with the panel: every row is offset
   * vertically by -panelX.
   */
  private void drawLevelInfo(Graphics graphics) {
    int baseY = 220 - titleY;
    int npcY = baseY - npcImage.getHeight();
    drawScrollBackground(graphics);
    for (int i = 0; i < 5; ++i) {
      if (i < 3) {
        drawBlinkIcon(graphics, i, 107, 59 + 24 * i - panelX);
      } else {
        fontRenderer.drawString(graphics, new StringBuffer().append(i + 1).toString(), 107, 62 + 24 * i - panelX, 0, fontMain, 9, 17);
      }

      fontRenderer.drawString(graphics, rankingNames[levelOrder[levelIndex]][i], 127, 62 + 24 * i - panelX, 0, fontMain, 9, 17);
      fontRenderer.drawString(graphics, new StringBuffer().append(rankingScores[levelOrder[levelIndex]][i]).toString(), 207, 62 + 24 * i - panelX, 24, fontMain, 9, 17);
    }

    drawTiledImage(graphics, talkImage, 4 + panelX, baseY, 232, 78 + titleY);
    if (panelX == 0) {
      if (languageIndex == 0) {
        drawScrollBox(graphics, textBoxSecondary, 34, baseY + 5, 226, baseY + 7, 4, baseY, baseY + 60 + titleY);
      } else {
        drawScrollBox(graphics, textBoxSecondary, 82, baseY + 5, 226, baseY + 7, 4, baseY, baseY + 60 + titleY);
      }
    }

    graphics.setClip(4 - panelX, npcY, npcImage.getWidth() >> 1, npcImage.getHeight());
    graphics.drawImage(npcImage, 4 - panelX - blinkState * (npcImage.getWidth() >> 1), npcY, 0);
    graphics.setClip(0, 0, 240, 320);
    if (languageIndex == 0) {
      textBoxMain.drawPageWithFont(graphics, 0, 23 - panelX, 0, 0, fontMain);
    } else {
      if (word6Image == null) {
        word6Image = resources.loadImage("word6");
      }

      graphics.setClip(240 - word6Image.getWidth() >> 1, 31 - panelX, word6Image.getWidth(), word6Image.getHeight() / 14);
      graphics.drawImage(word6Image, 240 - word6Image.getWidth() >> 1, 31 - panelX - levelOrder[levelIndex] * word6Image.getHeight() / 14, 0);
    }

    if (levelIndex < unlockedCount) {
      UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
    } else {
      UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
      graphics.setColor(255, 0, 0);
      graphics.drawString("0键  开启正版", 80, 300, 0);
    }

    if (!sceneReady) {
      UiUtil.drawSoftKey(graphics, buttonImage, "返回", 2);
    }
  }

  /**
   * Key 10 swaps in the word44 and word411 sheets before it decides. An unlocked position starts
   * closing toward the level, and a locked one goes to state 188. KEY_NUM0 opens activation while
   * not all 14 positions are open. Key 3 works only outside a level.
   */
  private void handleKeyLevelInfo(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (panelX == 0 && !panelClosing && scrollStart > 0 && scrollStart < scrollRange) {
          scrollDown = true;
          return;
        }
        break;
      case 3:
        if (!sceneReady && panelX == 0 && !panelClosing) {
          panelClosing = true;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (panelX == 0 && !panelClosing && scrollStart > 0 && scrollStart < scrollRange) {
          scrollUp = true;
          return;
        }
        break;
      case 10:
        word4Image = resources.loadImage("word44");
        word41Image = resources.loadImage("word411");
        if (levelIndex < unlockedCount) {
          if (panelX == 0 && !panelClosing) {
            panelClosing = true;
            isMainFlow = false;
            return;
          }
          break;
        }
        // locked level: ask for activation
        nextState = 188;
        return;
      case KEY_NUM0:
        if (unlockedCount != 14) {
          prepareDialog();
          nextState = 110;
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Releasing a key clears the matching scroll flag, so scrolling lasts only while the key is
   * held.
   */
  private void handleKeyLevelInfoRelease(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        scrollDown = false;
        break;
      case 8:
      case KEY_NUM8:
        scrollUp = false;
        return;
      default:
        break;
    }
  }

  /**
   * confirmChoice starts false, which highlights the second label.
   */
  private void initNewGame() {
    confirmChoice = false;
    textBoxSecondary.setText(StringTable.newGamePrompt[languageIndex]);
    if (languageIndex == 0) {
      textBoxSecondary.setSize(160, 48);
    } else {
      textBoxSecondary.setSize(100, 48);
    }

  }

  private int updateNewGame() {
    if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    return -1;
  }

  private void drawNewGame(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(1971015);
    graphics.fillRect(0, 0, 240, 320);
    drawScrollBackground(graphics);
    graphics.setClip(0, 0, 240, 320);
    if (languageIndex == 0) {
      textBoxSecondary.drawPageWithFont(graphics, 40, 100, 16777215, 0, fontMain);
    } else {
      textBoxSecondary.drawPage(graphics, 70, 100, 16777215, 0);
    }

    if (!confirmChoice) {
      if (languageIndex == 0) {
        fontRenderer.drawString(graphics, StringTable.yesLabel[languageIndex], 120, 170, 17, fontAlt, 9, 17);
        fontRenderer.drawString(graphics, StringTable.noLabel[languageIndex], 120, 200, 17, fontMain, 9, 17);
      } else {
        graphics.setColor(7829367);
        graphics.drawString(StringTable.yesLabel[languageIndex], 120, 170, 17);
        graphics.setColor(16777215);
        graphics.drawString(StringTable.noLabel[languageIndex], 120, 200, 17);
      }
    } else if (languageIndex == 0) {
      fontRenderer.drawString(graphics, StringTable.yesLabel[languageIndex], 120, 170, 17, fontMain, 9, 17);
      fontRenderer.drawString(graphics, StringTable.noLabel[languageIndex], 120, 200, 17, fontAlt, 9, 17);
    } else {
      graphics.setColor(16777215);
      graphics.drawString(StringTable.yesLabel[languageIndex], 120, 170, 17);
      graphics.setColor(7829367);
      graphics.drawString(StringTable.noLabel[languageIndex], 120, 200, 17);
    }

    UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
  }

  /**
   * confirmChoice true highlights the first label. Key 10 with it set starts a new name entry
   * (-17), first setting proVersion when all 14 levels are open so that the new progress keeps
   * them. Otherwise it returns to the world map.
   */
  private void handleKeyNewGame(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (!confirmChoice) {
          confirmChoice = true;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (confirmChoice) {
          confirmChoice = false;
        }
        break;
      case 10:
        if (confirmChoice) {
          if (unlockedCount == 14) {
            proVersion = true;
          }

          nextState = -17;
        } else {
          nextState = -4;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Record 17 decides whether the chooser appears. If it is missing, updateCheck goes straight
   * into the level.
   */
  private void initCheck() {
    startOver = false;
    hasSave = true;
    if (saveStore.read(17) == null) {
      hasSave = false;
      startOver = true;
    }
  }

  private int updateCheck() {
    if (!hasSave) {
      nextState = -5;
    } else if (soundEnabled && soundState != 1) {
      soundPlayer.load(0);
      soundPlayer.setVolume(soundVolume);
      soundPlayer.play(-1);
      soundState = 1;
    }

    return -1;
  }

  private void drawCheck(Graphics graphics) {
    if (hasSave) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(1971015);
      graphics.fillRect(0, 0, 240, 320);
      drawScrollBackground(graphics);
      if (!startOver) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(frameImage, 0, 131, 0);
        if (languageIndex == 0) {
          fontRenderer.drawString(graphics, StringTable.checkOptions[languageIndex][1], 120, 170, 17, fontAltLight, 13, 23);
          fontRenderer.drawString(graphics, StringTable.checkOptions[languageIndex][0], 120, 130, 17, fontLight, 13, 23);
        } else {
          graphics.setColor(7829367);
          graphics.drawString(StringTable.checkOptions[languageIndex][1], 120, 170, 17);
          graphics.setColor(16777215);
          graphics.drawString(StringTable.checkOptions[languageIndex][0], 120, 130, 17);
        }
      } else {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(frameImage, 0, 171, 0);
        if (languageIndex == 0) {
          fontRenderer.drawString(graphics, StringTable.checkOptions[languageIndex][1], 120, 170, 17, fontLight, 13, 23);
          fontRenderer.drawString(graphics, StringTable.checkOptions[languageIndex][0], 120, 130, 17, fontAltLight, 13, 23);
        } else {
          graphics.setColor(16777215);
          graphics.drawString(StringTable.checkOptions[languageIndex][1], 120, 170, 17);
          graphics.setColor(7829367);
          graphics.drawString(StringTable.checkOptions[languageIndex][0], 120, 130, 17);
        }
      }

      UiUtil.drawSoftKey(graphics, buttonImage, "确定", 1);
    }
  }

  /**
   * Keys 2 and 8 move the highlight between the two options. Key 10 enters the level (-5) with
   * either option, since startOver only changes the highlight here.
   */
  private void handleKeyCheck(int key) {
    switch (key) {
      case 2:
      case KEY_NUM2:
        if (hasSave && startOver) {
          startOver = false;
        }
        break;
      case 8:
      case KEY_NUM8:
        if (hasSave && !startOver) {
          startOver = true;
        }
        break;
      case 10:
        if (hasSave) {
          nextState = -5;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Draws the frame image centred vertically, plus count copies stacked above it (bottom-anchored,
   * anchor 36) and below it (top-anchored, anchor 20). count 3 gives the centre row and three rows
   * on each side.
   */
  private void drawStripes(Graphics graphics, int count) {
    graphics.setClip(0, 0, 240, 320);
    graphics.drawImage(frameImage, 0, 320 - frameImage.getHeight() >> 1, 0);

    for (int i = 0; i < count; ++i) {
      graphics.drawImage(frameImage, 0, (320 - frameImage.getHeight() >> 1) - i * frameImage.getHeight(), 36);
      graphics.drawImage(frameImage, 0, (320 - frameImage.getHeight() >> 1) + (i + 1) * frameImage.getHeight(), 20);
    }

  }

  /**
   * Advances one step per paint, toward 3 when opening and toward 0 when closing. Screens
   * therefore open and close in three painted frames.
   */
  private void drawFadeTransition(Graphics graphics, boolean opening) {
    if (opening) {
      if (transitionStep < 3) {
        ++transitionStep;
      } else {
        uiReady = true;
      }
    } else if (transitionStep > 0) {
      --transitionStep;
    }

    drawStripes(graphics, transitionStep);
  }

  /**
   * sparkleImage is a 3 by 3 sheet: row selects the rank (0..2) and sparkleFrames[row] selects the
   * column, which advances on even frames.
   */
  private void drawBlinkIcon(Graphics graphics, int row, int x, int y) {
    if (frameCounter % 2 == 0) {
      if (sparkleFrames[row] < 2) {
        ++sparkleFrames[row];
      } else {
        sparkleFrames[row] = 0;
      }
    }

    graphics.setClip(x, y, sparkleImage.getWidth() / 3, sparkleImage.getHeight() / 3);
    graphics.drawImage(sparkleImage, x - sparkleImage.getWidth() / 3 * sparkleFrames[row], y - sparkleImage.getHeight() / 3 * row, 0);
  }

  /**
   * Set during paint to -5 or -15. Activation and the thanks screen use it to decide where to
   * return.
   */
  public int lastNextState = 0;

  /**
   * When set, drawLevelMap and name input keep all 14 levels unlocked.
   */
  public boolean proVersion = false;

  static {
    // Each level number from 0 to 13 appears once. Position 0 plays level 9 and position 13 plays
    // level 13.
    levelOrder = new int[]{9, 12, 5, 7, 4, 11, 1, 8, 3, 0, 10, 2, 6, 13};
    // Indexed by position. Position 0 needs a top-3 rank to open position 1. Position 13 has 0,
    // and since rank + 1 is at least 1, its condition never holds.
    levelWinThresholds = new int[]{3, 5, 4, 5, 4, 5, 3, 4, 3, 4, 5, 3, 3, 0};
    frameCount = 0;
    unlockStage = 0;
    // Default activation text. prepareDialog replaces it once one or two activations are done.
    dialogMessage = "14款独立游戏超值大集/n合！截拳道、太极、轻/n功、梯云纵，招招感悟/n中国武术奥秘！/n/n激活可永久享受游戏！";
    thanksText = "[由mk激活分享]/n谢谢您的支持！";
    unlockText = "想要体验全部14个精/n彩绝伦的功夫游戏/n吗？请开启正版！";
  }
}
