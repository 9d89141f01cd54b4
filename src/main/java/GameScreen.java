/*
 * Runs a game on a MIDP GameCanvas. showNotify starts one static thread whose run loop measures
 * frame time, calls the subclass's setup() for game logic, runs the sound object, then paints
 * through paintFrame into a centered, clipped view and flushes. Visibility changes arrive as
 * pending states that the loop applies before each frame, resuming only once a show request has
 * settled. Key events from the event thread are counted into one 64-slot array, which is swapped
 * with the array the game reads. The class also loads packed text tables and sprite animation data
 * from SpriteBank, draws text with a glyph table or a system font, keeps per-slot sprite animation
 * state, and provides static big-endian buffer helpers and record store persistence.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends GameCanvas
  implements Runnable
{
  /**
   * Change in a sprite's second frame offset from the last setSpriteFrame or advanceSprite call;
   * zero when an advance finds the animation finished.
   */
  public int moveDelta;
  /**
   * Static, so one loop thread serves every instance; once it exists it is also the lock guarding
   * pendingState and pendingSince.
   */
  public static Thread gameThread;
  /**
   * Time base of the previous frame, possibly pushed forward by the frame-rate sleep in run().
   */
  private long lastFrameTime;
  public MIDlet midlet;
  public GameScene sound;
  private volatile boolean paintPending;
  private final Object paintLock = new Object();
  private boolean stopped;

  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  /**
   * Shared static cursors: the read helpers consume readBuffer from readOffset and the write
   * helpers fill writeBuffer from writeOffset, with no bounds checks beyond the arrays' own.
   */
  public static byte[] readBuffer;
  public static byte[] writeBuffer;
  public static int readOffset;
  public static int writeOffset;
  public boolean stopRequested;
  private byte[] textBytes;
  private char[] textOffsets;
  private byte[] fontStyles;
  /**
   * When non-null, text uses these glyphs instead of font; entries 0, 1 and 2 also carry height,
   * baseline and fallback advance in their metric fields.
   */
  private GameHost[] fontGlyphs;
  private char[] charBuffer;
  /**
   * One entry per loaded sprite set, in load order; every sprite table below has one row per set
   * at the same index.
   */
  private short[] spriteSetIds;
  private int[][] animations;
  private byte[][] frameInfos;
  private int[][] frames;
  private char[][] rectStarts;
  private int[][] frameDefs;
  private int[][] modules;
  private int[][] rects;
  private char[][] rectHeights;
  private char[][] durations;
  private DataInputStream dataInputStream;
  /**
   * Eight shorts per sprite slot: set index, animation, current frame, loops left, time in frame,
   * two frame offsets, and the key frame used for drawing.
   */
  private short[] spriteStates;
  /**
   * Set chosen by the last selectFrame call; computeBounds, drawSpriteRaw and collectRects read
   * it, so they must run after selectFrame for the same slot.
   */
  private int selectedSet;
  private Object keyLock = new Object();
  /**
   * Maps each of the 64 key slots to a device key code; 0 marks an unused slot.
   */
  private static final int[] keyCodes = new int[64];

  /**
   * keyStates is the game's view; keyInput is written by key callbacks under keyLock, and
   * swapKeyStates exchanges them.
   */
  private byte[] keyStates = new byte[64];

  private byte[] keyInput = new byte[64];
  /**
   * Milliseconds credited to the current frame; clamped to maxFrameTime and raised to frameDelay
   * when a frame finishes early.
   */
  public int elapsedTime = 10;
  public int frameDelay = 10;
  public int maxFrameTime = 100;
  private boolean resetTiming;
  private volatile boolean started;
  private volatile boolean exiting;
  private int viewWidth;
  private int viewHeight;
  private int viewX;
  private int viewY;
  /**
   * Visibility request waiting for the loop: -1 none, 1 hide, 2 show.
   */
  private volatile int pendingState = -1;
  private volatile boolean clearBorders;
  /**
   * Set whenever the margin bars need repainting; run() moves it into clearBorders just before
   * painting.
   */
  private volatile boolean bordersDirty;
  private volatile long pendingSince;
  /**
   * Last state applied by processState, 1 paused or 2 running, so a pause is applied once per
   * hide.
   */
  private int runState = 2;

  public abstract void draw(Graphics graphics);

  public abstract void setup();

  /**
   * Checks the flag without the lock first, so the common cleared case needs no synchronization;
   * the locked recheck then clears it.
   */
  public final void clearRepaint()
  {
    if (!this.paintPending) {
      return;
    }
    synchronized (this.paintLock) {
      if (this.paintPending) {
        this.paintPending = false;
      }
    }
  }

  /**
   * The caller must have sized writeBuffer; writing past its end throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void writeByte(byte value)
  {
    writeBuffer[writeOffset] = value;
    writeOffset += 1;
  }

  /**
   * Big-endian: writeInt(0x01020304) stores 01, 02, 03, 04 and advances writeOffset by four.
   */
  public static void writeInt(int value) {
    writeBuffer[writeOffset] = (byte)(value >> 24);
    writeOffset += 1;
    writeBuffer[writeOffset] = (byte)(value >> 16 & 0xFF);
    writeOffset += 1;
    writeBuffer[writeOffset] = (byte)(value >> 8 & 0xFF);
    writeOffset += 1;
    writeBuffer[writeOffset] = (byte)(value & 0xFF);
    writeOffset += 1;
  }

  public static byte readByte()
  {
    return readBuffer[(readOffset++)];
  }

  public static short readShort()
  {
    // The high byte keeps its sign and the low byte is masked, so bytes FF 10 give -240;
    // readOffset advances by two.
    return (short)(readBuffer[(readOffset++)] << 8 | readBuffer[(readOffset++)] & 0xFF);
  }

  public static int readInt()
  {
    // Big-endian like writeInt; only the first byte's sign survives, giving the sign of the
    // result.
    return readBuffer[(readOffset++)] << 24 | (readBuffer[(readOffset++)] & 0xFF) << 16 | (readBuffer[(readOffset++)] & 0xFF) << 8 | readBuffer[(readOffset++)] & 0xFF;
  }

  /**
   * Any failure, including null or non-numeric text, yields defaultValue: parseIntOr("x", 7)
   * returns 7.
   */
  public static int parseIntOr(String text, int defaultValue)
  {
    try {
      return Integer.parseInt(text);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  /**
   * Concatenates every record of the store named by the decimal form of store, or returns null if
   * the store is missing or any read fails.
   */
  public static byte[] readRecord(int store)
  {
    RecordStore recordStore = null;
    byte[] bytes;
    try {
      // false makes a missing store throw, which the catch turns into null instead of creating an
      // empty store.
      recordStore = RecordStore.openRecordStore(String.valueOf(store), false);
      int count = recordStore.getNumRecords();

      int size = 0;
      // Reads record ids 1 through the record count, matching the sequential ids writeRecordStore
      // produces in a freshly created store.
      for (int record = 1; record <= count; record++) {
        size += recordStore.getRecordSize(record);
      }

      // A first pass totals the sizes so one array can receive every record in order.
      bytes = new byte[size];

      int offset = 0;
      for (int record = 1; record <= count; record++) {
        offset += recordStore.getRecord(record, bytes, offset);
      }
    }
    catch (Throwable throwable)
    {
      bytes = null;
    }

    // The close comes after the catch, so the store is released on both success and failure.
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }

    return bytes;
  }

  /**
   * Replaces the named store: any existing one is deleted first, and a null bytes stops there,
   * leaving no store.
   */
  public static boolean writeRecordStore(int store, byte[] bytes)
  {
    String name = String.valueOf(store);
    boolean ok = true;
    RecordStore recordStore = null;
    try {
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null)
        for (int i = 0; i < recordStores.length; i++)
        {
          if (name.equals(recordStores[i])) {
            RecordStore.deleteRecordStore(name);
            break;
          }
        }
      if (bytes != null) {
        recordStore = RecordStore.openRecordStore(name, true);

        // the data is split into records of at most 589824 bytes
        int count = (bytes.length + 589824 - 1) / 589824;

        int offset = 0;

        // The ceiling division above turns 1,200,000 bytes into records of 589824, 589824 and
        // 20352 bytes; an empty array gives no records, which readRecord returns as a zero-length
        // array.
        for (int i = 1; i <= count; i++) {
          int num = bytes.length - offset;
          if (num > 589824)
            num = 589824;
          recordStore.addRecord(bytes, offset, num);
          offset += num;
        }
      }
    } catch (Throwable throwable) {
      // A failure here may come after the old store was already deleted.
      ok = false;
    }

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }

    return ok;
  }

  /**
   * Synchronized; only the first call sets stopped and stopRequested.
   */
  public final synchronized void stop()
  {
    if (!this.stopped) {
      this.stopped = true;
      this.stopRequested = true;
    }
  }

  /**
   * These four wrappers return SpriteBank's result unchanged: openResource gives
   * SpriteBank.getSize, resourceSize SpriteBank.getLength and closeResource SpriteBank.readIndex.
   */
  public static Image loadImage(int id)
  {
    return SpriteBank.loadImage(id);
  }

  public static int openResource(int id) {
    return SpriteBank.getSize(id);
  }

  public static int resourceSize(int id) {
    return SpriteBank.getLength(id);
  }

  public static boolean closeResource(DataInputStream dis) {
    return SpriteBank.readIndex(dis);
  }

  /**
   * Decodes length bytes of modified UTF-8 into at most length chars, since every char consumes at
   * least one byte.
   */
  private static String decodeUtf(byte[] utf, int offset, int length)
  {
    char[] chars = new char[length];
    int pos = 0;

    int i = 0;
    int c;
    // plain ASCII prefix
    while (pos < length && (c = utf[(offset + pos)] & 0xFF) <= 127) {
      pos++;
      chars[(i++)] = (char)c;
    }

    while (pos < length) {
      c = utf[(offset + pos)] & 0xFF;
      int tt;
      // The lead byte's high nibble picks the form: 0 to 7 one byte, 12 or 13 two bytes, 14 three
      // bytes.
      switch (c >> 4) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        pos++;
        chars[(i++)] = (char)c;
        break;
      case 12:
      case 13:
        // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9; the 0x3F mask also removes the
        // sign the continuation byte carries.
        pos += 2;
        tt = utf[(offset + pos - 1)];
        chars[(i++)] = (char)((c & 0x1F) << 6 | tt & 0x3F);

        break;
      case 14:
        // Three-byte form: the lead byte's low four bits, then six bits from each continuation
        // byte.
        pos += 3;
        int t1 = utf[(offset + pos - 2)];
        tt = utf[(offset + pos - 1)];
        chars[(i++)] = (char)((c & 0xF) << 12 | (t1 & 0x3F) << 6 | (tt & 0x3F) << 0);

        break;
      default:
        // other lead bytes are not consumed
        break;
      }
    }

    return new String(chars, 0, i);
  }

  /**
   * Needs a table from loadText and an id below the string count, because the offset lookup runs
   * before the try; only a decoding exception becomes null.
   */
  public final String getString(int id)
  {
    int i = this.textOffsets[id];
    // Consecutive offsets bound the string, which is why loadText stores a sentinel after the last
    // one.
    int len = this.textOffsets[(id + 1)] - i;
    if ((this.textOffsets[0] != 0)) {
      len -= 2;
    }
    try
    {
      return decodeUtf(this.textBytes, i, len);
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Replaces the string table; id -1 just drops it.
   */
  public final void loadText(int id)
  {
    this.textBytes = null;
    this.textOffsets = null;
    if (id == -1) {
      return;
    }
    try
    {
      // Stream layout: a short count N, then N pairs of a short byte length and that many UTF
      // bytes.
      DataInputStream data = SpriteBank.openStream(id);

      this.textOffsets = new char[data.readShort() + 1];
      // The chunk size minus the count and N lengths, 2*(N+1) bytes, leaves exactly the string
      // bytes: a 30-byte chunk with 3 strings gives 22.
      this.textBytes = new byte[SpriteBank.chunkSizes[(id & 0x3FF)] - (this.textOffsets.length << 1)];
      // Offsets are chars, so the total text must stay below 65536 bytes.
      char offset = '\0';
      int i;
      for (i = 0; i < this.textOffsets.length - 1; i++) {
        this.textOffsets[i] = offset;
        short len = data.readShort();
        if (len > 0) {
          data.readFully(this.textBytes, offset, len);
        }
        offset += len;
      }
      // The sentinel equals the total byte count, so getString can measure the last string.
      this.textOffsets[i] = offset;
    }
    catch (Exception e) {
      return;
    }
  }

  public static void drawRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    drawRgbRaw(g, rgbData, offset, scanlength, x, y, width, height, processAlpha);
  }

  /**
   * Removes the translation, draws at the translated position in absolute coordinates, then
   * restores it, so pixels land where a translated draw would and the caller's origin is
   * unchanged.
   */
  public static void drawRgbRaw(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    int translateX = g.getTranslateX();
    int translateY = g.getTranslateY();

    g.translate(-translateX, -translateY);

    g.drawRGB(rgbData, offset, scanlength, x + translateX, y + translateY, width, height, processAlpha);

    g.translate(translateX, translateY);
  }

  /**
   * Converts a raw glyph table in place once: glyphs[3].metric of 255 marks it unconverted and is
   * reset to 0, so a second call skips the loop.
   */
  public final void setGlyphs(GameHost[] glyphs) {
    this.fontGlyphs = glyphs;
    if ((this.fontGlyphs == null) || (glyphs[3].metric != 255)) {
      return;
    }
    glyphs[3].metric = 0;
    // character codes are stored as deltas; turn them into absolute codes
    short code = 0;
    for (int i = 0; i < glyphs.length; i++) {
      GameHost glyph = glyphs[i];
      // Each glyph's xOffset and low yOffset byte hold a delta added to the running code: deltas
      // 65, 1, 1 give codes 65, 66, 67, which must ascend for findGlyph's binary search.
      code += (glyph.xOffset << 8) + (glyph.yOffset & 0xFF);
      // After the delta is taken, the fields get their real values from code and initialY.
      glyph.xOffset = glyph.code;
      glyph.yOffset = glyph.initialY;
      glyph.code = code;
    }
  }

  /**
   * Switches to a system font and drops any glyph table; style indexes six entries: small, medium
   * and large plain, then the same three bold.
   */
  public final void setFontStyle(int style) {
    this.fontGlyphs = null;
    if (this.fontStyles == null)
    {
      this.fontStyles = new byte[] { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_SMALL | Font.STYLE_BOLD, Font.SIZE_MEDIUM | Font.STYLE_BOLD, Font.SIZE_LARGE | Font.STYLE_BOLD };
    }
    style = this.fontStyles[style];
    // Each table byte packs face, style and size bits, and the masks split them: index 4 is
    // SIZE_MEDIUM | STYLE_BOLD, a medium bold system font since the face bits are zero.
    this.font = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
  }

  /**
   * Grow-only scratch buffer shared by stringWidthRange and drawStringRange, so its contents last
   * only until the next call of either.
   */
  private void ensureCharBuffer(int length)
  {
    if ((this.charBuffer == null) || (this.charBuffer.length < length))
      this.charBuffer = new char[length];
  }

  public final int stringWidth(String s)
  {
    return stringWidthRange(s, 0, s.length());
  }

  public final int stringWidthRange(String s, int offset, int length) {
    ensureCharBuffer(length);
    for (int i = 0; i < length; i++) {
      this.charBuffer[i] = s.charAt(offset + i);
    }
    return charsWidth(this.charBuffer, 0, length);
  }

  /**
   * With a glyph table the width is the sum of advances, a missing glyph counting as
   * fontGlyphs[2].metric; otherwise the system font measures it.
   */
  public final int charsWidth(char[] chars, int offset, int length) {
    if (this.fontGlyphs != null) {
      length += offset;
      int width = 0;
      for (; offset < length; offset++) {
        GameHost glyph = findGlyph(chars[offset]);
        width += (glyph != null ? glyph.advance : this.fontGlyphs[2].metric);
      }
      return width;
    }
    if (length == 0) {
      return 0;
    }
    return this.font.charsWidth(chars, offset, length);
  }

  /**
   * Binary search over glyph codes compared as unsigned chars, relying on setGlyphs having left
   * them ascending; returns null when there is no glyph.
   */
  public final GameHost findGlyph(char c)
  {
    int first = 0;
    int last = this.fontGlyphs.length - 1;
    while (first <= last) {
      int mid = first + last >> 1;
      char val = (char)this.fontGlyphs[mid].code;
      if (val < c)
        first = mid + 1;
      else if (val > c)
        last = mid - 1;
      else {
        return this.fontGlyphs[mid];
      }
    }

    return null;
  }

  public final int getBaseline()
  {
    if (this.fontGlyphs != null) {
      return this.fontGlyphs[1].metric;
    }
    return this.font.getBaselinePosition();
  }

  public final int getFontHeight()
  {
    if (this.fontGlyphs != null) {
      return this.fontGlyphs[0].metric;
    }
    return this.font.getHeight();
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    drawStringRange(g, s, 0, s.length(), x, y, anchor);
  }

  public final void drawStringRange(Graphics g, String s, int offset, int length, int x, int y, int anchor)
  {
    ensureCharBuffer(length);

    for (int i = 0; i < length; i++) {
      this.charBuffer[i] = s.charAt(offset + i);
    }

    drawChars(g, this.charBuffer, 0, length, x, y, anchor);
  }

  public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
  {
    // BASELINE and BOTTOM move y up to the glyph top; otherwise, including VCENTER, y is taken as
    // the top.
    if ((anchor & Graphics.BASELINE) != 0) {
      y -= getBaseline();
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= getFontHeight();
    }
    if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
      // The shift is anchor & HCENTER: 1 halves the width for centering, 0 keeps it whole for
      // RIGHT, so a 40-pixel string moves 20 or 40 pixels left.
      x -= (charsWidth(chars, offset, length) >> (anchor & Graphics.HCENTER));
    }

    if (this.fontGlyphs != null) {
      GameHost glyph = null;
      length += offset;
      for (; offset < length; offset++) {
        if ((glyph = findGlyph(chars[offset])) != null) {
          glyph.draw(g, x, y, 0);
          x += glyph.advance;
        } else {
          x += this.fontGlyphs[2].metric;
        }
      }
    } else {
      if (length == 0) {
        return;
      }
      if (g.getFont() != this.font) {
        g.setFont(this.font);
      }
      // The position was already resolved to the top-left corner, hence TOP | LEFT.
      g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Loads sprite set id unless its low 15 bits match a loaded one, appending one row to every
   * sprite table so they share the new set's index.
   */
  public final void loadSprite(int id)
  {
    if (this.spriteSetIds != null) {
      for (int i = 0; i < this.spriteSetIds.length; i++) {
        if (id == (this.spriteSetIds[i] & 0x7FFF)) {
          return;
        }
      }
    }
    this.spriteSetIds = appendShort(this.spriteSetIds, (short)id);
    int set = this.spriteSetIds.length - 1;
    try
    {
      this.dataInputStream = SpriteBank.openStream(id);
      this.dataInputStream.read();
      int value = this.dataInputStream.readChar();
      this.animations = appendIntRow(this.animations, value);
      int[] animationRow = this.animations[set];
      // readRanges packs each animation's first frame from bit 16 and its frame count in the low
      // bits, read back with 0x3FF, and returns the total frame count.
      int frameCount = readRanges(animationRow);
      for (int i = 0; i < value; i++) {
        // Bits 10 to 15 receive a 6-bit signed loop count, read back by initSprite.
        animationRow[i] |= (0x3F & readSigned()) << 10;
      }

      this.frameInfos = appendByteRow(this.frameInfos, frameCount);
      byte[] frameInfoRow = this.frameInfos[set];
      this.frames = appendIntRow(this.frames, frameCount);
      int[] frameRow = this.frames[set];
      // Each frame value's low byte goes to frameInfos, bits 0 to 5 a duration index and 6 to 7 a
      // priority; the rest seeds the entry's low bits, where bits 0 and 1 enable interpolation.
      for (int i = 0; i < frameCount; i++) {
        value = readUnsigned();
        frameInfoRow[i] = (byte)value;
        frameRow[i] = (value >> 8);
      }
      // Adds each frame's definition index and two 10-bit offsets.
      readIndexAndOffsets(frameRow);

      char defCount = this.dataInputStream.readChar();
      this.rectStarts = appendCharRow(this.rectStarts, defCount);
      this.frameDefs = appendIntRow(this.frameDefs, defCount);
      // Each frame definition packs its first module from bit 16 and its module count in the low
      // byte.
      int moduleCount = readRanges(this.frameDefs[set]);
      this.modules = appendIntRow(this.modules, moduleCount);
      int[] moduleRow = this.modules[set];
      // two-bit flags, four to a byte, highest bits first
      int bits = 0;
      for (int i = 0; i < moduleCount; i++) {
        if (bits == 0) {
          value = readUnsigned();
          bits = 8;
        }
        bits -= 2;
        moduleRow[i] = (3 & value >> bits);
      }
      // After the flip flags, each module entry gains its sheet part index and two offsets.
      readIndexAndOffsets(moduleRow);
      int rectCount = 0;
      // Rectangle counts go into bits 8 to 15, so module counts must fit the low byte; rectStarts
      // records each definition's first rectangle as a running total.
      for (int i = 0; i < defCount; i++) {
        value = readUnsigned();
        this.frameDefs[set][i] |= value << 8;
        this.rectStarts[set][i] = (char)rectCount;
        rectCount += value;
      }

      this.rects = appendIntRow(this.rects, rectCount);
      this.rectHeights = appendCharRow(this.rectHeights, rectCount);
      int[] rectRow = this.rects[set];
      char[] heightRow = this.rectHeights[set];
      // Rectangles are stored column by column; x fills bits 21 to 31 as an 11-bit signed value.
      for (int i = 0; i < rectCount; i++) {
        rectRow[i] = (readSigned() << 21);
      }

      for (int i = 0; i < rectCount; i++) {
        // y is cut to 11 bits and placed in bits 10 to 20.
        rectRow[i] |= readSigned() << 21 >>> 11;
      }

      for (int i = 0; i < rectCount; i++) {
        // Width fills the low bits and is read back as 10 bits.
        rectRow[i] |= readUnsigned();
      }

      for (int i = 0; i < rectCount; i++) {
        // Height sits above a 6-bit type read in the next pass.
        heightRow[i] = (char)(readUnsigned() << 6);
      }

      for (int i = 0; i < rectCount; i++) {
        heightRow[i] |= (char)readUnsigned();
      }

      // Duration table, indexed by the low six bits of frameInfos.
      value = this.dataInputStream.readChar();
      this.durations = appendCharRow(this.durations, value);
      char[] durationRow = this.durations[set];

      for (int i = 0; i < value; i++)
        durationRow[i] = (char)readUnsigned();
    }
    catch (Exception e)
    {
    }

    // A read failure is swallowed above; the id stays registered with whatever rows were appended,
    // so a later call with that id returns early.
    this.dataInputStream = null;
  }

  /**
   * Stores running offset << 16 | length per entry: lengths 3 then 2 give 0x00000003 and
   * 0x00030002, and the result is 5.
   */
  private int readRanges(int[] array) throws Exception {
    int offset = 0;
    for (int i = 0; i < array.length; i++) {
      int length = readUnsigned();
      array[i] = (offset << 16 | length);
      offset += length;
    }
    return offset;
  }

  /**
   * ORs three fields into entries already holding their low bits: an unsigned 10-bit index at bits
   * 22 to 31, and two signed values cut to 10 bits at bits 12 to 21 and 2 to 11.
   */
  private void readIndexAndOffsets(int[] array) throws Exception
  {
    int length = array.length;
    for (int i = 0; i < length; i++) {
      array[i] |= readUnsigned() << 22;
    }
    for (int i = 0; i < length; i++) {
      // Shifting left by 22 keeps the low 10 bits and the unsigned shift places them without sign
      // bits; readers recover the signed value with << 10 >> 22 or << 20 >> 22.
      array[i] |= readSigned() << 22 >>> 10;
    }
    for (int i = 0; i < length; i++)
      array[i] |= readSigned() << 22 >>> 20;
  }

  /**
   * Byte 255 escapes to a following unsigned 16-bit value: 05 reads 5, FF 01 2C reads 300.
   */
  private int readUnsigned() throws Exception
  {
    int b = this.dataInputStream.read();
    if (b == 255) {
      return this.dataInputStream.readChar();
    }
    return b;
  }

  /**
   * Byte -128 escapes to a following signed 16-bit value: 80 FE 0C reads -500.
   */
  private int readSigned() throws Exception
  {
    byte b = this.dataInputStream.readByte();

    if (b == -128) {
      return this.dataInputStream.readShort();
    }
    return b;
  }

  /**
   * Each append copies the whole array into one a slot longer, so existing rows keep their
   * indexes.
   */
  private static short[] appendShort(short[] array, short value)
  {
    if (array == null) array = new short[0];

    short[] copy = new short[array.length + 1];

    System.arraycopy(array, 0, copy, 0, array.length);

    array = copy;

    array[array.length - 1] = value;
    return array;
  }

  private static int[][] appendIntRow(int[][] array, int length)
  {
    if (array == null) array = new int[0][];

    int[][] copy = new int[array.length + 1][];

    System.arraycopy(array, 0, copy, 0, array.length);

    array = copy;

    array[array.length - 1] = new int[length];
    return array;
  }

  private static byte[][] appendByteRow(byte[][] array, int length)
  {
    if (array == null) array = new byte[0][];

    byte[][] copy = new byte[array.length + 1][];

    System.arraycopy(array, 0, copy, 0, array.length);

    array = copy;

    array[array.length - 1] = new byte[length];
    return array;
  }

  private static char[][] appendCharRow(char[][] array, int length)
  {
    if (array == null) array = new char[0][];

    char[][] copy = new char[array.length + 1][];

    System.arraycopy(array, 0, copy, 0, array.length);

    array = copy;

    array[array.length - 1] = new char[length];
    return array;
  }

  /**
   * Grows to exactly length, keeping existing values, and never shrinks.
   */
  private static short[] ensureShortCapacity(short[] array, int length)
  {
    if (array == null) array = new short[0];

    if (length > array.length) {
      short[] s = new short[length];
      System.arraycopy(array, 0, s, 0, array.length);
      array = s;
    }
    return array;
  }

  /**
   * Forgets every loaded set and all slot state; the next loadSprite reads from the stream again.
   */
  public final void clearSprites() {
    this.spriteSetIds = null;
    this.animations = null;
    this.frameInfos = null;
    this.frames = null;
    this.rectStarts = null;
    this.frameDefs = null;
    this.modules = null;
    this.rects = null;
    this.rectHeights = null;
    this.durations = null;
    this.spriteStates = null;
  }

  public final void allocSpriteStates(int count)
  {
    this.spriteStates = ensureShortCapacity(this.spriteStates, count << 3);
  }

  // each sprite slot holds 8 shorts of animation state
  public final void initSprite(int slot, int set, int animation)
  {
    int index = 0;
    // The set must already be loaded; this linear search maps its id to the set's index.
    while (set != (this.spriteSetIds[index] & 0x7FFF)) {
      index++;
    }

    int offset = slot << 3;
    // Storage grows as needed, so slots can be set up without allocSpriteStates.
    this.spriteStates = ensureShortCapacity(this.spriteStates, offset + 8);

    this.spriteStates[(offset + 0)] = (short)index;
    this.spriteStates[(offset + 1)] = (short)animation;
    this.spriteStates[(offset + 2)] = 0;
    // Sign-extends bits 10 to 15: a stored 3 plays three times, 63 becomes -1, and a negative
    // count loops forever because advanceSprite only decrements positive counts.
    this.spriteStates[(offset + 3)] = (short)(this.animations[index][animation] << 16 >> 26);
    this.spriteStates[(offset + 4)] = 0;
    this.spriteStates[(offset + 5)] = 0;
    this.spriteStates[(offset + 6)] = 0;
    this.spriteStates[(offset + 7)] = 0;
  }

  /**
   * The current frame can differ from the key frame used for drawing and collision.
   */
  public final int getFrameIndex(int slot)
  {
    return this.spriteStates[((slot << 3) + 2)];
  }

  /**
   * Jumps to frame without a bounds check, restarting its time and making it the key frame.
   */
  public final void setSpriteFrame(int slot, int frame)
  {
    slot <<= 3;

    int set = this.spriteStates[(slot + 0)];
    int entry = this.frames[set][((this.animations[set][this.spriteStates[(slot + 1)]] >>> 16) + frame)];
    int dx = entry << 10 >> 22;
    entry = entry << 20 >> 22;

    this.spriteStates[(slot + 2)] = (short)frame;
    this.spriteStates[(slot + 4)] = 0;

    // The change from the previously stored second offset.
    this.moveDelta = (entry - this.spriteStates[(slot + 6)]);
    this.spriteStates[(slot + 5)] = (short)dx;
    this.spriteStates[(slot + 6)] = (short)entry;

    this.spriteStates[(slot + 7)] = (short)frame;
  }

  /**
   * Advances the slot by elapsed milliseconds and returns false once its loops are used up.
   */
  public final boolean advanceSprite(int slot, int elapsed)
  {
    slot <<= 3;
    int loopCount = this.spriteStates[(slot + 3)];
    if (loopCount == 0) {
      this.moveDelta = 0;
      return false;
    }
    int set = this.spriteStates[(slot + 0)];
    int frame = this.spriteStates[(slot + 2)];
    // Time in frame is stored as a short and read back unsigned.
    int time = elapsed + (this.spriteStates[(slot + 4)] & 0xFFFF);
    int lastDy = this.spriteStates[(slot + 6)];

    int animation = this.animations[set][this.spriteStates[(slot + 1)]];
    int start = animation >>> 16;
    int count = animation & 0x3FF;
    int priority = 0;
    int keyFrame = frame;
    // The key frame starts as the current frame, with priority 0 if that is already the stored key
    // frame and its own priority otherwise; each frame stepped to with equal or higher priority
    // replaces it.
    int keyPriority = frame == this.spriteStates[(slot + 7)] ? 0 : this.frameInfos[set][(start + keyFrame)] >> 6 & 0x3;
    int duration;
    // Steps through as many frames as the accumulated time covers; each frame's duration comes
    // from durations via the low six bits of its info byte.
    while (time >= (duration = this.durations[set][(this.frameInfos[set][(start + frame)] & 0x3F)])) {
      time -= duration;
      if (++frame == count) {
        if (loopCount > 0)
        {
          // On the last loop the slot stays on the final frame with its whole duration spent.
          if (--loopCount == 0) {
            frame--;
            time = duration;
            break;
          }
        }
        frame = 0;
        // Wrapping takes the last frame's offset off the reference, so offsets accumulate across
        // loops and moveDelta stays a plain difference.
        lastDy -= (this.frames[set][(start + (count - 1))] << 20 >> 22);
      }

      priority = this.frameInfos[set][(start + frame)] >> 6 & 0x3;
      if (priority < keyPriority) continue;
      keyPriority = priority;
      keyFrame = frame;
      // Priority 3 stops stepping at once so that frame is shown; leftover time carries to the
      // next call.
      if (priority == 3) {
        break;
      }
    }
    int entry = this.frames[set][(start + frame)];
    int dx = entry << 10 >> 22;
    int dy = entry << 20 >> 22;

    // interpolate towards the next frame's position
    if (((entry & 0x3) > 0) && (loopCount != 0) && (frame + 1 != count || loopCount != 1)) {
      // Interpolation runs when the frame's low bits are set and another frame will still play,
      // that is, not on the final frame of the last loop.
      int nextDx = 0;
      int nextDy = 0;
      int nextFrame = 0;

      // From the last frame the target is frame 0 added onto the current offsets, matching the
      // accumulation at a wrap.
      if (frame + 1 == count) {
        entry = this.frames[set][(start + frame)];
        nextDx = entry << 10 >> 22;
        nextDy = entry << 20 >> 22;
        nextFrame = 0;
      } else {
        nextFrame = frame + 1;
      }

      entry = this.frames[set][(start + nextFrame)];
      nextDx += (entry << 10 >> 22);
      nextDy += (entry << 20 >> 22);

      // time/duration in 12-bit fixed point: dx 10, next 20, 50 of 100 ms gives weight 2048 and dx
      // 15.
      int weight = time << 12;
      weight /= duration;
      dx += ((nextDx - dx) * weight >> 12);
      dy += ((nextDy - dy) * weight >> 12);
    }

    this.moveDelta = (dy - lastDy);
    this.spriteStates[(slot + 2)] = (short)frame;
    this.spriteStates[(slot + 3)] = (short)loopCount;
    this.spriteStates[(slot + 4)] = (short)time;
    this.spriteStates[(slot + 5)] = (short)dx;
    this.spriteStates[(slot + 6)] = (short)dy;
    this.spriteStates[(slot + 7)] = (short)keyFrame;

    return loopCount != 0;
  }

  /**
   * Writes x, y, width and height of the key frame's definition into bounds, offset by x and y;
   * nothing is written when the animation has no frames.
   */
  public final void getSpriteBounds(GameHost[] sheet, int slot, int x, int y, int transform, int[] bounds)
  {
    if (getFrameCount(slot) > 0) {
      computeBounds(sheet, selectFrame(slot), transform, bounds);
      bounds[0] += x;
      bounds[1] += y;
    }
  }

  /**
   * Union of every module's part rectangle, each flipped by its own flags XOR transform.
   */
  private void computeBounds(GameHost[] sheet, int def, int transform, int[] bounds)
  {
    int defEntry = this.frameDefs[this.selectedSet][def];
    int module = defEntry >>> 16;
    int[] moduleRow = this.modules[this.selectedSet];
    int end = module + (defEntry & 0xFF);

    int minX = 2147483647;
    int minY = 2147483647;
    int maxX = -2147483648;
    int maxY = -2147483648;

    while (module < end) {
      int entry = moduleRow[(module++)];
      int flip = entry & 0x3 ^ transform;

      GameHost frame = sheet[(entry >>> 22 & 0x3FF)];
      int x = frame.xOffset + (entry << 10 >> 22);
      int y = frame.yOffset + (entry << 20 >> 22);
      // Bit 2 mirrors around the origin: a part at x 4 with width 10 moves to -14, covering -14 to
      // -4.
      if ((flip & 0x2) != 0)
        x = -(x + frame.width);
      if ((flip & 0x1) != 0) {
        y = -(y + frame.height);
      }
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x + frame.width);
      maxY = Math.max(maxY, y + frame.height);
    }

    bounds[0] = minX;
    bounds[1] = minY;
    bounds[2] = (maxX - minX);
    bounds[3] = (maxY - minY);
  }

  /**
   * Draws the key frame's definition; an animation without frames draws nothing.
   */
  public final void drawSprite(Graphics g, GameHost[] sheet, int slot, int x, int y, int transform)
  {
    if (getFrameCount(slot) == 0) {
      return;
    }
    drawSpriteRaw(g, sheet, selectFrame(slot), x, y, transform);
  }

  private void drawSpriteRaw(Graphics g, GameHost[] sheet, int def, int x, int y, int transform)
  {
    int defEntry = this.frameDefs[this.selectedSet][def];
    int start = defEntry >>> 16;
    int[] moduleRow = this.modules[this.selectedSet];
    int end = start + (defEntry & 0xFF);

    for (int module = start; module < end;) {
      int entry = moduleRow[(module++)];
      int dx = entry << 10 >> 22;
      int dy = entry << 20 >> 22;

      // shift the part temporarily, draw it, then restore
      GameHost frame = sheet[(entry >>> 22 & 0x3FF)];
      // Parts are shared between definitions, so the module offset is added only for this draw and
      // then removed.
      frame.xOffset += dx;
      frame.yOffset += dy;
      frame.draw(g, x, y, entry & 0x3 ^ transform);

      frame.xOffset -= dx;
      frame.yOffset -= dy;
    }
  }

  /**
   * Fills box with x, y, width, height and type per collision rectangle of the key frame and
   * returns how many were written.
   */
  public final int getCollisionBox(short[] box, int slot, int transform)
  {
    int count = 0;
    if (getFrameCount(slot) > 0) {
      count = collectRects(box, selectFrame(slot), transform, false, 0);
    }
    return count;
  }

  private int collectRects(short[] box, int def, int transform, boolean filtered, int type)
  {
    int rect = this.rectStarts[this.selectedSet][def];
    int end = rect + (this.frameDefs[this.selectedSet][def] >> 8 & 0xFF);

    int count = 0;int pos = 0;

    // Needs five free shorts per rectangle: a box of length 10 holds two.
    while ((rect < end) &&
      (pos + 4 < box.length)) {
      int entry = this.rects[this.selectedSet][rect];
      // x comes from bits 21 to 31 and y from bits 10 to 20, both signed, and width from the low
      // 10 bits.
      int x = entry >> 21;
      int y = entry << 11 >> 21;
      int width = entry & 0x3FF;
      int heightAndType = this.rectHeights[this.selectedSet][(rect++)];
      int height = heightAndType >> 6;
      int rectType = heightAndType & 0x3F;

      if ((filtered) && (rectType != type))
      {
        continue;
      }
      count++;

      // Flips use transform alone, mirroring as computeBounds does.
      if ((transform & 0x2) != 0)
        x = -(x + width);
      if ((transform & 0x1) != 0) {
        y = -(y + height);
      }

      box[(pos++)] = (short)x;
      box[(pos++)] = (short)y;
      box[(pos++)] = (short)width;
      box[(pos++)] = (short)height;
      box[(pos++)] = (short)rectType;
    }

    return count;
  }

  /**
   * Sets selectedSet as a side effect and returns the definition index in bits 22 to 31 of the
   * slot's key frame.
   */
  private int selectFrame(int slot)
  {
    slot <<= 3;

    this.selectedSet = this.spriteStates[(slot + 0)];
    int index = this.spriteStates[(slot + 1)];

    int animation = this.animations[this.selectedSet][index];
    index = (animation >>> 16) + this.spriteStates[(slot + 7)];

    return this.frames[this.selectedSet][index] >>> 22;
  }

  /**
   * Frame count of the slot's animation, from the low 10 bits.
   */
  public final int getFrameCount(int slot)
  {
    slot <<= 3;
    int set = this.spriteStates[(slot + 0)];
    int animation = this.spriteStates[(slot + 1)];

    return this.animations[set][animation] & 0x3FF;
  }

  public final int getAnimation(int slot)
  {
    return this.spriteStates[((slot << 3) + 1)];
  }

  /**
   * Publishes input once per frame: the array filled by key events becomes the game's view, and
   * the new input array starts with only the held bits, so a key still down stays held.
   */
  public final void swapKeyStates()
  {
    synchronized (this.keyLock) {
      byte[] previous = this.keyStates;

      this.keyStates = this.keyInput;
      this.keyInput = previous;

      for (int i = 0; i < 64; i++) {
        this.keyInput[i] = (byte)(this.keyStates[i] & 0x40);

        // Any press counted this frame also marks the key held, so a press and release inside one
        // frame still reads as held.
        if ((this.keyStates[i] & 0x3F) != 0)
        {
          this.keyStates[i] = (byte)(this.keyStates[i] | 0x40);
        }
      }
    }
  }

  /**
   * Keys held in the game's view become pending releases and all else is cleared; onAppState runs
   * this on start, pause and resume.
   */
  public final void resetKeyStates()
  {
    synchronized (this.keyLock) {
      for (int i = 1; i < 64; i++)
      {
        if ((this.keyStates[i] & 0x40) != 0) {
          this.keyInput[i] = ((byte)(1 << 7));
        }
        else {
          this.keyInput[i] = 0;
        }
        this.keyStates[i] = 0;
      }
    }
  }

  /**
   * Down tests the press count bits, pressed the held bit and released the release bit, all in the
   * game's view after the last swap.
   */
  public final boolean isKeyDown(byte key)
  {
    return testKeyBits(key, (byte)63);
  }

  public final boolean isKeyPressed(byte key)
  {
    return testKeyBits(key, (byte)64);
  }

  public final boolean isKeyReleased(byte key)
  {
    return testKeyBits(key, (byte)(1 << 7));
  }

  /**
   * Valid slots are 1 to 63; anything else maps to -1, which getKeyState reads as no bits set.
   */
  private static int normalizeKey(int key)
  {
    if ((key == 0) || (key >= 64) || (key < 0))
    {
      key = -1;
    } else if (key < 0)
    {
      key = 63 - key;
    }
    return key;
  }

  private boolean testKeyBits(byte keyMask, byte bitMask)
  {
    if ((getKeyState(keyMask) & bitMask) != 0)
    {
      return true;
    }

    return false;
  }

  private byte getKeyState(byte keyMask)
  {
    int idx = normalizeKey(keyMask);
    byte state = 0;

    if (idx >= 0)
    {
      state = this.keyStates[idx];
    }

    return state;
  }

  public void keyPressed(int keyCode)
  {
    keyCode = mapKey(keyCode);
    setKeyState(keyCode, true);

    super.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode)
  {
    keyCode = mapKey(keyCode);
    setKeyState(keyCode, false);

    super.keyReleased(keyCode);
  }

  public void keyRepeated(int keyCode)
  {
    super.keyRepeated(keyCode);
  }

  /**
   * Updates every slot mapped to the code, so -5, listed in slots 8 and 28, sets both.
   */
  private void setKeyState(int screenKey, boolean down)
  {
    if (screenKey == 0)
    {
      return;
    }
    synchronized (this.keyLock) {
      for (int slot = 1; slot < 64; slot++)
      {
        // A press on a slot already held in the input array is not counted again.
        if ((keyCodes[slot] != screenKey) || ((down) && ((this.keyInput[slot] & 0x40) != 0))) {
          continue;
        }
        updateKey(slot, down);
      }
    }
  }

  // low 6 bits count presses, 0x40 marks held, 0x80 marks released
  private void updateKey(int slot, boolean down)
  {
    // The press count saturates at 63: two presses before a swap give 0x42.
    byte count = (byte)(this.keyInput[slot] & 0x3F);

    if (down)
    {
      if (count < 63) {
        count = (byte)(count + 1); }
      this.keyInput[slot] = (byte)(0x40 | count);
      return;
    }

    // A release counts only for a held slot, replacing the held bit with the release bit and
    // keeping the count.
    if ((this.keyInput[slot] & 0x40) != 0)
    {
      this.keyInput[slot] = (byte)((1 << 7) | count);
    }
  }

  private static int mapKey(int code) {
    return code;
  }

  /**
   * Without a Graphics, only the borders are marked for repainting.
   */
  private void paintFrame(Graphics g) {
    if (g == null)
    {
      this.bordersDirty = true;
      return;
    }

    int actualWidth = getScreenWidth();
    int actualHeight = getScreenHeight();

    boolean resolutionChanged = (actualWidth != this.viewWidth) || (actualHeight != this.viewHeight);

    if (resolutionChanged) {
      // black out the borders around the centered view
      if (this.clearBorders)
      {
        // The top bar gets the floor of half the margin via viewY and the bottom bar the ceiling:
        // screen 160 and view 149 give a 5-pixel top bar and a 6-pixel bottom bar at y 154.
        int topHeight = (actualHeight - this.viewHeight + 1) >>> 1;
        int bottomY = actualHeight - topHeight;
        int topWidth = (actualWidth - this.viewWidth + 1) >>> 1;
        int rightX = actualWidth - topWidth;

        g.setColor(-16777216);

        if (topHeight > 0) {
          if (this.viewY > 0) {
            g.fillRect(0, 0, actualWidth, this.viewY);
          }

          g.fillRect(0, bottomY, actualWidth, topHeight);
        }

        if (topWidth > 0) {
          if (this.viewX > 0) {
            g.fillRect(0, this.viewY, this.viewX, this.viewHeight);
          }

          g.fillRect(rightX, this.viewY, topWidth, this.viewHeight);
        }
      }

      // Moves the origin so draw() works in view coordinates, clipped by clipView.
      g.translate(this.viewX, this.viewY);
    }

    clipView(g);
    draw(g);
  }

  /**
   * Non-positive sizes mean the full screen; the view is centered and bordersDirty makes the next
   * frame repaint the bars.
   */
  public final void setViewSize(int width, int height) {
    this.bordersDirty = true;

    int actualWidth = getScreenWidth();
    int actualHeight = getScreenHeight();

    if (width <= 0) {
      width = actualWidth;
    }
    if (height <= 0) {
      height = actualHeight;
    }

    this.viewWidth = width;
    this.viewHeight = height;

    this.viewX = (actualWidth - this.viewWidth);
    this.viewY = (actualHeight - this.viewHeight);
    // Adding 1 first makes negative margins round toward zero: -11 gives -5, while 8 gives 4 for a
    // 120-wide view on 128.
    this.viewX = (this.viewX >= 0 ? this.viewX : this.viewX + 1);
    this.viewY = (this.viewY >= 0 ? this.viewY : this.viewY + 1);
    this.viewX >>= 1;
    this.viewY >>= 1;
  }

  public final void clipView(Graphics g) {
    g.setClip(0, 0, this.viewWidth, this.viewHeight);
  }

  /**
   * Screen size is fixed here at 128 by 160.
   */
  public static int getScreenWidth() {
    return 128;
  }

  public static int getScreenHeight() {
    return 160;
  }

  /**
   * States: 0 start, 1 pause, 2 resume, 3 exit; exit runs once, and other values such as 5 do
   * nothing here.
   */
  public void onAppState(int appState)
  {
    if (appState == 3) {
      if (this.exiting)
        return;
      this.exiting = true;

      if (this.sound != null) {
        this.sound.destroy();
      }

      this.midlet.notifyDestroyed();
    }

    // Start, pause and resume repaint borders, drop the time gap from the next frame and reset
    // keys.
    if ((appState == 0) || (appState == 1) || (appState == 2)) {
      this.bordersDirty = true;
      this.resetTiming = true;
      resetKeyStates();
    }
  }

  /**
   * Visibility callbacks only queue a request; showNotify also starts the shared loop thread on
   * first show.
   */
  public final void hideNotify()
  {
    setPendingState(1);
  }

  public final void showNotify() {
    setPendingState(2);
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  /**
   * Ignored after exit, and for hide or show before run() starts; exit runs at once. pendingSince
   * restarts on each request so the loop can wait for it to settle.
   */
  public final void setPendingState(int state) {
    if (this.exiting) {
      return;
    }

    if (state == 3) {
      onAppState(state);
      return;
    }

    if ((!this.started) || ((state != 1) && (state != 2))) {
      return;
    }

    if (gameThread == null) {
      this.pendingState = state;

      this.pendingSince = System.currentTimeMillis();
    } else {
      synchronized (gameThread) {
        this.pendingState = state;

        this.pendingSince = System.currentTimeMillis();
      }
    }
  }

  /**
   * Runs on the loop thread: pauses once, drops a hide request, then waits for a show request to
   * stay unchanged while shown before resuming and reporting state 5.
   */
  private void processState()
  {
    while (this.pendingState != -1) {
      if (this.runState != 1) {
        if (this.sound != null) {
          this.sound.pause();
        }

        onAppState(1);

        this.runState = 1;
      }

      synchronized (gameThread)
      {
        if (this.pendingState == 1) {
          this.pendingState = -1;
        }
      }

      while ((this.pendingState == 2) && (isShown())) {
        int waited = (int)(System.currentTimeMillis() - this.pendingSince);

        // resume only after the request has been stable for 750 ms
        if (waited < 750) {
          // Polls every 250 ms; a newer request restarts the wait through pendingSince.
          try
          {
            Thread.sleep(250L);
            Thread.yield();
          }
          catch (Exception e)
          {
          }
          continue;
        }

        synchronized (gameThread)
        {
          // The request may have changed during the sleep; the locked recheck avoids resuming
          // after a late hide.
          if (this.pendingState != 2) {
            continue;
          }
          this.pendingState = -1;
        }

        if (this.sound != null) {
          this.sound.pause();
        }

        onAppState(2);

        this.runState = 2;

        onAppState(5);
      }
    }
  }

  public final boolean isReady()
  {
    return checkReady();
  }

  /**
   * Pauses the sound object if present and always returns true.
   */
  public final boolean checkReady() {
    if (this.sound != null) {
      this.sound.pause();
    }
    return true;
  }

  public final void run()
  {
    // Set first so setPendingState starts accepting hide and show requests.
    this.started = true;

    onAppState(0);

    while (!this.exiting) {
      processState();

      if (isShown()) {
        long currentTime = System.currentTimeMillis();

        if (this.resetTiming) {
          this.resetTiming = false;
          this.elapsedTime = this.frameDelay;
        } else {
          int delta = (int)(currentTime - this.lastFrameTime);

          // Deltas above maxFrameTime, or negative after a clock change, become maxFrameTime, so a
          // stall never advances the game by more.
          if ((delta > this.maxFrameTime) || (delta < 0))
          {
            delta = this.maxFrameTime;
          }

          this.elapsedTime = delta;

          if (this.elapsedTime < this.frameDelay)
          {
            // Early frames sleep at least 10 ms but report exactly frameDelay: frameDelay 30 and a
            // delta of 12 sleep 18 and give elapsedTime 30.
            int sleepTime = this.frameDelay - this.elapsedTime;
            if (sleepTime < 10) {
              sleepTime = 10;
            }

            int shortfall = this.frameDelay - this.elapsedTime;

            this.elapsedTime += shortfall;
            // Moving the time base by the shortfall makes the next delta count from the intended
            // frame boundary; any extra sleep lands in the next frame.
            currentTime += shortfall;
            try
            {
              Thread.sleep(sleepTime);
            }
            catch (Exception e)
            {
            }
          }
        }

        this.lastFrameTime = currentTime;

        clearRepaint();

        setup();

        // setup() or the sound object may trigger exit, which ends the loop before painting.
        if (this.exiting) {
          return;
        }

        if (this.sound != null) {
          this.sound.run();
        }

        if (this.exiting) {
          return;
        }

        if (isShown()) {
          // Takes and clears the dirty flag in one step, so bars are painted once per request.
          this.clearBorders = this.bordersDirty;
          this.bordersDirty = false;

          paintFrame(getGraphics());
          flushGraphics();
        }
      } else {
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        // Time spent hidden is not counted toward the next frame.
        this.resetTiming = true;
      }

      Thread.yield();
    }
  }

  public GameScreen(MIDlet parentMidlet)
  {
    // false keeps key events flowing to keyPressed and keyReleased.
    super(false);

    setFullScreenMode(true);

    this.midlet = parentMidlet;

    setViewSize(-1, -1);
  }

  static
  {
    // Unlisted slots keep 0 and never match, since setKeyState ignores code 0.
    keyCodes[1] = -1;
    keyCodes[2] = -3;
    keyCodes[3] = KEY_POUND;
    keyCodes[4] = -8;
    keyCodes[5] = -4;
    keyCodes[6] = -2;
    keyCodes[8] = -5;
    keyCodes[10] = KEY_STAR;
    keyCodes[15] = -11;
    // Slots 16 to 25 are the digit keys 0 to 9.
    for (int i = 0; i < 10; i++) {
      keyCodes[16 + i] = (KEY_NUM0 + i);
    }
    keyCodes[27] = -6;
    keyCodes[28] = -5;
    keyCodes[29] = -7;
  }
}
