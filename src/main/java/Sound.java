import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The background music, played through an MMAPI Player. /music/bg.mid is a placeholder of
 * silence.
 */
public class Sound {
    private Player player = null;
    int volume = GameConfig.defaultVolume;

    public void setVolume(int level) {
        volume = level;
        if (player != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    // Mode 1 plays the music loopCount times, -1 meaning for ever; mode -1 stops it.
    public void setMode(byte mode, int loopCount) {
        UiKit.soundEnabled = mode == 1;
        stop();
        if (mode == 1) {
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream("/music/bg.mid"), "audio/midi");
                player.realize();
                player.setLoopCount(loopCount);
                setVolume(volume);
                player.start();
            } catch (Exception e) {
                // Without a sound device the music stays silent; the settings still stand.
                player = null;
            }
        }
    }

    // Stops the music and leaves soundEnabled as it is.
    void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
