import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheCanvasAndItsGameThreadReachesTheLanguageList() throws Exception {
        Host.start();
        GameMIDlet midlet = new GameMIDlet();
        Driver.call(midlet, "startApp", new Class<?>[0]);
        assertNotNull(GameCanvas2.instance);
        for (int i = 0; i < 100 && ItemSelector.lastAction != 14; i++) {
            Thread.sleep(50);
        }
        assertNotNull(GameScreen.thread_Game);
        assertTrue("the language list is open", ItemSelector.lastAction == 14 && GameCanvas2.state == 5);
    }
}
