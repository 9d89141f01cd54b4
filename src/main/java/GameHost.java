import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite sheet: a region of the sheet's image, its draw offset
 * and, for font glyphs, the character code, glyph offset, pen advance and font
 * metric. SpriteBank fills the ten values with setFields in the order of its
 * packed table.
 */
public final class GameHost {
    public short xOffset;
    public short yOffset;
    public short srcX;
    public short srcY;
    public short width;
    public short height;
    public short code;
    public short initialY;
    public short advance;
    public short metric;
    private final Image image;

    public GameHost(Image image) {
        this.image = image;
    }

    public final void setFields(short[] values) {
        xOffset = values[0];
        yOffset = values[1];
        srcX = values[2];
        srcY = values[3];
        width = values[4];
        height = values[5];
        code = values[6];
        initialY = values[7];
        advance = values[8];
        metric = values[9];
    }

    /**
     * Draws the frame at (x, y). The transform is 0, 1 (flip vertical = Sprite.TRANS_MIRROR_ROT180),
     * 2 (mirror = TRANS_MIRROR) or 3 (both = TRANS_ROT180), so it passes to drawRegion as it is.
     */
    public final void draw(Graphics g, int x, int y, int transform) {
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        transform &= 3;
        int left = (transform & 2) != 0 ? x - (xOffset + width) : x + xOffset;
        int top = (transform & 1) != 0 ? y - (yOffset + height) : y + yOffset;
        g.drawRegion(image, srcX, srcY, width, height, transform, left, top, Graphics.TOP | Graphics.LEFT);
    }
}
