package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loops one music track at a time: 0 is the menu, 1 the city. volume runs 0..100 in steps of 20.
 */
public final class SoundManager {
    public int volume;
    /**
     * The last track started; kept after stopMusic so the settings can start it again.
     */
    public int musicId;
    private Player player;

    public final void playMusic(int id) {
        // Closing the old player first means at most one track ever plays.
        stopMusic();
        musicId = id;
        // Without an audio device no player can be made; the game then goes on silently.
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + id + ".mid"), "audio/midi");
            // -1 loops the track until it is stopped.
            player.setLoopCount(-1);
            // Controls are only available on a realized player, so realize must come before
            // applyVolume.
            player.realize();
            applyVolume();
            player.start();
        } catch (Exception e) {
            System.out.println("Play Music ERR!");
            player = null;
        }
    }

    public final void stopMusic() {
        if (player != null) {
            try {
                // A failed stop is ignored so that close still frees the player.
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public final void applyVolume() {
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // Without a volume control the track plays at the device's own level.
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }
}
