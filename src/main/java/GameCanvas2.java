/*
 * Runs a fixed 128x160 game screen. Each frame, setup does exactly one of four things: advances
 * staged resource loading, waits out a slide transition, routes input to an overlay screen, or
 * ticks the timers of the current top-level state. draw then paints the matching layers in a fixed
 * order. The static state moves between intro screens, the main menu, play and the save menu
 * through setState, which first tears down the old state and then configures the new one. Overlay
 * screens are chosen by screenMode and share the label, line and split-range buffers. Progress and
 * score tables persist in numbered record slots: slot 0 holds progress, and slot k holds score
 * table k-1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores itself in the static instance field. The static helpers splitText,
 * getFrameWidth and getFrameHeight read that field, so they need a constructed canvas.
 */
public final class GameCanvas2 extends GameScreen {

    /**
     * Top clip edge for the paged text screen. It is set from the height of frame 5 of sheet 53
     * during loading phase 1, so lines scrolled upward are hidden under that strip.
     */
    public int scrollClipTop = 0;
    /**
     * Created on appState 0 and left disabled. playSound enables it and starts playback only on
     * the disabled-to-enabled transition.
     */
    private GameScene soundPlayer;
    /**
     * The music's resource ids
     */
    private static final int[] soundIds = {9222, 9221, -1, -1, -1};
    /**
     * Per-sound value passed to the player's load. Sounds with -1 are restarted when the app
     * resumes (appState 5). Sounds with 1 are not started while frameActive is set.
     */
    private static final byte[] soundLoops = {-1, -1, -1, 1, 1};
    /**
     * Index into soundIds and soundLoops of the most recently requested sound, or -1.
     * stopSoundPlayer keeps it, so playSound(-1) can resume it; unloadSound clears it.
     */
    private static int currentSound = -1;
    /**
     * Index of the sound currently loaded into the player, or -1 when none is loaded. unloadSound
     * only does work when this is set.
     */
    private static int activeSound = -1;

    public static GameCanvas2 instance;
    /**
     * Filled from the MIDlet-Version application property on appState 0. It is appended to string
     * 61 when the scrolling text screen is built.
     */
    private String appVersion;
    /**
     * Top-level state: 0 start-up, 1 to 4 timed intro screens, 5 main menu, 6 play, 7 save menu.
     * State 8 passes straight through to 5 on the next timer tick.
     */
    public static int state;
    /**
     * Recorded by setState before switching. Entering state 5 uses it to decide whether menu
     * assets must be reloaded and which first menu to open.
     */
    private int previousState;
    /**
     * Overlay screen selector: 20 generic menu, 22 paged text, 23 auto-scrolling text, 24 score
     * table, 26 waiting for a slide before starting play or exiting. Any other value falls through
     * to the menu's own key handling.
     */
    public int screenMode;

    /**
     * While true, setup only runs updateLoading and draw only paints the progress bar.
     */
    private boolean loading;
    /**
     * Step within the current loading phase, advanced by one per frame so the progress bar
     * repaints between steps.
     */
    private int loadingStep;
    /**
     * Loading phase: 0 start-up assets, 1 menu assets, 2 level data via platformGame.loadStep, -1
     * idle after endLoading.
     */
    private int loadingPhase;
    /**
     * Set when state 4 is left. Afterwards the sound choice actions 9 and 10 open the main menu
     * instead of replaying the intro, and phase 1 of the progress bar no longer continues from
     * phase 0.
     */
    private boolean skipIntro = false;

    /**
     * Step totals per loading phase, used as the progress bar denominator. Phase 0 adds phase 1's
     * count so one bar spans both phases; index 3 replaces phase 2's total when loadingMode is 1.
     */
    private static final byte[] loadingSteps = {4, 2, 6, 3};
    /**
     * Intro sprite handles returned by getSpriteKey, resolved through spriteKeys and spriteSlots
     * by getSpriteById.
     */
    private short introSpriteB;
    private short introSpriteA;
    private short introSpriteC;
    /**
     * Set by the first paintIntro of each intro state. updateTimers only counts stateTimer down
     * after this, so an intro's time starts with its first painted frame.
     */
    private boolean introStarted;

    private ItemSelector menu;
    /**
     * When true, setup sends input to handleInput and returns before updateTimers, and draw paints
     * the overlay on top.
     */
    private boolean overlayActive;
    private boolean wasIdle = true;
    /**
     * While false, draw still paints the underlying page beneath an active overlay.
     */
    private boolean ready = true;
    /**
     * Taken from saveMenu.isDemo(). When true, the main menu's first argument stays -1 instead of
     * 21.
     */
    private boolean demoOnly;
    /**
     * True when the saved level is non-zero. It picks the toggle argument for action 0 and decides
     * whether action 22 asks for confirmation or starts a new game at once.
     */
    private boolean hasSave;
    /**
     * Gates playSound. Action 20 toggles it, and actions 9 and 10 set it when the first menu
     * choice is made.
     */
    public boolean soundOn = false;

    /**
     * Glyph sets loaded from SpriteBank. setFont selects set 0, 1 or 2; set 1 falls back to
     * bubbleFont until menuFont is loaded.
     */
    private GameHost[] bubbleFont;
    private GameHost[] menuFont;
    private GameHost[] captionFont;
    /**
     * Milliseconds left in an intro state. It goes below zero to end the state.
     */
    public long stateTimer;
    /**
     * Set by selectDifficulty. From then on paintLoading draws string 115 above the progress bar.
     */
    public boolean showTitleText;
    /**
     * Scratch sprite reference reused by several paint routines and by setState. It is cleared
     * when leaving states 5 and 6.
     */
    public GameHost currentSprite;
    /**
     * Chosen by actions 50 to 55. It indexes languageTables for loadText, is passed to the save
     * menu, and is stored as the fourth byte of record 0.
     */
    private byte difficulty = 0;
    /**
     * Set after the first choice screen or when record 0 is loaded. paintCaption draws nothing
     * until it is true, and updateActions uses it for screen mode 27.
     */
    public static boolean introShown;
    public static PlatformGame platformGame;
    public static SaveMenu saveMenu;
    private String language = "en";

    /**
     * Milliseconds since the last frame, copied from elapsedTime at the top of each setup and read
     * by every timer in the class.
     */
    public int frameDelta;
    /**
     * Set by action 11. When the slide in screen mode 26 ends, it sends control to
     * setPendingState(3) instead of entering play.
     */
    public boolean pendingExit;
    /**
     * Raised by onAppState and lowered at the end of a setup pass that reaches its last line.
     * While it is raised, playSound does not start sounds whose loop value is 1.
     */
    public boolean frameActive;

    public String tempText;

    public String digitText;
    /**
     * True when play was started from the level list (actions 100 to 105). Resuming then starts
     * the score at 0, and a finished level saves to that level's own table.
     */
    public static boolean singleLevelPlay;
    /**
     * Forces the scrolling text screen to repaint its background without wiping the scroll buffer.
     * It is set by showPauseMenu.
     */
    public boolean needsRedraw;

    /**
     * 0 means the score table labels must be laid out again. updateScoreTable lays them out and
     * moves it to 1.
     */
    private static byte scoreTableStep = 0;
    /**
     * Set by tryEnterScore when a value qualifies. updateScoreTable then inserts the value and
     * enters name editing.
     */
    private static boolean newRecord;
    /**
     * Rows reserved above and below the score entries. They shift both the vertical centring and
     * the first label index (3 - 2 * bottomPadding).
     */
    private static byte topPadding = 1;
    private static byte bottomPadding = 1;
    /**
     * Score screen text. Index 0 is the title, 1 and 2 are the column headers, and row n uses
     * index 3+2n for the name and 4+2n for the value. Five rows fill all 13 slots.
     */
    public static String[] menuLabels = new String[13];
    public short[] labelX = new short[13];
    public short[] labelY = new short[labelX.length];
    public int selectedRow;
    public int currentChar;
    /**
     * Character being edited in the four-character name, clamped to 0..3.
     */
    public int caretPos;
    /**
     * Cycles 0..14, one step per editing frame. The caret is drawn as an underscore while it is
     * below 7, which makes it blink.
     */
    public short blinkTimer;
    /**
     * Score screen phase: 0 rebuilds the labels (inserting a pending record), 1 shows the table
     * and waits for exit or confirm, 2 edits a name.
     */
    public byte editPhase;
    /**
     * Table 0 holds five overall scores; tables 1 to levelCount hold three scores per level,
     * highest first.
     */
    public int[][] recordValues = new int[1 + PlatformGame.levelCount][];
    /**
     * Four name bytes per row, so table 0 has 20 bytes and each level table has 12, laid out row
     * by row.
     */
    public byte[][] recordNames = new byte[1 + PlatformGame.levelCount][];
    /**
     * Score being placed into the table by the current record entry.
     */
    public int inputValue;
    private boolean cheatActive;
    /**
     * Started by key 10. codeIndex counts matches of the key sequence 17, 17, 17, 25, 17, and
     * completing it sets cheatActive and codeDone.
     */
    private boolean codeEntry;
    private byte codeIndex;
    /**
     * Makes paintOverlay fill the screen red for exactly one frame after the sequence completes.
     */
    private boolean codeDone;

    /**
     * Scroll speeds for the auto-scrolling text. Each value times 100 is added to scrollAccum per
     * frame, and every 1000 accumulated gives one pixel.
     */
    private final byte[] scrollSpeeds = {5, 10, 20, 50, 100};

