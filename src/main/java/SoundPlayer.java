import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks through MMAPI: 0 the music, 1 the win jingle, 2 the lose jingle.
 * Every media failure is swallowed, so a phone without sound keeps the game going.
 */
public final class SoundPlayer {
  private static final String[] trackFiles = {"/music.mid", "/win.mid", "/lose.mid"};
  private Player player;

  /**
   * Closes the old player and prepares one for the track.
   */
  public void load(int track) {
    if (player != null) {
      player.close();
      player = null;
    }

    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(trackFiles[track]), "audio/midi");
      player.realize();
      player.prefetch();
    } catch (Exception ex) {
      player = null;
    }
  }

  /**
   * Starts the loaded track. loops -1 repeats it forever, 1 plays it once.
   */
  public void play(int loops) {
    if (player == null) {
      return;
    }

    try {
      player.stop();
      player.setLoopCount(loops);
      player.start();
    } catch (Exception ex) {
    }
  }

  public void stop() {
    if (player == null) {
      return;
    }

    try {
      player.stop();
    } catch (Exception ex) {
    }
  }

  /**
   * Sets the volume from the game's level 0..10, which MMAPI takes as 0..100.
   */
  public void setVolume(int level) {
    if (player == null) {
      return;
    }

    try {
      VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
      if (control != null) {
        control.setLevel(level * 10);
      }
    } catch (Exception ex) {
    }
  }
}
