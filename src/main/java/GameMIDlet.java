import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The game's start: creates the canvas, shows it and hands the MIDlet's life on to it. */
public final class GameMIDlet extends MIDlet {
    private GameCanvas2 canvas;

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.setPendingState(2);
        }
    }

    protected final void pauseApp() {
        canvas.setPendingState(1);
    }

    protected final void destroyApp(boolean unconditional) {
        canvas.setPendingState(3);
    }
}
