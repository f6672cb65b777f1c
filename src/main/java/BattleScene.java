import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A level's fight (GameCanvas state -5): the player against one master, or three in a row on the
 * last level (id 13). The opponent waits, winds up a high or a low attack, strikes and then stays
 * open for a few frames. Every timer counts update calls, one a frame.
 */
public final class BattleScene {
  private static final int WAIT_FRAMES = 8;
  private static final int OPEN_FRAMES = 6;
  private static final int STUN_FRAMES = 10;
  private static final int FIGHT_FRAMES = 600;
  private static final int PLAYER_HEALTH = 3;
  // Opponent phases. OVER means the fight has ended and update keeps returning -22.
  private static final int WAIT = 0;
  private static final int WINDUP = 1;
  private static final int OPEN = 2;
  private static final int OVER = 3;
  // Short words shown after an exchange, by messageType: block, hurt, hit, parried.
  private static final String[] MESSAGES = {"", "格挡!", "受伤!", "击中!", "被化解"};
  // Colour of each of the last level's three masters; other levels use the first.
  private static final int[] MASTER_COLORS = {2105376, 8396832, 2113664};
  private static final int PLAYER_X = 80;
  private static final int MASTER_X = 160;
  private static final int GROUND_Y = 240;

  private GameCanvas canvas;
  /**
   * How the fight ended: 0 won, 1 lost, 2 time up. GameCanvas picks the -22 message by it.
   */
  public int outcome;
  private boolean prepared;
  /**
   * Masters already beaten on the last level (0..2), as kept in record 17.
   */
  private int bout;
  private int score;
  private int playerHealth;
  private int masterHealth;
  private int timeLeft;
  private int phase;
  private int phaseTimer;
  private int attackCount;
  private boolean attackHigh;
  /**
   * 0 no guard, 1 high (up held), 2 low (down held).
   */
  private int guard;
  private int stunTimer;
  private int messageType;
  private int messageTimer;