    private short scrollSpeedIdx;
    /**
     * Fixed-point scroll accumulator in thousandths of a pixel. It is reset only when at least one
     * whole pixel is taken out.
     */
    private short scrollAccum;
    /**
     * Pixels to scroll this frame. paintOverlay shifts the buffer only when it is positive.
     */
    private short scrollStep;
    private int scrollPixels;
    private short scrollOffsetY;
    private boolean textReady;
    private boolean textDone;
    /**
     * While the scrolling text is built it counts the stored lines. Afterwards it holds how many
     * wrapped pieces the current source line produced.
     */
    private int lineCounter;
    /**
     * Wrapped piece currently being fed into the buffer. When it reaches lineCounter, the next
     * source line is fetched.
     */
    private int lineIndex;
    public String[] scrollLines;
    public String[] wrappedLines;
    public String currentLine;
    /**
     * Y of the line being drawn: inside the scroll buffer for mode 23, or the top of the text
     * block for mode 22.
     */
    private short textY;
    private int lineHeight;
    /**
     * Height of the scroll buffer in mode 23; the bottom of the visible text area in mode 22.
     */
    private short textAreaY;
    /**
     * In mode 23, pixels scrolled into the current line. In mode 22, first the total text height,
     * then that height minus the scrollable overflow.
     */
    private short scrollTotal;
    public Image scrollImage;
    public Graphics scrollGraphics;
    /**
     * Next source line for the scroller. It wraps to 0 after the last entry, so the text repeats.
     */
    private int linePtr;
    /**
     * Scroll position in whole lines for mode 22. It starts at pageCount, which shows the first
     * line, and goes down toward 0 to reveal later lines.
     */
    private short pageStart = 0;
    private short pageCount = 0;
    /**
     * Animation frame for each arrow state (0 at the end, 1 at the start, 2 in between), offset by
     * arrowBase.
     */
    private final byte[] arrowFrames = {2, 1, 3};
    private byte arrowBase = 0;
    private byte arrowState;
    private byte lastArrowState = -1;
    private short arrowSpriteId = 0;
    /**
     * Largest absolute yOffset among frames 0..3 of sheet 56, measured on entering state 5. Text
     * areas stop this far above the bottom edge.
     */
    public short softKeyHeight;
    /**
     * Soft-key action ids, or -1 to hide that key. A visible right key also enables the back
     * handling for key 29 in handleInput.
     */
    private byte leftAction = -1;
    private byte rightAction = -1;
    private short leftSpriteIndex;
    private short rightSpriteIndex;
    private short lineTotal;
    /**
     * Wrapped lines for the paged text screen. Its capacity of 99 bounds how many lines layoutText
     * may produce.
     */
    private String[] textLines = new String[99];
    private int toggleValue = -1;
    private int[] pendingArgs;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Scratch buffer for splitText. Its 40 shorts hold at most 20 start/length pairs per call.
     */
    private static short[] splitOffsets = new short[40];
    /**
     * Frame handle for the score table's side arrows. -1 hides them; they are only set up while in
     * the main menu state.
     */
    private short scoreArrowSprite = -1;
    public byte[] charBytes = new byte[1];
    public String charString;
    /**
     * Score table being shown, 0 to levelCount. It picks both the title and the row count.
     */
    private byte scoreTable = 0;
    private byte scoreRows;
    /**
     * Font set for each text box type, indexed by textType.
     */
    public static final byte[] textFonts;
    /**
     * Text box style: 0 is a centred paged box that advances by key or timer; 2 and 3 draw a
     * rounded bubble above a pointer sprite; type 2 also converts world coordinates and shows a
     * hint.
     */
    public byte textType;
    public boolean textShown = false;
    public boolean textRunning;
    /**
     * Start/length pairs from the latest splitText call. showText, layoutText, updateCredits and
     * the score screen each replace it with their own text's ranges.
     */
    public static short[] splitRanges;
    public static short textBoxX;
    public static short textBoxY;
    public static short textBoxLines;
    private static String currentText;
    public static short textBoxWidth;
    public static short textBoxHeight;
    public static int fontHeight;
    /**
     * Extra spacing between text box lines: one eighth of the font height, so a 16-pixel font
     * gives 2.
     */
    public static int lineGap;
    public static int visibleLines;
    public static short pageTotal;
    public boolean textFinished;
    /**
     * Blink counter running from -500 to 500 ms. The hint string is drawn while it is
     * non-negative.
     */
    private static short hintBlink;
    private static boolean showHint;
    /**
     * Milliseconds on the current page of a type 0 box. After 4000 ms the page advances without a
     * key press.
     */
    private static short pageTimer;
    public boolean scrollable;
    /**
     * For type 0 boxes, the current page. For bubbles, the first visible wrapped line.
     */
    public byte pageIndex;
    /**
     * For bubbles, the number of wrapped lines from pageIndex to the end. Scrolling moves one line
     * between pageIndex and this count.
     */
    public byte visibleItems;
    /**
     * Shared blink counter for the bubble's scroll arrows, same -500 to 500 ms cycle as hintBlink.
     */
    public static int arrowBlink;
    public static boolean arrowsShown;
    private short slideTarget;
    private short slideTime;
    /**
     * Height in pixels of the black band drawn by paintSlide, recomputed each frame from
     * slideTime.
     */
    private int slideOffset;
    /**
     * Frames to wait before the slide starts moving. While it is positive, setup does nothing
     * else.
     */
    private short slideDelay;
    public boolean sliding;
    private byte slideDir;
    private short introSprite = -1;
    private int introColor = 0;
    /**
     * Caches the two caption strings, so string 60 is only re-split after selectDifficulty clears
     * the flag.
     */
    private boolean captionBuilt;
    private String captionLine1;
    private String captionLine2;
    public int captionHeight;
    public int captionGap;
    /**
     * Progress bar size in pixels; the bar is centred horizontally below the screen middle.
     */
    private short barWidth = 64;
    private short barHeight = 16;
    /**
     * Maps a sheet index (0 to 99) to the SpriteBank id loaded for it. Entries left at 0 are never
     * assigned.
     */
    private short[] sheetIds;
    public GameHost[][] sheetCache;
    /**
     * Sheets loaded through loadSheetAlt. getSprite checks this cache first, and clearSheetCache
     * does not empty it, so these sheets stay loaded across play sessions.
     */
    public GameHost[][] sheetCacheAlt;
    /**
     * Object pool. Slot 0 is never handed out; allocObject returns indices 1 to 310.
     */
    public GameObject[] gameObjects;
    private short objectCount;
    public int hudLives;
    public int hudScore;
    public int hudEnergy;
    public int hudAmmo;
    public int hudAmmoMax;
    public int hudItemsCollected;
    public int hudItems;
    public int hudMode;
    public int prevMode;
    public int prevWeapon;
    private static short frameTimer;
    /**
     * Toggles between 0 and 1 once more than 100 ms have built up in frameTimer.
     */
    private static byte blinkPhase;
    private static byte hudWeapon;
    /**
     * Reset to -1 whenever the HUD mode changes and entry 2 is reset when the weapon changes, so
     * values cached there are redrawn.
     */
    private static int[] hudCache;
    /**
     * Seven (x, y, slot) triples taken from frames 23 to 29 of sheet 57 in initHud; paintStatusBar
     * and drawBar read positions from it.
     */
    private short[] hudPos;
    /**
     * 0 fades the intro colour out to reveal the screen; 1 fades it in to cover the screen.
     * fadeDone marks the end of either.
     */
    private byte fadeMode;
    private boolean fadeDone;
    private int fadeElapsed;
    private int fadeColor = 0;
    private boolean waitingFade = false;
    /**
     * Full overlay strength as a percentage; paintFadeRows scales it to an alpha byte.
     */
    private byte fadeMaxAlpha = 100;
    private byte fadeAlpha = fadeMaxAlpha;
    /**
     * A 16x16 ARGB tile filled with one colour and stamped across the screen to fade it.
     */
    private int[] fadeRow = new int[256];
    public Image skyImage;
    public Graphics skyGraphics;
    /**
     * RGB triples; each neighbouring pair is blended over one entry of gradientBands.
     */
    private static final int[] gradientStops;
    /**
     * Band heights in pixels. buildGradient replaces the initial values with an even split of the
     * view height.
     */
    private static short[] gradientBands;
    /**
     * Text table ids passed to loadText, indexed by difficulty.
     */
    public short[] languageTables = {9223, 9224, 9226, 9225, 9228, 9227};
    /**
     * Stack of typed character codes consumed by readCharInput, top at actionQueueTop (-1 when
     * empty).
     */
    public int[] actionQueue = new int[5];
    public int actionQueueTop = -1;
    /**
     * Nine handle entries; an entry whose key is 0 is free. getSpriteKey fills them and
     * getSpriteById resolves them to a sheet frame.
     */
    public static short[] spriteKeys;
    public static int[] spriteSlots;

    /**
     * Sets instance first, since GameObject.init and the static helpers may read it. Sheet ids and
     * the pool must exist before the intro sprite handles are taken.
     */
    public GameCanvas2(MIDlet dlet) {
        super(dlet);
        instance = this;
        maxFrameTime = 500;
        initSheetIds();
        initObjectPool();
        GameObject.init(this);
        introSpriteA = getSpriteKey((short) 50, 0);
        introSpriteB = getSpriteKey((short) 50, 1);
        introSpriteC = getSpriteKey((short) 51, 0);
    }

    /**
     * Handles application lifecycle codes before passing them on. 0 creates the sound player,
     * screen size and save menu; 1 may open the pause menu; 5 resumes a looping sound that was
     * requested.
     */
    public final void onAppState(int appState) {
        frameActive = true;
        if (appState == 0) {
            soundPlayer = new GameScene(this, 10);
            soundPlayer.setEnabled(false);
            appVersion = midlet.getAppProperty("MIDlet-Version");
            setScreenSize();
            saveMenu = new SaveMenu(super.midlet, this, language);
            demoOnly = saveMenu.isDemo();
        } else if (appState == 1) {
            showPauseMenu();
        } else if (appState != 2) {
            // Only sounds with loop value -1 are resumed here; sounds with value 1 are left
            // stopped.
            if (appState == 5 && currentSound > -1 && soundLoops[currentSound] == -1) {
                soundPlayer.play(currentSound);
            }
        }
        super.onAppState(appState);
    }

    /**
     * Per-frame update. The order matters: the frame delta and key state swap must come first,
     * loading blocks everything else, an active slide blocks input, and an open overlay takes
     * input instead of the state timers.
     */
    public final void setup() {
        frameDelta = elapsedTime;
        // Rotating key states here makes the isKeyDown and isKeyPressed checks later in this frame
        // compare against the previous frame.
        swapKeyStates();
        if (loading) {
            updateLoading();
        } else {
            if (updateSlide()) {
                return;
            }
            if (overlayActive) {
                handleInput();
                return;
            }
            if (!overlayActive || (overlayActive && !wasIdle)) {
                updateTimers();
            }
        }
        frameActive = false;
    }

