import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The demo's "get the full game" screen (GameCanvas2's state 7): a line about
 * the full game and two choices, back to the menu or leave for the full game's
 * address (the MIDlet-Info-URL attribute of the .jad), which the host is asked
 * to open before the MIDlet quits. Whether this copy is the demo is a purchase
 * check that nothing here can answer, so it answers demo, as a store does for
 * an unpaid copy.
 */
public final class SaveMenu {
    private static boolean confirmed;
    private final MIDlet midlet;
    private final GameCanvas2 canvas;
    private String[] lines;
    private int choice;

    public SaveMenu(MIDlet midlet, GameCanvas2 canvas, String language) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    public final boolean isDemo() {
        return true;
    }

    /** The language changed: takes the screen's text from the table now loaded. */
    public final void setDifficulty(byte language) {
        lines = new String[] {canvas.getString((short) 38), canvas.getString((short) 39), canvas.getString((short) 40)};
    }

    /** Reads the keys; true once a choice is made. */
    public final boolean update(int delta) {
        if (canvas.isUpHeld() || canvas.isDownHeld()) {
            choice = 1 - choice;
        }
        if (canvas.isKeyDown((byte) 29)) {
            choice = 1;
        } else if (!canvas.isFirePressedHeld() && !canvas.isKeyDown((byte) 27)) {
            return false;
        }
        confirmed = choice == 1;
        choice = 0;
        if (!confirmed) {
            try {
                midlet.platformRequest(midlet.getAppProperty("MIDlet-Info-URL"));
            } catch (Exception e) {
            }
        }
        return true;
    }

    /** True when the player chose to go back to the menu. */
    public static boolean isConfirmed() {
        return confirmed;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x841008);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        short[] ranges = GameCanvas2.splitText(lines[0], 120);
        int y = 24;
        for (int i = 0; i < ranges.length; i += 2) {
            canvas.drawStringRange(g, lines[0], ranges[i], ranges[i + 1], 64, y, 17);
            y += canvas.getFontHeight();
        }
        for (int i = 0; i < 2; i++) {
            y = 100 + i * 2 * canvas.getFontHeight();
            if (i == choice) {
                g.setColor(0xB04000);
                g.fillRect(8, y - 2, 112, canvas.getFontHeight() + 4);
                g.setColor(0xFFFFFF);
            }
            canvas.drawString(g, lines[1 + i], 64, y, 17);
        }
    }
}