  public BattleScene(GameCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Sets the fight up once; GameCanvas calls it again every frame while -5 is the target. The
   * last level resumes its bout and score from record 17 unless the player chose to start over.
   */
  public void prepare(int level) {
    if (prepared) {
      return;
    }

    prepared = true;
    outcome = 0;
    bout = 0;
    score = 0;
    byte[] saveBytes;
    if (level == 13 && !canvas.startOver && (saveBytes = GameCanvas.saveStore.read(17)) != null) {
      DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(saveBytes));
      try {
        bout = dataIn.readInt();
        score = dataIn.readInt();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    startBout(level);
  }

  /**
   * Full health on both sides, a fresh clock and the opponent waiting; the score is kept.
   */
  private void startBout(int level) {
    playerHealth = PLAYER_HEALTH;
    masterHealth = LevelData.battleHealth[level];
    timeLeft = FIGHT_FRAMES;
    phase = WAIT;
    phaseTimer = WAIT_FRAMES;
    attackCount = 0;
    guard = 0;
    stunTimer = 0;
    messageTimer = 0;
  }

  /**
   * One frame of the fight. Returns -1 while it goes on, -22 when it has ended, and 110 when the
   * trial's 450 frames of play are used up.
   */
  public int update(int level) {
    if (phase == OVER) {
      return -22;
    }

    if (canvas.unlockedCount != 14 && !canvas.proVersion) {
      ++canvas.scoreCount;
      if (canvas.scoreCount >= 450) {
        // Not ready: leaving -5 releases this scene, and the activation dialog opens.
        GameCanvas.sceneReady = false;
        canvas.prepareDialog();
        return 110;
      }
    }

    // The winning hit lands in keyPressed, before this frame's update.
    if (masterHealth <= 0) {
      return winBout(level);
    }

    if (--timeLeft <= 0) {
      return finish(2);
    }

    if (stunTimer > 0) {
      --stunTimer;
    }

    if (messageTimer > 0) {
      --messageTimer;
    }

    switch (phase) {
      case WAIT:
        if (--phaseTimer <= 0) {
          // Attack n takes its side from bit n (mod 8) of the level's pattern.
          attackHigh = (LevelData.battlePatterns[level] >> (attackCount & 7) & 1) == 1;
          ++attackCount;
          phase = WINDUP;
          phaseTimer = LevelData.battleWindup[level];
        }
        break;
      case WINDUP:
        if (--phaseTimer <= 0) {
          if (guard == (attackHigh ? 1 : 2)) {
            score += LevelData.battlePoints[level] / 2;
            showMessage(1);
          } else {
            --playerHealth;
            showMessage(2);
          }

          phase = OPEN;
          phaseTimer = OPEN_FRAMES;
        }
        break;
      default:
        if (--phaseTimer <= 0) {
          phase = WAIT;
          phaseTimer = WAIT_FRAMES;
        }
    }

    if (playerHealth <= 0) {
      return finish(1);
    }

    return -1;
  }

  /**
   * The opponent has fallen: adds the bonus for time and health left. On the last level the first
   * two bouts save record 17 and bring on the next master; the third resets record 17 to (0, 0).
   */
  private int winBout(int level) {
    score += timeLeft * playerHealth * LevelData.battlePoints[level] / 24;
    if (level == 13) {
      if (bout < 2) {
        ++bout;
        writeSave(bout, score);
        startBout(level);
        return -1;
      }

      writeSave(0, 0);
    }

    outcome = 0;
    GameCanvas.lastScore = score;
    phase = OVER;
    return -22;
  }

  /**
   * Ends the fight lost (1) or out of time (2). The score is 0, so it never enters the top five.
   */
  private int finish(int result) {
    outcome = result;
    GameCanvas.lastScore = 0;
    phase = OVER;
    return -22;
  }

  /**
   * Record 17: the masters beaten so far and the score reached.
   */
  private static void writeSave(int boutsWon, int points) {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(byteOut);
    try {
      dataOut.writeInt(boutsWon);
      dataOut.writeInt(points);
      dataOut.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    GameCanvas.saveStore.write(17, byteOut.toByteArray());
  }

  private void showMessage(int type) {
    messageType = type;
    messageTimer = 8;
  }

  /**
   * Up and down raise a guard, strike hits an open opponent (else it is parried and the player
   * must wait), back pauses the fight where it stands.
   */
  public void keyPressed(int level, int key) {
    if (phase == OVER) {
      return;
    }

    switch (key) {
      case 2:
      case Canvas.KEY_NUM2:
        guard = 1;
        break;
      case 8:
      case Canvas.KEY_NUM8:
        guard = 2;
        break;
      case 10:
      case Canvas.KEY_NUM5:
        if (stunTimer > 0) {
          break;
        }

        if (phase == OPEN) {
          --masterHealth;
          score += LevelData.battlePoints[level];
          showMessage(3);
          phase = WAIT;
          phaseTimer = WAIT_FRAMES;
        } else {
          stunTimer = STUN_FRAMES;
          showMessage(4);
        }
        break;
      case 3:
        // The guard key's release would reach the pause menu, not this scene.
        guard = 0;
        canvas.pendingInit = true;
        GameCanvas.nextState = -13;
        break;
      default:
        break;
    }
  }

  /**
   * Releasing the key of the guard held drops it.
   */
  public void keyReleased(int level, int key) {
    if ((key == 2 || key == Canvas.KEY_NUM2) && guard == 1 || (key == 8 || key == Canvas.KEY_NUM8) && guard == 2) {
      guard = 0;
    }
  }

  /**
   * The level's backdrop alone: its colour and a ground at half that brightness.
   */
  public void paintBackground(int level, Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    // halves each colour channel
    graphics.setColor(LevelData.battleColors[level] >> 1 & 8355711);
    graphics.fillRect(0, GROUND_Y, 240, 320 - GROUND_Y);
    // The light sky colour last: the quit prompt draws its text in the colour left set.
    graphics.setColor(LevelData.battleColors[level]);
    graphics.fillRect(0, 0, 240, GROUND_Y);
  }

  /**
   * Backdrop, both fighters, health, time, score and the attack cue.
   */
  public void paint(int level, Graphics graphics) {
    paintBackground(level, graphics);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // Player: arm up or down with a guard, stretched out just after a strike.
    if (messageTimer > 4 && messageType >= 3) {
      drawFighter(graphics, PLAYER_X, 1, 15790320, PLAYER_X + 60, 170);
    } else if (guard == 1) {
      drawFighter(graphics, PLAYER_X, 1, 15790320, PLAYER_X + 20, 142);
    } else if (guard == 2) {
      drawFighter(graphics, PLAYER_X, 1, 15790320, PLAYER_X + 20, 218);
    } else {
      drawFighter(graphics, PLAYER_X, 1, 15790320, PLAYER_X + 12, 196);
    }

    int color = MASTER_COLORS[level == 13 ? bout : 0];
    int attackY = attackHigh ? 150 : 222;
    if (phase == WINDUP) {
      drawFighter(graphics, MASTER_X, -1, color, MASTER_X + 22, attackY - 10);
      graphics.setColor(16711680);
      graphics.drawString(attackHigh ? "上盘!" : "下盘!", MASTER_X, 110, 17);
    } else if (phase == OPEN && phaseTimer > OPEN_FRAMES - 2) {
      drawFighter(graphics, MASTER_X, -1, color, MASTER_X - 62, attackY);
    } else if (phase == OPEN) {
      drawFighter(graphics, MASTER_X + 6, -1, color, MASTER_X + 20, 205);
      graphics.setColor(16776960);
      graphics.drawString("破绽", MASTER_X, 110, 17);
    } else {
      drawFighter(graphics, MASTER_X, -1, color, MASTER_X - 18, 180);
    }

    // Health: squares filled for what is left.
    graphics.setColor(16777215);
    graphics.drawString("我方", 4, 4, 20);
    graphics.drawString("对手", 236, 4, 24);
    int i;
    for (i = 0; i < PLAYER_HEALTH; ++i) {
      graphics.setColor(16711680);
      if (i < playerHealth) {
        graphics.fillRect(4 + 12 * i, 24, 10, 10);
      } else {
        graphics.drawRect(4 + 12 * i, 24, 9, 9);
      }
    }

    for (i = 0; i < LevelData.battleHealth[level]; ++i) {
      if (i < masterHealth) {
        graphics.fillRect(226 - 12 * i, 24, 10, 10);
      } else {
        graphics.drawRect(226 - 12 * i, 24, 9, 9);
      }
    }

    graphics.setColor(16777215);
    // about 14 frames a second
    graphics.drawString(new StringBuffer().append("时间 ").append((timeLeft + 13) / 14).toString(), 120, 4, 17);
    graphics.drawString(new StringBuffer().append("得分 ").append(score).toString(), 120, 40, 17);
    if (level == 13) {
      graphics.drawString(new StringBuffer().append("第").append(bout + 1).append("战").toString(), 120, 60, 17);
    }

    if (messageTimer > 0) {
      graphics.drawString(MESSAGES[messageType], 120, 270, 17);
    }
  }

  /**
   * A stick fighter standing on the ground at x, facing right (1) or left (-1), with the front
   * arm reaching from the shoulder to (handX, handY).
   */
  private static void drawFighter(Graphics graphics, int x, int facing, int color, int handX, int handY) {
    graphics.setColor(color);
    graphics.fillArc(x - 10, 138, 20, 20, 0, 360);
    graphics.fillRect(x - 6, 160, 12, 42);
    graphics.fillRect(x - 9, 202, 6, GROUND_Y - 202);
    graphics.fillRect(x + 3, 202, 6, GROUND_Y - 202);
    // back arm resting behind the body
    graphics.fillRect(x - facing * 10 - 2, 166, 4, 28);
    for (int i = -1; i <= 1; ++i) {
      graphics.drawLine(x + facing * 4, 168 + i, handX, handY + i);
    }

    graphics.fillRect(handX - 3, handY - 3, 7, 7);
  }

  /**
   * Drops what prepare set up, so that a later prepare starts over.
   */
  public void release(int level) {
    prepared = false;
    phase = OVER;
  }
}
