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
  public int v_MonoDelta;
  public static Thread thread_Game;
  private long l_LastFrameTimestamp;
  public MIDlet midlet;
  public GameScene stage;
  private volatile boolean bool_Paint;
  private final Object object_Drawing = new Object();
  private boolean bool_LoopEnd;

  private Font font = Font.getFont(0, 0, 0);
  public static byte[] b_a_Bank1ReadBuffer;
  public static byte[] b_a_Bank1WriteBuffer;
  public static int int_ReadBuffer;
  public static int int_WriteBuffer;
  public boolean z_LoopEnd;
  private byte[] b_a_InitData;
  private char[] c_a_InitDataOffset;
  private byte[] b_a_LoopCounts;
  private GameHost[] gameHosts;
  private char[] stringBuffer;
  private short[] gameImageArray1;
  private int[][] v_i_a_Bank;
  private byte[][] byte_a_Bank;
  private int[][] i_a_Bank2;
  private char[][] c_a_OtherBank;
  private int[][] i_a_ZoneBank;
  private int[][] i_a_Bank3;
  private int[][] i_a_RectBank;
  private char[][] c_a_Bank;
  private char[][] c_a_Bank2;
  private DataInputStream dataInputStream;
  private short[] s_a0;
  private int v_a_Frame;
  private Object object_Keys = new Object();
  private static final int[] i_a_Keys = new int[64];

  private byte[] byte_a_Keys1 = new byte[64];

  private byte[] byte_a_Keys2 = new byte[64];
  public int int_DeltaTick = 10;
  public int v_DefaultDeltaTick = 10;
  public int v_MaxDeltaTick = 100;
  private boolean bool_v_ZeroDeltaTick;
  private volatile boolean bool_Starting;
  private volatile boolean bool_Exit;
  private int int_Width;
  private int int_Height;
  private int int_XOffset;
  private int int_YOffset;
  private volatile int int_NextCommand = -1;
  private volatile boolean bool_Clear;
  private volatile boolean bool_Redraw;
  private volatile long l_SuspendDiff;
  private int int_Playing = 2;

  public abstract void draw(Graphics paramGraphics);

  public abstract void setup();

  public final void clearRepaint()
  {
    if (!this.bool_Paint) {
      return;
    }
    synchronized (this.object_Drawing) {
      if (this.bool_Paint) {
        this.bool_Paint = false;
      }
    }
  }

  public static void writeByte(byte value_)
  {
    b_a_Bank1WriteBuffer[int_WriteBuffer] = value_;
    int_WriteBuffer += 1;
  }

  public static void writeInt(int value_) {
    b_a_Bank1WriteBuffer[int_WriteBuffer] = (byte)(value_ >> 24);
    int_WriteBuffer += 1;
    b_a_Bank1WriteBuffer[int_WriteBuffer] = (byte)(value_ >> 16 & 0xFF);
    int_WriteBuffer += 1;
    b_a_Bank1WriteBuffer[int_WriteBuffer] = (byte)(value_ >> 8 & 0xFF);
    int_WriteBuffer += 1;
    b_a_Bank1WriteBuffer[int_WriteBuffer] = (byte)(value_ & 0xFF);
    int_WriteBuffer += 1;
  }

  public static byte readByte()
  {
    return b_a_Bank1ReadBuffer[(int_ReadBuffer++)];
  }

  public static short readShort()
  {
    return (short)(b_a_Bank1ReadBuffer[(int_ReadBuffer++)] << 8 | b_a_Bank1ReadBuffer[(int_ReadBuffer++)] & 0xFF);
  }

  public static int readInt()
  {
    return b_a_Bank1ReadBuffer[(int_ReadBuffer++)] << 24 | (b_a_Bank1ReadBuffer[(int_ReadBuffer++)] & 0xFF) << 16 | (b_a_Bank1ReadBuffer[(int_ReadBuffer++)] & 0xFF) << 8 | b_a_Bank1ReadBuffer[(int_ReadBuffer++)] & 0xFF;
  }

  public static int parseIntOr(String value_, int defaultValue)
  {
    try {
      return Integer.parseInt(value_);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  public static byte[] readRecord(int mode)
  {
    RecordStore recordStore = null;
    byte[] bytes;
    try {
      recordStore = RecordStore.openRecordStore(String.valueOf(mode), false);
      int int_RecordCount = recordStore.getNumRecords();

      int int_RecordSize = 0;
      for (int int_TempOffset = 1; int_TempOffset <= int_RecordCount; int_TempOffset++) {
        int_RecordSize += recordStore.getRecordSize(int_TempOffset);
      }

      bytes = new byte[int_RecordSize];

      int int_ReadOffset = 0;
      for (int int_TempOffset = 1; int_TempOffset <= int_RecordCount; int_TempOffset++) {
        int_ReadOffset += recordStore.getRecord(int_TempOffset, bytes, int_ReadOffset);
      }
    }
    catch (Throwable throwable)
    {
      bytes = null;
    }

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }

    return bytes;
  }

  public static boolean writeRecordStore(int value_, byte[] bytes)
  {
    String string = String.valueOf(value_);
    boolean z = true;
    RecordStore recordStore = null;
    try {
      String[] recordStores = RecordStore.listRecordStores();
      if (recordStores != null)
        for (int i = 0; i < recordStores.length; i++)
        {
          if (string.equals(recordStores[i])) {
            RecordStore.deleteRecordStore(string);
            break;
          }
        }
      if (bytes != null) {
        recordStore = RecordStore.openRecordStore(string, true);

        // the data is split into records of at most 589824 bytes
        int int_Length = (bytes.length + 589824 - 1) / 589824;

        int offset = 0;

        for (int i = 1; i <= int_Length; i++) {
          int num = bytes.length - offset;
          if (num > 589824)
            num = 589824;
          recordStore.addRecord(bytes, offset, num);
          offset += num;
        }
      }
    } catch (Throwable throwable) {
      z = false;
    }

    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (Throwable ignored) {
      }
    }

    return z;
  }

  public final synchronized void stop()
  {
    if (!this.bool_LoopEnd) {
      this.bool_LoopEnd = true;
      this.z_LoopEnd = true;
    }
  }

  public static Image loadImage(int value_)
  {
    return SpriteBank.loadImage(value_);
  }

  public static int openResource(int value_) {
    return SpriteBank.getSize(value_);
  }

  public static int resourceSize(int value_) {
    return SpriteBank.getLength(value_);
  }

  public static boolean closeResource(DataInputStream dis) {
    return SpriteBank.readIndex(dis);
  }

  private static String decodeUtf(byte[] utf, int offset, int int_Length)
  {
    char[] chars = new char[int_Length];
    int int_TempOffset = 0;

    int i = 0;
    int z_;
    // plain ASCII prefix
    while (int_TempOffset < int_Length && (z_ = utf[(offset + int_TempOffset)] & 0xFF) <= 127) {
      int_TempOffset++;
      chars[(i++)] = (char)z_;
    }

    while (int_TempOffset < int_Length) {
      z_ = utf[(offset + int_TempOffset)] & 0xFF;
      int tt;
      switch (z_ >> 4) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        int_TempOffset++;
        chars[(i++)] = (char)z_;
        break;
      case 12:
      case 13:
        int_TempOffset += 2;
        tt = utf[(offset + int_TempOffset - 1)];
        chars[(i++)] = (char)((z_ & 0x1F) << 6 | tt & 0x3F);

        break;
      case 14:
        int_TempOffset += 3;
        int t1 = utf[(offset + int_TempOffset - 2)];
        tt = utf[(offset + int_TempOffset - 1)];
        chars[(i++)] = (char)((z_ & 0xF) << 12 | (t1 & 0x3F) << 6 | (tt & 0x3F) << 0);

        break;
      default:
        // other lead bytes are not consumed
        break;
      }
    }

    return new String(chars, 0, i);
  }

  public final String getString(int param)
  {
    int i = this.c_a_InitDataOffset[param];
    int len = this.c_a_InitDataOffset[(param + 1)] - i;
    if ((this.c_a_InitDataOffset[0] != 0)) {
      len -= 2;
    }
    try
    {
      return decodeUtf(this.b_a_InitData, i, len);
    } catch (Exception e) {
    }
    return null;
  }

  public final void loadText(int id)
  {
    this.b_a_InitData = null;
    this.c_a_InitDataOffset = null;
    if (id == -1) {
      return;
    }
    try
    {
      DataInputStream data = SpriteBank.openStream(id);

      this.c_a_InitDataOffset = new char[data.readShort() + 1];
      this.b_a_InitData = new byte[SpriteBank.chunkSizes[(id & 0x3FF)] - (this.c_a_InitDataOffset.length << 1)];
      char int_offset = '\0';
      int i;
      for (i = 0; i < this.c_a_InitDataOffset.length - 1; i++) {
        this.c_a_InitDataOffset[i] = int_offset;
        short len = data.readShort();
        if (len > 0) {
          data.readFully(this.b_a_InitData, int_offset, len);
        }
        int_offset += len;
      }
      this.c_a_InitDataOffset[i] = int_offset;
    }
    catch (Exception e) {
      return;
    }
  }

  public static void drawRgb(Graphics g, int[] rgbData, int int_offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    drawRgbRaw(g, rgbData, int_offset, scanlength, x, y, width, height, processAlpha);
  }

  public static void drawRgbRaw(Graphics g, int[] rgbData, int int_offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
  {
    int int_translateX = g.getTranslateX();
    int int_translateY = g.getTranslateY();

    g.translate(-int_translateX, -int_translateY);

    g.drawRGB(rgbData, int_offset, scanlength, x + int_translateX, y + int_translateY, width, height, processAlpha);

    g.translate(int_translateX, int_translateY);
  }

  public final void setGlyphs(GameHost[] glyphs) {
    this.gameHosts = glyphs;
    if ((this.gameHosts == null) || (glyphs[3].metric != 255)) {
      return;
    }
    glyphs[3].metric = 0;
    // character codes are stored as deltas; turn them into absolute codes
    short code = 0;
    for (int i = 0; i < glyphs.length; i++) {
      GameHost glyph = glyphs[i];
      code += (glyph.xOffset << 8) + (glyph.yOffset & 0xFF);
      glyph.xOffset = glyph.code;
      glyph.yOffset = glyph.initialY;
      glyph.code = code;
    }
  }

  public final void setFontStyle(int style) {
    this.gameHosts = null;
    if (this.b_a_LoopCounts == null)
    {
      this.b_a_LoopCounts = new byte[] { 8, 0, 16, 9, 1, 17 };
    }
    style = this.b_a_LoopCounts[style];
    this.font = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
  }

  private void ensureCharBuffer(int length)
  {
    if ((this.stringBuffer == null) || (this.stringBuffer.length < length))
      this.stringBuffer = new char[length];
  }

  public final int stringWidth(String s)
  {
    return stringWidthRange(s, 0, s.length());
  }

  public final int stringWidthRange(String s, int offset, int length) {
    ensureCharBuffer(length);
    for (int i = 0; i < length; i++) {
      this.stringBuffer[i] = s.charAt(offset + i);
    }
    return charsWidth(this.stringBuffer, 0, length);
  }

  public final int charsWidth(char[] chars, int offset, int length) {
    if (this.gameHosts != null) {
      length += offset;
      int width = 0;
      for (; offset < length; offset++) {
        GameHost glyph = findGlyph(chars[offset]);
        width += (glyph != null ? glyph.advance : this.gameHosts[2].metric);
      }
      return width;
    }
    if (length == 0) {
      return 0;
    }
    return this.font.charsWidth(chars, offset, length);
  }

  public final GameHost findGlyph(char c)
  {
    int first = 0;
    int last = this.gameHosts.length - 1;
    while (first <= last) {
      int mid = first + last >> 1;
      char val = (char)this.gameHosts[mid].code;
      if (val < c)
        first = mid + 1;
      else if (val > c)
        last = mid - 1;
      else {
        return this.gameHosts[mid];
      }
    }

    return null;
  }

  public final int getBaseline()
  {
    if (this.gameHosts != null) {
      return this.gameHosts[1].metric;
    }
    return this.font.getBaselinePosition();
  }

  public final int getFontHeight()
  {
    if (this.gameHosts != null) {
      return this.gameHosts[0].metric;
    }
    return this.font.getHeight();
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    drawStringRange(g, s, 0, s.length(), x, y, anchor);
  }

  public final void drawStringRange(Graphics g, String s, int offset, int int_offset, int x, int y, int anchor)
  {
    ensureCharBuffer(int_offset);

    for (int i = 0; i < int_offset; i++) {
      this.stringBuffer[i] = s.charAt(offset + i);
    }

    drawChars(g, this.stringBuffer, 0, int_offset, x, y, anchor);
  }

  public final void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor)
  {
    if ((anchor & 0x40) != 0) {
      y -= getBaseline();
    } else if ((anchor & 0x20) != 0) {
      y -= getFontHeight();
    }
    if ((anchor & 0x9) != 0) {
      x -= (charsWidth(chars, offset, length) >> (anchor & 0x1));
    }

    if (this.gameHosts != null) {
      GameHost glyph = null;
      length += offset;
      for (; offset < length; offset++) {
        if ((glyph = findGlyph(chars[offset])) != null) {
          glyph.draw(g, x, y, 0);
          x += glyph.advance;
        } else {
          x += this.gameHosts[2].metric;
        }
      }
    } else {
      if (length == 0) {
        return;
      }
      if (g.getFont() != this.font) {
        g.setFont(this.font);
      }
      g.drawChars(chars, offset, length, x, y, 20);
    }
  }

  public final void loadSprite(int id)
  {
    if (this.gameImageArray1 != null) {
      for (int i = 0; i < this.gameImageArray1.length; i++) {
        if (id == (this.gameImageArray1[i] & 0x7FFF)) {
          return;
        }
      }
    }
    this.gameImageArray1 = appendShort(this.gameImageArray1, (short)id);
    int int_Length = this.gameImageArray1.length - 1;
    try
    {
      this.dataInputStream = SpriteBank.openStream(id);
      this.dataInputStream.read();
      int int_Value = this.dataInputStream.readChar();
      this.v_i_a_Bank = appendIntRow(this.v_i_a_Bank, int_Value);
      int[] i_a_FrameFlags = this.v_i_a_Bank[int_Length];
      int int_FrameFlagCount = readPartSizes(i_a_FrameFlags);
      for (int int_i = 0; int_i < int_Value; int_i++) {
        i_a_FrameFlags[int_i] |= (0x3F & readSigned()) << 10;
      }

      this.byte_a_Bank = appendByteRow(this.byte_a_Bank, int_FrameFlagCount);
      byte[] byte_a_FrameTiming = this.byte_a_Bank[int_Length];
      this.i_a_Bank2 = appendIntRow(this.i_a_Bank2, int_FrameFlagCount);
      int[] i_a_FrameTiming = this.i_a_Bank2[int_Length];
      for (int int_i = 0; int_i < int_FrameFlagCount; int_i++) {
        int_Value = readUnsigned();
        byte_a_FrameTiming[int_i] = (byte)int_Value;
        i_a_FrameTiming[int_i] = (int_Value >> 8);
      }
      readPackedBits(i_a_FrameTiming);

      char c_PartCount = this.dataInputStream.readChar();
      this.c_a_OtherBank = appendCharRow(this.c_a_OtherBank, c_PartCount);
      this.i_a_ZoneBank = appendIntRow(this.i_a_ZoneBank, c_PartCount);
      int int_ZoneBankCount = readPartSizes(this.i_a_ZoneBank[int_Length]);
      this.i_a_Bank3 = appendIntRow(this.i_a_Bank3, int_ZoneBankCount);
      int[] i_a_ZoneFlags = this.i_a_Bank3[int_Length];
      // two-bit flags, four to a byte, highest bits first
      int int_Bits = 0;
      for (int int_i = 0; int_i < int_ZoneBankCount; int_i++) {
        if (int_Bits == 0) {
          int_Value = readUnsigned();
          int_Bits = 8;
        }
        int_Bits -= 2;
        i_a_ZoneFlags[int_i] = (3 & int_Value >> int_Bits);
      }
      readPackedBits(i_a_ZoneFlags);
      int int_RectCount = 0;
      for (int int_i = 0; int_i < c_PartCount; int_i++) {
        int_Value = readUnsigned();
        this.i_a_ZoneBank[int_Length][int_i] |= int_Value << 8;
        this.c_a_OtherBank[int_Length][int_i] = (char)int_RectCount;
        int_RectCount += int_Value;
      }

      this.i_a_RectBank = appendIntRow(this.i_a_RectBank, int_RectCount);
      this.c_a_Bank = appendCharRow(this.c_a_Bank, int_RectCount);
      int[] i_a_Rects = this.i_a_RectBank[int_Length];
      char[] c_a_ZoneBank = this.c_a_Bank[int_Length];
      for (int int_i = 0; int_i < int_RectCount; int_i++) {
        i_a_Rects[int_i] = (readSigned() << 21);
      }

      for (int int_i = 0; int_i < int_RectCount; int_i++) {
        i_a_Rects[int_i] |= readSigned() << 21 >>> 11;
      }

      for (int int_i = 0; int_i < int_RectCount; int_i++) {
        i_a_Rects[int_i] |= readUnsigned();
      }

      for (int int_i = 0; int_i < int_RectCount; int_i++) {
        c_a_ZoneBank[int_i] = (char)(readUnsigned() << 6);
      }

      for (int int_i = 0; int_i < int_RectCount; int_i++) {
        c_a_ZoneBank[int_i] |= (char)readUnsigned();
      }

      int_Value = this.dataInputStream.readChar();
      this.c_a_Bank2 = appendCharRow(this.c_a_Bank2, int_Value);
      char[] c_a_OtherBank2 = this.c_a_Bank2[int_Length];

      for (int int_i = 0; int_i < int_Value; int_i++)
        c_a_OtherBank2[int_i] = (char)readUnsigned();
    }
    catch (Exception e)
    {
    }

    this.dataInputStream = null;
  }

  private int readPartSizes(int[] array) throws Exception {
    int offset = 0;
    for (int i = 0; i < array.length; i++) {
      int length = readUnsigned();
      array[i] = (offset << 16 | length);
      offset += length;
    }
    return offset;
  }

  private void readPackedBits(int[] array) throws Exception
  {
    int length = array.length;
    for (int i = 0; i < length; i++) {
      array[i] |= readUnsigned() << 22;
    }
    for (int i = 0; i < length; i++) {
      array[i] |= readSigned() << 22 >>> 10;
    }
    for (int i = 0; i < length; i++)
      array[i] |= readSigned() << 22 >>> 20;
  }

  private int readUnsigned() throws Exception
  {
    int b = this.dataInputStream.read();
    if (b == 255) {
      return this.dataInputStream.readChar();
    }
    return b;
  }

  private int readSigned() throws Exception
  {
    byte b = this.dataInputStream.readByte();

    if (b == -128) {
      return this.dataInputStream.readShort();
    }
    return b;
  }

  private static short[] appendShort(short[] array, short value)
  {
    if (array == null) array = new short[0];

    short[] temp_array = new short[array.length + 1];

    System.arraycopy(array, 0, temp_array, 0, array.length);

    array = temp_array;

    array[array.length - 1] = value;
    return array;
  }

  private static int[][] appendIntRow(int[][] array, int length)
  {
    if (array == null) array = new int[0][];

    int[][] temp_array = new int[array.length + 1][];

    System.arraycopy(array, 0, temp_array, 0, array.length);

    array = temp_array;

    array[array.length - 1] = new int[length];
    return array;
  }

  private static byte[][] appendByteRow(byte[][] array, int length)
  {
    if (array == null) array = new byte[0][];

    byte[][] temp_array = new byte[array.length + 1][];

    System.arraycopy(array, 0, temp_array, 0, array.length);

    array = temp_array;

    array[array.length - 1] = new byte[length];
    return array;
  }

  private static char[][] appendCharRow(char[][] array, int length)
  {
    if (array == null) array = new char[0][];

    char[][] temp_array = new char[array.length + 1][];

    System.arraycopy(array, 0, temp_array, 0, array.length);

    array = temp_array;

    array[array.length - 1] = new char[length];
    return array;
  }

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

  public final void clearSprites() {
    this.gameImageArray1 = null;
    this.v_i_a_Bank = null;
    this.byte_a_Bank = null;
    this.i_a_Bank2 = null;
    this.c_a_OtherBank = null;
    this.i_a_ZoneBank = null;
    this.i_a_Bank3 = null;
    this.i_a_RectBank = null;
    this.c_a_Bank = null;
    this.c_a_Bank2 = null;
    this.s_a0 = null;
  }

  public final void allocSpriteStates(int param)
  {
    this.s_a0 = ensureShortCapacity(this.s_a0, param << 3);
  }

  // each sprite slot holds 8 shorts of animation state
  public final void initSprite(int id, int param_B, int param_C)
  {
    int index = 0;
    while (param_B != (this.gameImageArray1[index] & 0x7FFF)) {
      index++;
    }

    int offset = id << 3;
    this.s_a0 = ensureShortCapacity(this.s_a0, offset + 8);

    this.s_a0[(offset + 0)] = (short)index;
    this.s_a0[(offset + 1)] = (short)param_C;
    this.s_a0[(offset + 2)] = 0;
    this.s_a0[(offset + 3)] = (short)(this.v_i_a_Bank[index][param_C] << 16 >> 26);
    this.s_a0[(offset + 4)] = 0;
    this.s_a0[(offset + 5)] = 0;
    this.s_a0[(offset + 6)] = 0;
    this.s_a0[(offset + 7)] = 0;
  }

  public final int getFrameIndex(int param)
  {
    return this.s_a0[((param << 3) + 2)];
  }

  public final void setSpriteFrame(int param, int param_B)
  {
    param <<= 3;

    int id = this.s_a0[(param + 0)];
    int iTmp = this.i_a_Bank2[id][((this.v_i_a_Bank[id][this.s_a0[(param + 1)]] >>> 16) + param_B)];
    int iTmp2 = iTmp << 10 >> 22;
    iTmp = iTmp << 20 >> 22;

    this.s_a0[(param + 2)] = (short)param_B;
    this.s_a0[(param + 4)] = 0;

    this.v_MonoDelta = (iTmp - this.s_a0[(param + 6)]);
    this.s_a0[(param + 5)] = (short)iTmp2;
    this.s_a0[(param + 6)] = (short)iTmp;

    this.s_a0[(param + 7)] = (short)param_B;
  }

  public final boolean advanceSprite(int param_B, int param)
  {
    param_B <<= 3;
    int v_loopCount = this.s_a0[(param_B + 3)];
    if (v_loopCount == 0) {
      this.v_MonoDelta = 0;
      return false;
    }
    int v_B0 = this.s_a0[(param_B + 0)];
    int int_CurrentFrameIndex = this.s_a0[(param_B + 2)];
    int int_MonoDelta = param + (this.s_a0[(param_B + 4)] & 0xFFFF);
    int int_LastMonoDelta = this.s_a0[(param_B + 6)];

    int int_FrameIndex = this.v_i_a_Bank[v_B0][this.s_a0[(param_B + 1)]];
    int int_FrameStartIndex = int_FrameIndex >>> 16;
    int int_FrameCount = int_FrameIndex & 0x3FF;
    int v_NextFlag = 0;
    int int_KeyFrameIndex = int_CurrentFrameIndex;
    int int_NextFlag = int_CurrentFrameIndex == this.s_a0[(param_B + 7)] ? 0 : this.byte_a_Bank[v_B0][(int_FrameStartIndex + int_KeyFrameIndex)] >> 6 & 0x3;
    int int_FrameFlag;
    while (int_MonoDelta >= (int_FrameFlag = this.c_a_Bank2[v_B0][(this.byte_a_Bank[v_B0][(int_FrameStartIndex + int_CurrentFrameIndex)] & 0x3F)])) {
      int_MonoDelta -= int_FrameFlag;
      if (++int_CurrentFrameIndex == int_FrameCount) {
        if (v_loopCount > 0)
        {
          if (--v_loopCount == 0) {
            int_CurrentFrameIndex--;
            int_MonoDelta = int_FrameFlag;
            break;
          }
        }
        int_CurrentFrameIndex = 0;
        int_LastMonoDelta -= (this.i_a_Bank2[v_B0][(int_FrameStartIndex + (int_FrameCount - 1))] << 20 >> 22);
      }

      v_NextFlag = this.byte_a_Bank[v_B0][(int_FrameStartIndex + int_CurrentFrameIndex)] >> 6 & 0x3;
      if (v_NextFlag < int_NextFlag) continue;
      int_NextFlag = v_NextFlag;
      int_KeyFrameIndex = int_CurrentFrameIndex;
      if (v_NextFlag == 3) {
        break;
      }
    }
    int int_Frame = this.i_a_Bank2[v_B0][(int_FrameStartIndex + int_CurrentFrameIndex)];
    int int_DeltaX = int_Frame << 10 >> 22;
    int int_DeltaY = int_Frame << 20 >> 22;

    // interpolate towards the next frame's position
    if (((int_Frame & 0x3) > 0) && (v_loopCount != 0) && (int_CurrentFrameIndex + 1 != int_FrameCount || v_loopCount != 1)) {
      int int_Weight1 = 0;
      int int_Weight2 = 0;
      int int_WeightFrame = 0;

      if (int_CurrentFrameIndex + 1 == int_FrameCount) {
        int_Frame = this.i_a_Bank2[v_B0][(int_FrameStartIndex + int_CurrentFrameIndex)];
        int_Weight1 = int_Frame << 10 >> 22;
        int_Weight2 = int_Frame << 20 >> 22;
        int_WeightFrame = 0;
      } else {
        int_WeightFrame = int_CurrentFrameIndex + 1;
      }

      int_Frame = this.i_a_Bank2[v_B0][(int_FrameStartIndex + int_WeightFrame)];
      int_Weight1 += (int_Frame << 10 >> 22);
      int_Weight2 += (int_Frame << 20 >> 22);

      int int_DeltaTime = int_MonoDelta << 12;
      int_DeltaTime /= int_FrameFlag;
      int_DeltaX += ((int_Weight1 - int_DeltaX) * int_DeltaTime >> 12);
      int_DeltaY += ((int_Weight2 - int_DeltaY) * int_DeltaTime >> 12);
    }

    this.v_MonoDelta = (int_DeltaY - int_LastMonoDelta);
    this.s_a0[(param_B + 2)] = (short)int_CurrentFrameIndex;
    this.s_a0[(param_B + 3)] = (short)v_loopCount;
    this.s_a0[(param_B + 4)] = (short)int_MonoDelta;
    this.s_a0[(param_B + 5)] = (short)int_DeltaX;
    this.s_a0[(param_B + 6)] = (short)int_DeltaY;
    this.s_a0[(param_B + 7)] = (short)int_KeyFrameIndex;

    return v_loopCount != 0;
  }

  public final void getSpriteBounds(GameHost[] glyphs, int param, int int_XPos, int int_YPos, int int_Transformation, int[] int_a_PartBounds)
  {
    if (getPartCount(param) > 0) {
      computeBounds(glyphs, selectFrame(param), int_Transformation, int_a_PartBounds);
      int_a_PartBounds[0] += int_XPos;
      int_a_PartBounds[1] += int_YPos;
    }
  }

  private void computeBounds(GameHost[] glyphs, int param, int int_Transformation, int[] int_a_PartBounds)
  {
    int int_SubPartCount = this.i_a_ZoneBank[this.v_a_Frame][param];
    int int_StartIndex = int_SubPartCount >>> 16;
    int[] int_a_Data = this.i_a_Bank3[this.v_a_Frame];
    int int_EndInd = int_StartIndex + (int_SubPartCount & 0xFF);

    int int_MinX = 2147483647;
    int int_MinY = 2147483647;
    int int_MaxX = -2147483648;
    int int_MaxY = -2147483648;

    while (int_StartIndex < int_EndInd) {
      int int_Entry = int_a_Data[(int_StartIndex++)];
      int int_ActionFlag = int_Entry & 0x3 ^ int_Transformation;

      GameHost glyph = glyphs[(int_Entry >>> 22 & 0x3FF)];
      int int_X = glyph.xOffset + (int_Entry << 10 >> 22);
      int int_Y = glyph.yOffset + (int_Entry << 20 >> 22);
      if ((int_ActionFlag & 0x2) != 0)
        int_X = -(int_X + glyph.width);
      if ((int_ActionFlag & 0x1) != 0) {
        int_Y = -(int_Y + glyph.height);
      }
      int_MinX = Math.min(int_MinX, int_X);
      int_MinY = Math.min(int_MinY, int_Y);
      int_MaxX = Math.max(int_MaxX, int_X + glyph.width);
      int_MaxY = Math.max(int_MaxY, int_Y + glyph.height);
    }

    int_a_PartBounds[0] = int_MinX;
    int_a_PartBounds[1] = int_MinY;
    int_a_PartBounds[2] = (int_MaxX - int_MinX);
    int_a_PartBounds[3] = (int_MaxY - int_MinY);
  }

  public final void drawSprite(Graphics g, GameHost[] glyphs, int param, int i, int j, int int_Transformation)
  {
    if (getPartCount(param) == 0) {
      return;
    }
    drawSpriteRaw(g, glyphs, selectFrame(param), i, j, int_Transformation);
  }

  private void drawSpriteRaw(Graphics g, GameHost[] glyphs, int param, int i, int j, int int_Transformation)
  {
    int int_SubPartCount = this.i_a_ZoneBank[this.v_a_Frame][param];
    int int_StartIndex = int_SubPartCount >>> 16;
    int[] int_a_Data = this.i_a_Bank3[this.v_a_Frame];
    int int_EndInd = int_StartIndex + (int_SubPartCount & 0xFF);

    for (int int_Ind = int_StartIndex; int_Ind < int_EndInd;) {
      int int_Entry = int_a_Data[(int_Ind++)];
      int int_DeltaX = int_Entry << 10 >> 22;
      int int_DeltaY = int_Entry << 20 >> 22;

      // shift the part temporarily, draw it, then restore
      GameHost glyph = glyphs[(int_Entry >>> 22 & 0x3FF)];
      glyph.xOffset += int_DeltaX;
      glyph.yOffset += int_DeltaY;
      glyph.draw(g, i, j, int_Entry & 0x3 ^ int_Transformation);

      glyph.xOffset -= int_DeltaX;
      glyph.yOffset -= int_DeltaY;
    }
  }

  public final int getCollisionBox(short[] param, int param_B, int param_C)
  {
    int param_D = 0;
    if (getPartCount(param_B) > 0) {
      param_D = collectRects(param, selectFrame(param_B), param_C, false, 0);
    }
    return param_D;
  }

  private int collectRects(short[] param, int param_B, int param_C, boolean _param, int param_E)
  {
    int int_PartStartIndex = this.c_a_OtherBank[this.v_a_Frame][param_B];
    int int_PartEndIndex = int_PartStartIndex + (this.i_a_ZoneBank[this.v_a_Frame][param_B] >> 8 & 0xFF);

    int int_Count = 0;int int_RecordIndex = 0;

    while ((int_PartStartIndex < int_PartEndIndex) &&
      (int_RecordIndex + 4 < param.length)) {
      int int_Entry = this.i_a_RectBank[this.v_a_Frame][int_PartStartIndex];
      int int_X = int_Entry >> 21;
      int int_Y = int_Entry << 11 >> 21;
      int int_Width = int_Entry & 0x3FF;
      int int_Height = this.c_a_Bank[this.v_a_Frame][(int_PartStartIndex++)];
      int v_ZoneFlags = int_Height >> 6;
      int v_ZoneFlags2 = int_Height & 0x3F;

      if ((_param) && (v_ZoneFlags2 != param_E))
      {
        continue;
      }
      int_Count++;

      if ((param_C & 0x2) != 0)
        int_X = -(int_X + int_Width);
      if ((param_C & 0x1) != 0) {
        int_Y = -(int_Y + v_ZoneFlags);
      }

      param[(int_RecordIndex++)] = (short)int_X;
      param[(int_RecordIndex++)] = (short)int_Y;
      param[(int_RecordIndex++)] = (short)int_Width;
      param[(int_RecordIndex++)] = (short)v_ZoneFlags;
      param[(int_RecordIndex++)] = (short)v_ZoneFlags2;
    }

    return int_Count;
  }

  private int selectFrame(int param)
  {
    param <<= 3;

    this.v_a_Frame = this.s_a0[(param + 0)];
    int iTmp = this.s_a0[(param + 1)];

    int iv_OffsetAndSize = this.v_i_a_Bank[this.v_a_Frame][iTmp];
    iTmp = (iv_OffsetAndSize >>> 16) + this.s_a0[(param + 7)];

    return this.i_a_Bank2[this.v_a_Frame][iTmp] >>> 22;
  }

  public final int getPartCount(int param)
  {
    param <<= 3;
    int id = this.s_a0[(param + 0)];
    int iTmp = this.s_a0[(param + 1)];

    return this.v_i_a_Bank[id][iTmp] & 0x3FF;
  }

  public final int getAnimation(int param_B)
  {
    return this.s_a0[((param_B << 3) + 1)];
  }

  public final void swapKeyStates()
  {
    synchronized (this.object_Keys) {
      byte[] b_Temp = this.byte_a_Keys1;

      this.byte_a_Keys1 = this.byte_a_Keys2;
      this.byte_a_Keys2 = b_Temp;

      for (int i = 0; i < 64; i++) {
        this.byte_a_Keys2[i] = (byte)(this.byte_a_Keys1[i] & 0x40);

        if ((this.byte_a_Keys1[i] & 0x3F) != 0)
        {
          this.byte_a_Keys1[i] = (byte)(this.byte_a_Keys1[i] | 0x40);
        }
      }
    }
  }

  public final void resetKeyStates()
  {
    synchronized (this.object_Keys) {
      for (int i = 1; i < 64; i++)
      {
        if ((this.byte_a_Keys1[i] & 0x40) != 0) {
          this.byte_a_Keys2[i] = ((byte)(1 << 7));
        }
        else {
          this.byte_a_Keys2[i] = 0;
        }
        this.byte_a_Keys1[i] = 0;
      }
    }
  }

  public final boolean isKeyDown(byte param)
  {
    return testKeyBits(param, (byte)63);
  }

  public final boolean isKeyPressed(byte param)
  {
    return testKeyBits(param, (byte)64);
  }

  public final boolean isKeyReleased(byte param)
  {
    return testKeyBits(param, (byte)(1 << 7));
  }

  private static int normalizeKey(int param)
  {
    if ((param == 0) || (param >= 64) || (param < 0))
    {
      param = -1;
    } else if (param < 0)
    {
      param = 63 - param;
    }
    return param;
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
      state = this.byte_a_Keys1[idx];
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

  private void setKeyState(int screenKey, boolean down)
  {
    if (screenKey == 0)
    {
      return;
    }
    synchronized (this.object_Keys) {
      for (int int_localVar = 1; int_localVar < 64; int_localVar++)
      {
        if ((i_a_Keys[int_localVar] != screenKey) || ((down) && ((this.byte_a_Keys2[int_localVar] & 0x40) != 0))) {
          continue;
        }
        updateKey(int_localVar, down);
      }
    }
  }

  // low 6 bits count presses, 0x40 marks held, 0x80 marks released
  private void updateKey(int slot, boolean down)
  {
    byte byte_localVar = (byte)(this.byte_a_Keys2[slot] & 0x3F);

    if (down)
    {
      if (byte_localVar < 63) {
        byte_localVar = (byte)(byte_localVar + 1); }
      this.byte_a_Keys2[slot] = (byte)(0x40 | byte_localVar);
      return;
    }

    if ((this.byte_a_Keys2[slot] & 0x40) != 0)
    {
      this.byte_a_Keys2[slot] = (byte)((1 << 7) | byte_localVar);
    }
  }

  private static int mapKey(int code) {
    return code;
  }

  private void paintFrame(Graphics g) {
    if (g == null)
    {
      this.bool_Redraw = true;
      return;
    }

    int actualWidth = getScreenWidth();
    int actualHeight = getScreenHeight();

    boolean resolutionChanged = (actualWidth != this.int_Width) || (actualHeight != this.int_Height);
    int finalXOffset = this.int_XOffset;
    int finalYOffset = this.int_YOffset;

    if (resolutionChanged) {
      // black out the borders around the centered view
      if (this.bool_Clear)
      {
        int topHeight = (actualHeight - this.int_Height + 1) >>> 1;
        int bottomY = actualHeight - topHeight;
        int topWidth = (actualWidth - this.int_Width + 1) >>> 1;
        int rightX = actualWidth - topWidth;

        g.setColor(-16777216);

        if (topHeight > 0) {
          if (this.int_YOffset > 0) {
            g.fillRect(0, 0, actualWidth, this.int_YOffset);
          }

          g.fillRect(0, bottomY, actualWidth, topHeight);
        }

        if (topWidth > 0) {
          if (this.int_XOffset > 0) {
            g.fillRect(0, this.int_YOffset, this.int_XOffset, this.int_Height);
          }

          g.fillRect(rightX, this.int_YOffset, topWidth, this.int_Height);
        }
      }

      g.translate(finalXOffset, finalYOffset);
    }

    clipView(g);
    draw(g);
  }

  public final void setViewSize(int int_Width, int int_Height) {
    this.bool_Redraw = true;

    int actualWidth = getScreenWidth();
    int actualHeight = getScreenHeight();

    if (int_Width <= 0) {
      int_Width = actualWidth;
    }
    if (int_Height <= 0) {
      int_Height = actualHeight;
    }

    this.int_Width = int_Width;
    this.int_Height = int_Height;

    this.int_XOffset = (actualWidth - this.int_Width);
    this.int_YOffset = (actualHeight - this.int_Height);
    this.int_XOffset = (this.int_XOffset >= 0 ? this.int_XOffset : this.int_XOffset + 1);
    this.int_YOffset = (this.int_YOffset >= 0 ? this.int_YOffset : this.int_YOffset + 1);
    this.int_XOffset >>= 1;
    this.int_YOffset >>= 1;
  }

  public final void clipView(Graphics g) {
    g.setClip(0, 0, this.int_Width, this.int_Height);
  }

  public static int getScreenWidth() {
    return 128;
  }

  public static int getScreenHeight() {
    return 160;
  }

  public void onAppState(int param_B)
  {
    if (param_B == 3) {
      if (this.bool_Exit)
        return;
      this.bool_Exit = true;

      if (this.stage != null) {
        this.stage.destroy();
      }

      this.midlet.notifyDestroyed();
    }

    if ((param_B == 0) || (param_B == 1) || (param_B == 2)) {
      this.bool_Redraw = true;
      this.bool_v_ZeroDeltaTick = true;
      resetKeyStates();
    }
  }

  public final void hideNotify()
  {
    setPendingState(1);
  }

  public final void showNotify() {
    setPendingState(2);
    if (thread_Game == null) {
      thread_Game = new Thread(this);
      thread_Game.start();
    }
  }

  public final void setPendingState(int state) {
    if (this.bool_Exit) {
      return;
    }

    if (state == 3) {
      onAppState(state);
      return;
    }

    if ((!this.bool_Starting) || ((state != 1) && (state != 2))) {
      return;
    }

    if (thread_Game == null) {
      this.int_NextCommand = state;

      this.l_SuspendDiff = System.currentTimeMillis();
    } else {
      synchronized (thread_Game) {
        this.int_NextCommand = state;

        this.l_SuspendDiff = System.currentTimeMillis();
      }
    }
  }

  private void processState()
  {
    while (this.int_NextCommand != -1) {
      if (this.int_Playing != 1) {
        if (this.stage != null) {
          this.stage.pause();
        }

        onAppState(1);

        this.int_Playing = 1;
      }

      synchronized (thread_Game)
      {
        if (this.int_NextCommand == 1) {
          this.int_NextCommand = -1;
        }
      }

      while ((this.int_NextCommand == 2) && (isShown())) {
        int int_DeltaT = (int)(System.currentTimeMillis() - this.l_SuspendDiff);

        // resume only after the request has been stable for 750 ms
        if (int_DeltaT < 750) {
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

        synchronized (thread_Game)
        {
          if (this.int_NextCommand != 2) {
            continue;
          }
          this.int_NextCommand = -1;
        }

        if (this.stage != null) {
          this.stage.pause();
        }

        onAppState(2);

        this.int_Playing = 2;

        onAppState(5);
      }
    }
  }

  public final boolean isReady()
  {
    return checkReady();
  }

  public final boolean checkReady() {
    if (this.stage != null) {
      this.stage.pause();
    }
    return true;
  }

  public final void run()
  {
    this.bool_Starting = true;

    onAppState(0);

    while (!this.bool_Exit) {
      processState();

      if (isShown()) {
        long currentTime = System.currentTimeMillis();

        if (this.bool_v_ZeroDeltaTick) {
          this.bool_v_ZeroDeltaTick = false;
          this.int_DeltaTick = this.v_DefaultDeltaTick;
        } else {
          int int_DeltaTick = (int)(currentTime - this.l_LastFrameTimestamp);

          if ((int_DeltaTick > this.v_MaxDeltaTick) || (int_DeltaTick < 0))
          {
            int_DeltaTick = this.v_MaxDeltaTick;
          }

          this.int_DeltaTick = int_DeltaTick;

          if (this.int_DeltaTick < this.v_DefaultDeltaTick)
          {
            int int_SleepDelta = this.v_DefaultDeltaTick - this.int_DeltaTick;
            if (int_SleepDelta < 10) {
              int_SleepDelta = 10;
            }

            int v_Delta = this.v_DefaultDeltaTick - this.int_DeltaTick;

            this.int_DeltaTick += v_Delta;
            currentTime += v_Delta;
            try
            {
              Thread.sleep(int_SleepDelta);
            }
            catch (Exception e)
            {
            }
          }
        }

        this.l_LastFrameTimestamp = currentTime;

        clearRepaint();

        setup();

        if (this.bool_Exit) {
          return;
        }

        if (this.stage != null) {
          this.stage.run();
        }

        if (this.bool_Exit) {
          return;
        }

        if (isShown()) {
          this.bool_Clear = this.bool_Redraw;
          this.bool_Redraw = false;

          paintFrame(getGraphics());
          flushGraphics();
        }
      } else {
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        this.bool_v_ZeroDeltaTick = true;
      }

      Thread.yield();
    }
  }

  public GameScreen(MIDlet parentMidlet)
  {
    super(false);

    setFullScreenMode(true);

    this.midlet = parentMidlet;

    setViewSize(-1, -1);
  }

  static
  {
    i_a_Keys[1] = -1;
    i_a_Keys[2] = -3;
    i_a_Keys[3] = 35;
    i_a_Keys[4] = -8;
    i_a_Keys[5] = -4;
    i_a_Keys[6] = -2;
    i_a_Keys[8] = -5;
    i_a_Keys[10] = 42;
    i_a_Keys[15] = -11;
    for (int iTmp = 0; iTmp < 10; iTmp++) {
      i_a_Keys[16 + iTmp] = (48 + iTmp);
    }
    i_a_Keys[27] = -6;
    i_a_Keys[28] = -5;
    i_a_Keys[29] = -7;
  }
}