    /**
     * Advances the top-level state from its timers. Calls that change state return at once, so no
     * other state's logic runs in the same frame.
     */
    private void updateTimers() {
        switch (state) {
            case 0:
                if (!loading) {
                    // Leaving state 0 through setState starts loading phase 0. State 8 then waits
                    // until loading ends before moving to the main menu.
                    setState(8);
                    return;
                }
                return;
            case 1:
            case 2:
            case 3:
            case 4:
                if (introStarted) {
                    stateTimer -= (long) frameDelta;
                }
                if (stateTimer < 0L) {
                    // Intro state 1 has no fade and advances as soon as its 750 ms are up.
                    if (state == 1) {
                        setState(state + 1);
                        return;
                    }
                    // States 2 to 4: after the timer runs out and the opening fade has finished,
                    // the closing fade starts. Once that finishes, the next state begins; from 4
                    // that is the main menu.
                    if (!waitingFade) {
                        if (fadeDone) {
                            resetFade();
                            fadeMode = 1;
                            waitingFade = true;
                            return;
                        }
                        return;
                    } else if (fadeDone) {
                        resetFade();
                        waitingFade = false;
                        setState(state + 1);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 5:
                return;
            case 6:
                updatePlay(frameDelta);
                return;
            case 7:
                // saveMenu.update returns true when the save menu is done. An unconfirmed result
                // goes to setPendingState(3), a confirmed one back to the main menu.
                if (saveMenu.update(frameDelta)) {
                    if (!SaveMenu.isConfirmed()) {
                        setPendingState(3);
                        return;
                    } else {
                        setState(5);
                        return;
                    }
                }
                return;
            case 8:
                setState(5);
                return;
            default:
                return;
        }
    }

    /**
     * Runs one loading step per call and then advances loadingStep. The final step of a phase
     * chains into the next phase or ends loading.
     */
    private void updateLoading() {
        switch (loadingPhase) {
            case 0:
                switch (loadingStep) {
                    case 0:
                        // The bubble and menu fonts are loaded only once; the caption font is
                        // reloaded on every phase 0 pass and again in phase 1.
                        if (bubbleFont == null) {
                            bubbleFont = SpriteBank.load(11268);
                            menuFont = SpriteBank.load(12296);
                            setFont(0);
                        }
                        captionFont = SpriteBank.load(11270);
                        break;
                    case 1:
                        initRecords();
                        selectDifficulty(difficulty);
                        loadSheetAlt(56);
                        break;
                    case 2:
                        if (menu == null) {
                            menu = new ItemSelector(this);
                            break;
                        }
                        break;
                    case 3:
                        loadSheet(50);
                        loadSheet(51);
                        break;
                    case 4:
                        // Switches to phase 1 and returns before the increment, so phase 1 starts
                        // at step 0.
                        startLoading(1);
                        return;
                }
                loadingStep++;
                return;
            case 1:
                switch (loadingStep) {
                    case 0:
                        captionFont = SpriteBank.load(11270);
                        loadSheetAlt(55);
                        break;
                    case 1:
                        loadSheet(53);
                        loadSpriteSlot(10240);
                        // Must run after sheet 53 is loaded, since it reads frame 5's height.
                        scrollClipTop = getSprite(53, 5).height;
                        break;
                    case 2:
                        endLoading();
                        break;
                }
                loadingStep++;
                return;
            case 2:
                // Level data loads one step per frame until loadStep reports completion. The level
                // then starts and progress record 0 is rewritten.
                if (platformGame.loadStep(loadingStep)) {
                    endLoading();
                    platformGame.startLevel();
                    saveRecords(false, -1);
                    return;
                }
                loadingStep++;
                return;
            default:
                return;
        }
    }

    /**
     * Overlay input for one frame. First a hidden key sequence is tracked, then up, down or
     * confirm becomes a menu action, then the current screen mode handles it, then the back key is
     * handled, and last the soft keys and scroll arrow are refreshed.
     */
    private void handleInput() {
        if (this.cheatActive) {
            if (isKeyDown((byte) 17)) {
                // Unlocks every level by setting maxLevel to the last level index.
                PlatformGame.maxLevel = (byte) (PlatformGame.levelCount - 1);
                this.cheatActive = false;
            } else if (isKeyDown((byte) 19)) {
                PlatformGame.invulnerable = !PlatformGame.invulnerable;
                this.cheatActive = false;
            } else if (isKeyDown((byte) 23)) {
                PlatformGame.unlimitedLives = !PlatformGame.unlimitedLives;
                this.cheatActive = false;
            } else if (isKeyDown((byte) 25)) {
                PlatformGame.levelSkip = !PlatformGame.levelSkip;
                this.cheatActive = false;
            }
        } else if (this.codeEntry) {
            // Key sequence that unlocks the option menu
            switch (this.codeIndex) {
                case 0:
                    if (isKeyDown((byte) 17)) {
                        this.codeIndex++;
                        break;
                    }
                    break;
                case 1:
                    if (isKeyDown((byte) 17)) {
                        this.codeIndex++;
                        break;
                    }
                    break;
                case 2:
                    if (isKeyDown((byte) 17)) {
                        this.codeIndex++;
                        break;
                    }
                    break;
                case 3:
                    if (isKeyDown((byte) 25)) {
                        this.codeIndex++;
                        break;
                    }
                    break;
                case 4:
                    if (isKeyDown((byte) 17)) {
                        this.codeIndex++;
                        break;
                    }
                    break;
            }
            // A key that does not match leaves codeIndex where it is, so other keys may come
            // between the sequence keys without resetting it.
            if (this.codeIndex == 5) {
                this.cheatActive = true;
                this.codeEntry = false;
                this.codeIndex = 0;
                this.codeDone = true;
            }
        } else if (isKeyDown((byte) 10)) {
            this.codeEntry = true;
            this.codeIndex = 0;
        }
        // -1 means no menu movement this frame. Up maps to 0, down to 1 and confirm to 10.
        int action = -1;
        if (isUpHeld()) {
            action = 0;
        } else if (isDownHeld()) {
            action = 1;
        } else if (isFirePressedHeld() || isKeyDown((byte) 27) || this.menu.confirmRequested) {
            action = 10;
            this.menu.confirmRequested = false;
        }
        switch (screenMode) {
            case 22:
                scrollText();
                if (isKeyDown((byte) 29)) {
                    resetArrow();
                    runAction(-1, true);
                    break;
                }
                break;
            case 23:
                updateCredits(frameDelta);
                break;
            case 24:
                if (state == 5) {
                    // In the main menu, left and right step through tables 0 to levelCount.
                    // Resetting scoreTableStep forces a fresh layout. For example, with levelCount
                    // 6, right on table 6 gives 7, which the next clamp returns to 6.
                    if (isLeftHeld()) {
                        this.scoreTable = (byte) (this.scoreTable - 1);
                        scoreTableStep = 0;
                    } else if (isRightHeld()) {
                        this.scoreTable = (byte) (this.scoreTable + 1);
                        scoreTableStep = 0;
                    }
                    this.scoreTable = this.scoreTable == -1 ? 0 : this.scoreTable;
                    this.scoreTable = (byte) ((this.scoreTable > PlatformGame.levelCount) ? (this.scoreTable - 1) : this.scoreTable);
                    // The overall table (0) shows five rows, level tables three.
                    updateScoreTable(this.scoreTable, this.scoreTable == 0 ? (byte) 5 : (byte) 3);
                    break;
                }
                // Outside the main menu, the row count chosen by tryEnterScore is kept.
                updateScoreTable(this.scoreTable, this.scoreRows);
                break;
            case 26:
                // Mode 26 waits for the slide to finish before closing the menu and either exiting
                // or entering play.
                if (!sliding) {
                    closeMenu();
                    if (pendingExit) {
                        setPendingState(3);
                        break;
                    } else {
                        setState(6);
                        break;
                    }
                } else {
                    break;
                }
            default:
                menu.handleKey(action);
                break;
        }
        // Back key while a right soft key is shown. In play, a nested menu steps back to screen 12
        // or 7, and a top-level menu closes unless the game state is 14. Elsewhere, nested menus
        // step up one level.
        if (isKeyDown((byte) 29) && screenMode != 24 && rightAction != -1) {
            if (state == 6) {
                if (!ItemSelector.isNested()) {
                    if (PlatformGame.state != 14) {
                        closeMenu();
                    }
                } else if (PlatformGame.state == 14) {
                    showScreen(12);
                } else {
                    showScreen(7);
                }
            } else if (screenMode != 25) {
                if (ItemSelector.isNested()) {
                    if (ItemSelector.getDepth() != 1) {
                        if (ItemSelector.lastAction == 14) {
                            showScreen(15);
                            menu.previousSelected = 2;
                        } else {
                            runAction(0, false);
                            menu.previousSelected = 0;
                        }
                    } else {
                        if (ItemSelector.lastAction == 15) {
                            this.menu.previousSelected = 3;
                        }
                        runAction(-1, true);
                    }
                }
            }
        }
        updateActions();
        updateArrow();
    }

    /**
     * Advances the game and any open text box. Type 2 bubbles scroll and close on fire; type 0
     * boxes page by key 27 or after 4 s.
     */
    private void updatePlay(int delta) {
        platformGame.update(delta);
        if (textShown) {
            arrowBlink += delta;
            // Wrapping from 500 back to -500 gives a one-second blink with the arrows visible in
            // the second half.
            if (arrowBlink > 500) {
                arrowBlink = -500;
            }
            arrowsShown = arrowBlink >= 0;
            hintBlink += delta;
            if (hintBlink > 500) {
                hintBlink = -500;
            }
            if (textType == 2) {
                scrollBubble();
                if (isFirePressedHeld() && !platformGame.cutscenePlaying) {
                    textShown = false;
                    // Closing a bubble resumes the cutscene script; it is refused while a cutscene
                    // is playing.
                    CutsceneScript.resume(true);
                }
            } else if (textType == 0) {
                pageTimer += delta;
                if (isKeyDown((byte) 27) || pageTimer > 4000) {
                    pageIndex++;
                    pageTimer = 0;
                    // For example, 7 lines with 3 per page give pageTotal 3; the box closes when
                    // pageIndex reaches 3.
                    if (pageIndex == pageTotal) {
                        textFinished = true;
                        textShown = false;
                    }
                }
            }
        }
        updatePlayActions();
    }

    /**
     * Two-stage auto-scroller. The first call builds the offscreen buffer and loads the text.
     * Later calls feed one wrapped piece at a time and compute how many pixels paintOverlay should
     * scroll.
     */
    private void updateCredits(int delta) {
        int i = 0;
        if (!textReady) {
            scrollOffsetY = (short) (0 + captionGap + 0);
            // The buffer fills the height between the caption gap and the soft keys. For example,
            // captionGap 24 and softKeyHeight 16 give 160 - 24 - 16 = 120 pixels.
            textAreaY = (short) (160 - scrollOffsetY - softKeyHeight);
            scrollImage = Image.createImage(128, textAreaY);
            scrollGraphics = scrollImage.getGraphics();
            scrollPixels = 0;
            // Strings 60 to 112 fill the first 53 slots; the remaining 10 stay as single spaces
            // and give a blank gap before the text repeats.
            scrollLines = new String[63];
            while (i < scrollLines.length) {
                scrollLines[i] = " ";
                i++;
            }
            lineCounter = 0;
            for (short sIdx = 60; sIdx <= 112; sIdx++) {
                scrollLines[lineCounter] = getString(sIdx);
                if (sIdx == 61) {
                    scrollLines[lineCounter] = scrollLines[lineCounter] + appVersion;
                }
                lineCounter++;
            }
            setFont(1);
            int fh = getFontHeight();
            // Line pitch of font height plus one eighth; for example, 16 becomes 18.
            lineHeight = fh + (fh / 8);
            scrollSpeedIdx = 1;
            scrollTotal = 0;
            lineIndex = 0;
            scrollAccum = 0;
            textY = 0;
            linePtr = 0;
            lineCounter = 0;
            textDone = false;
            textReady = true;
            needsRedraw = false;
            return;
        }
        // From the second frame on, paintOverlay stops clearing the whole screen each frame unless
        // needsRedraw is set.
        textDone = true;
        // When every wrapped piece of the current source line has been fed, the next line is
        // fetched and wrapped to 128 pixels if needed.
        if (lineIndex == lineCounter) {
            lineIndex = 0;
            currentLine = scrollLines[linePtr];
            int width = stringWidth(currentLine);
            if (width > 128) {
                splitRanges = splitText(currentLine, 128);
                lineCounter = splitRanges.length / 2;
                wrappedLines = new String[lineCounter];
                int k = 0;
                while (k < lineCounter) {
                    short start = splitRanges[k * 2];
                    // Each pair gives a start offset and a length, so the substring end is start +
                    // length.
                    wrappedLines[k] = currentLine.substring(start, start + splitRanges[(k * 2) + 1]);
                    k++;
                }
            } else {
                lineCounter = 1;
                wrappedLines = new String[lineCounter];
                wrappedLines[0] = currentLine;
            }
            linePtr++;
            if (linePtr == scrollLines.length) {
                linePtr = 0;
            }
        }
        currentLine = wrappedLines[lineIndex];
        // Fire cycles the speed index through 0 to 4 and wraps back to 0.
        if (isFirePressedHeld()) {
            scrollSpeedIdx = (short) (scrollSpeedIdx + 1);
            scrollSpeedIdx = (short) (scrollSpeedIdx % scrollSpeeds.length);
        }
        scrollPixels += delta;
        // After 40 ms, each frame adds speed * 100 to the accumulator. At index 1 (10) that is
        // 1000, or one pixel per frame. At index 0 (5) it is one pixel every second frame. At
        // index 4 (100) it is 10 pixels per frame.
        if (scrollPixels > 40) {
            scrollAccum = (short) (scrollAccum + (scrollSpeeds[scrollSpeedIdx] * 100));
            scrollStep = (short) (scrollAccum / 1000);
            if (scrollStep > 0) {
                scrollAccum = 0;
                int height = scrollImage.getHeight();
                scrollTotal = (short) (scrollTotal + scrollStep);
                // The new piece is drawn scrollTotal pixels above the buffer bottom, so it rises
                // into view. After a full lineHeight has scrolled, the next piece starts.
                textY = (short) (height - scrollTotal);
                if (scrollTotal >= lineHeight) {
                    scrollTotal = 0;
                    lineIndex++;
                }
            }
        }
        // Back drops the buffers and clears textReady, so the next visit rebuilds everything, then
        // returns to the main menu.
        if (isKeyDown((byte) 29)) {
            scrollImage = null;
            textReady = false;
            scrollLines = null;
            wrappedLines = null;
            runAction(-1, true);
        }
    }

    /**
     * Selects the active glyph set: 0 bubble, 1 menu (bubble until menu glyphs load), 2 caption.
     */
    public final void setFont(int set) {
        if (set == 0) {
            if (bubbleFont != null) {
                setGlyphs(bubbleFont);
            }
        } else if (set == 1) {
            if (menuFont != null) {
                setGlyphs(menuFont);
            } else {
                setGlyphs(bubbleFont);
            }
        } else if (set == 2) {
            setGlyphs(captionFont);
        }
    }

    /**
     * Starts a loading phase from step 0; loadingMode is set to -1 for phases other than level
     * loading.
     */
    private void startLoading(int mode) {
        loading = true;
        loadingStep = 0;
        loadingPhase = mode;
        PlatformGame.loadingMode = -1;
    }

    /**
     * Starts phase 2 (level loading). The argument is stored as PlatformGame.loadingMode, which
     * loadStep and the progress bar read.
     */
    public final void startGameLoading(int arg) {
        loading = true;
        loadingStep = 0;
        loadingPhase = 2;
        PlatformGame.loadingMode = arg;
    }

    private void endLoading() {
        loadingStep = 0;
        loading = false;
        loadingPhase = -1;
        PlatformGame.loadingMode = -1;
    }

    /**
     * Two passes: the first switch tears down the old state, the second sets up the new one.
     * Leaving 6 falls into the state 5 teardown, so leaving play also closes the menu, hides the
     * scroll arrow and unloads the sound.
     */
    public final void setState(int newState) {
        previousState = state;
        switch (state) {
            case 0:
                startLoading(0);
                break;
            case 4:
                skipIntro = true;
                // The intro sprite sheets are released once the last intro state ends.
                unloadSheet(50);
                unloadSheet(51);
                break;
            case 6:
                if (platformGame != null) {
                    platformGame.resetScene();
                }
            case 5:
                currentSprite = null;
                menu.close();
                resetArrow();
                unloadSound();
                break;
            default:
                break;
        }
        state = newState;
        switch (newState) {
            case 1:
                stateTimer = 750L;
                introStarted = false;
                return;
            case 2:
            case 3:
                stateTimer = 3000L;
                introStarted = false;
                return;
            case 4:
                stateTimer = 3000L;
                introStarted = false;
                return;
            case 5:
                setFont(1);
                setSlide((byte) 0);
                // Returning from play or the save menu reloads the menu assets through loading
                // phase 1.
                if (previousState == 6 || previousState == 7) {
                    startLoading(1);
                }
                ItemSelector.setScroll((short) getFontHeight());
                // On first entry (coming from state 8), the opening menu is menu 14 in mode 27
                // without saved data, or menu 0 in mode 25 with it. Every other return shows the
                // main menu.
                if (previousState == 8) {
                    if (!hasSaveData()) {
                        showMenu(14, 27);
                    } else {
                        showMenu(0, 25);
                    }
                } else {
                    runAction(-1, true);
                }
                loadSound(0);
                playSound(0);
                // Measures the tallest soft-key sprite so text areas can stop above it.
                for (int i = 0; i <= 3; i++) {
                    currentSprite = getSprite(56, i);
                    short w = (short) Math.abs(currentSprite.yOffset);
                    softKeyHeight = w > softKeyHeight ? w : softKeyHeight;
                }
                return;
            case 6:
                closeMenu();
                // Only the primary sheet cache is dropped; sheets in sheetCacheAlt stay loaded.
                clearSheetCache();
                resetObjects();
                initPlatformGame();
                return;
            case 7:
                if (saveMenu == null) {
                    saveMenu = new SaveMenu(super.midlet, this, language);
                }
                setFontStyle(3);
                break;
            default:
                break;
        }
    }

    /**
     * -1 replays the last requested sound. A sound is started only when the player was disabled,
     * so repeated calls while it plays do not restart it. Nothing plays while soundOn is false.
     */
    public final void playSound(int soundIndex) {
        if (soundIndex != -1) {
            currentSound = soundIndex;
        }
        if (currentSound == -1) {
            return;
        }
        if (frameActive && soundLoops[currentSound] == 1) {
            return;
        }
        if (soundOn) {
            boolean wasEnabled = soundPlayer.isEnabled();
            soundPlayer.setEnabled(true);
            if (!wasEnabled) {
                soundPlayer.play(currentSound);
            }
        }
    }

    /**
     * Disables output without unloading, so currentSound survives and playSound(-1) can resume it.
     */
    private void stopSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.setEnabled(false);
        }
    }

