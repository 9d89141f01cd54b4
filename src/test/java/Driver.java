import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Runs the game frame by frame on the test's thread: the MIDlet's canvas, its keys and its screen. */
final class Driver {
    /**
     * Negative codes are used for keys that have no character; digits and '*' are sent as their
     * char codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    final GameMIDlet midlet;
    final GameCanvas2 canvas;
    private final Graphics screen;

    Driver() {
        // The emulator must be running before any MIDlet or canvas is created.
        Host.start();
        midlet = new GameMIDlet();
        // Frames draw into this 128 by 160 image instead of a display.
        screen = Image.createImage(128, 160).getGraphics();
        canvas = new GameCanvas2(midlet);
        // Each frame gets a fixed elapsed time of 100, so game time advances the same way on every
        // run, whatever the host's speed.
        canvas.elapsedTime = 100;
        canvas.onAppState(0);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.setup();
            canvas.elapsedTime = 100;
            canvas.draw(screen);
        }
    }

    void press(int key) {
        canvas.keyPressed(key);
        // The key is held for one frame, then four more frames let the game react before the next
        // press.
        frames(1);
        canvas.keyReleased(key);
        frames(4);
    }

    /** Runs frames until the condition holds; false when it never did. */
    boolean until(java.util.concurrent.Callable<Boolean> condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.call()) {
                return true;
            }
            frames(1);
        }
        // One last check after the final frame, so a condition first met there still counts.
        return condition.call();
    }

    /** From the first start to the main menu: English, sound off, the intro screens. */
    void toMainMenu() throws Exception {
        // After the first start, FIRE picks the first entry, English, then DOWN and FIRE choose
        // sound off.
        until(() -> ItemSelector.lastAction == 14, 100);
        frames(10);
        press(FIRE);
        until(() -> ItemSelector.lastAction == 0, 20);
        press(DOWN);
        press(FIRE);
        // The menu is ready only at action 1, state 5 and no slide running.
        until(() -> ItemSelector.lastAction == 1 && GameCanvas2.state == 5 && !canvas.sliding, 400);
    }

    /** From the first start into the given world played alone, as Select level starts it. */
    PlatformGame playLevel(int world) throws Exception {
        toMainMenu();
        // 100 + world is the action Select level runs for that world.
        canvas.runAction(100 + world, false);
        toPlay();
        return GameCanvas2.platformGame;
    }

    /** Through scenes, cutscenes and the title and "get ready" screens into play. */
    void toPlay() throws Exception {
        until(() -> {
            // Scenes and cutscenes, states 3 and 4, are skipped with SOFT_LEFT; states 1 and 7 are
            // confirmed with FIRE.
            if (PlatformGame.state == 3 || PlatformGame.state == 4) {
                press(SOFT_LEFT);
            } else if (PlatformGame.state == 1 || PlatformGame.state == 7) {
                press(FIRE);
            }
            // Play counts as begun only once introShown is set as well; it is read by reflection.
            return PlatformGame.state == 5 && !canvas.sliding && (Boolean) get(PlatformGame.class, "introShown");
        }, 3000);
    }

    static Object get(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Walks up the superclasses to the one that declares the field. A name no class declares
        // ends in a NullPointerException once Object's null superclass is reached.
        while (!java.util.Arrays.stream(type.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            type = type.getSuperclass();
        }
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A Class target means a static field, which is read with a null instance.
        return field.get(target instanceof Class ? null : target);
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        // Only methods declared on the target's own class are found, not inherited ones.
        Method method = target.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
