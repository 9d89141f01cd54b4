import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound manager: one MIDI player per slot, made from a resource chunk,
 * played only while sound is enabled. It registers itself as the canvas's
 * sound, so that the game loop's pause and exit reach it. Where MMAPI refuses
 * (no sound device), that sound stays silent and the game goes on.
 */
public final class GameScene {
    private final Player[] players;
    private boolean enabled;

    public GameScene(GameCanvas2 host, int slots) {
        players = new Player[slots];
        host.sound = this;
    }

    public final void setEnabled(boolean on) {
        // Switching on restarts nothing. Switching off stops the players but keeps them loaded.
        enabled = on;
        if (!on) {
            pause();
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Any player already in the slot is closed first. Resource -1 leaves the slot empty.
     */
    public final void load(int slot, int resourceId, int loopCount, int unused) {
        unload(slot);
        if (resourceId == -1) {
            return;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(SpriteBank.loadBytes(resourceId)), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            players[slot] = player;
        } catch (Exception e) {
            // A partly built player is closed and the slot left empty, so play() skips it.
            if (player != null) {
                player.close();
            }
            players[slot] = null;
        }
    }

    public final void play(int slot) {
        // Does nothing while sound is off or the slot is empty. Errors from start() are ignored.
        if (enabled && players[slot] != null) {
            try {
                players[slot].start();
            } catch (Exception e) {
            }
        }
    }

    public final void unload(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    /** Stops whatever plays, leaving the switch as it is. */
    public final void pause() {
        for (int i = 0; i < players.length; i++) {
            // Only started players are stopped.
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Called every frame by the game loop; the players run on their own. */
    public final void run() {
    }

    public final void destroy() {
        for (int i = 0; i < players.length; i++) {
            unload(i);
        }
    }
}