    /**
     * Unloads any previous sound first, so at most one sound is loaded. The player receives the
     * index, its resource id and its loop value.
     */
    public final void loadSound(int index) {
        unloadSound();
        soundPlayer.load(index, soundIds[index], soundLoops[index], 0);
        activeSound = (byte) index;
    }

    public final void unloadSound() {
        if (activeSound == -1) {
            return;
        }
        stopSoundPlayer();
        soundPlayer.unload(activeSound);
        activeSound = -1;
        currentSound = -1;
    }

    public static boolean isSoundLoaded() {
        if (activeSound == -1) {
            return false;
        }
        return true;
    }

    /**
     * Runs only when the paged text overflows. The arrow frame is reloaded only when the scroll
     * position class changes (at the end, at the start, in between), then animated by frameDelta.
     */
    private void updateArrow() {
        if (pageCount > 0) {
            if (pageStart == 0) {
                arrowState = 0;
            } else if (pageStart == pageCount) {
                arrowState = 1;
            } else {
                arrowState = 2;
            }
            if (arrowState != lastArrowState) {
                initSprite(arrowSpriteId, 10240, arrowFrames[arrowBase + arrowState]);
                lastArrowState = arrowState;
            }
            if (arrowSpriteId != -1) {
                advanceSprite(arrowSpriteId, frameDelta);
            }
        }
    }

    /**
     * Hides the arrow. Setting lastArrowState to -1 forces updateArrow to reload the frame next
     * time.
     */
    private void resetArrow() {
        pageCount = 0;
        lastArrowState = -1;
    }

    /**
     * Switching to 22 lays out strings 116 to 144 at once; switching to 24 forces a fresh score
     * table layout.
     */
    private void setScreenMode(int mode) {
        screenMode = mode;
        switch (mode) {
            case 22:
                layoutText(116, 144);
                break;
            case 24:
                scoreTableStep = 0;
                break;
        }
    }

    /**
     * Opens menu mode with no arguments, under a caller-chosen screen mode.
     */
    private void showMenu(int mode, int param) {
        overlayActive = true;
        setScreenMode(param);
        menu.open(mode, null, -1);
    }

    /**
     * Opens a menu in the generic screen mode 20 with no arguments.
     */
    public final void showScreen(int mode) {
        overlayActive = true;
        setScreenMode(20);
        menu.open(mode, null, -1);
    }

    private void openMenu(int mode, int[] args, int resultHint) {
        overlayActive = true;
        setScreenMode(20);
        menu.open(mode, args, resultHint);
    }

    /**
     * Shows the overlay without opening a menu; the score screen draws on its own.
     */
    private void showOverlay() {
        overlayActive = true;
        setFont(1);
    }

    private void closeMenu() {
        overlayActive = false;
        menu.close();
    }

    /**
     * Maps action ids to sheet 56 frames: left 0 to frame 0 and 1 to frame 3; right 3 to frame 1
     * and 4 to frame 2. Other ids keep the previous frame but -1 hides the key.
     */
    private void setActions(byte left, byte right) {
        leftAction = left;
        rightAction = right;
        if (leftAction == 0) {
            leftSpriteIndex = 0;
        } else if (leftAction == 1) {
            leftSpriteIndex = 3;
        }
        if (rightAction == 3) {
            rightSpriteIndex = 1;
        } else if (rightAction == 4) {
            rightSpriteIndex = 2;
        }
    }

    /**
     * Chooses soft keys from overlay mode, menu depth and game state. Without an overlay, the play
     * rules in updatePlayActions apply.
     */
    private void updateActions() {
        if (overlayActive) {
            if (screenMode != 25 && (screenMode != 27 || introShown)) {
                if (ItemSelector.isNested()) {
                    setActions((byte) 0, (byte) 3);
                    return;
                } else if (screenMode == 20 && state == 6) {
                    if (PlatformGame.state == 14) {
                        setActions((byte) 0, (byte) -1);
                        return;
                    } else {
                        setActions((byte) 0, (byte) 3);
                        return;
                    }
                } else if (screenMode == 20) {
                    setActions((byte) 0, (byte) -1);
                    return;
                } else if (screenMode == 24 && newRecord) {
                    setActions((byte) 0, (byte) -1);
                    return;
                } else if (screenMode == 24 && state == 6 && PlatformGame.state == 9) {
                    setActions((byte) 1, (byte) -1);
                    return;
                } else if (screenMode == 24 && state == 6) {
                    setActions((byte) 1, (byte) -1);
                    return;
                } else {
                    setActions((byte) -1, (byte) 3);
                    return;
                }
            } else {
                setActions((byte) 0, (byte) -1);
                return;
            }
        }
        updatePlayActions();
    }

    private void updatePlayActions() {
        // 0x38 has bits 3, 4 and 5 set, so this branch covers PlatformGame states 3, 4 and 5.
        if ((0x38 & (1 << PlatformGame.state)) != 0) {
            if (PlatformGame.state == 3) {
                setActions((byte) 1, (byte) 4);
            } else if (PlatformGame.state == 4) {
                setActions((byte) 1, (byte) 4);
            } else {
                setActions((byte) -1, (byte) 4);
            }
        } else if (PlatformGame.state == 3 || PlatformGame.state == 1 || PlatformGame.state == 11) {
            setActions((byte) 1, (byte) -1);
        } else if (PlatformGame.state == 6) {
            setActions((byte) 1, (byte) -1);
        } else {
            setActions((byte) -1, (byte) -1);
        }
    }

    /**
     * Wraps strings baseId to count into textLines. The last string is skipped when empty. Then it
     * measures the block and sets the scroll range.
     */
    private void layoutText(int baseId, int count) {
        setFont(1);
        tempText = getString((short) count);
        if (tempText.length() == 0) {
            count--;
        }
        lineTotal = 0;
        for (short j = 0; j <= count - baseId; j = (short) (j + 1)) {
            tempText = getString((short) (baseId + j));
            if (stringWidth(tempText) > 128) {
                splitRanges = splitText(tempText, 128);
                for (byte k = 0; k < (splitRanges.length >> 1); k = (byte) (k + 1)) {
                    short start = splitRanges[k * 2];
                    textLines[lineTotal + k] = tempText.substring(start, start + splitRanges[(k * 2) + 1]);
                }
                lineTotal = (short) (lineTotal + (short) (splitRanges.length >> 1));
            } else {
                textLines[lineTotal] = tempText;
                lineTotal = (short) (lineTotal + 1);
            }
        }
        lineHeight = getFontHeight();
        textAreaY = (short) (160 - softKeyHeight);
        scrollTotal = (short) (lineTotal * lineHeight);
        textY = (short) (160 - softKeyHeight - scrollTotal);
        pageStart = 0;
        pageCount = 0;
        // Text that fits is centred vertically in the area above the soft keys.
        if (scrollTotal <= textAreaY) {
            textY = (short) (textAreaY / 2);
            textY = (short) (textY - (scrollTotal / 2));
            return;
        }
        // Overflow rounded up to whole lines. For example, 20 lines of 12 px give 240 px; with
        // softKeyHeight 16 the area is 144 px, leaving 96 px, so pageCount is 8.
        pageCount = (short) ((scrollTotal - textAreaY) / lineHeight);
        pageCount = (short) (pageCount + ((scrollTotal - textAreaY) % lineHeight != 0 ? 1 : 0));
        // Starting at pageCount makes paintHelp's y begin at textY + pageCount * lineHeight. In
        // the example that is -96 + 96 = 0, so the first line shows.
        pageStart = pageCount;
        scrollTotal = (short) (scrollTotal - (pageCount * lineHeight));
        arrowBase = 0;
    }

    /**
     * Up raises pageStart toward pageCount (earlier lines); down lowers it toward 0 (later lines).
     */
    private void scrollText() {
        if (isUpPressed()) {
            if (pageStart < pageCount) {
                pageStart = (short) (pageStart + 1);
            }
        } else if (isDownPressed() && pageStart > 0) {
            pageStart = (short) (pageStart - 1);
        }
    }

