/*
 * Builds, navigates and draws the game's text menus from compact byte layouts. open picks a layout
 * by menu id, or generates a level list. load drops rows whose action code is hidden, marks which
 * rows can take the selection and builds the highlight and background images. handleKey moves the
 * selection between enabled rows or fires the chosen row's action back into the game. paint lays
 * out a window of visible rows around the selection on a 128-pixel-wide screen. Static fields keep
 * whether a menu is open and its depth between calls, and close resets them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSelector {

	public GameCanvas2 game;

	/**
	 * Label table: layouts store an index into this array, and the value found there is passed to
	 * game.getString.
	 */
	public static final short[] stringIds = {
		7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
		0, 0, 33, 34, 37, 6, 5, 4, 3,
		150, 151, 152, 153, 154, 155, 156, 149
	};

	/**
	 * Header row for the generated level list: label index 18, action 0 and a zero selectable
	 * flag, so load leaves it disabled and paint draws it as a title.
	 */
	public static final byte[] levelListHeader = {18, 0, 0, 0};

	// Menu layouts, four bytes per row: label index into stringIds, action code,
	// selectable flag (values above 1 also preselect row value - 2), toggled label index or -1.
	public static final byte[] mainLayout = {31, 0, 1, -1, 30, 21, 1, -1, 2, 2, 1, -1, 3, 3, 1, -1,
		4, 4, 1, -1, 5, 5, 1, -1, 6, 6, 1, -1};
	public static final byte[] newGameConfirm = {7, 0, 0, -1, 16, 7, 1, -1, 17, 8, 4, -1};
	public static final byte[] soundQuestion = {8, 0, 0, -1, 16, 9, 3, -1, 17, 10, 1, -1};
	public static final byte[] optionsLayout = {42, 56, 1, -1, 12, 20, 1, 13};
	public static final byte[] exitConfirm = {15, 0, 0, -1, 16, 11, 1, -1, 17, 12, 4, -1};
	public static final byte[] pauseLayout = {10, 13, 1, -1, 11, 14, 1, -1, 12, 20, 1, 13, 14, 17, 1, -1};
	public static final byte[] restartConfirm = {28, 0, 0, -1, 16, 15, 1, -1, 17, 16, 4, -1};
	public static final byte[] mainMenuConfirm = {15, 0, 0, -1, 16, 18, 1, -1, 17, 19, 4, -1};
	public static final byte[] playLayout = {1, 1, 1, -1, 0, 22, 1, -1, 32, 23, 1, -1};
	public static final byte[] levelEndLayout = {1, 24, 1, -1, 33, 25, 1, -1};
	public static final byte[] replayConfirm = {34, 0, 0, -1, 16, 26, 1, -1, 17, 27, 4, -1};
	public static final byte[] languageLayout = {35, 0, 0, -1, 36, 50, 3, -1, 37, 51, 1, -1, 38, 52, 1, -1, 39, 53, 1, -1, 40, 54, 1, -1, 41, 55, 1, -1};
	/**
	 * Holds the level-list layout that open generates for menu 4.
	 */
	public static byte[] currentLayout;
	private String currentLabel;
	/**
	 * Rows kept by load, four bytes each, in the same format as the layouts above.
	 */
	private byte[] entries;
	/**
	 * Per row, whether the toggled label in column 3 is shown instead of column 0.
	 */
	private boolean[] checked;
	private boolean[] enabled;
	public int selected;
	/**
	 * Selection carried across reopening a menu; load starts from it.
	 */
	public int previousSelected;
	public int selectedCode;
	public static short scrollBase;
	public static short scrollPos;
	public static boolean active;
	public static int lastAction;
	/**
	 * Depth reported by getDepth: 0 when closed, 1 for the nested menus listed in open, 2 for the
	 * new-game, level-list and language menus.
	 */
	private static byte state;
	public Image stripeImage;
	public Image barImage;
	public Graphics stripeGraphics;
	public Graphics barGraphics;
	private short maxWidth;
	private short totalWidth;
	private short scale;
	public GameHost frame;
	/**
	 * Text widths recorded by paint, indexed by row.
	 */
	public static short[] widths = new short[mainLayout.length];
	public int visibleCount;
	public int firstVisible;
	public int startY;
	public int itemSize;
	public boolean confirmRequested = false;

	public ItemSelector(GameCanvas2 game) {
		this.game = game;
	}

	/**
	 * Sets the menu flags, then loads the layout for menuId with rows hidden by action code and
	 * the row whose action equals disabledId left unselectable; always returns true.
	 */
	public final boolean open(int menuId, int[] hiddenIds, int disabledId) {
		active = false;
		state = 0;
		if(menuId == 3 || menuId == 2 || menuId == 9 || menuId == 10 || menuId == 5 || menuId == 4 || menuId == 11 || menuId == 13 || menuId == 14 || menuId == 15) {
			active = true;
			state = 1;
			// Coming back from menu 4, 2 or 14 restores the selection saved before them;
			// previousSelected is then refreshed so load starts from it.
			if(lastAction == 4 || lastAction == 2 || lastAction == 14) {
				selected = previousSelected;
			}

			previousSelected = selected;
		}

		lastAction = menuId;
		// An array holding only -1 hides nothing, because load counts only ids other than -1.
		if(hiddenIds == null) {
			hiddenIds = new int[]{-1};
		}

		switch(menuId) {
		case 0:
			this.load(soundQuestion, hiddenIds, -1);
			break;
		case 1:
			this.load(mainLayout, hiddenIds, disabledId);
			break;
		case 2:
			this.load(newGameConfirm, hiddenIds, -1);
			state = 2;
			break;
		case 3:
			this.load(soundQuestion, hiddenIds, -1);
			break;
		case 4:
			// The first value holds the number of generated rows here.
			currentLayout = new byte[(hiddenIds[0] + 1) * 4];
			System.arraycopy(levelListHeader, 0, currentLayout, 0, levelListHeader.length);

			// Example: hiddenIds {3} gives a 16-byte layout; rows 1 to 3 get labels 20, 21 and 22
			// and action codes 100, 101 and 102, all selectable with no toggle.
			for(int row = 1; row < currentLayout.length / 4; ++row) {
				currentLayout[row * 4] = (byte)(20 + row - 1);
				currentLayout[row * 4 + 1] = (byte)(100 + row - 1);
				currentLayout[row * 4 + 2] = 1;
				currentLayout[row * 4 + 3] = -1;
			}

			int[] noneHidden = new int[]{-1};
			this.load(currentLayout, noneHidden, -1);
			state = 2;
			// Row 0 is the title, so the first level starts selected.
			selected = 1;
			break;
		case 5:
			this.load(exitConfirm, hiddenIds, -1);
			break;
		case 6:
		default:
			break;
		case 7:
		case 8:
		case 15:
			// Without loaded sound, action 20, the sound toggle in both layouts, is hidden; this
			// writes into the caller's array when one was passed.
			if(!GameCanvas2.isSoundLoaded()) {
				hiddenIds[0] = 20;
			}

			if(GameCanvas2.state == 5) {
				this.load(optionsLayout, hiddenIds, -1);
				// Sound is loaded but off, so the toggle row shows its alternate label; that row
				// is row 1 of optionsLayout and row 2 of pauseLayout.
				if(GameCanvas2.isSoundLoaded() && !game.soundOn) {
					checked[1] = true;
				}
			} else {
				this.load(pauseLayout, hiddenIds, -1);
				if(GameCanvas2.isSoundLoaded() && !game.soundOn) {
					checked[2] = true;
				}
			}
			break;
		case 9:
			this.load(restartConfirm, hiddenIds, -1);
			break;
		case 10:
			this.load(mainMenuConfirm, hiddenIds, -1);
			break;
		case 11:
			this.load(playLayout, hiddenIds, -1);
			break;
		case 12:
			this.load(levelEndLayout, hiddenIds, -1);
			break;
		case 13:
			this.load(replayConfirm, hiddenIds, -1);
			break;
		case 14:
			this.load(languageLayout, hiddenIds, -1);
			state = 2;
		}

		return true;
	}

	public static boolean isNested() {
		return active;
	}

	public static byte getDepth() {
		return state;
	}

	/**
	 * Copies the rows of layout that survive hiddenIds into entries, resets checked, computes
	 * enabled and the starting selection, then rebuilds the images.
	 */
	private void load(byte[] layout, int[] hiddenIds, int disabledId) {
		selected = previousSelected;
		int removed = 0;

		int row;
		// Each id other than -1 is taken to remove exactly one four-byte row, and entries is sized
		// from that count.
		for(row = 0; row < hiddenIds.length; ++row) {
			removed += hiddenIds[row] != -1 ? 4 : 0;
		}

		entries = new byte[layout.length - removed];
		checked = new boolean[entries.length / 4];
		enabled = new boolean[entries.length];
		int count = 0;

		nextRow:
		for(row = 0; row < layout.length / 4; ++row) {
			boolean keep = true;
			int hidden = 0;

			// A row survives only if no hidden id equals its action code; once every id has been
			// compared, a surviving row is copied into the next free slot.
			while(true) {
				if(hidden >= hiddenIds.length) {
					if(keep) {
						System.arraycopy(layout, row * 4, entries, count * 4, 4);
						// A row is enabled only with a nonzero selectable flag and an action code
						// other than disabledId.
						enabled[count] = entries[count * 4 + 2] != 0;
						enabled[count] = entries[count * 4 + 1] != disabledId && enabled[count];
						// Example: soundQuestion's row 16, 9, 3 has flag 3, so row 1 starts
						// selected; newGameConfirm's flag 4 selects row 2.
						if(entries[count * 4 + 2] > 1) {
							selected = entries[count * 4 + 2] - 2;
						}

						++count;
					}
					continue nextRow;
				}

				if(layout[row * 4 + 1] == hiddenIds[hidden]) {
					keep = false;
				}

				++hidden;
			}
		}

		// Falls back to the first row when the carried selection lies past the end of a shorter
		// menu.
		if(selected >= entries.length / 4) {
			selected = 0;
		}

		this.buildImages();
	}

	/**
	 * Action 0 moves up, action 1 moves down and action 10 fires the selected row.
	 */
	public final void handleKey(int action) {
		switch(action) {
		case 0:
			if(selected == 0) {
				selected = (byte)entries.length;
			}

			for(byte index = (byte)(selected - 1); index >= 0; --index) {
				if(enabled[index]) {
					selected = index;
					break;
				}

				if(index == 0) {
					index = (byte)(entries.length - 1);
				}
			}
			break;
		case 1:
			// Searches forward for the next enabled row, jumping back to row 0 after the last
			// entry.
			byte index = (byte)(selected + 1);

			while(index < entries.length) {
				if(enabled[index]) {
					selected = index;
					break;
				}

				if(index == entries.length - 1) {
					index = -1;
				}

				++index;
			}
			break;
		case 10:
			// Records the action code and flips a toggling row's label before the game runs the
			// action.
			selectedCode = entries[selected * 4 + 1];
			if(entries[selected * 4 + 3] != -1) {
				checked[selected] = !checked[selected];
			}
			game.runAction(selectedCode, false);
		}

	}

	/**
	 * Sets the row spacing base used by paint and resets the scroll step.
	 */
	public static void setScroll(short base) {
		scrollBase = base;
		scrollPos = 0;
	}

	/**
	 * Drops both images and clears the flags so the next open starts from row 0.
	 */
	public final void close() {
		stripeImage = null;
		barImage = null;
		active = false;
		state = 0;
		previousSelected = 0;
	}

	/**
	 * Builds the striped background tile for state 5 and the highlight bar, sized from the widest
	 * label of the current entries.
	 */
	private void buildImages() {
		scale = 1;
		if(GameCanvas2.state == 5) {
			stripeImage = Image.createImage(128, 16);
			stripeGraphics = stripeImage.getGraphics();
			stripeGraphics.setColor(10229768);
			stripeGraphics.fillRect(0, 0, stripeImage.getWidth(), stripeImage.getHeight());
			stripeGraphics.setColor(8654856);

			// With scale 1 this fills columns 0, 2 and 4 and their mirrors 127, 125 and 123.
			for(int stripe = 0; stripe < 5; ++stripe) {
				if((stripe & 1) == 0) {
					stripeGraphics.fillRect(stripe * scale, 0, scale, stripeImage.getHeight());
					stripeGraphics.fillRect(128 - stripe * scale - scale, 0, scale, stripeImage.getHeight());
				}
			}
		}

		maxWidth = totalWidth = 0;

		for(int row = 0; row < entries.length / 4; ++row) {
			currentLabel = game.getString(stringIds[entries[row * 4]]);
			short width = (short)game.stringWidth(currentLabel);
			short altWidth = 0;
			if(entries[row * 4 + 3] != -1) {
				currentLabel = game.getString(stringIds[entries[row * 4 + 3]]);
				altWidth = (short)game.stringWidth(currentLabel);
			}

			// A row's width is the wider of its two labels; maxWidth covers only selectable rows,
			// while totalWidth covers all rows.
			width = altWidth > width ? altWidth : width;
			if(entries[row * 4 + 2] != 0) {
				maxWidth = width > maxWidth ? width : maxWidth;
			}

			totalWidth = width > totalWidth ? width : totalWidth;
		}

		// Example: a widest selectable label of 50 gives maxWidth 60; with end caps 4 pixels wide
		// each, the bar image is 52 pixels.
		maxWidth += 10;
		totalWidth += scale * 6;
		totalWidth = maxWidth > totalWidth ? maxWidth : totalWidth;
		frame = game.getSprite(55, 1);
		short leftWidth = frame.width;
		frame = game.getSprite(55, 2);
		short rightWidth = frame.width;
		barImage = Image.createImage(maxWidth - leftWidth - rightWidth, frame.height);
		barGraphics = barImage.getGraphics();
		barGraphics.setColor(8654856);
		barGraphics.fillRect(0, 0, barImage.getWidth(), barImage.getHeight());
		frame = game.getSprite(55, 0);

		// Sprite 55/0 is drawn at every x to tile the middle of the bar.
		for(int x = 0; x < barImage.getWidth(); ++x) {
			frame.draw(barGraphics, x, 0, 0);
		}

		frame = null;
	}

	public final void paint(Graphics g, PlatformGame level) {
		// Row height is scrollBase plus at least 2.
		itemSize = scrollBase + Math.max(scrollPos, 2);
		int boxWidth = totalWidth + 6 * scale > 64 ? totalWidth + 6 * scale : 64;
		int arrows = game.getSprite(53, 5) != null ? 1 : 0;
		int hudHeight = 0;
		if(GameCanvas2.introShown) {
			hudHeight = 0 + game.captionGap - 7 - 16;
		}

		int available = 128 - (hudHeight + 4 * scale);
		if(arrows != 0) {
			available -= game.getSprite(53, 5).height + game.getSprite(53, 6).height;
		}

		// Example: no caption gap, scale 1, no arrows and itemSize 14 give available 124,
		// listHeight 112, visibleCount 8 and listTop 24.
		int listHeight = available - available % itemSize;
		int listTop = 16 + hudHeight + (128 - hudHeight - listHeight) / 2 + 0;
		visibleCount = listHeight / itemSize;
		if(visibleCount > entries.length / 4) {
			visibleCount = entries.length / 4;
		}

		startY = (listHeight - visibleCount * itemSize) / 2;
		startY += listTop;
		// Centres the selection in the window, then clamps it: with 10 rows, 8 visible and row 9
		// selected, 5 becomes 2.
		firstVisible = selected - visibleCount / 2;
		if(firstVisible < 0) {
			firstVisible = 0;
		}

		if(firstVisible > entries.length / 4 - visibleCount) {
			firstVisible = entries.length / 4 - visibleCount;
		}

		int boxX = (128 - boxWidth) / 2;
		// The stripe tile is repeated every 16 pixels down to 160 in state 5; otherwise the level
		// is drawn behind the menu.
		if(GameCanvas2.state == 5) {
			int y = 0;

			while(y < 160) {
				g.drawImage(stripeImage, 0, y, Graphics.TOP | Graphics.LEFT);
				y += 16;
			}
		} else {
			level.paint(g);
		}

		int oddOffset = 0;
		// An odd bar width shifts the box one pixel right.
		if(barImage.getWidth() % 2 > 0) {
			oddOffset = 1;
		}

		g.setColor(6492160);
		g.fillRect(boxX + oddOffset, 16, boxWidth, 128 + scale);
		g.setColor(8654856);
		g.fillRect(boxX + 3 * scale + oddOffset, 16 + scale, boxWidth - 6 * scale, 128 - 3 * scale);
		g.setColor(11358769);

		for(int border = 0; border < scale; ++border) {
			g.drawRect(boxX + scale + border + oddOffset, 16 + scale + border, boxWidth - 3 * scale, 128 - 3 * scale);
		}

		game.paintCaption(g, 0);
		if(arrows != 0) {
			// The up arrow is drawn only when rows are hidden above, and the down arrow only when
			// rows remain below.
			if(firstVisible > 0) {
				game.getSprite(53, 5).draw(g, 64, startY, 0);
			}

			if(firstVisible + visibleCount < entries.length / 4) {
				game.getSprite(53, 6).draw(g, 64, startY + listHeight, 0);
			}
		}

		int listWidth = barImage.getWidth();
		frame = game.getSprite(55, 1);
		short leftWidth = frame.width;
		GameHost rightCap = game.getSprite(55, 2);
		// Left cap, bar and right cap are centred on x 64 at the selected row's slot.
		int barX = 64 - listWidth / 2 - leftWidth;
		int barY = startY + (selected - firstVisible) * itemSize + 1;
		frame.draw(g, barX, 0 + barY, 0);
		g.drawImage(barImage, barX + leftWidth, 0 + barY, Graphics.TOP | Graphics.LEFT);
		rightCap.draw(g, barX + leftWidth + listWidth, 0 + barY, 0);
		int first = 0;

		// A non-selectable first row is drawn as a title at the top.
		if(!enabled[0]) {
			int column = checked[0] ? 3 : 0;
			currentLabel = game.getString(stringIds[entries[column]]);
			int textWidth = game.stringWidth(currentLabel);
			widths[0] = (short)textWidth;
			game.drawString(g, currentLabel, 64, startY, Graphics.HCENTER | Graphics.TOP);
			first = 1;
		}

		// Each row is drawn at startY plus its offset from firstVisible times itemSize, using
		// column 3 when its toggle is set.
		for(int row = first; row < visibleCount; ++row) {
			int index = row + firstVisible;
			int column = checked[index] ? 3 : 0;
			currentLabel = game.getString(stringIds[entries[index * 4 + column]]);
			int textWidth = game.stringWidth(currentLabel);
			widths[index] = (short)textWidth;
			game.drawString(g, currentLabel, 64, startY + (index - firstVisible) * itemSize, Graphics.HCENTER | Graphics.TOP);
		}

	}
}
