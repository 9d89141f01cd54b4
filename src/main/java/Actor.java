/**
 * A character or enemy of the level: its sprite slot, position, facing and,
 * for enemies, the patrol path, timers, health and shots that PlatformGame drives.
 */
public final class Actor {
    public short spriteId;
    public short resourceId;
    public short type;
    public short x;
    public short y;
    public short homeX;
    public short homeY;
    public boolean flipped;
    public boolean mirrorable;
    public boolean visible = true;
    public byte drawOrder;
    public short[] path;
    public int pathIndex;
    public int timer;
    public int state;
    public int health = 1;
    public short[] shots;
    public boolean onScreen;
    public boolean attacking;
    public boolean chasing;
    public boolean canChase = true;

    public Actor(short spriteId) {
        this.spriteId = spriteId;
    }
}