    /**
     * Dispatches a menu action id. Cases may set showMainMenu, and at the end a set flag reopens
     * main menu 1 in screen mode 20. Its first argument is 21 unless demoOnly.
     */
    public final void runAction(int action, boolean showMainMenu) {
        switch (action) {
            // Falls into case 0 after restoring the previous selection.
            case 8:
                menu.selected = menu.previousSelected;
            case 0:
                // The toggle argument is -1 with a save and 1 without one.
                toggleValue = hasSave ? -1 : 1;
                pendingArgs = new int[] {toggleValue};
                openMenu(11, pendingArgs, -1);
                break;
            case 1:
                // Continues from the saved level with that world's stored score and the saved
                // lives. Play starts once the slide ends in mode 26.
                PlatformGame.setLevel(PlatformGame.getSavedLevel());
                PlatformGame.score = PlatformGame.levelScores[PlatformGame.worldIndex];
                PlatformGame.lives = PlatformGame.savedLives;
                singleLevelPlay = false;
                setSlide((byte) 1);
                setScreenMode(26);
                break;
            case 2:
                menu.previousSelected = menu.selected;
                scoreTable = 0;
                setScreenMode(24);
                break;
            case 3:
                showScreen(15);
                break;
            case 4:
                menu.previousSelected = menu.selected;
                setScreenMode(22);
                break;
            case 5:
                menu.previousSelected = menu.selected;
                setScreenMode(23);
                break;
            case 6:
                showScreen(5);
                break;
            case 22:
                // With a save, the confirmation screen 2 is shown; without one, it falls into case
                // 7 and starts a new game at once.
                if (hasSave) {
                    showScreen(2);
                    break;
                }
            case 7:
                // New game: clears the saved level in record 0, then starts from level 0 with
                // fresh lives.
                resetGame();
                PlatformGame.setLevel((byte) 0);
                PlatformGame.resetLevel();
                PlatformGame.savedLives = PlatformGame.lives;
                setSlide((byte) 1);
                setScreenMode(26);
                singleLevelPlay = false;
                break;
            case 9:
                soundOn = true;
                playSound(0);
                // The first sound choice goes on to the intro. Later choices return to the main
                // menu.
                if (!skipIntro) {
                    closeMenu();
                    setState(1);
                    break;
                }
                showMainMenu = true;
                break;
            case 10:
                soundOn = false;
                stopSoundPlayer();
                if (!skipIntro) {
                    closeMenu();
                    setState(1);
                    break;
                }
                showMainMenu = true;
                break;
            case 11:
                pendingExit = true;
                setSlide((byte) 1);
                setScreenMode(26);
                break;
            case 12:
                showMainMenu = true;
                break;
            case 13:
                closeMenu();
                break;
            case 14:
                showScreen(9);
                break;
            case 15:
            case 26:
                // Resume level 0 is also reset. In single-level play the score starts at 0 and the
                // level is reset again after entering play.
                PlatformGame.setLevel((byte) PlatformGame.getResumeLevel());
                if (PlatformGame.getResumeLevel() == 0) {
                    PlatformGame.resetLevel();
                }
                setState(6);
                if (!singleLevelPlay) {
                    PlatformGame.score = PlatformGame.levelScores[PlatformGame.worldIndex];
                    break;
                }
                PlatformGame.score = 0;
                PlatformGame.resetLevel();
                break;
            case 16:
                showScreen(7);
                break;
            case 17:
                showScreen(10);
                break;
            case 18:
                menu.previousSelected = 0;
                setState(5);
                break;
            case 19:
                showScreen(7);
                break;
            case 20:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(-1);
                    break;
                }
                stopSoundPlayer();
                break;
            case 21:
                closeMenu();
                setState(7);
                menu.previousSelected = menu.selected;
                break;
            case 23:
                // Passes the count of unlocked levels (maxLevel + 1) to menu 4.
                pendingArgs = new int[] {PlatformGame.maxLevel + 1};
                openMenu(4, pendingArgs, -1);
                break;
            case 24:
                closeMenu();
                break;
            case 25:
                showScreen(13);
                break;
            case 27:
                showScreen(12);
                break;
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55: {
                // Actions 50 to 55 map to selections 0 to 5. Text is reloaded and record 0
                // rewritten only when the selection changes.
                byte selected = (byte) (action - 50);
                if (selected != difficulty) {
                    selectDifficulty(selected);
                    saveRecords(false, -1);
                }
                if (!introShown) {
                    introShown = true;
                    showMenu(0, 25);
                } else {
                    showMainMenu = true;
                }
                menu.previousSelected = 0;
                break;
            }
            case 56:
                showMenu(14, 27);
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
                // Actions 100 to 105 start level action - 100 directly in single-level mode.
                singleLevelPlay = true;
                PlatformGame.setLevel((byte) (action - 100));
                PlatformGame.resetLevel();
                setSlide((byte) 1);
                setScreenMode(26);
                break;
            default:
                break;
        }
        if (showMainMenu) {
            pendingArgs = new int[] {-1, -1};
            if (!demoOnly) {
                pendingArgs[0] = 21;
            }
            openMenu(1, pendingArgs, -1);
            setScreenMode(20);
        }
    }

    /**
     * Fills default tables and then overwrites them from storage if record 0 exists. Level table i
     * gets name bytes 64 + i and scores starting at 1000 + 1000 * i, halving per row: table 1 is
     * 2000, 1000, 500 and table 2 is 3000, 1500, 750.
     */
    private void initRecords() {
        // Five overall default scores in descending order.
        recordValues[0] = new int[] {40, 30, 20, 10, 0};
        // Default high-score names, four characters each
        recordNames[0] = new byte[]{72, 69, 82, 79, 115, 116, 97, 114, 97, 99, 101, 95, 99, 99, 99, 99, 122, 122, 122, 122};
        int topScore = 2000;
        for (int i = 1; i < recordValues.length; i++) {
            int score = topScore;
            recordNames[i] = new byte[12];
            for (int j = 0; j < recordNames[i].length; j++) {
                recordNames[i][j] = (byte) (64 + i);
            }
            recordValues[i] = new int[3];
            for (int j = 0; j < 3; j++) {
                recordValues[i][j] = score;
                score /= 2;
            }
            topScore += 1000;
        }
        if (!hasSaveData()) {
            return;
        }
        loadRecords(false, -1);
        for (int i = 0; i < PlatformGame.levelCount + 1; i++) {
            loadRecords(true, i);
        }
    }

    /**
     * Saved data counts as present exactly when record 0 can be read.
     */
    private static boolean hasSaveData() {
        if (GameScreen.readRecord(0) != null) {
            return true;
        }
        return false;
    }

    /**
     * Reads record 0 (progress) or record index + 1 (score table index). The field order must
     * match saveRecords. A missing record leaves the defaults in place.
     */
    private void loadRecords(boolean levelTable, int index) {
        GameScreen.readOffset = 0;
        GameScreen.readBuffer = GameScreen.readRecord(!levelTable ? 0 : index + 1);
        if (GameScreen.readBuffer == null) {
            return;
        }
        if (levelTable) {
            for (int i = 0; i < recordValues[index].length; i++) {
                recordValues[index][i] = GameScreen.readInt();
            }
            for (int j = 0; j < recordNames[index].length; j++) {
                recordNames[index][j] = GameScreen.readByte();
            }
            if (index > 0) {
                // Only level tables carry a trailing stored score, saved into levelScores[index -
                // 1].
                PlatformGame.levelScores[index - 1] = GameScreen.readInt();
            }
        } else {
            PlatformGame.setSavedLevel(GameScreen.readByte());
            PlatformGame.maxLevel = GameScreen.readByte();
            PlatformGame.savedLives = GameScreen.readByte();
            difficulty = GameScreen.readByte();
            // Loading saved progress also counts as having passed the first choice screen.
            introShown = true;
            hasSave = PlatformGame.getSavedLevel() != 0;
        }
        GameScreen.readBuffer = null;
    }

    /**
     * Writes the progress record or a score table. A levelIndex of -1 means table 0. Table 0 needs
     * 40 bytes (5 ints + 20 name bytes); a level table needs 28 (3 ints + 12 name bytes + the
     * level score).
     */
    public final void saveRecords(boolean levelTable, int levelIndex) {
        hasSave = PlatformGame.getSavedLevel() != 0;
        GameScreen.writeOffset = 0;
        if (levelTable) {
            // Turns the caller's level number into a table index: -1 becomes overall table 0,
            // level L becomes table L + 1, stored in record L + 2.
            levelIndex++;
            GameScreen.writeBuffer = new byte[levelIndex == 0 ? 40 : 28];
            for (int i = 0; i < recordValues[levelIndex].length; i++) {
                GameScreen.writeInt(recordValues[levelIndex][i]);
            }
            for (int j = 0; j < recordNames[levelIndex].length; j++) {
                GameScreen.writeByte(recordNames[levelIndex][j]);
            }
            hasSave = PlatformGame.getSavedLevel() != 0;
            if (levelIndex > 0) {
                GameScreen.writeInt(PlatformGame.levelScores[levelIndex - 1]);
            }
        } else {
            // Progress record: saved level, max level, lives and difficulty, one byte each, in the
            // order loadRecords reads them.
            GameScreen.writeBuffer = new byte[4];
            GameScreen.writeByte(PlatformGame.getSavedLevel());
            GameScreen.writeByte(PlatformGame.maxLevel);
            GameScreen.writeByte(PlatformGame.savedLives);
            GameScreen.writeByte(difficulty);
        }
        GameScreen.writeRecordStore(!levelTable ? 0 : levelIndex + 1, GameScreen.writeBuffer);
        GameScreen.writeBuffer = null;
    }

    /**
     * Clears the saved level and rewrites record 0, so hasSave becomes false.
     */
    public final void resetGame() {
        PlatformGame.setSavedLevel((byte) 0);
        hasSave = PlatformGame.getSavedLevel() != 0;
        PlatformGame.setSavedLevel((byte) 0);
        saveRecords(false, -1);
    }

    /**
     * Copies game values into HUD fields once per frame and invalidates cached HUD entries when
     * the displayed mode or weapon changes.
     */
    public final void updateStatus() {
        hudLives = PlatformGame.lives;
        hudScore = PlatformGame.score;
        hudEnergy = platformGame.energy;
        hudAmmo = platformGame.ammo;
        hudAmmoMax = 20;
        hudItemsCollected = PlatformGame.itemsCollected;
        hudItems = PlatformGame.itemsTotal;
        hudWeapon = platformGame.weapon;
        // playerIndex 4 keeps the previous HUD mode; indices above 2 show mode 0.
        if (platformGame.playerIndex != 4) {
            hudMode = platformGame.playerIndex > 2 ? 0 : platformGame.playerIndex;
        }
        if (hudMode != prevMode) {
            hudCache[2] = -1;
            for (int i = 0; i < hudCache.length; i++) {
                hudCache[i] = -1;
            }
        }
        frameTimer += frameDelta;
        if (frameTimer > 100) {
            frameTimer = 0;
            blinkPhase = (byte) (1 - blinkPhase);
        }
        if (hudWeapon != prevWeapon) {
            hudCache[2] = -1;
        }
        prevMode = hudMode;
        prevWeapon = hudWeapon;
    }

    /**
     * Takes seven HUD anchor points from frames 23 to 29 of sheet 57, so sheet 57 must be loaded
     * first.
     */
    public final void initHud() {
        PlatformGame.setViewport(screenWidth, screenHeight);
        hudPos = new short[21];
        for (int i = 0; i < hudPos.length / 3; i++) {
            GameHost frame = getSprite(57, 23 + i);
            hudPos[i * 3] = frame.xOffset;
            hudPos[(i * 3) + 1] = frame.yOffset;
            hudPos[(i * 3) + 2] = (short) i;
        }
    }

    /**
     * Creates the game once and reuses it on later entries; only the viewport, caption and text
     * box flag are reset.
     */
    private void initPlatformGame() {
        if (platformGame == null) {
            platformGame = new PlatformGame(this);
        }
        PlatformGame.setViewport(screenWidth, screenHeight);
        platformGame.caption = getString((short) 55);
        textShown = false;
    }

    public final boolean isUpLeftPressed() {
        if (isKeyDown((byte) 17)) {
            return true;
        }
        return false;
    }

    public final boolean isUpRightPressed() {
        if (isKeyDown((byte) 19)) {
            return true;
        }
        return false;
    }

    public final boolean isUpPressed() {
        // Each direction accepts either of two key codes; the Pressed variants use isKeyPressed,
        // the Held variants isKeyDown.
        if (isKeyPressed((byte) 1) || isKeyPressed((byte) 18)) {
            return true;
        }
        return false;
    }

    public final boolean isDownPressed() {
        if (isKeyPressed((byte) 6) || isKeyPressed((byte) 24)) {
            return true;
        }
        return false;
    }

    public final boolean isLeftPressed() {
        if (isKeyPressed((byte) 2) || isKeyPressed((byte) 20)) {
            return true;
        }
        return false;
    }

    public final boolean isRightPressed() {
        if (isKeyPressed((byte) 5) || isKeyPressed((byte) 22)) {
            return true;
        }
        return false;
    }

    public final boolean isSwitchPressed() {
        if (isKeyDown((byte) 16)) {
            return true;
        }
        return false;
    }

    public final boolean isUpHeld() {
        return isKeyDown((byte) 1) || isKeyDown((byte) 18);
    }

    public final boolean isDownHeld() {
        if (isKeyDown((byte) 6) || isKeyDown((byte) 24)) {
            return true;
        }
        return false;
    }

    public final boolean isLeftHeld() {
        if (isKeyDown((byte) 2) || isKeyDown((byte) 20)) {
            return true;
        }
        return false;
    }

    public final boolean isRightHeld() {
        if (isKeyDown((byte) 5) || isKeyDown((byte) 22)) {
            return true;
        }
        return false;
    }

    public final boolean isFirePressedHeld() {
        if (isKeyDown((byte) 8) || isKeyDown((byte) 21)) {
            return true;
        }
        return false;
    }

    public final boolean isFireReleased() {
        if (isKeyReleased((byte) 1) || isKeyReleased((byte) 18)) {
            return true;
        }
        return false;
    }

    /**
     * Fixed 128x160 size, matching the literal coordinates used throughout the paint code.
     */
    private static void setScreenSize() {
        screenWidth = 128;
        screenHeight = 160;
    }

    public final String getString(short id) {
        return super.getString(id);
    }

    /**
     * Wraps text to the given pixel width and returns pairs of start offset
     * and length, one pair per line. A '$' forces a line break.
     */
    public static short[] splitText(String text, int textBoxWidth) {
        int start = 0;
        int outIndex = 0;
        short outOffset = 0;
        // Covers a text with no break points; later writes replace this pair.
        splitOffsets[1] = (short) text.length();
        String line = "";
        String word = "";
        int wordLen = 0;
        for (int j = 0; j < text.length(); j++) {
            // start always equals j here, so this reads the next character of the text.
            char c = text.charAt(start + wordLen);
            word = word + c;
            wordLen++;
            if (c == ' ' || j == (text.length() - 1) || c == '$') {
                // A word joins the current line while the result stays narrower than the box. A
                // '$' or overflow closes the line and starts a new one with the word.
                if (instance.stringWidth(line + word) < textBoxWidth && c != '$') {
                    line = line + word;
                } else {
                    short len = (short) line.length();
                    splitOffsets[outIndex * 2] = outOffset;
                    splitOffsets[(outIndex * 2) + 1] = len;
                    // When the closing word ended in a space, the recorded length is one shorter.
                    if (c == ' ') {
                        splitOffsets[(outIndex * 2) + 1]--;
                    }
                    // The offset moves past the '$' so the next line does not begin with the
                    // marker.
                    if (c == '$') {
                        outOffset += len + 1;
                    } else {
                        outOffset += len;
                    }
                    outIndex++;
                    line = word;
                }
                start += wordLen;
                wordLen = 0;
                word = "";
            }
        }
        // The last pair always takes every character from the last break to the end.
        splitOffsets[outIndex * 2] = outOffset;
        splitOffsets[(outIndex * 2) + 1] = (short) (text.length() - outOffset);
        outIndex++;
        // The result is copied out, so it survives the next call overwriting splitOffsets.
        short[] result = new short[outIndex * 2];
        System.arraycopy(splitOffsets, 0, result, 0, result.length);
        return result;
    }

    /**
     * Lays out and runs the score table for one frame: labels once per layout, then record
     * insertion and label rebuild (phase 0), viewing (phase 1) or name editing (phase 2).
     */
    private void updateScoreTable(byte table, byte rows) {
        switch (scoreTableStep) {
            case 0: {
                if (table == 0) {
                    menuLabels[0] = getString((short) 41);
                } else {
                    // Level tables use strings 27 onward: table 1 uses 27, table 2 uses 28.
                    menuLabels[0] = getString((short) (27 + (table - 1)));
                }
                menuLabels[1] = getString((short) 42);
                menuLabels[2] = getString((short) 43);
                int charWidth = stringWidth("M");
                // The name column is at least four 'M' widths, so a four-character name fits
                // beside the header.
                int nameWidth = 4 * charWidth > stringWidth(menuLabels[1]) ? 4 * charWidth : stringWidth(menuLabels[1]);
                int indent = nameWidth + charWidth;
                fontHeight = getFontHeight();
                int blockH = (topPadding + bottomPadding + rows) * fontHeight;
                splitRanges = splitText(menuLabels[0], 128);
                // Centres the title plus rows around y 80; the shift applies to the whole sum.
                // With fontHeight 12, five rows and one padding each, blockH is 84 and a one-line
                // title gives top 80 - 42 = 38.
                int top = 80 - (blockH + ((splitRanges.length >> 1) - 1) * fontHeight >> 1);
                labelX[0] = (short) (64 - (stringWidth(menuLabels[0]) / 2));
                labelY[0] = (short) top;
                int k = top + (topPadding * fontHeight);
                int first = 3 - (bottomPadding * 2);
                // With bottomPadding 1 the loop starts at 1, so the header pair (1 and 2) takes
                // the first row and entries take the rows below it.
                for (int i = first; i < first + ((rows + bottomPadding) * 2); i += 2) {
                    labelX[i] = (short) (64 - indent);
                    labelY[i] = (short) k;
                    labelX[i + 1] = (short) (64 + charWidth);
                    labelY[i + 1] = (short) k;
                    k += fontHeight;
                }
                if (state == 5) {
                    scoreArrowSprite = 0;
                    initSprite(scoreArrowSprite, 10240, 0);
                }
                scoreTableStep++;
                editPhase = 0;
                break;
            }
            case 1:
                break;
            default:
                return;
        }
        if (editPhase == 0) {
            // A value below the lowest row is not a record after all.
            if (inputValue < recordValues[table][rows - 1]) {
                newRecord = false;
            }
            if (newRecord) {
                for (int i = 0; i < rows; i++) {
                    // An equal score takes that row without shifting the entries below.
                    if (inputValue == recordValues[table][i]) {
                        selectedRow = i;
                        break;
                    }
                    if (inputValue > recordValues[table][i]) {
                        selectedRow = i;
                        // Shift lower entries down to make room for the new score
                        for (int j = rows - 1; j >= selectedRow + 1; j--) {
                            recordValues[table][j] = recordValues[table][j - 1];
                            for (int k = 0; k < 4; k++) {
                                recordNames[table][(j * 4) + k] = recordNames[table][((j - 1) * 4) + k];
                            }
                        }
                        break;
                    }
                }
                // The inserted row gets byte 65 in all four name positions and editing starts at
                // the first character.
                recordValues[table][selectedRow] = inputValue;
                for (int k = 0; k < 4; k++) {
                    recordNames[table][(selectedRow * 4) + k] = 65;
                }
                caretPos = 0;
                editPhase = 2;
            } else {
                editPhase = 1;
            }
            // Rebuilds the name and value labels of every row from the tables.
            for (int n = 0; n < rows; n++) {
                menuLabels[3 + (n * 2)] = "";
                for (int p = 0; p < 4; p++) {
                    int base = n * 4;
                    menuLabels[3 + (n * 2)] = menuLabels[3 + (n * 2)] + byteToString(recordNames[table][base + p]);
                }
                menuLabels[3 + (n * 2) + 1] = String.valueOf(recordValues[table][n]);
            }
            return;
        }
        if (editPhase == 1) {
            // In the menu the side arrows animate and back returns to the main menu. In play,
            // confirm closes the table and saves it: the overall table, or the level's table in
            // single-level mode or outside game state 9.
            if (state == 5) {
                advanceSprite(scoreArrowSprite, frameDelta);
                if (isKeyDown((byte) 29)) {
                    scoreArrowSprite = -1;
                    runAction(-1, true);
                    return;
                }
            } else if (PlatformGame.state == 9) {
                if (isFirePressedHeld() || isKeyDown((byte) 27)) {
                    closeMenu();
                    if (singleLevelPlay) {
                        saveRecords(true, PlatformGame.worldIndex);
                        return;
                    }
                    saveRecords(true, -1);
                    return;
                }
            } else if (isFirePressedHeld() || isKeyDown((byte) 27)) {
                closeMenu();
                saveRecords(true, PlatformGame.worldIndex);
                return;
            }
        } else if (editPhase == 2) {
            int base = selectedRow * 4;
            currentChar = recordNames[table][base + caretPos];
            int input;
            // Queued characters are applied first, each moving the caret right (stopping at 3).
            // Only when the queue is empty do up and down cycle codes 32 to 122 with wrap-around,
            // and left and right move the caret.
            if ((input = readCharInput()) != -666) {
                for (; input != -666; input = readCharInput()) {
                    recordNames[table][base + caretPos] = (byte) input;
                    caretPos++;
                    if (caretPos > 3) {
                        caretPos = 3;
                    }
                }
            } else {
                if (isUpHeld()) {
                    currentChar++;
                    if (currentChar > 122) {
                        currentChar = 32;
                    }
                    recordNames[table][base + caretPos] = (byte) currentChar;
                }
                if (isDownHeld()) {
                    currentChar--;
                    if (currentChar < 32) {
                        currentChar = 122;
                    }
                    recordNames[table][base + caretPos] = (byte) currentChar;
                }
                if (isLeftHeld()) {
                    caretPos--;
                    if (caretPos < 0) {
                        caretPos = 0;
                    }
                }
                if (isRightHeld()) {
                    caretPos++;
                    if (caretPos == 4) {
                        caretPos = 3;
                    }
                }
            }
            tempText = "";
            if (++blinkTimer >= 15) {
                blinkTimer = 0;
            }
            for (int i = 0; i < 4; i++) {
                if (i == caretPos && blinkTimer < 7) {
                    tempText = tempText + "_";
                } else {
                    tempText = tempText + byteToString(recordNames[table][base + i]);
                }
            }
            menuLabels[3 + (selectedRow * 2)] = tempText;
            // Confirm ends editing; the next call rebuilds the labels and switches to viewing.
            if (!isFirePressedHeld() && !isKeyDown((byte) 27)) {
                return;
            }
            newRecord = false;
            editPhase = 0;
        }
    }

    /**
     * Converts one byte to a string through the platform default encoding, reusing charBytes.
     */
    private String byteToString(byte b) {
        charBytes[0] = b;
        charString = new String(charBytes);
        return charString;
    }

    /**
     * A value qualifies when it reaches at least the lowest row. The score screen then opens with
     * the table, value and row count stored for updateScoreTable.
     */
    private boolean tryEnterScore(byte table, byte rows, int value) {
        if (value >= recordValues[table][rows - 1]) {
            newRecord = true;
            scoreTable = table;
            inputValue = value;
            scoreRows = rows;
            setScreenMode(24);
            showOverlay();
            return true;
        }
        return false;
    }

    /**
     * Level scores go to table level + 1, which has three rows.
     */
    public final boolean saveProgress(byte level, int score) {
        return tryEnterScore((byte) (level + 1), (byte) 3, score);
    }

    /**
     * Checks the five-row overall table 0.
     */
    public final boolean isNewRecord(int value) {
        return tryEnterScore((byte) 0, (byte) 5, value);
    }

    /**
     * Opens a text box: picks the font for its type, wraps the string to the box width and sizes
     * the box to at most lines rows. Type 2 converts the anchor from world to screen coordinates.
     */
    public final void showText(short text, short x, short y, short width, short lines, byte type) {
        textType = type;
        setFont(textFonts[textType]);
        textFinished = false;
        textRunning = true;
        showHint = false;
        pageTimer = 0;
        textBoxX = x;
        textBoxY = y;
        switch (type) {
            case 2:
                textBoxX = (short) (x - platformGame.viewX);
                textBoxY = (short) (y - platformGame.viewY);
                showHint = true;
                break;
            default:
                break;
        }
        textBoxLines = lines;
        textBoxWidth = width;
        fontHeight = getFontHeight();
        lineGap = fontHeight / 8;
        textShown = true;
        currentText = getString(text);
        splitRanges = splitText(currentText, width);
        visibleLines = splitRanges.length / 2;
        textBoxHeight = visibleLines > textBoxLines ? textBoxLines : (short) visibleLines;
        // Height is the visible row count times the line pitch. For example, 5 wrapped lines in a
        // 3-line box with 12 + 1 pitch give 39 px.
        textBoxHeight = (short) (textBoxHeight * (short) (fontHeight + lineGap));
        pageTotal = 0;
        hintBlink = 0;
        pageIndex = 0;
        if (textRunning) {
            visibleItems = (byte) (splitRanges.length / 2);
            scrollable = visibleItems > lines;
            if (type == 0) {
                // Pages rounded up: 7 lines at 3 per page give 3 pages.
                pageTotal = (short) (visibleItems / lines);
                if (visibleItems % lines != 0) {
                    pageTotal = (short) (pageTotal + 1);
                }
            }
        }
    }

    /**
     * Moves the bubble window one line per held frame. Down stops when only a box's worth of lines
     * remains; up stops at the first line.
     */
    private boolean scrollBubble() {
        if (scrollable) {
            if (isDownHeld()) {
                if (visibleItems > textBoxLines) {
                    pageIndex = (byte) (pageIndex + 1);
                    visibleItems = (byte) (visibleItems - 1);
                }
            } else if (isUpHeld() && pageIndex > 0) {
                pageIndex = (byte) (pageIndex - 1);
                visibleItems = (byte) (visibleItems + 1);
            }
            return false;
        }
        return true;
    }

    /**
     * Draws the open text box. Type 0 draws the current page centred. Types 2 and 3 draw a white
     * rounded bubble above pointer frame 0 of sheet 60, with frame 1 as scroll arrows.
     */
    private void paintTextBox(Graphics graphics) {
        visibleLines = visibleItems;
        visibleLines = visibleLines > textBoxLines ? (int) textBoxLines : visibleLines;
        setFont(textFonts[textType]);
        short sx = textBoxX;
        short sy = textBoxY;
        switch (textType) {
            case 0: {
                int y = 0;
                // Draws one page's rows; indices past the last wrapped line leave blank rows.
                for (int i = pageIndex * textBoxLines; i < (pageIndex * textBoxLines) + textBoxLines; i++) {
                    if (i < splitRanges.length / 2) {
                        drawStringRange(graphics, currentText, splitRanges[i * 2], splitRanges[(i * 2) + 1], sx + (textBoxWidth / 2), y, Graphics.HCENTER | Graphics.TOP);
                    }
                    y += fontHeight + lineGap;
                }
                break;
            }
            case 2:
            case 3: {
                graphics.setClip(0, 0, 128, 160);
                short cw = getFrameWidth(60, 0);
                short ch = getFrameHeight(60, 0);
                currentSprite = getSprite(60, 0);
                int by = sy - ch;
                int textX;
                // Anchors left of the screen middle put the bubble to the right of the pointer;
                // others shift it left by the box width.
                if (textBoxX < 64) {
                    textX = sx - cw;
                } else {
                    textX = sx + cw * 2 - textBoxWidth;
                }
                int textTop = by - textBoxHeight;
                graphics.setColor(16777215);
                graphics.fillRoundRect(textX - 2 - 20, textTop - 2, textBoxWidth + 40, textBoxHeight + 2 + 2, 80, 100);
                currentSprite.draw(graphics, sx, by, 0);
                for (int line = pageIndex; line < visibleLines + pageIndex; line++) {
                    drawStringRange(graphics, currentText, splitRanges[line * 2], splitRanges[(line * 2) + 1], textX + (textBoxWidth / 2), textTop, Graphics.HCENTER | Graphics.TOP);
                    textTop += fontHeight + lineGap;
                }
                short cy = getFrameHeight(60, 1);
                int arrowX = textX + textBoxWidth;
                int ly = textTop - (ch + (textBoxHeight / 2));
                currentSprite = getSprite(60, 1);
                // The arrows blink together. The lower one shows while lines remain below the
                // window, the upper one while pageIndex is above 0.
                if (arrowsShown) {
                    if (visibleItems > textBoxLines) {
                        currentSprite.draw(graphics, arrowX, ly + cy + 2, 0);
                    }
                    if (pageIndex > 0) {
                        currentSprite.draw(graphics, arrowX, ly + cy, 1);
                    }
                }
                break;
            }
            default:
                break;
        }
        if (showHint) {
            setFont(1);
            if (hintBlink >= 0) {
                drawString(graphics, getString((short) 55), 64, 120, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Paint order: loading bar alone, or the page, then the overlay, then soft keys, then the
     * slide band on top.
     */
    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, 128, 160);
        if (loading) {
            paintLoading(graphics);
            return;
        }
        if (!overlayActive || (overlayActive && !ready)) {
            paintPage(graphics);
        }
        if (overlayActive) {
            paintOverlay(graphics);
        }
        paintSoftKeys(graphics);
        paintSlide(graphics);
    }

    private void paintPage(Graphics graphics) {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                paintIntro(graphics);
                break;
            case 6:
                paintGame(graphics);
                break;
            case 7:
                if (saveMenu != null) {
                    saveMenu.paint(graphics);
                    break;
                }
                break;
        }
        // Text boxes sit over the page in every state except the save menu.
        if (textShown && state != 7) {
            paintTextBox(graphics);
        }
    }

    private void paintOverlay(Graphics graphics) {
        switch (screenMode) {
            case 22:
                paintHelp(graphics);
                break;
            case 23:
                if (textReady) {
                    // The full background is cleared only on the first frame or after needsRedraw.
                    // needsRedraw leaves the buffer intact so scrolled text survives a pause.
                    if (!textDone || needsRedraw) {
                        setFont(1);
                        graphics.setColor(8654856);
                        graphics.setClip(0, 0, 128, 160);
                        graphics.fillRect(0, 0, 128, 160);
                        if (!needsRedraw) {
                            scrollGraphics.setColor(8654856);
                            scrollGraphics.setClip(0, 0, 128, 160);
                            scrollGraphics.fillRect(0, 0, 128, scrollImage.getHeight());
                        }
                        paintCaption(graphics, 0);
                        needsRedraw = false;
                    }
                    if (scrollStep > 0) {
                        // Scroll the text image up and draw the next line into the freed strip
                        int width = scrollImage.getWidth();
                        int height = scrollImage.getHeight();
                        scrollGraphics.setColor(8654856);
                        scrollGraphics.setClip(0, 0, width, height);
                        // The buffer draws onto itself shifted up by scrollStep. The strip left at
                        // the bottom is then cleared and the current piece drawn at textY.
                        scrollGraphics.drawImage(scrollImage, 0, -scrollStep, Graphics.TOP | Graphics.LEFT);
                        scrollGraphics.setClip(0, height - scrollStep, width, height);
                        scrollGraphics.fillRect(0, 0, width, height);
                        drawString(scrollGraphics, currentLine, width / 2, textY, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(scrollImage, 0, scrollOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 24:
                if (scoreTableStep != 0) {
                    setFont(1);
                    graphics.setColor(8654856);
                    graphics.setClip(0, 0, 128, 160);
                    graphics.fillRect(0, 0, 128, 160);
                    int y = labelY[0];
                    splitRanges = splitText(menuLabels[0], 128);
                    for (int i = 0; i < (splitRanges.length >> 1); i++) {
                        drawStringRange(graphics, menuLabels[0], splitRanges[i * 2], splitRanges[(i * 2) + 1], 64, y, Graphics.HCENTER | Graphics.TOP);
                        y += fontHeight;
                    }
                    int num = 0;
                    int start = 3 - (bottomPadding * 2);
                    int rows = scoreTable == 0 ? 5 : 3;
                    // Stops after the header and the visible rows: for three rows, 13 - 4 = 9, so
                    // labels 1 to 8 are drawn, two per row.
                    for (int i = start; i < labelX.length - ((5 - rows) * 2); i++) {
                        tempText = menuLabels[i];
                        // Labels that would run past the right edge are right-aligned with a
                        // 2-pixel margin.
                        int x = labelX[i] + stringWidth(tempText) < 128 ? (int) labelX[i] : 128 - stringWidth(tempText) - 2;
                        drawString(graphics, tempText, x, y, Graphics.TOP | Graphics.LEFT);
                        if (++num == 2) {
                            num = 0;
                            y += fontHeight;
                        }
                    }
                    if (scoreArrowSprite != -1) {
                        short cx = getFrameWidth(53, 0);
                        // Side arrows show only where another table exists in that direction.
                        if (scoreTable > 0) {
                            drawSprite(graphics, getSpriteArray(53), scoreArrowSprite, 5 + cx, 80, 2);
                        }
                        if (scoreTable < PlatformGame.levelCount) {
                            drawSprite(graphics, getSpriteArray(53), scoreArrowSprite, (128 - cx) - 5, 80, 0);
                        }
                    }
                }
                break;
            default:
                setFont(1);
                if (overlayActive && menu != null) {
                    menu.paint(graphics, platformGame);
                    break;
                }
                break;
        }
        if (codeDone) {
            codeDone = false;
            graphics.setColor(16711680);
            graphics.fillRect(0, 0, 128, 160);
        }
    }

    /**
     * Direction 0 shows a black band from the top shrinking from full height to nothing; direction
     * 1 grows from the bottom up to full cover. During the start delay, direction 0 blacks out the
     * whole screen.
     */
    private void paintSlide(Graphics graphics) {
        if (sliding) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            if (slideDelay > 0 && slideDir == 0) {
                graphics.fillRect(0, 0, 128, 160);
            }
            if (slideDelay <= 0) {
                switch (slideDir) {
                    case 0:
                        graphics.fillRect(0, 0, 128, slideOffset);
                        return;
                    case 1:
                        graphics.fillRect(0, 0, 128, 160 - slideOffset);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void paintHelp(Graphics graphics) {
        setFont(1);
        needsRedraw = false;
        graphics.setColor(8654856);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        // pageStart * lineHeight moves the block down toward its first line; the 4-pixel lift is
        // fixed.
        int y = textY + (pageStart * lineHeight) - 4;
        graphics.setClip(0, scrollClipTop, 128, 160 - scrollClipTop);
        for (byte i = 0; i < lineTotal; i = (byte) (i + 1)) {
            drawString(graphics, textLines[i], 64, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
        graphics.setColor(8654856);
        // Repaints the strip from textAreaY down, hiding lines that would run under the soft keys.
        graphics.setClip(0, textAreaY, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setClip(0, 0, 128, 160);
        if (pageCount > 0 && sheetCache[53] != null && (screenMode == 22 || screenMode == 23 || (PlatformGame.state == 3 && !overlayActive))) {
            drawSprite(graphics, getSpriteArray(53), arrowSpriteId, 64, 160 - (softKeyHeight >> 1), 0);
        }
    }

    /**
     * Returns true during the start delay, which makes setup skip the frame. After that
     * slideOffset falls linearly: 160 at 0 ms, 80 at 300 ms, 0 at 600 ms. Sliding ends once it is
     * no longer positive.
     */
    private boolean updateSlide() {
        if (sliding) {
            slideDelay = (short) (slideDelay - 1);
            if (slideDelay > 0) {
                return true;
            }
            if (slideOffset <= 0 && slideTime > 0) {
                sliding = false;
            }
            slideTime = (short) (slideTime + frameDelta);
            slideOffset = scaleBar(600 - slideTime, 600, slideTarget);
        }
        return false;
    }

    /**
     * All slides cover the 160-pixel height after a 3-frame delay.
     */
    public final void setSlide(byte dir) {
        slideDir = dir;
        sliding = true;
        slideTime = 0;
        slideOffset = 0;
        slideDelay = 3;
        slideTarget = 160;
    }

    /**
     * The first paint of each intro state picks its colour and sprite and starts the opening fade.
     * States 2 to 4 then fade in or out according to fadeMode, while state 1 shows a plain fill.
     */
    private void paintIntro(Graphics graphics) {
        if (!introStarted) {
            switch (state) {
                case 1:
                    introColor = 16777215;
                    break;
                case 2:
                    introSprite = introSpriteA;
                    introColor = 16777215;
                    break;
                case 3:
                    introSprite = introSpriteB;
                    introColor = 16777215;
                    break;
                case 4:
                    introSprite = introSpriteC;
                    introColor = 16777215;
                    break;
            }
            introStarted = true;
            fadeMode = 0;
        }
        graphics.setColor(introColor);
        graphics.fillRect(0, 0, 128, 160);
        if (introStarted && introSprite != -1) {
            getSpriteById(introSprite).draw(graphics, 64, 80, 0);
        }
        if (state == 4) {
            paintCaption(graphics, 0);
        }
        if (state != 1) {
            if (fadeMode == 0) {
                fadeIn(graphics, 128, 160, introColor);
                return;
            }
            if (fadeMode == 1) {
                fadeOut(graphics, 128, 160, introColor);
            }
        }
    }

    private void buildCaption() {
        setFont(2);
        if (!captionBuilt) {
            captionHeight = getFontHeight();
            String title = getString((short) 60);
            String trimmed = title.substring(0, title.length() - 1);
            int space = trimmed.indexOf(32);
            captionLine1 = "1 " + trimmed.substring(1, space);
            captionLine2 = trimmed.substring(space + 1, trimmed.length()).toUpperCase();
            captionBuilt = true;
            // The caption takes two font lines, which the scroller reserves as its top offset.
            captionGap = captionHeight * 2;
        }
    }

    /**
     * Draws the two caption lines from y and restores font set 1. Nothing is drawn before
     * introShown.
     */
    public final void paintCaption(Graphics graphics, int y) {
        if (!introShown) {
            return;
        }
        buildCaption();
        int height = this.captionHeight;
        drawString(graphics, captionLine1, 64, y, Graphics.HCENTER | Graphics.TOP);
        drawString(graphics, captionLine2, 60, y + height, Graphics.HCENTER | Graphics.TOP);
        setFont(1);
    }

    private static void paintGame(Graphics graphics) {
        platformGame.paint(graphics);
    }

    /**
     * Draws HUD icons, energy, lives, item progress, the weapon with its ammo bar, and a six-digit
     * score. Positions come from hudPos and frames from sheet 57.
     */
    public final void paintStatusBar(Graphics graphics) {
        for (int i = 0; i <= 3; i++) {
            getSprite(57, hudPos[i * 3 + 2]).draw(graphics, hudPos[i * 3], hudPos[i * 3 + 1], 0);
        }
        // Energy fills against a fixed maximum of 100.
        drawBar(graphics, 1, 16216832, 1, hudEnergy, 100);
        // Lives select frame 8 + hudLives, so the sheet needs a frame for each possible count.
        getSprite(57, 8 + hudLives).draw(graphics, hudPos[18], hudPos[19], 0);
        drawBar(graphics, 3, 16711680, 3, hudItemsCollected, hudItems);
        if (hudMode == 0) {
            if (hudWeapon != -1) {
                getSprite(57, 4 + hudWeapon).draw(graphics, hudPos[12], hudPos[13], 0);
            }
            // Weapons 1 and 2 show the ammo icon and an ammo bar out of hudAmmoMax.
            if (hudWeapon != 1) {
                if (hudWeapon == 2) {
                    getSprite(57, 7).draw(graphics, hudPos[15], hudPos[16], 0);
                    drawBar(graphics, 5, 255, 7, hudAmmo, hudAmmoMax);
                }
            } else {
                getSprite(57, 7).draw(graphics, hudPos[15], hudPos[16], 0);
                drawBar(graphics, 5, 255, 7, hudAmmo, hudAmmoMax);
            }
        }
        short baseX = hudPos[6];
        short baseY = hudPos[7];
        GameHost zeroDigit = getSprite(57, 13);
        GameHost digitFrame = getSprite(57, 30);
        short digitWidth = digitFrame.width;
        int x = baseX + digitFrame.xOffset;
        int y = baseY + digitFrame.yOffset;
        tempText = Integer.toString(hudScore);
        int length = tempText.length();
        // Leading zeros for the six-digit counter
        for (int i = 0; i < 6; i++) {
            // Zero digits fill the leading positions. For example, 1234 has length 4, so positions
            // 0 and 1 get zeros; a score of 0 gets zeros in all six.
            if (6 - (i + 1) >= length || hudScore == 0) {
                zeroDigit.draw(graphics, x + i * digitWidth, y, 0);
            }
        }
        int pos = 0;
        // Digits are right-aligned, digit d using frame 13 + d.
        for (int i = 6 - length; i < 6; i++) {
            digitText = tempText.substring(pos, pos + 1);
            int frame = GameScreen.parseIntOr(digitText, 0);
            frame += 13;
            getSprite(57, frame).draw(graphics, x + i * digitWidth, y, 0);
            pos++;
        }
    }

    /**
     * Fills a HUD bar inside a 1-pixel border of the given frame. A value above max is scaled
     * against itself, so the bar fills completely and never overflows. For example, 50 of 100 in a
     * 42-pixel frame fills 20 of 40 pixels.
     */
    private void drawBar(Graphics graphics, int slot, int color, int spriteIndex, int value, int max) {
        if (value < 0) {
            value = 0;
        }
        // A zero or negative maximum draws nothing, which also avoids dividing by zero in
        // scaleBar.
        if (max <= 0) {
            return;
        }
        int limit = value > max ? value : max;
        short x = hudPos[slot * 3];
        short y = hudPos[slot * 3 + 1];
        GameHost frame = getSprite(57, spriteIndex);
        int innerWidth = frame.width - 2;
        int innerHeight = frame.height - 2;
        int filled = scaleBar(value, limit, innerWidth);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, filled, innerHeight);
    }

    private void paintSoftKeys(Graphics graphics) {
        if (state == 7) {
            return;
        }
        // Soft keys are hidden in the save menu and in game state 3 until the scene has been
        // drawn.
        if (platformGame != null && !platformGame.sceneDrawn && PlatformGame.state == 3) {
            return;
        }
        graphics.setClip(0, 0, 128, 160);
        if (leftAction != -1) {
            currentSprite = getSprite(56, leftSpriteIndex);
            currentSprite.draw(graphics, 0, 160, 0);
        }
        if (rightAction != -1) {
            currentSprite = getSprite(56, rightSpriteIndex);
            currentSprite.draw(graphics, 128, 160, 0);
        }
    }

    /**
     * Draws the loading bar. The fill is scaled from loadingStep over the phase total, so it grows
     * by one step per frame.
     */
    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(16777215);
        if (state == 0) {
            setFontStyle(4);
        } else {
            setFont(1);
        }
        int j = loadingStep;
        int cur = loadingSteps[loadingPhase];
        if (loadingPhase == 0) {
            // Phase 0 counts out of 4 + 2 = 6 steps so the bar covers both start-up phases.
            cur += loadingSteps[1];
        } else if (loadingPhase == 1 && !skipIntro) {
            // Before the intro has been skipped, phase 1 continues where phase 0 stopped: step 1
            // reads as 5 of 6, giving scaleBar(5, 6, 64) = 53 pixels.
            cur += loadingSteps[0];
            j += loadingSteps[0];
        } else if (loadingPhase == 2 && PlatformGame.loadingMode == 1) {
            cur = loadingSteps[3];
        }
        int x = 64 - (barWidth >> 1);
        int y = 80 + getFontHeight() + (getFontHeight() >> 2);
        if (showTitleText) {
            drawString(graphics, getString((short) 115), 64, 80, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setClip(x - 1, y - 1, barWidth + 2, barHeight + 2);
        graphics.setColor(16777215);
        graphics.drawRect(x - 1, y - 1, barWidth + 1, barHeight + 1);
        // The fill is drawn as three rows in different reds: a top line, a body and a bottom line.
        int i = scaleBar(j, cur, barWidth);
        graphics.setColor(16711680);
        graphics.fillRect(x, y, i, 1);
        graphics.setColor(14483456);
        graphics.fillRect(x, y + 1, i, barHeight - 2);
        graphics.setColor(11141120);
        graphics.fillRect(x, (y + barHeight) - 1, i, 1);
    }

    /**
     * Computes numerator / total * width in thousandths, truncating. scaleBar(1, 3, 64) is 333 *
     * 64 / 1000 = 21. total must be non-zero or the division throws.
     */
    public static int scaleBar(int numerator, int total, int width) {
        return ((1000 * numerator) / total) * width / 1000;
    }

    /**
     * Sheet index table for loadSheet, loadSheetAlt and the constructor's intro sprites; unlisted
     * indices keep id 0.
     */
    private void initSheetIds() {
        sheetCache = new GameHost[100][];
        sheetCacheAlt = new GameHost[100][];
        sheetIds = new short[100];
        sheetIds[11] = 1035;
        sheetIds[13] = 2064;
        sheetIds[19] = 4105;
        sheetIds[10] = 1034;
        sheetIds[18] = 4104;
        sheetIds[12] = 2063;
        sheetIds[14] = 2065;
        sheetIds[15] = 2066;
        sheetIds[16] = 3076;
        sheetIds[17] = 3077;
        sheetIds[30] = 9217;
        sheetIds[31] = 12297;
        sheetIds[41] = 12294;
        sheetIds[34] = 8193;
        sheetIds[35] = 4102;
        sheetIds[36] = 4103;
        sheetIds[37] = 12295;
        sheetIds[38] = 2059;
        sheetIds[39] = 2067;
        sheetIds[43] = 12298;
        sheetIds[40] = 6145;
        sheetIds[46] = 13313;
        sheetIds[50] = 11269;
        sheetIds[51] = 10243;
        sheetIds[44] = 2060;
        sheetIds[45] = 2069;
        sheetIds[42] = 18432;
        sheetIds[53] = 10242;
        sheetIds[55] = 10241;
        sheetIds[56] = 9218;
        sheetIds[57] = 20480;
        sheetIds[60] = 11267;
        sheetIds[61] = 18432;
        sheetIds[66] = 21505;
        sheetIds[67] = 22529;
        sheetIds[68] = 23555;
        sheetIds[69] = 23554;
        sheetIds[76] = 1036;
        sheetIds[77] = 1037;
        sheetIds[32] = 3078;
        sheetIds[33] = 3079;
        sheetIds[74] = 1038;
        sheetIds[75] = 1033;
        sheetIds[86] = 2068;
        sheetIds[78] = 2061;
        sheetIds[79] = 2062;
        sheetIds[89] = 5124;
        sheetIds[90] = 5123;
        sheetIds[91] = 5125;
        sheetIds[82] = 2068;
        sheetIds[87] = 4101;
        sheetIds[80] = 3075;
        sheetIds[84] = 12293;
        sheetIds[85] = 1033;
    }

    public final void loadSheet(int index) {
        sheetCache[index] = SpriteBank.load(sheetIds[index]);
    }

    private void loadSheetAlt(int index) {
        sheetCacheAlt[index] = SpriteBank.load(sheetIds[index]);
    }

    /**
     * Drops every primary sheet; sheets in sheetCacheAlt are kept.
     */
    public final void clearSheetCache() {
        for (int i = 0; i < this.sheetCache.length; i++) {
            this.sheetCache[i] = null;
        }
    }

    private void unloadSheet(int index) {
        sheetCache[index] = null;
    }

    private GameHost getSpriteById(short id) {
        return getSprite(spriteKeys[id], spriteSlots[id]);
    }

    /**
     * Looks in sheetCacheAlt first, then sheetCache. Returns null when neither holds the sheet;
     * frame must be within the sheet's array.
     */
    public final GameHost getSprite(int index, int frame) {
        GameHost[] frames;
        if ((frames = sheetCacheAlt[index]) == null) {
            frames = sheetCache[index];
        }
        if (frames == null) {
            return null;
        }
        return frames[frame];
    }

    public final GameHost[] getSpriteArray(int index) {
        GameHost[] frames;
        if ((frames = sheetCacheAlt[index]) == null) {
            frames = sheetCache[index];
        }
        return frames;
    }

    /**
     * Pool of 311 slots with matching sprite state storage; slot 0 is reserved.
     */
    private void initObjectPool() {
        objectCount = 0;
        gameObjects = new GameObject[311];
        allocSpriteStates(311);
    }

    public final void loadSpriteSlot(int index) {
        loadSprite(index);
    }

    /**
     * Fills the lowest free slot from 1 to 310 and returns its index, or -1 when all are taken.
     */
    public final short allocObject(short key, int value, int slot) {
        for (short i = 1; i <= 310; i++) {
            if (gameObjects[i] == null) {
                gameObjects[i] = new GameObject(i, (short) value, (short) slot);
                objectCount = (short) (objectCount + 1);
                return i;
            }
        }
        return -1;
    }

    /**
     * Rejects slot 0, out-of-range indices and empty slots, so objectCount only counts real
     * removals.
     */
    public final boolean clearObject(int index) {
        if (index <= 0 || index >= gameObjects.length || gameObjects[index] == null) {
            return false;
        }
        gameObjects[index] = null;
        objectCount = (short) (objectCount - 1);
        return true;
    }

    public final void resetObjects() {
        clearObjectPool();
        clearSprites();
    }

    /**
     * After clearing, the pool is rebuilt with a fresh array and objectCount 0.
     */
    private void clearObjectPool() {
        for (int i = 0; i < 310; i++) {
            clearObject(i);
        }
        initObjectPool();
    }

    /**
     * Restarts the fade clock. It also zeroes slideTime, which the slide shares.
     */
    private void resetFade() {
        fadeDone = false;
        slideTime = 0;
        fadeElapsed = 0;
    }

    /**
     * Fades alpha from 100 down to 0 over 1000 ms: at 250 ms it is 75. It stops once it reaches 0.
     */
    private void fadeIn(Graphics graphics, int width, int height, int color) {
        if (fadeDone) {
            return;
        }
        fadeColor = color;
        fadeElapsed += frameDelta;
        fadeAlpha = (byte) scaleBar(1000 - fadeElapsed, 1000, fadeMaxAlpha);
        if (fadeAlpha <= 0) {
            fadeDone = true;
        }
        paintFadeRows(graphics, width, height);
    }

    /**
     * Fades alpha from 0 up to 100 over 1000 ms and marks fadeDone at full strength.
     */
    private void fadeOut(Graphics graphics, int width, int height, int color) {
        if (fadeDone) {
            return;
        }
        fadeColor = color;
        fadeElapsed += frameDelta;
        fadeAlpha = (byte) scaleBar(fadeElapsed, 1000, fadeMaxAlpha);
        if (fadeAlpha >= fadeMaxAlpha) {
            fadeDone = true;
        }
        paintFadeRows(graphics, width, height);
    }

    private void paintFadeRows(Graphics graphics, int width, int height) {
        if (fadeAlpha < 0) {
            fadeAlpha = 0;
        }
        if (fadeAlpha > 100) {
            fadeAlpha = 100;
        }
        // Alpha percentage mapped to 0..255 in the top byte
        int alpha = ((fadeAlpha * 2550) / 1000) << 24;
        int value = alpha | fadeColor;
        int n = 256;
        while (true) {
            n--;
            if (n < 0) {
                graphics.setClip(0, 0, width, height);
                // One 16x16 tile is blended across the area with alpha processing enabled.
                for (int y = 0; y < height; y += 16) {
                    for (int x = 0; x < width; x += 16) {
                        GameScreen.drawRgb(graphics, fadeRow, 0, 16, x, y, 16, 16, true);
                    }
                }
                return;
            }
            fadeRow[n] = value;
        }
    }

    /**
     * On pause, opens the in-game menu (screen 7) when no overlay is open and the game is in
     * states 3 to 5. needsRedraw makes the scroller repaint its background on return.
     */
    private void showPauseMenu() {
        if (!overlayActive && (0x38 & (1 << PlatformGame.state)) != 0 && menu != null) {
            showScreen(7);
        }
        needsRedraw = true;
    }

    /**
     * Splits the view height evenly across the bands, giving the remainder to the last (151
     * becomes 75 and 76). It then paints a 16-pixel-wide vertical gradient, blending each band
     * between neighbouring colour stops in thousandths.
     */
    public final void buildGradient() {
        int total = 0;
        int sum = 0;
        int i = 0;
        while (i < gradientBands.length) {
            gradientBands[i] = (short) (PlatformGame.viewHeight / gradientBands.length);
            i++;
        }
        gradientBands[i - 1] = (short) (gradientBands[i - 1] + (PlatformGame.viewHeight % gradientBands.length));
        int k = 0;
        while (k < gradientBands.length) {
            sum = sum + gradientBands[k];
            k++;
        }
        skyImage = Image.createImage(16, sum);
        skyGraphics = skyImage.getGraphics();
        // Three stops give two blends, one per band, so gradientStops must hold one more triple
        // than gradientBands has entries.
        for (int band = 0; band < gradientStops.length / 3 - 1; band++) {
            int r1 = gradientStops[(band * 3) + 0];
            int g1 = gradientStops[(band * 3) + 1];
            int b1 = gradientStops[(band * 3) + 2];
            int r2 = gradientStops[((band + 1) * 3) + 0];
            int g2 = gradientStops[((band + 1) * 3) + 1];
            int b2 = gradientStops[((band + 1) * 3) + 2];
            short len = gradientBands[band];
            int dr = ((r2 - r1) * 1000) / len;
            int dg = ((g2 - g1) * 1000) / len;
            int db = ((b2 - b1) * 1000) / len;
            int r = 0;
            int g = 0;
            int b = 0;
            for (int step = 0; step < len; step++) {
                r += dr;
                g += dg;
                b += db;
                skyGraphics.setColor(r1 + (r / 1000), g1 + (g / 1000), b1 + (b / 1000));
                skyGraphics.drawLine(0, total + step, 16, total + step);
            }
            total += len;
        }
    }

    /**
     * Tiles the 16-pixel gradient strip across the view width; nothing happens before
     * buildGradient.
     */
    public final void drawSky(Graphics graphics) {
        if (skyImage == null) {
            return;
        }
        int cx = 0;
        while (cx < PlatformGame.viewWidth) {
            graphics.drawImage(skyImage, cx, 0, Graphics.TOP | Graphics.LEFT);
            cx += 16;
        }
    }

    public static short getFrameWidth(int index, int frame) {
        return instance.getSprite(index, frame).width;
    }

    public static short getFrameHeight(int index, int frame) {
        return instance.getSprite(index, frame).height;
    }

    public final void initActorSprite(Actor actor) {
        // Flag 2 is passed for flipped actors when filling PlatformGame.playerBox.
        int flags = actor.flipped ? 2 : 0;
        getCollisionBox(PlatformGame.playerBox, actor.spriteId, flags);
    }

    /**
     * Loads the text table for the selection and passes it to the save menu. The caption is
     * rebuilt because it comes from string 60 of the new table.
     */
    private void selectDifficulty(byte value) {
        difficulty = value;
        loadText(languageTables[difficulty]);
        saveMenu.setDifficulty(value);
        showTitleText = true;
        captionBuilt = false;
        buildCaption();
        setFont(1);
    }

    /**
     * Pops the most recently queued character; -666 means the queue is empty.
     */
    private int readCharInput() {
        if (actionQueueTop >= 0) {
            return actionQueue[actionQueueTop--];
        }
        return -666;
    }

    /**
     * Claims the first free entry (key 0) and returns its index, or -1 when all nine are used.
     * Each call claims a new entry, even for a key already stored.
     */
    private static short getSpriteKey(short key, int value) {
        for (short s = 0; s < spriteKeys.length; s++) {
            if (spriteKeys[s] == 0) {
                spriteKeys[s] = key;
                spriteSlots[s] = value;
                return s;
            }
        }
        return -1;
    }

    static {
        textFonts = new byte[] {1, 1, 0, 0};
        hudCache = new int[5];
        gradientStops = new int[] {32, 117, 187, 62, 148, 213, 98, 184, 244};
        gradientBands = new short[] {100, 140};
        spriteKeys = new short[9];
        spriteSlots = new int[9];
    }
}
