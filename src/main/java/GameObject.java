/**
 * A handle for an animated sprite slot of the object pool: creating one sets
 * the slot up on the canvas with the animation set and animation asked for.
 */
public final class GameObject {
    private static GameCanvas2 canvas;

    public static void init(GameCanvas2 host) {
        canvas = host;
    }

    public GameObject(short id, short resourceId, short animation) {
        canvas.initSprite(id, resourceId, animation);
    }
}
