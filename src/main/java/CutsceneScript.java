/**
 * The cutscene player: runs one script of PlatformGame's state 4 on its
 * actor API. A script is a plain byte code; numbers are signed bytes unless
 * marked u16 (big-endian):
 *
 * <pre>
 * 00                       end of the script
 * 01 u16 ms                wait
 * 02 actor dx dy u16 n     move the actor n frames in the direction of (dx, dy)
 * 03 actor action          set the actor's animation by action
 * 04 actor 0|1             hide or show the actor
 * 05 actor 0|1             turn the actor right or left
 * 06 actor order           set the actor's draw order
 * 07 actor                 let the camera follow the actor
 * 08 actor u16 text        open a speech bubble over the actor and wait until it is dismissed
 * </pre>
 */
public final class CutsceneScript {
    /**
     * Static, so every script shares it. The constructor clears it so a new script never starts
     * blocked by a bubble left from an earlier one.
     */
    private static boolean waitingBubble;
    private final byte[] code;
    private final int length;
    private final PlatformGame world;
    private int pos;
    private int timer;
    private byte moveActor;
    private byte moveDx;
    private byte moveDy;
    private int moveFrames;

    public CutsceneScript(byte[] code, int length, PlatformGame world) {
        this.code = code;
        this.length = length;
        this.world = world;
        waitingBubble = false;
    }

    /** A speech bubble was dismissed: the script goes on. */
    public static void resume(boolean dismissed) {
        // Passing false blocks the script again.
        waitingBubble = !dismissed;
    }

    /** Runs the script for one frame; true when it has ended. */
    public final boolean step(int elapsed) {
        // The bubble is checked first, then the wait timer, then move frames. Each returns early,
        // so one frame spends time on at most one of them.
        if (waitingBubble) {
            return false;
        }
        if (timer > 0) {
            // Overshoot is dropped. A 100 ms wait at 40 ms frames goes 100, 60, 20, -20, and the
            // next op runs on the fourth frame.
            timer -= elapsed;
            return false;
        }
        if (moveFrames > 0) {
            moveFrames--;
            world.moveActor(moveActor, moveDx, moveDy);
            return false;
        }
        // Ops 3 to 7 cost no frame, so a run of them executes together until a wait, a move, a
        // bubble or the end.
        while (pos < length) {
            byte op = code[pos++];
            if (op == 0) {
                return true;
            }
            if (op == 1) {
                timer = readU16();
                return false;
            }
            // Every op except 0 and 1 consumes an actor byte here, including an unknown op.
            byte actor = code[pos++];
            switch (op) {
                case 2:
                    moveActor = actor;
                    moveDx = code[pos++];
                    moveDy = code[pos++];
                    moveFrames = readU16();
                    return false;
                case 3:
                    world.setActorAnimation(actor, code[pos++]);
                    break;
                case 4:
                    PlatformGame.setActorVisible(actor, code[pos++] != 0);
                    break;
                case 5:
                    PlatformGame.setActorFlipped(actor, code[pos++] != 0);
                    break;
                case 6:
                    PlatformGame.setActorDrawOrder(actor, code[pos++]);
                    break;
                case 7:
                    world.setActiveActor(actor);
                    break;
                case 8: {
                    int[] bounds = world.getActorBounds(actor);
                    waitingBubble = true;
                    // Centred over the actor: x is the left edge of the bounds plus half their
                    // width.
                    GameCanvas2.instance.showText((short) readU16(), (short) (bounds[0] + bounds[2] / 2),
                            (short) bounds[1], (short) 70, (short) 3, (byte) 2);
                    return false;
                }
                default:
                    // An unknown op ends the script.
                    return true;
            }
        }
        return true;
    }

    private int readU16() {
        // Big-endian: bytes 0x01 0x2C give 300.
        int value = (code[pos] & 255) << 8 | code[pos + 1] & 255;
        pos += 2;
        return value;
    }
}
