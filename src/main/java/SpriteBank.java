/*
 * Serves resources from packed bank files, where an id's upper bits choose the bank and its low
 * ten bits choose the entry. ensureBank loads a bank's size table and data blob into shared static
 * arrays only when the bank changes. Each accessor calls it first, then finds an entry by summing
 * the sizes before it. Images are decoded from entries, optionally with a substitute palette
 * swapped into the PNG bytes. Sprite tables are unpacked into GameHost objects that share one
 * image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteBank {
	private static SpriteBank instance;
	/**
	 * Bank whose arrays are loaded: -1 when cleared, otherwise the last bank requested.
	 */
	public static int currentBank = -1;

	public static int[] chunkSizes;
	public static byte[] data;
	public static byte[] flags;
	private static String pathPrefix;
	private static boolean[] compressedFlags;
	private static int headerOffset;

	private static SpriteBank getInstance() {
		if(instance == null) {
			instance = new SpriteBank();
		}

		return instance;
	}

	private SpriteBank() {
	}

	public static GameHost[] load(int id) {
		return loadSprites(id, null);
	}

	/**
	 * Reads an image id, a skipped byte, the table length plus 4, a field mask and a count word
	 * whose low 12 bits give the sprite count; returns null on any exception.
	 */
	private static GameHost[] loadSprites(int id, byte[] palette) {
		try {
			DataInputStream stream;
			char imageId = (stream = openStream(id)).readChar();
			stream.readByte();
			int pos = 0;
			byte[] table = new byte[stream.readShort() - 4];
			char fieldMask = stream.readChar();
			char countBits = stream.readChar();
			stream.readFully(table);
			if(compressedFlags == null) {
				compressedFlags = new boolean[17];
			}

			int count = countBits & 4095;

			int bit;
			for(bit = 0; bit < 16; ++bit) {
				// A cleared mask bit sets the flag. Flags 0 to 2 switch on groups of two, four and
				// four fields; flags from 5 onward, one per field in an enabled group, choose 2
				// bytes when set and 1 otherwise. Fields in disabled groups read as 0.
				compressedFlags[bit] = (fieldMask >> bit & 1) == 0;
			}

			bit = 5;
			pos = 0;
			int[] fieldSizes = new int[10];

			int group;
			int slot;
			for(group = 0; group < 3; ++group) {
				for(slot = 0; slot < (group == 0 ? 2 : 4); ++slot) {
					fieldSizes[pos++] = compressedFlags[group] ? (compressedFlags[bit++] ? 2 : 1) : 0;
				}
			}

			Image image = loadImage(imageId, palette);
			short[] values = new short[10];
			GameHost[] sprites = new GameHost[count];

			for(int index = 0; index < count; ++index) {
				sprites[index] = new GameHost(image);
				int offset = 0;

				for(int field = 0; field < values.length; ++field) {
					int shift = fieldSizes[field] - 1;
					int value = 0;
					if(shift >= 0) {
						// Each field is stored as a column over all sprites.
						offset += index << shift;
						if(shift == 0) {
							value = table[offset];
							// One-byte fields 0, 1, 6 and 7 stay signed, and the others are masked
							// to 0..255; two-byte fields are read big-endian and then cast to
							// short.
							if(field > 1 && field != 6 && field != 7) {
								value &= 255;
							}
						} else {
							value = (table[offset] & 255) << 8 | table[offset + 1] & 255;
						}

						// Each field advances offset by count times its width: with 3 one-byte
						// sprites, sprite 1 reads table[1] and then table[4].
						offset += count - index << shift;
					}

					values[field] = (short)value;
				}

				sprites[index].setFields(values);
			}

			return sprites;
		} catch(Exception e) {
			return null;
		}
	}

	private static Image createImage(byte[] bytes, int offset, int length) {
		return Image.createImage(bytes, offset, length);
	}

	public static Image loadImage(int id) {
		return loadImage(id, null);
	}

	private static Image loadImage(int id, byte[] palette) {
		ensureBank(id);
		int index = id & 1023;
		int offset = getOffset(index);
		// The first swap puts the palette in; the second, after decoding, restores both the bank
		// data and the caller's array.
		swapBytes(data, offset, palette);
		Image image = createImage(data, offset, chunkSizes[index]);
		swapBytes(data, offset, palette);
		return image;
	}

	// Exchanges the bytes of the given palette with the PNG's palette data in place.
	private static void swapBytes(byte[] bytes, int offset, byte[] palette) {
		if(palette != null) {
			DataInputStream stream = openByteStream(bytes, offset, bytes.length - offset);

			try {
				findChunkSize(stream);
				int i = 0;

				// headerOffset now marks the start of that chunk's data, and palette.length bytes
				// are exchanged from there.
				for(offset += headerOffset; i < palette.length; ++i) {
					byte previous = bytes[offset];
					bytes[offset++] = palette[i];
					palette[i] = previous;
				}
			} catch(Exception e) {
				;
			}

		}
	}

	// Walks the PNG chunks; returns the PLTE length, or -1 when IEND comes first.
	private static int findChunkSize(DataInputStream stream) throws IOException {
		// Skips the 8-byte PNG signature; headerOffset counts bytes from the PNG start to the data
		// of the chunk reached.
		stream.skip(8L);
		headerOffset = 8;

		while(true) {
			int length = stream.readInt();
			int type = stream.readInt();
			headerOffset += 8;
			if(1347179589 == type) {
				return length;
			}

			if(1229278788 == type) {
				return -1;
			}

			// Skips the chunk data and its 4-byte CRC.
			stream.skip(length + 4);
			headerOffset += length + 4;
		}
	}

	public static byte[] loadBytes(int id) {
		byte[] bytes = null;
		ensureBank(id);
		id &= 1023;
		bytes = new byte[chunkSizes[id]];
		System.arraycopy(data, getOffset(id), bytes, 0, bytes.length);
		return bytes;
	}

	public static int getSize(int id) {
		ensureBank(id);
		id &= 1023;
		// Also points GameScreen's read buffer and offset at the entry.
		GameScreen.readBuffer = data;
		GameScreen.readOffset = getOffset(id);
		return chunkSizes[id];
	}

	public static DataInputStream openStream(int id) {
		ensureBank(id);
		id &= 1023;
		return openByteStream(data, getOffset(id), chunkSizes[id]);
	}

	/**
	 * Sums the sizes of all earlier entries, so the cost grows with the index.
	 */
	private static int getOffset(int index) {
		int offset = 0;

		while(--index >= 0) {
			offset += chunkSizes[index];
		}

		return offset;
	}

	public static int getLength(int id) {
		ensureBank(id);
		return chunkSizes[id & 1023];
	}

	private static void ensureBank(int id) {
		int bank;
		// Bank 0 never triggers a load and keeps the current arrays. Any other new bank clears
		// them, then reads the resource named RP plus the bank number, under the optional prefix.
		if((bank = id >> 10) != 0 && bank != currentBank) {
			readIndex(null);
			DataInputStream stream;
			if(bank > 0) {
				try {
					String path;
					if(pathPrefix == null) {
						path = "/RP" + bank;
					} else {
						path = "/" + pathPrefix + "RP" + bank;
					}

					readIndex(stream = new DataInputStream(getInstance().getClass().getResourceAsStream(path)));
					stream.close();
				} catch(Exception e) {
					;
				}
			}

			currentBank = bank;
		}
	}


	public static boolean readIndex(DataInputStream stream) {
		chunkSizes = null;
		flags = null;
		data = null;
		if(stream == null) {
			currentBank = -1;
		} else {
			currentBank = 0;

			try {
				// Parses as (1 + bit) << 1, so each size takes 2 or 4 bytes read big-endian: the
				// two bytes 1, 2 give 258.
				int sizeBytes = 1 + (stream.read() & 1) << 1;
				char count = stream.readChar();
				byte[] sizes = new byte[sizeBytes * count];
				stream.readFully(sizes);
				chunkSizes = new int[count];
				int pos = 0;

				for(int i = 0; i < count; ++i) {
					for(int b = sizeBytes - 1; b >= 0; --b) {
						chunkSizes[i] |= (255 & sizes[pos++]) << (b << 3);
					}
				}

				// After the sizes come one flag byte per entry, an int total length and the
				// concatenated entry data.
				flags = new byte[count];
				stream.readFully(flags);
				data = new byte[stream.readInt()];
				stream.readFully(data);
				return true;
			} catch(Exception e) {
				;
			}
		}

		// Returns false for a null stream or any read error.
		return false;
	}

	private static DataInputStream openByteStream(byte[] bytes, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
	}
}
