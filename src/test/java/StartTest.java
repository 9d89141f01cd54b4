/*
 * Starts the MIDlet through MicroEmulator's MIDletBridge and drives it from the test thread while
 * the game runs on its own thread. Each step waits for the language list (lastAction 14), then the
 * sound question (lastAction 0). The menu tune must stop on pauseApp and start again on startApp.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator runs it: its own game thread, paused and resumed as the window is hidden and shown. */
public class StartTest {
    @Test
    public void theMidletStartsItsGameThreadAndTheMenuTuneFollowsTheWindow() throws Exception {
        Host.start();
        MIDletAccess host = MIDletBridge.getMIDletAccess(new GameMIDlet());
        host.startApp();
        assertNotNull(GameCanvas2.instance);
        assertTrue("the language list is open", waitFor(() -> ItemSelector.lastAction == 14 && GameCanvas2.state == 5
                && !GameCanvas2.instance.sliding));
        assertNotNull(GameScreen.gameThread);
        press(Driver.FIRE);
        assertTrue("the sound question", waitFor(() -> ItemSelector.lastAction == 0 && !GameCanvas2.instance.sliding));
        press(Driver.FIRE);
        Player[] players = (Player[]) Driver.get(Driver.get(GameCanvas2.instance, "soundPlayer"), "players");
        assertTrue("the menu tune", waitFor(() -> players[0] != null && players[0].getState() == Player.STARTED));
        host.pauseApp();
        assertTrue("hidden", waitFor(() -> players[0].getState() != Player.STARTED));
        host.startApp();
        assertTrue("shown again", waitFor(() -> players[0].getState() == Player.STARTED));
    }

    /**
     * Holds the key for 200 ms so the separate game thread sees it pressed before it is released.
     */
    private static void press(int key) throws InterruptedException {
        GameCanvas2.instance.keyPressed(key);
        Thread.sleep(200);
        GameCanvas2.instance.keyReleased(key);
    }

    /**
     * Polls up to 300 times, 50 ms apart, for about 15 seconds, then checks once more and returns
     * that final result.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        return condition.call();
    }
}
