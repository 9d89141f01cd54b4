/*
 * Runs a tile-based platform game as a state machine keyed on the static byte state:
 * update(elapsed) advances the current state each tick, and paint(graphics) draws the same state.
 * In state 0 the next code is read from the current world's levelScripts row, and that code leads
 * to a story scene, a scripted cutscene, a playable level, the next world or the end screen.
 * Loading goes through loadStep, which is driven one step at a time and calls loadLevel to parse
 * the map stream from GameScreen into tile layers, actors, enemies, items, platforms, springs,
 * triggers, doors, ropes and checkpoints; startLevel then places the player and camera. During
 * play, updateGame runs enemies, the movement code for the current world, the camera, popups and
 * sprite animation, and paintWorld draws the result. Static fields (canvas, actorSlots, score,
 * lives, worldIndex and the pickup tallies) carry state across levels, while instance arrays are
 * rebuilt for each map.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All drawing, sprite allocation, key queries and resource reads go through the static canvas and
 * GameScreen. Many per-level tables (doorTable, springTable, triggerTable, platformPos,
 * checkpointTable, ropeTable, enemies, itemTable) are assigned only when loadLevel meets their
 * group in the map stream, yet the update and paint code reads their lengths without null checks,
 * so the map for each world needs to supply the groups that world's code path touches.
 */
public final class PlatformGame {
   /**
    * Set by the constructor and read by static helpers such as setAnimation, so an instance has to
    * exist before any of them runs.
    */
   public static GameCanvas2 canvas;
   /**
    * Current mode. The codes as update moves between them: 0 reads the script, 1 shows the level
    * title, 2 starts level loading, 3 shows a scene, 4 runs a cutscene script, 5 is live play, 6
    * is the item tally, 7 is the text overlay after the intro and after a respawn, 8 follows the
    * last life lost, 9 hands control back to the canvas, 10 follows level completion, 11 follows
    * script code -3, 12 waits for a slide, 13 follows a respawn with lives left, and 14 decides on
    * the bonus stage.
    */
   public static byte state;
   /**
    * Picks the branch of loadStep: 0 loads a level, 1 loads a scene, and any other value makes
    * loadStep return false on every step.
    */
   public static int loadingMode = -1;
   public static byte maxLives = 3;
   /**
    * Length of levelScores, fixed when the class is initialised; changing levelCount later does
    * not resize the array.
    */
   public static int levelCount = 6;
   public static byte worldIndex;
   public static byte savedLevel = 0;
   public static byte maxLevel;
   public static int score = 0;
   public static int levelScore = 0;
   public static int[] levelScores = new int[levelCount];
   /**
    * Copied from maxLives when the class is initialised; resetLevel restores it, and respawnPlayer
    * counts it down unless unlimitedLives is set.
    */
   public static byte lives = maxLives;
   public static byte savedLives;
   /**
    * Set when the bonus stage is entered from state 14 and cleared by setLevel, so each world
    * grants the bonus stage at most once. State 10 checks it to return straight to the script
    * after the bonus stage instead of showing the tally.
    */
   private static boolean bonusDone = false;
   /**
    * Cleared by loadLevel and by state 14; the first state-5 tick sees it false, switches to the
    * state 7 overlay and then sets it.
    */
   private static boolean introShown;
   /**
    * When set, adjustEnergy ignores every energy change, both damage and healing.
    */
   public static boolean invulnerable;
   public static boolean unlimitedLives;
   /**
    * Lets key 10 finish the level during play and forces the bonus stage in state 14.
    */
   public static boolean levelSkip;
   public static CutsceneScript activeScript;
   private boolean inCutscene = false;
   public boolean sceneDrawn;
   /**
    * Shared blink clock. updateTextTimer runs it upward and wraps it to -400 once it passes 400,
    * and paint shows the caption only while it is non-negative. State 13 instead counts it up to
    * 3000 as a wait.
    */
   private static int textTimer;
   public String statusText;
   public String caption;
   public int backgroundColor = 0;
   /**
    * The six-entry arrays below are indexed by worldIndex and give that world's map, bonus map and
    * tile sheet resource numbers.
    */
   public final short[] mapIds = {7168, 1030, 7169, 7170, 7171, 7172};
   public final short[] bonusMapIds = {7176, 7177, 7178, 7179, 7180, 7180};
   public final short[] tileSetIds = {10, 12, 14, 16, 18, 18};
   public final short[] tileSetIdsAlt = {11, 13, 15, 17, 19, 19};
   /**
    * Sprite slots for animated tiles in each world's first layer; loadStep reads an entry only
    * when the map marks some tile as animated.
    */
   public final short[] tileSetOffsets = {1025, -1, 2053, -1, 4099, 4099};
   public final short[] tileSetOffsetsAlt = {1026, 2052, -1, -1, 4100, 4100};
   /**
    * Per-world pair used by the collision code. canMove treats alternate-layer tiles above [1] as
    * blocking unless they appear in solidTiles. surfaceY only accepts tiles below [0] as ground,
    * and the hazard loop in updateFlying damages on tiles from [0] up to but not including [1].
    */
   public final byte[][] groundRange;
   /**
    * Only the world 1 row is searched, by updatePlayer; the position of a match becomes
    * slopeIndex, which picks one of four snapping formulas.
    */
   public final byte[][] slopeTiles;
   public static short scriptPos = 0;
   /**
    * One row per world. Codes 100 to 199 show scene code-100, codes from 200 show cutscene
    * code-200, -1 falls through to the level title and play, -2 moves to the next world, and -3
    * ends the game in state 11.
    */
   public static final short[][] levelScripts = {{100, 101, 102, 200, -1, -2}, {201, 103, -1, -2}, {104, 202, -1, -2},
         {105, -1, -2}, {106, 107, -1, -2}, {108, -1, 109, 110, -3}};
   /**
    * Fill colour behind story scenes in paint state 3.
    */
   public static int skyColor = 3419700;
   /**
    * Each scene row holds an image resource, the Graphics anchor for that image, a text id (-1 for
    * none), and then two sprite groups at columns 3 and 7 of sheet, sprite slot, animation and
    * placement code; -1 in a group's first column leaves that group unused.
    */
   public static final short[][] sceneTable;
   /**
    * Each row gives a cutscene's map resource, opened by loadLevel, and its script resource, read
    * whole by changeState(4).
    */
   public static final short[][] cutsceneTable;
   public Image sceneImage;
   public short sceneImageId;
   public int sceneIndex;
   public short mapWidth;
   public short mapHeight;
   public byte layerCount;
   public byte[] tileIds;
   /**
    * Indexed [column][row]; drawn first by drawMap and never consulted for collision.
    */
   public byte[][] tileMap;
   /**
    * One entry per first-layer tile id. It is -1 when the layer has no animation data; otherwise
    * it holds an animation number, which loadStep step 4 replaces with an allocated sprite object
    * id that drawMap and advanceSprites use when it is above 0.
    */
   public short[] tileFlags;
   public short[] tileFlagsAlt;
   /**
    * Second map layer. Besides being drawn over tileMap, it is the layer that every collision,
    * surface and tile probe reads.
    */
   public byte[][] tileMapAlt;
   public byte[] tileIdsAlt;
   public short mapPixelWidth;
   public short mapPixelHeight;
   /**
    * Per-world alternate-layer tile ids that canMove never treats as blocking and that
    * updatePlayer treats as tiles the player can latch onto and climb.
    */
   public final byte[][] solidTiles;
   public short[] spawnPos;
   public short[] checkpointPos;
   /**
    * Sixteen bytes per tile, each the surface depth in pixels for one pixel column of that tile;
    * surfaceY takes a value below 16 as ground at that depth.
    */
   public byte[][] collisionMap;
   /**
    * Input code set by readInputs each play tick, -1 when nothing was pressed; updatePlayer reads
    * 5 as fire and -1 as idle.
    */
   public byte activeAction;
   public static int viewSize;
   public static int viewWidth;
   public static int viewHeight;
   public boolean redrawAll;
   /**
    * Paces pickup and checkpoint checks. The counter runs 0, 1, 2 and the check fires at 2 and
    * resets it, so after the first two ticks the check runs on every second tick.
    */
   public byte frameCounter;
   /**
    * Multiplier for platform speed and the crouch speed cap; every assignment sets it to 1.
    */
   public byte gravityScale;
   public int activeActorIndex;
   /**
    * Seven slots indexed by the actor type read from the map. Slot 4 holds an invisible helper
    * that triggers, doors and ropes move and make the camera target while a mechanism plays out.
    */
   public static Actor[] actorSlots;
   public short[] actorResourceIds;
   public short[] actorLayerIds;
   /**
    * Per-slot step size for moveActor, passed through scaleSpeed: 24 gives 3 pixels per call, 12
    * gives 1, and 0 leaves the actor in place.
    */
   public final byte[] actorScale;
   /**
    * Per-character numbers read by updatePlayer: [0] is the first attack frame that deals melee
    * damage, [3] is the damage dealt, and the other entries are animation lengths whose last frame
    * (value minus one) ends an attack, glide start, landing, climb or idle animation.
    */
   public final byte[][] actorAnimTable;
   /**
    * Per-actor map from action index to animation number. -1 means the actor lacks that action,
    * and hasAction tests exactly this.
    */
   public final byte[][] actorFrameTable;
   private Actor player;
   public short exitSprite;
   public short exitX;
   public short exitY;
   public boolean hasExit;
   /**
    * Rows of x, y, animation and sprite object id, filled from map group 7.
    */
   public short[][] decorations;
   /**
    * Minimum horizontal speed: updateRider and updateGhost never let their speed drop below it,
    * and updateFlying uses it as the cruising speed.
    */
   public short baseSpeed;
   /**
    * Horizontal lead in world 2, added to the drawn player position and to the sampled ground
    * position but taken back out of player.x at the end of each updateRider tick.
    */
   public short scrollOffset;
   public short maxSpeed;
   public short accelStep;
   public byte jumpPhase;
   public short enemyIconId;
   public short projectileSprite;
   public short hoverSprite;
   public boolean showHover;
   public boolean enemyAttacking;
   public short shotSprite;
   public short[] shotBox;
   /**
    * Seeded with a constant, so the random sequence is the same on every run.
    */
   public Random random;
   public byte ghostPhase;
   public byte ghostFrame;
   public short ghostSprite;
   public short ghostAltSprite;
   /**
    * Drawing and projectile-launch offsets for each of the five ghost slope phases.
    */
   public final short[][] ghostOffsets;
   public short ghostX;
   public short ghostTop;
   public short ghostPrevTop;
   public short slopeX;
   public short slopeY;
   public short slopeRadius;
   public short ghostSpeed;
   /**
    * Ghost projectile: [0] x, [1] y, [2] and [3] size, with [3] used as the height it rests above
    * the ground, [4] active flag, and [5] resting y.
    */
   public short[] projectile;
   public boolean ghostActive;
   public boolean ghostRetreat;
   public byte ghostSet;
   /**
    * Per ghost set: [0] sprite slot, [1] to [20] animations for five slope phases times four modes
    * (idle, retreating, attacking, throwing), and [21] the sprite sheet drawn by paintWorld.
    */
   public final short[][] ghostFrames;
   public short slowRate;
   public short fastRate;
   public boolean flyingWorld;
   public short hitSprite;
   public short hitX;
   public short hitY;
   public boolean hitFlash;
   public boolean powerActive;
   public short powerSprite;
   public short powerTimer;
   public short playerSpriteId;
   public short playerLayerId;
   public boolean airborne;
   public boolean actionPending;
   public boolean onPlatform;
   public boolean onGround;
   public boolean onSlope;
   public boolean downHeld;
   public boolean crouching;
   public boolean moving;
   public boolean jumpHeld;
   public boolean jumpPressed;
   public boolean canMoveLeft;
   public boolean canMoveRight;
   public boolean canRise;
   public boolean canFall;
   public short jumpPower;
   public short verticalSpeed;
   public short speedLimit;
   public short accelRate;
   public short hSpeed;
   public short screenX;
   public short screenY;
   public short groundY;
   public short platformIndex;
   public short energy;
   /**
    * Player collision box as offset x, offset y, width and height, filled by
    * canvas.getCollisionBox. It is static and shared, and canMove briefly narrows its width.
    */
   public static short[] playerBox;
   public boolean levelComplete;
   public short spriteTimer;
   public boolean deathPending;
   public short bonusTimer;
   public boolean inBonusStage;
   /**
    * Twenty shots of four shorts each: active flag, direction (-1 or 1), x and y.
    */
   public short[] playerShots;
   public byte weapon;
   public byte ammo;
   public boolean shooting;
   public short slopeIndex;
   public boolean jumpReady;
   public boolean jumpStarted;
   public byte playerIndex;
   public boolean respawnFlag;
   public boolean climbing;
   public byte ropeIndex;
   public boolean ropeHeld;
   public boolean cutscenePlaying;
   public boolean wasOnGround;
   public boolean shotsActive;
   public boolean respawnLock;
   public boolean actionQueued;
   public boolean gliding;
   public short climbTarget;
   public boolean climbUp;
   public boolean climbDown;
   public boolean idleAnimating;
   public int idleTimer;
   public GameHost hudSprite;
   public boolean blinkToggle;
   /**
    * Rows of item kind, x, y, present flag ([3]==1 means it can be collected) and on-screen flag
    * ([4]==1 means it is animated and drawn). The last enemies.length rows are set aside for enemy
    * drops.
    */
   public short[][] itemTable;
   public short[] pickupSprites;
   private static int actorPropCount;
   /**
    * Loaded once from resource 1031, with 14 shorts per enemy type. The code uses [0] as patrol
    * step, [1] as damage, [2] as attack range, [3] as the attack frame, [4] as chase step, [5] as
    * sight and leash range, [6] as the hittable flag, [7] as vertical range, [8] as the dropped
    * item kind, [9] as the item lost in the bonus stage, [10] as shot count, [11] as shot timer
    * reset, [12] as shot height and [13] as the ledge-crossing flag.
    */
   private static short[][] actorProps;
   public Actor[] enemies;
   /**
    * Sprite slot for each enemy type; the matching sheet is always 74 plus the type.
    */
   public final short[] enemyResourceIds;
   public int[] boundsBuffer;
   /**
    * Patrol programs of (op, argument) pairs for enemies whose map entry has no path. Row 1 waits
    * 2000 ms facing left, walks right to 16 pixels past home, waits 2000 ms facing right, then
    * walks left to 16 pixels short of home.
    */
   public final short[][] defaultPaths;
   public boolean cameraFollow;
   public short viewX;
   public short viewY;
   public short lastViewX;
   public short lastViewY;
   public short panSpeedX;
   public short panSpeedY;
   public short cameraOffsetX;
   public short cameraOffsetY;
   public short targetViewX;
   public short targetViewY;
   public boolean dashFlag;
   public boolean playerVisible;
   /**
    * Rows of kind, x, y, state, target index, width, height and sprite x and y offsets, filled
    * from map group 5.
    */
   public short[][] triggerTable;
   public short[][] triggerPaths;
   public GameHost keySprite;
   public GameHost flagSprite;
   public short leftBlockSprite;
   public short rightBlockSprite;
   public boolean speechPending;
   public boolean blockSwapPending;
   public boolean checkpointShown;
   public int checkpointTimer;
   /**
    * Rows of centre x, centre y, active flag and sprite object id.
    */
   public short[][] checkpointTable;
   public short ropeSprite;
   /**
    * Rows of x, top y, full length, current drawn length and state (0 untouched, 1 growing, 2
    * finished).
    */
   public short[][] ropeTable;
   public boolean ropeGrowing;
   public final byte[] doorFrameIds;
   public GameHost doorFrame;
   /**
    * Rows of opening kind, x, y, width, height and state. canMove blocks only on doors whose state
    * is below 2.
    */
   public int[][] doorTable;
   public int[] springOffsets;
   /**
    * Rows of x, y and sprite object id; springOffsets holds the frame-driving depth for each
    * spring.
    */
   public int[][] springTable;
   public short[][] platformHome;
   public short[][] platformPos;
   /**
    * Triples of direction op, distance from home in pixels and per-tick speed, walked by
    * updatePlatforms.
    */
   public short[][] platformPaths;
   public short[] platformStep;
   public final byte[] platformFrameIds;
   public GameHost platformFrame;
   public GameHost platformFrameAlt;
   public byte[][] platformSize;
   public byte[] platformLooks;
   /**
    * Copied from canvas.moveDelta right after the active actor's sprite is advanced, and used to
    * move the player during climb animations.
    */
   public int scrollDelta;
   /**
    * Cleared while the camera is still panning after a respawn, so state 5 skips input until the
    * view settles.
    */
   private boolean needsUpdate;
   private boolean respawning;
   /**
    * Every font constant below is set to 1 in the static initialiser.
    */
   private static final byte fontSmall;
   private static final byte fontMedium;
   private static final byte fontTiny;
   private static final byte fontCaption;
   private static final byte fontLabel;
   private static final byte fontLarge;
   /**
    * Ten floating score labels; a value of 0 marks a free slot.
    */
   private short[] popupValues;
   private short[] popupX;
   private short[] popupY;
   private byte[] popupTimers;
   private int popupClock;
   /**
    * Animation number for each item kind. The animation after it is an alternate that checkPickups
    * switches to at random.
    */
   public final byte[] itemAnimIds;
   /**
    * Points per item kind; negative entries take points away. Kinds 21 to 24 are handled apart by
    * collectPickup and never score there.
    */
   private static final short[] scoreValues;
   /**
    * Items of each kind collected but not yet moved into the tally on the score screen.
    */
   public static short[] pickupCounts;
   /**
    * Items of each kind placed in the level, counting enemy drops from hittable enemies.
    */
   public static short[] pickupTargets;
   /**
    * Items of each kind already tallied; state 14 compares these to pickupTargets to decide on the
    * bonus stage.
    */
   public static short[] pickupTotals;
   public static short itemsTotal;
   public static short itemsCollected;
   public static boolean scoreScreenReady;
   private static short scoreColumnWidth;
   private static short scoreRowHeight;
   private static int[] scoreOrder;
   private static int[] scoreCounts;
   private static int scoreIndex;
   private static long elapsedMillis;
   public byte[] scriptBytes;
   private Actor[] sortedActors;
   private int sortedActorCount;

   static {
      // Scene rows 0 to 8 and 10 hold eight entries; rows 6 and 7 use the second sprite group and
      // the others end it with -1 in its first column.
      short[][] scenes = new short[11][];
      scenes[0] = new short[]{21506, 20, 45, 66, 21504, 0, 32, -1};
      scenes[1] = new short[]{21506, 20, 46, 67, 22528, 0, 32, -1};
      scenes[2] = new short[]{21506, 20, 59, 66, 21504, 1, 32, -1};
      scenes[3] = new short[]{22531, 20, 47, 68, 23553, 0, 32, -1};
      scenes[4] = new short[]{23558, 20, 48, 67, 22528, 0, 32, -1};
      scenes[5] = new short[]{24576, 20, 49, 69, 23552, 0, 32, -1};
      scenes[6] = new short[]{24576, 20, 50, 68, 23553, 1, 36, 67, 22528, 1, 40};
      scenes[7] = new short[]{24576, 20, 51, 69, 23552, 1, 40, 68, 23553, 2, 36};
      scenes[8] = new short[]{24576, 20, 52, 68, 23553, 3, 32, -1};
      scenes[9] = new short[]{27648, 36, 53, -1, -1, -1, -1, -1};
      scenes[10] = new short[]{27649, 3, 59, -1, -1, -1, -1, -1};
      sceneTable = scenes;
      cutsceneTable = new short[][]{{7173, 1032}, {7174, 2057}, {7175, 2058}};
      actorSlots = new Actor[7];
      playerBox = new short[5];
      // actorProps stays null until loadStep step 2 first reads it from its resource.
      actorPropCount = 14;
      actorProps = null;
      fontSmall = 1;
      fontMedium = 1;
      fontTiny = 1;
      fontCaption = 1;
      fontLabel = 1;
      fontLarge = 1;
      scoreValues = new short[]{500, 750, 1000, 500, 750, 850, 1000, 850, 500, 700, 850, 1500, 500, 700, 500, 700, 850,
            850, -500, -750, -1000, 20, 20, 100};
      pickupCounts = new short[23];
      pickupTargets = new short[23];
      pickupTotals = new short[23];
      scoreScreenReady = false;
      // Sized to scoreValues, so there is a slot for every one of the 23 tallied item kinds. The
      // score screen first uses it to list kind indices and then to hold per-row point totals.
      scoreCounts = new int[scoreValues.length];
   }

   /**
    * Fills the per-instance tables and defaults and stores the canvas in the static field. It also
    * sets the canvas frame delay to 40.
    */
   public PlatformGame(GameCanvas2 gameCanvas) {
      groundRange = new byte[][]{{6, 17}, {31, 33}, {13, 0}, {11, 14}, {22, 27}, {22, 27}};
      slopeTiles = new byte[][]{new byte[0], {24, 25, 20, 21, 22, 23, 16, 17, 26, 27, 28, 29}, new byte[0], new byte[0]};
      sceneImageId = -1;
      mapWidth = 0;
      mapHeight = 0;
      layerCount = 0;
      tileIds = null;
      tileMap = null;
      tileFlags = null;
      tileFlagsAlt = null;
      tileMapAlt = null;
      tileIdsAlt = null;
      mapPixelWidth = 0;
      mapPixelHeight = 0;
      solidTiles = new byte[][]{{46, 47}, new byte[0], new byte[0], new byte[0], {34, 35}, {34, 35}};
      spawnPos = new short[2];
      checkpointPos = new short[2];
      activeAction = 0;
      redrawAll = true;
      frameCounter = 0;
      gravityScale = 1;
      activeActorIndex = 0;
      actorResourceIds = new short[7];
      actorLayerIds = new short[7];
      actorScale = new byte[]{24, 24, 24, 24, 0, 24, 12};
      actorAnimTable = new byte[][]{
            {4, 8, 6, 1, 4, 4, 4, 9, 9, 36},
            {4, 7, -1, 0, -1, -1, -1, -1, -1, -1},
            {4, 8, -1, 0, -1, -1, -1, 9, 9},
            {-1, -1, -1, 1, -1, -1, -1, -1, -1}};
      actorFrameTable = new byte[][]{
            {0, 3, 1, 2, 4, 5, 6, 7, 10, 8, 9, 11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24},
            {0, 5, 1, 2, -1, 6, 3, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 7, 8, 9},
            {0, 5, 1, 2, -1, 6, 3, 4, 7, -1, -1, -1, -1, -1, -1, -1, -1, 11, 12, -1, 9, 8, 10},
            new byte[2],
            new byte[0],
            {0, 1},
            {4, 2, 3}};
      hasExit = false;
      baseSpeed = 24;
      scrollOffset = 0;
      maxSpeed = 32;
      accelStep = 5;
      jumpPhase = 0;
      showHover = false;
      enemyAttacking = false;
      shotBox = new short[5];
      // The fixed seed makes ghost behaviour, idle animations and pickup animations repeat the
      // same way on every run.
      random = new Random(10L);
      ghostOffsets = new short[][]{{4, -5}, {3, -9}, {2, -8}, {4, -3}, {4, 0}};
      ghostX = 160;
      ghostTop = 200;
      ghostPrevTop = 0;
      slopeX = 20;
      slopeY = 20;
      ghostSpeed = 0;
      projectile = new short[]{0, 0, 8, 8, 0, 0};
      ghostActive = false;
      ghostRetreat = false;
      ghostSet = 0;
      ghostFrames = new short[][]{
            {3073, 0, 10, 11, 1, 2, 12, 13, 3, 4, 14, 15, 5, 6, 16, 17, 7, 8, 18, 19, 9, 32},
            {4097, 0, 0, 0, 0, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 35}};
      slowRate = 20;
      fastRate = 16;
      flyingWorld = false;
      hitFlash = false;
      powerActive = false;
      powerTimer = 0;
      airborne = false;
      actionPending = false;
      onPlatform = false;
      onGround = false;
      onSlope = false;
      downHeld = false;
      crouching = false;
      moving = false;
      jumpHeld = false;
      jumpPressed = false;
      canMoveLeft = true;
      canMoveRight = true;
      canRise = true;
      canFall = true;
      jumpPower = 30;
      verticalSpeed = 0;
      speedLimit = 24;
      accelRate = 8;
      hSpeed = 0;
      screenX = 0;
      screenY = 0;
      groundY = 0;
      platformIndex = -1;
      energy = 100;
      levelComplete = false;
      spriteTimer = 0;
      deathPending = false;
      bonusTimer = 0;
      inBonusStage = false;
      playerShots = new short[80];
      weapon = 0;
      ammo = 20;
      shooting = false;
      slopeIndex = -1;
      jumpReady = true;
      jumpStarted = false;
      playerIndex = -1;
      climbing = false;
      ropeIndex = 0;
      ropeHeld = false;
      cutscenePlaying = false;
      shotsActive = false;
      actionQueued = false;
      gliding = false;
      blinkToggle = false;
      enemyResourceIds = new short[]{1029, 1024, 1027, 1028, 2050, 2051, 3072, 0, 2055, 0, 12288, 1024, 2055, 4096, 0,
            5121, 5120, 5122};
      boundsBuffer = new int[4];
      defaultPaths = new short[][]{{0, -1, 1, -1}, {1, -2000, 2, 16, 0, -2000, 3, 16}};
      cameraFollow = true;
      viewX = 0;
      viewY = 0;
      lastViewX = 0;
      lastViewY = 0;
      panSpeedX = 10;
      panSpeedY = 10;
      cameraOffsetX = 16;
      cameraOffsetY = 0;
      targetViewX = 0;
      targetViewY = 0;
      dashFlag = false;
      playerVisible = true;
      keySprite = null;
      flagSprite = null;
      speechPending = false;
      blockSwapPending = false;
      checkpointShown = false;
      checkpointTimer = 0;
      ropeSprite = 0;
      ropeGrowing = false;
      doorFrameIds = new byte[]{46, 16, 23, 23, 23, 23};
      platformFrameIds = new byte[]{15, 16};
      platformFrame = null;
      platformFrameAlt = null;
      popupValues = new short[10];
      popupX = new short[10];
      popupY = new short[10];
      popupTimers = new byte[10];
      itemAnimIds = new byte[]{40, 2, 0, 4, 6, 8, 16, 16, 18, 20, 30, 32, 26, 28, 22, 24, 38, 12, -1, -1, -1, 34, 10, 14,
            36};
      canvas = gameCanvas;
      // The canvas pause between ticks.
      canvas.frameDelay = 40;
   }

   /**
    * Called once per tick with the elapsed milliseconds. The switch below advances only the
    * current state, and most transitions go through changeState so loading, sounds and slides are
    * started.
    */
   public final void update(int elapsed) {
      // Menu key opens the pause menu while a scene, cutscene or level runs
      if (canvas.isKeyDown((byte) 29) && (0x38 & 1 << state) != 0) {
         canvas.showScreen(7);
         return;
      }
      switch (state) {
         case 0: {
            releaseResources();
            // The code is read before scriptPos advances, so scriptPos always points at the code
            // to run next; state 3 peeks at that code to decide whether to keep the scene image.
            short code = levelScripts[worldIndex][scriptPos];
            scriptPos++;
            if (code >= 100 && code < 200) {
               sceneIndex = code - 100;
               changeState((byte) 3);
               return;
            }
            if (code >= 200) {
               inCutscene = true;
               sceneIndex = code - 200;
               // Cutscenes always use a 128 by 160 view, whatever setViewport set.
               viewWidth = 128;
               viewHeight = 160;
               changeState((byte) 2);
               return;
            }
            // Saves the running score for the next world, then setLevel moves worldIndex on and
            // resets scriptPos to 0. The state stays 0, so the next tick reads the first code of
            // the new world.
            if (code == -2) {
               levelScores[worldIndex + 1] = score;
               savedLives = lives;
               setLevel(++worldIndex);
               setSavedLevel(worldIndex);
               return;
            }
            if (code == -3) {
               changeState((byte) 11);
               canvas.saveRecords(true, -1);
               return;
            }
            // Any other code, here -1, shows the level title first.
            changeState((byte) 1);
            return;
         }
         case 1:
            if (canvas.isFirePressedHeld() || canvas.isKeyDown((byte) 27)) {
               changeState((byte) 2);
            }
            updateTextTimer(elapsed);
            return;
         // Reached after changeState(2) has started level loading: a cutscene becomes state 4,
         // which builds its script, and anything else becomes play state 5 with the HUD set up.
         case 2:
            if (inCutscene) {
               changeState((byte) 4);
            } else {
               cameraFollow = true;
               changeState((byte) 5);
               canvas.initHud();
            }
            updateCamera(actorSlots[activeActorIndex]);
            resetPlayerState();
            // World 0 draws a gradient sky, which drawMap later paints through canvas.drawSky.
            if (worldIndex == 0) {
               canvas.buildGradient();
               return;
            }
            break;
         case 3: {
            // Column 2 of the scene row is the text id; -1 means the scene has no text and ends on
            // a key press instead.
            short effectId = sceneTable[sceneIndex][2];
            // The first tick of a scene starts the text and up to two sprites, and sceneDrawn then
            // keeps them from restarting.
            if (!sceneDrawn) {
               if (effectId != -1) {
                  canvas.showText(effectId, (short) 0, (short) 160, (short) 128, (short) 2, (byte) 0);
               }
               for (int slot = 0; slot < 2; slot++) {
                  int column = 3 + slot * 4;
                  if (sceneTable[sceneIndex][column] != -1) {
                     canvas.initSprite(slot, sceneTable[sceneIndex][column + 1],
                           sceneTable[sceneIndex][column + 2]);
                  }
               }
               sceneDrawn = true;
            }
            if (sceneTable[sceneIndex][1] != -1) {
               // While the text is still printing the scene sprites animate; once it finishes, the
               // first sprite is held on frame 0.
               if (sceneTable[sceneIndex][4] != -1) {
                  if (!canvas.textFinished) {
                     canvas.advanceSprite(0, elapsed);
                     if (sceneTable[sceneIndex][7] != -1) {
                        canvas.advanceSprite(1, elapsed);
                     }
                  } else {
                     canvas.setSpriteFrame(0, 0);
                  }
               }
            } else if (sceneTable[sceneIndex][4] != -1) {
               canvas.advanceSprite(0, elapsed);
            }
            // A scene with text ends when the text finishes; a scene without text ends when fire
            // or key 27 is pressed.
            if (effectId != -1 && canvas.textFinished
                  || effectId == -1 && (canvas.isFirePressedHeld() || canvas.isKeyDown((byte) 27))) {
               sceneDrawn = false;
               canvas.textShown = false;
               short nextCode;
               // The loaded image is kept only when the next script code is a scene that uses the
               // same image resource; loadStep mode 1 reloads only when sceneImage is null.
               if ((nextCode = levelScripts[worldIndex][scriptPos]) < 100 || nextCode >= 200
                     || sceneImageId != sceneTable[nextCode - 100][0]) {
                  sceneImage = null;
               }
               changeState((byte) 0);
               return;
            }
            break;
         }
         case 4:
            if (activeScript != null) {
               // step returns false while the script still has work to do; key 27 skips the rest
               // of the script.
               if (!activeScript.step(elapsed) && !canvas.isKeyDown((byte) 27)) {
                  updateGame(elapsed);
                  return;
               }
               canvas.textShown = false;
               activeScript = null;
               inCutscene = false;
               changeState((byte) 0);
               return;
            }
            break;
         case 5:
            if (levelSkip && canvas.isKeyPressed((byte) 10)) {
               levelComplete = true;
            }
            // needsUpdate is false while updateCamera is still panning after a respawn, so input
            // is ignored until the view settles.
            if (needsUpdate) {
               readInputs();
            }
            updateGame(elapsed);
            // moving, jumpHeld, downHeld and actionQueued are reset every tick after the update,
            // so they reflect only keys that readInputs saw on this tick.
            clearInputs();
            if (levelComplete) {
               changeState((byte) 10);
            }
            // The first play tick after loading jumps to the state 7 overlay; introShown stops
            // this from repeating for the rest of the level.
            if (!introShown) {
               changeState((byte) 7);
               introShown = true;
            }
            canvas.updateStatus();
            return;
         case 6:
            // The first tick of the tally builds the row order and sprites and returns; the later
            // ticks count items one at a time.
            if (!scoreScreenReady) {
               int count = 0;
               // Lists each kind placed in the level, in kind order, at the front of scoreCounts.
               for (int i = 0; i < pickupTargets.length; i++) {
                  if (pickupTargets[i] > 0) {
                     scoreCounts[count] = (byte) i;
                     count++;
                  }
               }
               // For example, kinds whose values are 1000, 500 and 750 end up ordered 500, 750,
               // 1000, so the cheapest kind is tallied first.
               scoreOrder = new int[count];
               // Selection sort of the collected item kinds by score value
               for (int i = 0; i < count; i++) {
                  int min = i;
                  for (int j = i + 1; j < count; j++) {
                     int candidate = scoreCounts[j];
                     int current = scoreCounts[min];
                     if (scoreValues[candidate] < scoreValues[current]) {
                        min = j;
                     }
                  }
                  int swap = scoreCounts[min];
                  scoreCounts[min] = scoreCounts[i];
                  scoreCounts[i] = swap;
               }
               System.arraycopy(scoreCounts, 0, scoreOrder, 0, count);
               // Clears the listed slots so scoreCounts can hold each row's point total.
               for (int i = 0; i < count; i++) {
                  scoreCounts[i] = 0;
               }
               scoreScreenReady = true;
               scoreIndex = 0;
               canvas.loadSheet(31);
               canvas.loadSpriteSlot(12291);
               // Old pickup objects are freed before the first count slots are reused for the
               // tally sprites.
               for (int i = 0; i < pickupSprites.length; i++) {
                  canvas.clearObject(pickupSprites[i]);
               }
               int[] bounds = new int[4];
               scoreColumnWidth = 0;
               scoreRowHeight = 0;
               // The widest and tallest tally sprites set the icon column width and the row height
               // used by paint.
               for (int i = 0; i < scoreOrder.length; i++) {
                  pickupSprites[i] = canvas.allocObject((short) 31, 12291, itemAnimIds[scoreOrder[i]]);
                  canvas.getSpriteBounds(canvas.getSpriteArray(31), pickupSprites[i], 0, 0, 0,
                        bounds);
                  scoreColumnWidth = bounds[2] > scoreColumnWidth ? (short) bounds[2] : scoreColumnWidth;
                  scoreRowHeight = bounds[3] > scoreRowHeight ? (short) bounds[3] : scoreRowHeight;
               }
               return;
            }
            if (scoreIndex < scoreOrder.length) {
               elapsedMillis += (long) elapsed;
               // One item moves from collected to tallied every time more than 200 ms has passed.
               // For example, three items worth 500 each bring the row to 1500 after about 600 ms,
               // and the next step moves on to the next row.
               if (elapsedMillis > 200L) {
                  elapsedMillis = 0L;
                  if (pickupCounts[scoreOrder[scoreIndex]] > 0) {
                     pickupCounts[scoreOrder[scoreIndex]]--;
                     pickupTotals[scoreOrder[scoreIndex]]++;
                     scoreCounts[scoreIndex] += scoreValues[scoreOrder[scoreIndex]];
                  } else {
                     scoreIndex++;
                  }
               }
               // Fire or key 27 completes every row at once by adding each remaining count times
               // its value, and pushes scoreIndex to the end.
               if (canvas.isFirePressedHeld() || canvas.isKeyDown((byte) 27)) {
                  for (int i = 0; i < scoreOrder.length; i++) {
                     scoreCounts[i] += pickupCounts[scoreOrder[i]] * scoreValues[scoreOrder[i]];
                     pickupTotals[scoreOrder[i]] += pickupCounts[scoreOrder[i]];
                  }
                  scoreIndex = scoreOrder.length;
               }
            } else if (canvas.isFirePressedHeld() || canvas.isKeyDown((byte) 27)) {
               // In single-level play progress is saved and control returns through state 9;
               // otherwise state 14 decides on the bonus stage.
               if (GameCanvas2.singleLevelPlay) {
                  canvas.saveProgress(worldIndex, levelScore);
                  changeState((byte) 9);
               } else {
                  changeState((byte) 14);
                  canvas.showScreen(12);
               }
            }
            for (int i = 0; i < scoreOrder.length; i++) {
               canvas.advanceSprite(pickupSprites[i], elapsed);
            }
            return;
         // State 8 falls through into the state 7 code. Once fire has switched the state to 12,
         // the state check in that code fails, so it does not return to play.
         case 8:
            if (canvas.isFirePressedHeld()) {
               if (!GameCanvas2.singleLevelPlay) {
                  canvas.resetGame();
               }
               state = 12;
               canvas.setSlide((byte) 1);
            }
         case 7:
            redrawAll = true;
            updateTextTimer(elapsed);
            // Only the overlay that follows the intro or a respawn goes back to play on fire, and
            // it resets the per-life player flags first.
            if (state == 7 && canvas.isFirePressedHeld()) {
               resetPlayerState();
               state = 5;
               return;
            }
            break;
         case 9:
            canvas.setState(5);
            return;
         case 10:
            statusText = canvas.getString((short) 113);
            updateTextTimer(elapsed);
            // After the bonus stage, fire saves and returns to the script; after a normal level it
            // opens the tally.
            if (canvas.isFirePressedHeld()) {
               if (bonusDone) {
                  inBonusStage = false;
                  canvas.saveProgress(worldIndex, levelScore);
                  changeState((byte) 0);
                  return;
               }
               changeState((byte) 6);
               return;
            }
            break;
         case 11:
            if (!canvas.isFirePressedHeld() && !canvas.isKeyDown((byte) 27)) {
               break;
            }
            // A score that makes a new record goes to state 9; otherwise the canvas is switched to
            // its state 5.
            if (canvas.isNewRecord(score)) {
               state = 9;
               return;
            }
            canvas.setState(5);
            return;
         case 12:
            // Waits until the slide started by state 8 has finished.
            if (!canvas.sliding) {
               if (!GameCanvas2.singleLevelPlay) {
                  canvas.isNewRecord(score);
               } else {
                  canvas.saveProgress(worldIndex, levelScore);
               }
               changeState((byte) 9);
               return;
            }
            break;
         case 13:
            // The respawn message stays up for 3000 ms or until fire is pressed. The state is then
            // set to 7 directly, without changeState.
            textTimer += elapsed;
            if (textTimer <= 3000 && !canvas.isFirePressedHeld()) {
               break;
            }
            textTimer = 0;
            state = 7;
            return;
         case 14: {
            scoreScreenReady = false;
            inBonusStage = false;
            // The bonus is granted only when every kind placed in the level has all its items
            // tallied; the loop stops at the first kind that falls short. For example, targets of
            // 5 and 2 with totals of 5 and 1 give 0. A level with nothing placed also gives 0,
            // because the flag starts at 0.
            int allCollected = 0;
            if (!bonusDone) {
               for (int i = 0; i < pickupTargets.length; i++) {
                  if (pickupTargets[i] > 0) {
                     if (pickupTotals[i] == pickupTargets[i]) {
                        allCollected = 1;
                     } else {
                        allCollected = 0;
                        break;
                     }
                  }
               }
               if (levelSkip) {
                  allCollected = 1;
               }
            }
            // Entering the bonus sets inBonusStage before loading, so loadLevel opens the bonus
            // map and startLevel scatters coins.
            if (allCollected != 0) {
               inBonusStage = true;
               bonusDone = true;
               introShown = false;
               releaseResources();
               changeState((byte) 2);
               return;
            }
            canvas.saveProgress(worldIndex, levelScore);
            changeState((byte) 0);
            break;
         }
         default:
            break;
      }
   }

   /**
    * Adds delta to energy unless invulnerable is set. Callers check energy <= 0 afterwards to
    * decide on a respawn.
    */
   private void adjustEnergy(short delta) {
      if (!invulnerable) {
         energy += delta;
      }
   }

   /**
    * Both running totals are clamped at zero, so a penalty cannot push them negative: a score of
    * 300 plus -500 becomes 0.
    */
   private static void addScore(int amount) {
      score += amount;
      score = score >= 0 ? score : 0;
      levelScore += amount;
      levelScore = levelScore >= 0 ? levelScore : 0;
   }

   /**
    * One play tick: enemies first, then the movement code for this world, then the camera, popups
    * and animation. The camera has to follow movement so it tracks the positions from this tick.
    */
   private void updateGame(int elapsed) {
      // While the player is hidden, during a door, rope or switch sequence, his inputs are dropped
      // and he stands still.
      if (!playerVisible) {
         crouching = false;
         moving = false;
         actionPending = false;
         setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
      }
      redrawAll = true;
      // Before the intro overlay has been shown, pickups are checked on every tick.
      if (!introShown) {
         redrawAll = true;
         checkPickups();
      }
      updateActors(elapsed);
      if (redrawAll) {
         if (frameCounter == 2) {
            checkPickups();
            updateCheckpoints(elapsed);
            frameCounter = 0;
         }
         frameCounter++;
      }
      // Worlds 0, 1, 4, 5 and 6 use the platforming code; worlds 2 and 3 use the riding and flying
      // code unless the player is in the bonus stage.
      switch (worldIndex) {
         case 0:
         case 1:
         case 4:
         case 5:
         case 6:
            updatePlatforms();
            // The player stops moving once lives run out, the level is complete or a cutscene or
            // speech is playing, while platforms, springs, doors and ropes keep running.
            if (lives > 0 && !levelComplete && !inCutscene && !cutscenePlaying) {
               updatePlayer(elapsed);
            }
            if (worldIndex == 1) {
               updateBlockSwitch();
            }
            updateSprings();
            updateDoors();
            if (ropeTable.length > 0) {
               updateRopes(elapsed);
            }
            break;
         case 2:
         case 3:
            if (inBonusStage) {
               updatePlayer(elapsed);
               break;
            }
            // No ghost, rider or flyer update runs while the respawn camera is still panning.
            if (!respawning && lives > 0 && !levelComplete && !inCutscene) {
               updateGhost(elapsed);
               if (flyingWorld) {
                  updateFlying(elapsed);
                  break;
               }
               updateRider(elapsed);
            }
            break;
         default:
            break;
      }
      updateCamera(actorSlots[activeActorIndex]);
      updatePopups(elapsed);
      advanceSprites(elapsed);
   }

   /**
    * Clears the per-life movement, mechanism and popup flags, restores full energy and drops any
    * pending key states. In the bonus stage the player starts already falling at speed 6.
    */
   private void resetPlayerState() {
      if (inBonusStage) {
         airborne = true;
         verticalSpeed = 6;
      } else {
         airborne = false;
         verticalSpeed = 0;
      }
      gravityScale = 1;
      playerVisible = true;
      jumpStarted = true;
      checkpointTimer = 0;
      checkpointShown = false;
      speechPending = false;
      jumpReady = true;
      dashFlag = false;
      cutscenePlaying = false;
      ropeHeld = false;
      shooting = false;
      climbing = false;
      onPlatform = false;
      levelComplete = false;
      gliding = false;
      projectile[4] = 0;
      ghostRetreat = false;
      ghostActive = false;
      jumpPhase = 0;
      enemyAttacking = false;
      hitFlash = false;
      powerActive = false;
      bonusTimer = 0;
      cameraFollow = true;
      jumpHeld = false;
      downHeld = false;
      onGround = false;
      moving = false;
      crouching = false;
      onSlope = false;
      slopeIndex = -1;
      canvas.resetKeyStates();
      for (byte i = 0; i < popupValues.length; i++) {
         popupValues[i] = 0;
      }
      energy = 100;
      climbUp = false;
      climbDown = false;
      respawnLock = false;
      idleAnimating = false;
      idleTimer = 0;
      // Forces the next scene load to fetch its image again.
      sceneImageId = -1;
   }

   /**
    * Divides by 8 with rounding toward negative infinity (times 16, shifted right by 7): 24 gives
    * 3, 30 gives 3, and -70 gives -9.
    */
   private static int scaleSpeed(int value) {
      return value * 16 >> 7;
   }

   /**
    * Compares against the view saved at the start of updateCamera, so it is true only if the
    * camera moved during the last camera update.
    */
   public final boolean viewChanged() {
      if (viewX == lastViewX && viewY == lastViewY) {
         return false;
      }
      return true;
   }

   /**
    * Chooses which actor slot the camera follows and turns following back on.
    */
   public final void setActiveActor(int activeActorIndex) {
      cameraFollow = true;
      this.activeActorIndex = activeActorIndex;
   }

   /**
    * Steps an actor by its slot's scaled speed in each direction whose sign is non-zero and plays
    * its action-0 animation; a negative dx also flips the actor to face left.
    */
   public final void moveActor(byte index, byte dx, byte dy) {
      Actor actor = actorSlots[index];
      setAnimation(actor.spriteId, actorLayerIds[index], actorFrameTable[index][0]);
      if (dx < 0) {
         actor.flipped = true;
         actor.x -= scaleSpeed(actorScale[index]);
      }
      if (dx > 0) {
         actor.flipped = false;
         actor.x += scaleSpeed(actorScale[index]);
      }
      if (dy < 0) {
         actor.y -= scaleSpeed(actorScale[index]);
      }
      if (dy > 0) {
         actor.y += scaleSpeed(actorScale[index]);
      }
   }

   public final void setActorAnimation(byte index, byte action) {
      setAnimation(actorSlots[index].spriteId, actorLayerIds[index], actorFrameTable[index][action]);
   }

   public static void setActorVisible(byte index, boolean visible) {
      actorSlots[index].visible = visible;
   }

   public static void setActorDrawOrder(byte index, byte drawOrder) {
      actorSlots[index].drawOrder = drawOrder;
   }

   public static void setActorFlipped(byte index, boolean flipped) {
      actorSlots[index].flipped = flipped;
   }

   /**
    * Returns a new array with the actor's sprite bounds, using transform flag 2 when the actor is
    * flipped.
    */
   public final int[] getActorBounds(byte index) {
      int[] bounds = new int[4];
      canvas.getSpriteBounds(canvas.getSpriteArray(actorResourceIds[index]),
            actorSlots[index].spriteId, actorSlots[index].x, actorSlots[index].y, actorSlots[index].flipped ? 2 : 0,
            bounds);
      return bounds;
   }

   /**
    * Loads the enemy sheet and slot only the first time the bank is needed, allocates the sprite
    * and wraps it in a new Actor. A shots array of four shorts per shot is created only for types
    * whose shot count is above zero.
    */
   private void createEnemy(short bank, int type, int slot, boolean mirrorable) {
      if (canvas.getSpriteArray(bank) == null) {
         canvas.loadSheet(bank);
         canvas.loadSpriteSlot(enemyResourceIds[type]);
      }
      short spriteId = canvas.allocObject(bank, enemyResourceIds[type], 0);
      enemies[slot] = new Actor(spriteId);
      enemies[slot].mirrorable = mirrorable;
      if (actorProps[type][10] > 0) {
         enemies[slot].shots = new short[actorProps[type][10] * 4];
      }
   }

   /**
    * Does nothing when count is zero or less. An actorIndex of -1 loads the resources without
    * recording them against an actor slot.
    */
   private void loadActorResources(short bank, int resourceId, byte actorIndex, int count) {
      if (count > 0) {
         canvas.loadSheet(bank);
         canvas.loadSpriteSlot(resourceId);
         if (actorIndex > -1) {
            actorResourceIds[actorIndex] = bank;
            actorLayerIds[actorIndex] = (short) resourceId;
         }
      }
   }

   /**
    * Clears the actor slots, resets the movement tuning, then parses the map stream in a fixed
    * order: background colour, layer count, width and height in tiles, the layers, and then the
    * object groups. Every read depends on the ones before it, so the order of the reads has to
    * match the stream exactly.
    */
   private void loadLevel() {
      for (int i = 0; i < actorSlots.length; i++) {
         actorSlots[i] = null;
      }
      jumpPower = 30;
      accelRate = 8;
      speedLimit = 24;
      viewX = 0;
      viewY = 0;
      targetViewX = 0;
      targetViewY = 0;
      energy = 100;
      verticalSpeed = 0;
      hSpeed = 0;
      actionPending = false;
      deathPending = false;
      showHover = false;
      baseSpeed = 24;
      scrollOffset = 0;
      powerActive = false;
      ammo = 0;
      cameraOffsetX = 16;
      introShown = false;
      // A cutscene opens its own map; a bonus stage or normal level also loads sound 1 before
      // opening its map.
      if (inCutscene) {
         GameScreen.openResource(cutsceneTable[sceneIndex][0]);
      } else if (inBonusStage) {
         canvas.loadSound(1);
         GameScreen.openResource(bonusMapIds[worldIndex]);
      } else {
         canvas.loadSound(1);
         GameScreen.openResource(mapIds[worldIndex]);
      }
      backgroundColor = GameScreen.readInt();
      layerCount = GameScreen.readByte();
      mapWidth = GameScreen.readShort();
      mapHeight = GameScreen.readShort();
      // Tiles are 16 pixels square, so a 40-tile-wide map is 640 pixels wide.
      mapPixelWidth = (short) (mapWidth * 16);
      mapPixelHeight = (short) (mapHeight * 16);
      // Both layers are allocated even for a one-layer map, so collision code that reads
      // tileMapAlt finds zeros rather than a missing array.
      tileMap = new byte[mapWidth][mapHeight];
      tileMapAlt = new byte[mapWidth][mapHeight];
      // Layer 0 fills the drawn-only layer; every later layer is read into the alternate fields,
      // each overwriting the one before.
      for (int layer = 0; layer < layerCount; layer++) {
         if (layer == 0) {
            tileIds = new byte[GameScreen.readByte()];
            for (int i = 0; i < tileIds.length; i++) {
               tileIds[i] = GameScreen.readByte();
            }
            // When the flag is 1, one animation number per tile id follows; otherwise each tile
            // gets -1.
            byte hasAnimations = GameScreen.readByte();
            tileFlags = new short[tileIds.length];
            for (int i = 0; i < tileFlags.length; i++) {
               if (hasAnimations == 1) {
                  tileFlags[i] = GameScreen.readByte();
               } else {
                  tileFlags[i] = -1;
               }
            }
            // Tile bytes are stored column by column, each column running from top to bottom.
            for (int col = 0; col < mapWidth; col++) {
               for (int row = 0; row < mapHeight; row++) {
                  tileMap[col][row] = GameScreen.readByte();
               }
            }
         } else {
            tileIdsAlt = new byte[GameScreen.readByte()];
            for (int i = 0; i < tileIdsAlt.length; i++) {
               tileIdsAlt[i] = GameScreen.readByte();
            }
            byte hasAnimations = GameScreen.readByte();
            tileFlagsAlt = new short[tileIdsAlt.length];
            for (int i = 0; i < tileFlagsAlt.length; i++) {
               if (hasAnimations == 1) {
                  tileFlagsAlt[i] = GameScreen.readByte();
               } else {
                  tileFlagsAlt[i] = -1;
               }
            }
            for (int col = 0; col < mapWidth; col++) {
               for (int row = 0; row < mapHeight; row++) {
                  tileMapAlt[col][row] = GameScreen.readByte();
               }
            }
         }
      }
      // Each group starts with a kind byte and an int count; unknown kinds read no entries.
      byte groupCount = GameScreen.readByte();
      for (int group = 0; group < groupCount; group++) {
         byte kind = GameScreen.readByte();
         int count = GameScreen.readInt();
         switch (kind) {
            // Actor entries: a type byte, tile x, tile y and one ignored byte.
            case 0: {
               for (int i = 0; i < count; i++) {
                  byte type;
                  switch (type = GameScreen.readByte()) {
                     case 0:
                        loadActorResources((short) 30, 9216, type, count);
                        break;
                     case 1:
                        loadActorResources((short) 38, 2048, type, count);
                        break;
                     case 2:
                        loadActorResources((short) 40, 6144, type, count);
                        break;
                     case 3:
                        loadActorResources((short) 34, 8192, type, count);
                        break;
                     case 5:
                     case 6:
                        loadActorResources((short) 61, 11264, type, count);
                        break;
                     default:
                        break;
                  }
                  // A type-4 entry gets an invisible sprite built from slot 0's resources instead
                  // of its own.
                  if (type == 4) {
                     loadActorResources((short) 30, 9216, type, count);
                     short spriteId = canvas.allocObject(actorResourceIds[0], actorLayerIds[0],
                           actorFrameTable[0][1]);
                     actorSlots[type] = new Actor(spriteId);
                     actorSlots[type].visible = false;
                  } else {
                     short spriteId = canvas.allocObject(actorResourceIds[type], actorLayerIds[type],
                           actorFrameTable[type][1]);
                     actorSlots[type] = new Actor(spriteId);
                     actorSlots[type].resourceId = actorResourceIds[type];
                  }
                  // Actors stand at the bottom of their tile: tile (3, 5) gives x 48 and y 96.
                  actorSlots[type].x = (short) (GameScreen.readShort() * 16);
                  actorSlots[type].y = (short) (GameScreen.readShort() * 16 + 16);
                  if (type == 6) {
                     actorSlots[type].x += 16;
                  }
                  switch (type) {
                     case 0:
                        actorSlots[type].mirrorable = true;
                        break;
                     case 1:
                        actorSlots[type].mirrorable = true;
                        break;
                     case 2:
                        actorSlots[type].mirrorable = true;
                        break;
                     case 3:
                        actorSlots[type].mirrorable = false;
                        break;
                     case 5:
                     case 6:
                        actorSlots[type].mirrorable = false;
                        // In world 2 these actors are placed on the ground surface instead of at
                        // their tile.
                        if (worldIndex == 2) {
                           actorSlots[type].y = surfaceY(actorSlots[type].x);
                        }
                        break;
                     default:
                        break;
                  }
                  GameScreen.readByte();
               }
               // After the entries, slot 4 is always rebuilt as an invisible helper that uses slot
               // 0's sprite resources, replacing any type-4 actor read above.
               loadActorResources((short) 30, 9216, (byte) 0, count);
               short spriteId = canvas.allocObject(actorResourceIds[0], actorLayerIds[0], actorFrameTable[0][1]);
               actorSlots[4] = new Actor(spriteId);
               actorSlots[4].visible = false;
               break;
            }
            case 1:
               // Enemy entries: a type byte that picks sheet 74 plus the type, then tile x, tile y
               // and a path.
               enemies = new Actor[count];
               for (int i = 0; i < count; i++) {
                  byte type;
                  switch (type = GameScreen.readByte()) {
                     case 0:
                        createEnemy((short) 74, type, i, true);
                        break;
                     case 1:
                        createEnemy((short) 75, type, i, false);
                        break;
                     case 2:
                        createEnemy((short) 76, type, i, false);
                        break;
                     case 3:
                        createEnemy((short) 77, type, i, false);
                        break;
                     case 4:
                        createEnemy((short) 78, type, i, true);
                        break;
                     case 5:
                        createEnemy((short) 79, type, i, false);
                        enemies[i].path = new short[]{0, -500};
                        break;
                     case 6:
                        createEnemy((short) 80, type, i, true);
                        break;
                     case 8:
                        createEnemy((short) 82, type, i, true);
                        break;
                     case 10:
                        createEnemy((short) 84, type, i, true);
                        break;
                     case 11:
                        createEnemy((short) 85, type, i, false);
                        enemies[i].path = new short[]{1, -500};
                        break;
                     case 12:
                        createEnemy((short) 86, type, i, true);
                        break;
                     case 13:
                        createEnemy((short) 87, type, i, false);
                        break;
                     case 15:
                        createEnemy((short) 89, type, i, true);
                        break;
                     case 16:
                        createEnemy((short) 90, type, i, true);
                        break;
                     case 17:
                        createEnemy((short) 91, type, i, true);
                        break;
                     default:
                        break;
                  }
                  // Hittable enemies that drop an item add to that kind's target, so the bonus
                  // test in state 14 counts drops too.
                  if (actorProps[type][6] == 1 && actorProps[type][8] > -1) {
                     pickupTargets[actorProps[type][8]]++;
                  }
                  enemies[i].type = (short) type;
                  // Enemies start at the centre-bottom of their tile: tile (3, 5) gives home (56,
                  // 96).
                  enemies[i].homeX = (short) (GameScreen.readShort() * 16 + 8);
                  enemies[i].homeY = (short) (GameScreen.readShort() * 16 + 16);
                  enemies[i].x = enemies[i].homeX;
                  enemies[i].y = enemies[i].homeY;
                  byte pathLength;
                  // A non-zero length byte is followed by (op, argument) pairs. Wait ops 0 and 1
                  // keep the raw byte as a millisecond value, and walk ops multiply it by 16, so
                  // bytes 2 and 3 mean walk right 48 pixels.
                  if ((pathLength = GameScreen.readByte()) != 0) {
                     enemies[i].path = new short[pathLength];
                     for (int p = 0; p < pathLength; p += 2) {
                        enemies[i].path[p] = GameScreen.readByte();
                        if (enemies[i].path[p] < 2) {
                           enemies[i].path[p + 1] = GameScreen.readByte();
                        } else {
                           enemies[i].path[p + 1] = (short) (GameScreen.readByte() * 16);
                        }
                     }
                  } else if (actorProps[type][0] == 0) {
                     enemies[i].path = defaultPaths[0];
                  } else {
                     enemies[i].path = defaultPaths[1];
                  }
               }
               break;
            // Item entries: kind, tile x, tile y and one ignored byte. The table also reserves one
            // row per enemy, so the enemy group has to come before this group in the stream.
            case 2: {
               loadActorResources((short) 31, 12291, (byte) -1, 1);
               itemTable = new short[count + enemies.length][5];
               pickupSprites = new short[count + enemies.length];
               for (int i = 0; i < count; i++) {
                  itemTable[i][0] = GameScreen.readByte();
                  pickupSprites[i] = canvas.allocObject((short) 31, 12291, itemAnimIds[itemTable[i][0]]);
                  // Items sit at the centre of their tile.
                  itemTable[i][1] = (short) (GameScreen.readShort() * 16 + 8);
                  itemTable[i][2] = (short) (GameScreen.readShort() * 16 + 8);
                  itemTable[i][3] = 1;
                  itemTable[i][4] = 0;
                  GameScreen.readByte();
                  // Only kinds below 18 count toward the collection target.
                  if (itemTable[i][0] < 18) {
                     pickupTargets[itemTable[i][0]]++;
                  }
                  // In world 2, an item whose alternate-layer tile has an entry in the collision
                  // table is raised 8 pixels. collisionMap is already loaded at this point because
                  // loadStep loads it one step before loadLevel.
                  if (worldIndex == 2 && tileMapAlt[itemTable[i][1] / 16][itemTable[i][2] / 16] < collisionMap.length
                        && tileMapAlt[itemTable[i][1] / 16][itemTable[i][2] / 16] > -1) {
                     itemTable[i][2] -= 8;
                  }
               }
               // The last slots hold the items dropped by defeated enemies
               int slot = itemTable.length;
               while (true) {
                  slot--;
                  if (slot < itemTable.length - enemies.length) {
                     break;
                  }
                  // The row index maps back to enemy k as enemies.length + slot -
                  // itemTable.length: with 10 items and 3 enemies, rows 10, 11 and 12 belong to
                  // enemies 0, 1 and 2. Rows stay hidden, with [3] = 0, until updateActors drops
                  // the item.
                  itemTable[slot][0] = actorProps[enemies[enemies.length + slot - itemTable.length].type][8];
                  if (actorProps[enemies[enemies.length + slot - itemTable.length].type][8] > -1) {
                     pickupSprites[slot] = canvas.allocObject((short) 31, 12291,
                           itemAnimIds[itemTable[slot][0]]);
                  } else {
                     pickupSprites[slot] = canvas.allocObject((short) 31, 12291, 0);
                  }
                  itemTable[slot][3] = 0;
                  itemTable[slot][2] = 0;
                  itemTable[slot][1] = 0;
               }
               break;
            }
            case 3:
               // The platform sheet and both frame sizes are loaded only once, even when several
               // groups use sheet 39.
               if (canvas.getSpriteArray(39) == null && count > 0) {
                  loadActorResources((short) 39, 2054, (byte) -1, count);
                  platformFrame = canvas.getSprite(39, platformFrameIds[0]);
                  platformFrameAlt = canvas.getSprite(39, platformFrameIds[1]);
                  platformSize = new byte[2][2];
                  platformSize[0][0] = (byte) platformFrame.width;
                  platformSize[0][1] = (byte) platformFrame.height;
                  platformSize[1][0] = (byte) platformFrameAlt.width;
                  platformSize[1][1] = (byte) platformFrameAlt.height;
               }
               platformHome = new short[count][2];
               platformPos = new short[count][2];
               platformPaths = new short[count][];
               platformStep = new short[count];
               platformLooks = new byte[count];
               for (int i = 0; i < count; i++) {
                  platformStep[i] = 0;
                  platformLooks[i] = GameScreen.readByte();
                  platformHome[i][0] = platformPos[i][0] = (short) (GameScreen.readShort() * 16);
                  platformHome[i][1] = platformPos[i][1] = (short) (GameScreen.readShort() * 16 + 16);
                  byte pathLength = GameScreen.readByte();
                  platformPaths[i] = new short[pathLength];
                  // Each path step is three bytes: op, distance in tiles and speed.
                  for (int p = 0; p < pathLength; p += 3) {
                     platformPaths[i][p] = GameScreen.readByte();
                     platformPaths[i][p + 1] = (short) (GameScreen.readByte() * 16);
                     byte speed = GameScreen.readByte();
                     // Speeds are divided by 8 and rounded to the nearest step: speed 13 gives 208
                     // % 128 = 80, which is above 64, so 1 + 1 = 2; speed 10 gives 32, which is
                     // not, so 1.
                     platformPaths[i][p + 2] = speed * 16 % 128 > 64 ? (short) (scaleSpeed(speed) + 1)
                           : (short) scaleSpeed(speed);
                  }
               }
               break;
            case 4:
               loadActorResources((short) 43, 12292, (byte) -1, count);
               springOffsets = new int[count];
               springTable = new int[count][3];
               // Spring entries: an ignored byte, tile x, tile y and an ignored byte; unlike
               // actors, y is the top of the tile.
               for (int i = 0; i < count; i++) {
                  springOffsets[i] = 0;
                  GameScreen.readByte();
                  springTable[i][0] = GameScreen.readShort() * 16;
                  springTable[i][1] = GameScreen.readShort() * 16;
                  springTable[i][2] = canvas.allocObject((short) 43, 12292, 0);
                  GameScreen.readByte();
               }
               break;
            case 5:
               triggerTable = new short[count][9];
               triggerPaths = new short[count][];
               for (int i = 0; i < count; i++) {
                  triggerTable[i][0] = GameScreen.readByte();
                  short width;
                  short height;
                  short offsetX;
                  short offsetY;
                  // Kind 3 is twice the width of its frame; kinds 3 and 4 use their own block
                  // sheets, and every other kind uses the flag frame from sheet 39 for size and
                  // offset.
                  switch (triggerTable[i][0]) {
                     case 3:
                        if (canvas.getSpriteArray(44) == null) {
                           loadActorResources((short) 44, 2049, (byte) -1, count);
                           leftBlockSprite = canvas.allocObject((short) 44, 2049, 0);
                        }
                        width = (short) (2 * GameCanvas2.getFrameWidth(44, 0));
                        height = GameCanvas2.getFrameHeight(44, 0);
                        offsetX = canvas.getSprite(44, 0).xOffset;
                        offsetY = canvas.getSprite(44, 0).yOffset;
                        break;
                     case 4:
                        if (canvas.getSpriteArray(45) == null) {
                           loadActorResources((short) 45, 2056, (byte) -1, count);
                           rightBlockSprite = canvas.allocObject((short) 45, 2056, 0);
                        }
                        width = GameCanvas2.getFrameWidth(45, 0);
                        height = GameCanvas2.getFrameHeight(45, 0);
                        offsetX = canvas.getSprite(45, 0).xOffset;
                        offsetY = canvas.getSprite(45, 0).yOffset;
                        break;
                     default:
                        if (canvas.getSpriteArray(39) == null) {
                           loadActorResources((short) 39, 2054, (byte) -1, count);
                        }
                        if (keySprite == null) {
                           keySprite = canvas.getSprite(39, 14);
                           flagSprite = canvas.getSprite(39, 13);
                        }
                        width = GameCanvas2.getFrameWidth(39, 13);
                        height = GameCanvas2.getFrameHeight(39, 13);
                        offsetX = flagSprite.xOffset;
                        offsetY = flagSprite.yOffset;
                        break;
                  }
                  triggerTable[i][1] = (short) (GameScreen.readShort() * 16);
                  triggerTable[i][2] = (short) (GameScreen.readShort() * 16);
                  // Kind-4 triggers start in state 1 and all others in state 0.
                  if (triggerTable[i][0] == 4) {
                     triggerTable[i][3] = 1;
                  } else {
                     triggerTable[i][3] = 0;
                  }
                  triggerTable[i][5] = width;
                  triggerTable[i][6] = height;
                  triggerTable[i][7] = offsetX;
                  triggerTable[i][8] = offsetY;
                  // The length byte counts the target byte that follows it, so the path gets one
                  // entry fewer. Kind 3 stores a single partner trigger index; other kinds read
                  // triples of op, distance and speed.
                  byte pathLength = GameScreen.readByte();
                  triggerTable[i][4] = GameScreen.readByte();
                  triggerPaths[i] = new short[pathLength - 1];
                  if (triggerTable[i][0] != 3) {
                     for (int p = 0; p < pathLength - 1; p += 3) {
                        triggerPaths[i][p] = GameScreen.readByte();
                        triggerPaths[i][p + 1] = (short) (GameScreen.readByte() * 16);
                        triggerPaths[i][p + 2] = (short) scaleSpeed(GameScreen.readByte());
                     }
                  } else {
                     triggerPaths[i][0] = GameScreen.readByte();
                  }
               }
               break;
            case 6:
               // Door entries: opening kind, tile x, tile y, an ignored byte, then width and
               // height in tiles; every door starts closed.
               doorTable = new int[count][6];
               for (int i = 0; i < count; i++) {
                  doorTable[i][0] = GameScreen.readByte();
                  doorTable[i][1] = GameScreen.readShort() * 16;
                  doorTable[i][2] = GameScreen.readShort() * 16;
                  GameScreen.readByte();
                  doorTable[i][3] = GameScreen.readByte() * 16;
                  doorTable[i][4] = GameScreen.readByte() * 16;
                  doorTable[i][5] = 0;
               }
               break;
            case 7:
               // Each entry is either the level exit (sub-kind 0) or a decoration (sub-kind 1).
               for (int i = 0; i < count; i++) {
                  switch (GameScreen.readByte()) {
                     case 0:
                        exitX = (short) (GameScreen.readShort() * 16);
                        exitY = (short) (GameScreen.readShort() * 16);
                        GameScreen.readByte();
                        hasExit = true;
                        break;
                     case 1: {
                        if (decorations == null) {
                           // Sized for one entry being the exit. Once the exit has been read,
                           // later decorations shift down one slot: with a count of 4 and the exit
                           // first, entries 1 to 3 fill slots 0 to 2.
                           decorations = new short[count - 1][4];
                           loadActorResources((short) 46, 13312, (byte) -1, count);
                        }
                        int slot = i;
                        if (hasExit) {
                           slot--;
                        }
                        decorations[slot][0] = (short) (GameScreen.readShort() * 16);
                        decorations[slot][1] = (short) (GameScreen.readShort() * 16);
                        GameScreen.readByte();
                        decorations[slot][2] = GameScreen.readByte();
                        decorations[slot][3] = canvas.allocObject((short) 46, 13312, decorations[slot][2]);
                        break;
                     }
                     default:
                        break;
                  }
               }
               break;
            case 8:
               // Rope entries: an ignored byte, tile x, tile y, an ignored byte and a length in
               // tiles. Every rope starts untouched and with no drawn length, and all ropes share
               // one sprite.
               ropeTable = new short[count][5];
               if (canvas.getSpriteArray(39) == null && count > 0) {
                  loadActorResources((short) 39, 2054, (byte) -1, count);
               }
               if (count > 0) {
                  ropeSprite = canvas.allocObject((short) 39, 2054, 0);
               }
               for (int i = 0; i < count; i++) {
                  GameScreen.readByte();
                  ropeTable[i][0] = (short) (GameScreen.readShort() * 16);
                  ropeTable[i][1] = (short) (GameScreen.readShort() * 16 + 16);
                  GameScreen.readByte();
                  ropeTable[i][2] = (short) (GameScreen.readByte() * 16);
                  ropeTable[i][3] = 0;
                  ropeTable[i][4] = 0;
               }
               break;
            case 9:
               loadActorResources((short) 41, 12289, (byte) -1, count);
               // Checkpoint entries: an ignored byte, tile x, tile y and an ignored byte, stored
               // as tile centres.
               checkpointTable = new short[count][4];
               for (int i = 0; i < count; i++) {
                  GameScreen.readByte();
                  checkpointTable[i][0] = (short) (GameScreen.readShort() * 16 + 8);
                  checkpointTable[i][1] = (short) (GameScreen.readShort() * 16 + 8);
                  GameScreen.readByte();
                  checkpointTable[i][2] = 0;
                  checkpointTable[i][3] = canvas.allocObject((short) 41, 12289, 0);
               }
               break;
            default:
               break;
         }
      }
      // Adds this map's targets to the level's item total for the completion percentage; bonus
      // maps are left out, and setLevel clears the total.
      if (!inBonusStage) {
         for (int i = 0; i < pickupTargets.length; i++) {
            itemsTotal += pickupTargets[i];
         }
      }
   }

   /**
    * World 2 riding: the player follows the ground surface, speeds up downhill and slows uphill,
    * jumps, shoots enemies, and can be grabbed by the ghost's projectile.
    */
   private void updateRider(int elapsed) {
      // Java's % keeps the sign, so roll lies between -19 and 19.
      int roll = random.nextInt() % 20;
      canvas.getCollisionBox(playerBox, playerSpriteId, 0);
      // Shifts the collision box by the visual lead so hits match where the player is drawn.
      playerBox[0] += scrollOffset;
      if (deathPending) {
         updateDeath(elapsed);
      } else if (overlapsRect(playerBox, projectile[0], projectile[1], player.x, player.y) && projectile[4] == 1) {
         enemyAttacking = true;
         projectile[4] = 0;
      }
      if (enemyAttacking) {
         setAnimation(hoverSprite, ghostFrames[ghostSet][0], 20);
         canvas.advanceSprite(hoverSprite, elapsed);
         if (canvas.getFrameIndex(hoverSprite) >= 8) {
            respawnPlayer();
         }
      } else {
         canvas.setSpriteFrame(hoverSprite, 0);
         // The hover icon may appear only while cruising on flat ground; roll < 10 holds for most
         // roll values.
         if (roll < 10 && jumpPhase == 1) {
            showHover = true;
         } else {
            showHover = false;
         }
         // The lead grows or shrinks by accelStep per tick. The bound is tested before adding, so
         // from 30 with a limit of 32 it reaches 35.
         if (moving && player.flipped && scrollOffset > 0) {
            scrollOffset -= accelStep;
         } else if (moving && !player.flipped && scrollOffset < maxSpeed) {
            scrollOffset += accelStep;
         }
         // The lead is added here, so the ground is sampled at the drawn position, and taken out
         // again at the end of the tick; the net move is hSpeed/16.
         player.x += (hSpeed * 16 >> 8) + scrollOffset;
         // Lands when falling and within one fall step of the surface, or whenever not airborne,
         // which keeps a grounded rider glued to the terrain.
         if (player.y >= surfaceY(player.x) - (verticalSpeed * 16 >> 7) && verticalSpeed >= 0 || !airborne) {
            player.y = surfaceY(player.x);
            airborne = false;
            verticalSpeed = 0;
         } else {
            showHover = false;
            airborne = true;
         }
         if (jumpHeld && !airborne) {
            verticalSpeed -= 70;
            player.y--;
            airborne = true;
            jumpPhase = 4;
            showHover = false;
            setAnimation(playerSpriteId, playerLayerId, 6);
         }
         if (airborne) {
            // Gravity adds 6 per tick up to jumpPower, and the player falls speed/8 pixels per
            // tick: from -70 the climb lasts about 12 ticks.
            if (verticalSpeed < jumpPower) {
               verticalSpeed += 6;
            }
            player.y += verticalSpeed * 16 >> 7;
            if (verticalSpeed > 0) {
               setAnimation(playerSpriteId, playerLayerId, 7);
            }
         }
         if (!airborne) {
            // groundY holds last tick's y. A larger y means the rider went downhill, which
            // accelerates up to speedLimit; a smaller y means uphill, which slows toward
            // baseSpeed.
            if (player.y > groundY) {
               if (speedLimit > hSpeed) {
                  hSpeed += accelRate;
               }
               if (jumpPhase != 3 && jumpPhase != 4) {
                  setAnimation(playerSpriteId, playerLayerId, 3);
                  if (canvas.getFrameIndex(playerSpriteId) == 299) {
                     jumpPhase = 3;
                  }
               } else {
                  setAnimation(playerSpriteId, playerLayerId, 4);
               }
            } else if (player.y < groundY) {
               if (baseSpeed < hSpeed) {
                  hSpeed -= accelRate;
               }
               if (jumpPhase != 2 && jumpPhase != 4) {
                  setAnimation(playerSpriteId, playerLayerId, 1);
                  if (canvas.getFrameIndex(playerSpriteId) == 299) {
                     jumpPhase = 2;
                  }
               } else {
                  setAnimation(playerSpriteId, playerLayerId, 2);
               }
            } else {
               if (roll == 3) {
                  setAnimation(playerSpriteId, playerLayerId, 5);
               } else if (roll == 5 || jumpPhase != 1) {
                  setAnimation(playerSpriteId, playerLayerId, 0);
               }
               jumpPhase = 1;
            }
         }
         if (hSpeed < baseSpeed) {
            hSpeed = baseSpeed;
         }
         canvas.advanceSprite(enemyIconId, elapsed);
         player.x -= scrollOffset;
         groundY = player.y;
      }
      // Caps the animation step so a slow frame cannot skip shot frames.
      int cappedElapsed = Math.min(99, elapsed);
      // Each shot uses one ammo and lasts until the shot animation reaches frame 9.
      if (actionPending && ammo > 0 && !shooting) {
         shooting = true;
         ammo--;
         canvas.setSpriteFrame(shotSprite, 0);
      }
      if (shooting && canvas.getFrameIndex(shotSprite) >= 9) {
         shooting = false;
         actionPending = false;
      }
      if (shooting) {
         canvas.getCollisionBox(shotBox, shotSprite, 0);
         int k = enemies.length;
         while (--k >= 0) {
            if (overlapsRect(shotBox, enemies[k].x, enemies[k].y, player.x + scrollOffset, player.y)
                  && actorProps[enemies[k].type][6] == 1) {
               // Damage is applied on every tick the enemy stays inside the shot box.
               enemies[k].health -= actorAnimTable[playerIndex][3];
            }
         }
         canvas.advanceSprite(shotSprite, cappedElapsed);
      }
      // The level ends once the player passes the last screen-width of the map: with a 200-tile
      // map and a 128-pixel view that is x above 3072.
      if (player.x > mapWidth * 16 - viewWidth) {
         levelComplete = true;
      }
   }

   /**
    * Moves the ghost ahead of the player along the terrain, picks its animation from the local
    * slope, and throws projectiles in world 2. In both riding and flying worlds it also decides
    * when the level is complete.
    */
   private void updateGhost(int elapsed) {
      if (slopeX > mapPixelWidth - 16 && introShown) {
         levelComplete = true;
      }
      // The ghost is kept between player.x + 64 + maxSpeed/4 and player.x + viewWidth: with x
      // 1000, maxSpeed 32 and view 128 that is 1072 to 1128. The upper bound is applied last, so
      // it wins if the two cross.
      ghostX += ghostSpeed * 16 >> 8;
      ghostX = (short) Math.max(ghostX, player.x + 64 + (maxSpeed >> 2));
      ghostX = (short) Math.min(ghostX, player.x + viewWidth);
      if (!flyingWorld) {
         // While nothing is in flight, a throw starts on a random tick, but only where canPlaceAt
         // finds no item or checkpoint near the landing spot.
         if (projectile[4] == 0 && random.nextInt() % 10 == 5 && !ghostActive && !enemyAttacking) {
            if (canPlaceAt((short) (ghostX + ghostOffsets[ghostPhase][0] - 20),
                  surfaceY(ghostX + ghostOffsets[ghostPhase][0] - 20))) {
               ghostActive = true;
               ghostRetreat = false;
            }
         } else if (projectile[4] == 1) {
            // The projectile drops 4 pixels per tick until it rests its height above the ground;
            // once it scrolls 16 pixels past the view's left edge it is gone and the ghost
            // retreats.
            if (projectile[1] < surfaceY(projectile[0]) - projectile[3]) {
               projectile[1] += 4;
            } else {
               projectile[1] = (short) (surfaceY(projectile[0]) - projectile[3]);
            }
            if (projectile[0] < viewX - 16) {
               projectile[4] = 0;
               ghostRetreat = true;
            }
         }
      }
      ghostTop = surfaceY(ghostX);
      // Find the point on the ground one radius away to derive the slope
      for (int step = slopeRadius >> 1; step < slopeRadius; step++) {
         slopeX = (short) (ghostX + step);
         slopeY = surfaceY(slopeX);
         if (slopeRadius * slopeRadius - (slopeX - ghostX) * (slopeX - ghostX)
               - (slopeY - ghostTop) * (slopeY - ghostTop) <= 0) {
            break;
         }
      }
      // Y grows downward, so a positive difference means the ground ahead is higher. 0 is flat
      // (phase 0), 6 to 14 a rise (1), 15 or more a steep rise (2), -6 to -14 a fall (3), and -15
      // or less a steep fall (4). Differences of 1 to 5 either way leave the phase and animation
      // as they were.
      if (ghostTop - slopeY == 0) {
         if (ghostActive) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][4]);
            // When the phase changes mid-throw, the saved throw frame carries over so the throw
            // keeps going in the new animation.
            if (ghostPhase != 0) {
               canvas.setSpriteFrame(ghostSprite, ghostFrame);
            }
         } else if (enemyAttacking) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][3]);
         } else if (ghostRetreat) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][2]);
         } else {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][1]);
         }
         ghostPhase = 0;
      } else if (ghostTop - slopeY > 5 && ghostTop - slopeY < 15) {
         if (ghostActive) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][8]);
            if (ghostPhase != 1) {
               canvas.setSpriteFrame(ghostSprite, ghostFrame);
            }
         } else if (enemyAttacking) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][7]);
         } else if (ghostRetreat) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][6]);
         } else {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][5]);
         }
         ghostPhase = 1;
      } else if (ghostTop - slopeY >= 15) {
         if (ghostActive) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][12]);
            if (ghostPhase != 2) {
               canvas.setSpriteFrame(ghostSprite, ghostFrame);
            }
         } else if (enemyAttacking) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][11]);
         } else if (ghostRetreat) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][10]);
         } else {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][9]);
         }
         ghostPhase = 2;
      } else if (ghostTop - slopeY < -5 && ghostTop - slopeY > -15) {
         if (ghostActive) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][16]);
            if (ghostPhase != 3) {
               canvas.setSpriteFrame(ghostSprite, ghostFrame);
            }
         } else if (enemyAttacking) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][15]);
         } else if (ghostRetreat) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][14]);
         } else {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][13]);
         }
         ghostPhase = 3;
      } else if (ghostTop - slopeY <= -15) {
         if (ghostActive) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][20]);
            if (ghostPhase != 4) {
               canvas.setSpriteFrame(ghostSprite, ghostFrame);
            }
         } else if (enemyAttacking) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][19]);
         } else if (ghostRetreat) {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][18]);
         } else {
            setAnimation(ghostSprite, ghostFrames[ghostSet][0], ghostFrames[ghostSet][17]);
         }
         ghostPhase = 4;
      }
      if (ghostActive) {
         if (ghostFrame != (byte) canvas.getFrameIndex(ghostSprite)) {
            ghostFrame = (byte) canvas.getFrameIndex(ghostSprite);
         }
         // Frame 2 of the throw launches the projectile from the ghost's phase offset and ends the
         // throw; frame 3 is wrapped back to 0.
         if (ghostFrame == 3) {
            ghostFrame = 0;
         }
         if (ghostFrame == 2) {
            projectile[4] = 1;
            projectile[0] = (short) (ghostX + ghostOffsets[ghostPhase][0] - 20);
            projectile[1] = (short) (ghostTop + ghostOffsets[ghostPhase][1] - 10);
            projectile[5] = (short) (surfaceY(projectile[0]) - projectile[3]);
            ghostActive = false;
         }
      }
      // Speeds up while the ground drops away and slows while it rises, never below baseSpeed.
      if (ghostTop > ghostPrevTop && speedLimit > ghostSpeed) {
         ghostSpeed += accelRate;
      } else if (ghostTop < ghostPrevTop && baseSpeed < ghostSpeed) {
         ghostSpeed -= accelRate;
      }
      if (ghostSpeed < baseSpeed) {
         ghostSpeed = baseSpeed;
      }
      ghostPrevTop = ghostTop;
      canvas.advanceSprite(ghostSprite, elapsed);
      canvas.advanceSprite(ghostAltSprite, elapsed);
      if (!flyingWorld) {
         canvas.advanceSprite(projectileSprite, elapsed);
      }
   }

   /**
    * Tests a 32 by 16 box at eight heights, from 32 pixels below y to 24 pixels above it in
    * 8-pixel steps, against every item and checkpoint as 16 by 16 squares, and returns false at
    * the first overlap.
    */
   private boolean canPlaceAt(short x, short y) {
      int k = itemTable.length;
      while (--k >= 0) {
         for (short offset = -32; offset < 32; offset += 8) {
            if (boxesOverlap(new short[]{x, (short) (y - offset), 32, 16}, 0, 0, itemTable[k][1], itemTable[k][2],
                  (short) 16, (short) 16)) {
               return false;
            }
         }
      }
      int s = checkpointTable.length;
      while (--s >= 0) {
         for (short offset = -32; offset < 32; offset += 8) {
            if (boxesOverlap(new short[]{x, (short) (y - offset), 32, 16}, 0, 0, checkpointTable[s][0], checkpointTable[s][1],
                  (short) 16, (short) 16)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Scans the column x/16 from the top for the first tile that lies below groundRange[0] and has
    * a surface at pixel x%16. For example, x = 37 is column 2, pixel 5, and a tile at row 6 with
    * depth 4 there gives 100. Returns -1 when the column has no surface; x has to lie inside the
    * map.
    */
   private short surfaceY(int x) {
      for (int row = 0; row < mapHeight; row++) {
         byte tile;
         if ((tile = tileMapAlt[x / 16][row]) < groundRange[worldIndex][0] && tile != -1
               && collisionMap[tile][x % 16] < 16) {
            return (short) (row * 16 + collisionMap[tile][x % 16]);
         }
      }
      return -1;
   }

   /**
    * World 3 flying: up and down move the player at fixed rates, the forward speed rises while
    * pushing right, and hazard tiles or the ground cost 10 energy, with a blink that blocks
    * further damage until updateDeath ends it.
    */
   private void updateFlying(int elapsed) {
      actionPending = false;
      if (deathPending) {
         updateDeath(elapsed);
      }
      // A power-up lasts about 2000 ms and blocks vertical control meanwhile.
      if (powerActive) {
         powerTimer += elapsed;
         if (powerTimer > 2000) {
            powerTimer = 0;
            powerActive = false;
         }
      }
      canvas.getCollisionBox(playerBox, playerSpriteId, 0);
      // Each hit costs 10 energy, so full energy survives nine and the tenth calls respawnPlayer.
      for (int tile = groundRange[worldIndex][0]; tile < groundRange[worldIndex][1]; tile++) {
         if (touchesTile(0, 0, playerBox[3], tile) && !deathPending) {
            hitX = player.x;
            hitY = player.y;
            hitFlash = true;
            adjustEnergy((short) -10);
            deathPending = true;
            if (energy <= 0) {
               respawnPlayer();
            }
         }
      }
      setAnimation(playerSpriteId, 8192, 9);
      if (canMove(player.x, player.y, playerBox[0], playerBox[1] - 1, playerBox[2], playerBox[3], 2)) {
         canRise = true;
      } else {
         canRise = false;
      }
      canFall = true;
      if (downHeld && canFall && !powerActive) {
         // Both rates scale to 2 pixels per tick (20/8 and 16/8, rounded down).
         player.y += scaleSpeed(slowRate);
      }
      if (jumpHeld && canRise && !powerActive) {
         player.y -= scaleSpeed(fastRate);
      }
      // Pushing right raises the speed from 12 to 22, which moves 2 pixels per tick instead of 1.
      if (moving && !player.flipped) {
         hSpeed = (short) (baseSpeed + 10);
      } else {
         hSpeed = baseSpeed;
      }
      player.x += scaleSpeed(hSpeed);
      // Touching the surface hurts once per blink and clamps the player onto it.
      if (player.y >= surfaceY(player.x)) {
         if (!deathPending) {
            adjustEnergy((short) -10);
            deathPending = true;
            if (energy <= 0) {
               respawnPlayer();
            }
         }
         player.y = surfaceY(player.x);
      }
      if (canvas.getFrameIndex(hitSprite) == 7) {
         hitFlash = false;
         canvas.setSpriteFrame(hitSprite, 0);
      }
      if (hitFlash) {
         canvas.advanceSprite(hitSprite, elapsed);
      }
      if (powerActive) {
         canvas.advanceSprite(powerSprite, elapsed);
      }
   }

   /**
    * World platforming for the current character: shots, exit, collision probes, triggers,
    * attacks, idle animation, climbable tiles, ropes, running, crouching, slopes, jumping, gliding
    * and landing. respawnLock switches to a separate branch that only plays out climb and stand-up
    * animations.
    */
   private void updatePlayer(int elapsed) {
      // Each active on-screen shot moves 4 pixels a tick. A shot that reaches a wall, leaves the
      // screen or hits an enemy falls through to the reset below; one that misses every enemy
      // skips the reset through the labelled continue.
      if (hasAction((byte) 10) && shotsActive) {
         shotsActive = false;
         shots:
         for (int i = 0; i < playerShots.length; i += 4) {
            if (playerShots[i] == 1 && isOnScreen(playerShots[i + 2], playerShots[i + 3])) {
               shotsActive = true;
               playerShots[i + 2] += playerShots[i + 1] * 4;
               if ((playerShots[i + 1] <= 0 || canMove(playerShots[i + 2] + 4, playerShots[i + 3], 0, 0, 1, 1, 1))
                     && (playerShots[i + 1] >= 0
                     || canMove(playerShots[i + 2] - 4, playerShots[i + 3], 0, 0, 1, 1, 0))) {
                  int k = enemies.length;
                  while (true) {
                     if (--k < 0) {
                        continue shots;
                     }
                     if (enemies[k].onScreen && actorProps[enemies[k].type][6] > 0) {
                        int flags = enemies[k].flipped ? 2 : 0;
                        canvas.getSpriteBounds(canvas.getSpriteArray(74 + enemies[k].type),
                              enemies[k].spriteId, 0, 0, flags, boundsBuffer);
                        short[] box = new short[boundsBuffer.length];
                        int n = box.length;
                        while (--n >= 0) {
                           box[n] = (short) boundsBuffer[n];
                        }
                        if (overlapsRect(box, playerShots[i + 2], playerShots[i + 3], enemies[k].x, enemies[k].y)) {
                           enemies[k].health -= actorAnimTable[playerIndex][3];
                           break;
                        }
                     }
                  }
               }
            }
            playerShots[i] = 0;
         }
      }
      if (inBonusStage) {
         // The bonus stage ends after 30000 ms.
         bonusTimer += elapsed;
         if (bonusTimer >= 30000) {
            levelComplete = true;
         }
      }
      if (deathPending) {
         updateDeath(elapsed);
      }
      if (playerVisible) {
         canvas.initActorSprite(player);
         if (!respawnLock) {
            // The exit zone is 32 pixels wide, centred on exitX, and runs from 32 pixels above
            // exitY to 16 below it.
            if (boxesOverlap(playerBox, player.x, player.y, (short) (exitX - 16), (short) (exitY - 32), (short) 32,
                  (short) 48)) {
               levelComplete = true;
            }
            // A one-pixel-wide probe just above the box decides whether the player can move up.
            if (canMove(player.x, player.y, 0, playerBox[1] - 1, 1, playerBox[3], 2)) {
               canRise = true;
            } else {
               canRise = false;
            }
            // The side checks are refreshed only while moving that way, riding a platform or
            // jumping; otherwise the last results stay.
            if (moving && player.flipped || onPlatform || jumpPressed) {
               if (canMove(player.x, player.y, playerBox[0], playerBox[1], playerBox[2], playerBox[3], 0)) {
                  canMoveLeft = true;
               } else {
                  canMoveLeft = false;
               }
            }
            if (moving && !player.flipped || onPlatform || jumpPressed) {
               if (canMove(player.x, player.y, playerBox[0], playerBox[1], playerBox[2], playerBox[3], 1)) {
                  canMoveRight = true;
               } else {
                  canMoveRight = false;
               }
            }
            if (canMove(player.x, player.y, playerBox[0], playerBox[1], playerBox[2], playerBox[3], 3)) {
               canFall = true;
            } else {
               canFall = false;
            }
            if (jumpPressed && !onGround && !onPlatform) {
               moving = true;
            }
            // Landing from a directional jump drops the jump's momentum.
            if (jumpPressed && (onGround || climbing || gliding) && !jumpHeld) {
               jumpPressed = false;
               moving = false;
               hSpeed = 0;
            }
            // Standing up from a crouch needs 16 pixels of headroom; it then locks movement until
            // the jump key is released.
            if (jumpHeld && canRise && crouching
                  && canMove(player.x, player.y, 0, playerBox[1] - 16, 1, playerBox[3], 2)) {
               setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
               crouching = false;
               respawnFlag = true;
               respawnLock = true;
               return;
            }
            if (airborne || crouching || climbing) {
               actionPending = false;
            }
            if (actionPending) {
               checkTriggers:
               {
                  // The do-while finds the highest-index trigger the player overlaps, and a
                  // trigger that fires cancels the attack.
                  if (activeAction == 5) {
                     int trigger = triggerTable.length;
                     do {
                        if (--trigger < 0) {
                           break checkTriggers;
                        }
                     } while (!boxesOverlap(playerBox, player.x, player.y, triggerTable[trigger][1],
                           triggerTable[trigger][2], triggerTable[trigger][5], triggerTable[trigger][6]));
                     if (updateTrigger(trigger)) {
                        actionPending = false;
                     }
                  }
               }
               if (actionPending) {
                  // A ranged shot takes the first free slot and starts at the front edge of the
                  // box, 19 pixels above the feet.
                  if (ammo > 0 && weapon == 1 && !shooting && hasAction((byte) 10)) {
                     shotsActive = true;
                     for (int i = 0; i < playerShots.length; i += 4) {
                        if (playerShots[i] == 0) {
                           playerShots[i] = 1;
                           playerShots[i + 1] = (short) (player.flipped ? -1 : 1);
                           playerShots[i + 2] = (short) (player.flipped ? player.x + playerBox[0]
                                 : player.x + playerBox[0] + playerBox[2]);
                           playerShots[i + 3] = (short) (player.y - 19);
                           ammo--;
                           shooting = true;
                           break;
                        }
                     }
                  } else {
                     // Melee damage is taken from every overlapping hittable enemy on each tick
                     // that the attack animation is at or past its first damaging frame.
                     int k = enemies.length;
                     while (--k >= 0) {
                        if (overlapsRect(playerBox, enemies[k].x, enemies[k].y, player.x, player.y)
                              && actorProps[enemies[k].type][6] == 1
                              && canvas.getFrameIndex(playerSpriteId) >= actorAnimTable[playerIndex][0]) {
                           enemies[k].health -= actorAnimTable[playerIndex][3];
                        }
                     }
                  }
               }
               // The attack ends on the last frame of either the shooting animation or the melee
               // animation.
               if (canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][10]
                     && canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][2] - 1
                     || canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][5]
                     && canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][1] - 1) {
                  actionPending = false;
                  shooting = false;
               }
            }
            // Random idle animation after standing still for a while
            if (hasAction((byte) 19)) {
               // The idle timer only builds while there is no input. After 5000 ms of standing,
               // each tick has about a one-in-two-hundred chance of starting the idle animation.
               if (!idleAnimating) {
                  if (activeAction != -1) {
                     idleTimer = 0;
                  } else {
                     idleTimer += elapsed;
                  }
                  if (canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][1]
                        && random.nextInt() % 99 == 9 && idleTimer > 5000) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][19]);
                     idleTimer = 0;
                     idleAnimating = true;
                     return;
                  }
               } else {
                  // While the idle animation plays without input, physics is skipped until its
                  // last frame.
                  if (canvas.getFrameIndex(playerSpriteId) != actorAnimTable[playerIndex][9] - 1
                        && activeAction == -1) {
                     return;
                  }
                  idleAnimating = false;
               }
            }
            // For each latchable tile id: a player not yet latched needs the probe near the top of
            // his box (character 0) or just above his feet to touch it; a latched player needs the
            // column above his feet to touch it. Holding down with the feet's centre and both box
            // edges on the tile also latches. A tile that fails all of these is skipped, and it
            // unlatches the player if he was latched.
            int k = solidTiles[worldIndex].length;
            while (--k >= 0) {
               if ((!touchesTile(0, playerIndex == 0 ? playerBox[1] + 5 : -1, playerIndex == 0 ? 1 : (int) playerBox[3],
                     solidTiles[worldIndex][k]) || onGround)
                     && (!touchesTile(0, -1, playerBox[3], solidTiles[worldIndex][k]) || !onGround)
                     && (!downHeld || !touchesTile(0, 0, playerBox[3], solidTiles[worldIndex][k])
                     || !touchesTile(playerBox[0], 0, playerBox[3], solidTiles[worldIndex][k])
                     || !touchesTile(playerBox[0] + playerBox[2], 0, playerBox[3], solidTiles[worldIndex][k]))) {
                  if (onGround) {
                     verticalSpeed = 0;
                     onGround = false;
                  }
                  continue;
               }
               actionPending = false;
               if (hasAction((byte) 17)) {
                  // With jump held and a free tile at head height, a climb-up animation starts;
                  // the target drops one tile when the tile below the head is not latchable
                  // either.
                  byte tile = tileMapAlt[player.x / 16][(player.y - playerBox[3]) / 16];
                  if (jumpHeld && indexOf(solidTiles[worldIndex], tile) < 0) {
                     respawnLock = true;
                     climbUp = true;
                     climbTarget = (short) (player.y - playerBox[3]);
                     byte below = tileMapAlt[player.x / 16][(climbTarget + 16) / 16];
                     if (indexOf(solidTiles[worldIndex], below) < 0) {
                        climbTarget += 16;
                     }
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][17]);
                  } else if (downHeld && !wasOnGround
                        && indexOf(solidTiles[worldIndex], tileMapAlt[player.x / 16][player.y / 16]) > -1) {
                     respawnLock = true;
                     climbDown = true;
                     climbTarget = player.y;
                     crouching = false;
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][18]);
                  }
               }
               verticalSpeed = 0;
               onGround = true;
               airborne = false;
               gliding = false;
               break;
            }
            if (!respawnLock) {
               if (climbing) {
                  // On a rope the player is centred 8 pixels right of its x. He climbs until his
                  // box top reaches the rope top and lets go when moving sideways or when reaching
                  // the rope's drawn end.
                  player.x = (short) (ropeTable[ropeIndex][0] + 8);
                  verticalSpeed = 0;
                  airborne = false;
                  gliding = false;
                  if (!ropeHeld) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][11]);
                  }
                  if (jumpHeld) {
                     ropeHeld = true;
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][9]);
                     if (player.y + playerBox[1] > ropeTable[ropeIndex][1]) {
                        // The climb step is scaleSpeed(speedLimit) shifted right by 2, but at
                        // least 2 pixels: with speedLimit 24 the shift gives 0, so the step is 2.
                        player.y -= Math.max(scaleSpeed(speedLimit) >> 2, 2);
                     }
                  } else if (downHeld) {
                     ropeHeld = true;
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][9]);
                     player.y += Math.max(scaleSpeed(speedLimit) >> 2, 2);
                  } else if (moving && ropeHeld) {
                     climbing = false;
                     if (player.flipped) {
                        player.x -= 4;
                     } else {
                        player.x += 4;
                     }
                  } else if (!moving) {
                     ropeHeld = true;
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][11]);
                  }
                  if (player.y + playerBox[1] >= ropeTable[ropeIndex][1] + ropeTable[ropeIndex][3]) {
                     climbing = false;
                     airborne = true;
                  }
               } else if (onGround) {
                  if (jumpHeld && canMove(player.x, player.y - Math.max(scaleSpeed(speedLimit) >> 2, 2), 0,
                        playerBox[1] - 1, 1, playerBox[3], 2)) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][6]);
                     player.y -= Math.max(scaleSpeed(speedLimit) >> 2, 2);
                  } else if (downHeld && canFall) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][6]);
                     player.y += Math.max(scaleSpeed(speedLimit) >> 2, 2);
                  } else if (moving) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][7]);
                     if (player.flipped && canMoveLeft) {
                        player.x -= Math.max(scaleSpeed(speedLimit) >> 2, 2);
                     } else if (!player.flipped && canMoveRight) {
                        player.x += Math.max(scaleSpeed(speedLimit) >> 2, 2);
                     }
                  } else {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][8]);
                  }
               } else if (actionPending) {
                  if (shooting) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][10]);
                  } else {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][5]);
                  }
               } else {
                  // When down is held against the floor or on a platform, the crouch box is taken
                  // from helper slot 4's sprite. If standing is blocked, the crouch is forced and
                  // the player is nudged 4 pixels toward a side whose tile is low; otherwise
                  // holding down crouches.
                  if ((downHeld && !canFall || onPlatform) && hasAction((byte) 4)) {
                     setAnimation(actorSlots[4].spriteId, playerLayerId, actorFrameTable[playerIndex][4]);
                     short[] box = new short[5];
                     canvas.getCollisionBox(box, actorSlots[4].spriteId, player.flipped ? 2 : 0);
                     if (!canMove(player.x, player.y, box[0] + scaleSpeed(speedLimit), box[1] - 1,
                           box[2] - 2 * scaleSpeed(speedLimit), box[3], 2)) {
                        if (!onPlatform) {
                           if (tileMapAlt[(player.x + 16) / 16][(player.y - 1) / 16] <= groundRange[worldIndex][0]) {
                              crouching = true;
                              player.x += 4;
                           } else if (tileMapAlt[(player.x - 16) / 16][(player.y - 1) / 16]
                                 <= groundRange[worldIndex][0]) {
                              crouching = true;
                              player.x -= 4;
                           } else {
                              crouching = false;
                           }
                        } else {
                           crouching = false;
                        }
                     } else if (downHeld) {
                        crouching = true;
                     }
                  }
                  if (jumpHeld && canMove(player.x, player.y, 0, playerBox[1] - 16, 1, playerBox[3], 2)
                        && crouching) {
                     crouching = false;
                     jumpHeld = false;
                  }
                  if (moving && !crouching) {
                     // Running speeds up by accelRate to speedLimit on footing and to half of it
                     // in the air: with 8 and 24 that is 8, 16, 24 on the ground and 8, 16 in the
                     // air, because the half limit is tested before adding.
                     if (hSpeed < speedLimit && (!canFall || onPlatform)
                           || canFall && !onPlatform && hSpeed < speedLimit >> 1) {
                        hSpeed += accelRate;
                     }
                     if ((onPlatform || !canFall) && !jumpPressed) {
                        setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][0]);
                     }
                     if (canMoveLeft && player.flipped) {
                        player.x -= scaleSpeed(hSpeed);
                     } else if (canMoveRight && !player.flipped) {
                        player.x += scaleSpeed(hSpeed);
                     }
                  } else if (crouching && moving) {
                     // Crouch-walking is capped at half speed times gravityScale and moves at
                     // least 2 pixels a tick.
                     if (hSpeed < speedLimit / 2 * gravityScale && moving) {
                        hSpeed += accelRate >> 1;
                     }
                     if (hSpeed > speedLimit / 2) {
                        hSpeed = (short) (speedLimit / 2 * gravityScale);
                     }
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][4]);
                     if (player.flipped && canMoveLeft) {
                        player.x -= Math.max(scaleSpeed(hSpeed), 2);
                     } else if (!player.flipped && canMoveRight) {
                        player.x += Math.max(scaleSpeed(hSpeed), 2);
                     }
                  } else {
                     hSpeed = 0;
                     // The standing animation waits for either landing animation to reach its last
                     // frame.
                     if (verticalSpeed == 0 && !airborne) {
                        if (crouching) {
                           setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][4]);
                           canvas.setSpriteFrame(playerSpriteId, 0);
                        } else if (canvas.getAnimation(playerSpriteId) != actorFrameTable[playerIndex][16]
                              && canvas.getAnimation(playerSpriteId) != actorFrameTable[playerIndex][15]
                              || canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][16]
                              && canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][6] - 1
                              || canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][15]
                              && canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][5] - 1) {
                           setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
                        }
                     }
                  }
               }
            }
            // In world 1, slopeTiles are looked for at the feet and again 8 pixels lower; groundY
            // stores the row of the tile found.
            if (worldIndex == 1 && verticalSpeed >= 0) {
               byte tile = tileMapAlt[player.x / 16][player.y / 16];
               if ((slopeIndex = indexOf(slopeTiles[worldIndex], tile)) > -1) {
                  groundY = (short) (player.y / 16);
               } else {
                  byte lower = tileMapAlt[player.x / 16][(player.y + 8) / 16];
                  if ((slopeIndex = indexOf(slopeTiles[worldIndex], lower)) > -1) {
                     groundY = (short) ((player.y + 8) / 16);
                  } else {
                     onSlope = false;
                  }
               }
               if (slopeIndex > -1) {
                  jumpStarted = false;
                  onSlope = true;
                  crouching = false;
               }
            }
            if (jumpHeld && jumpReady && !crouching && !airborne && !onGround && !climbing && !actionPending) {
               byte tile;
               // A blocking, non-latchable tile 48 pixels above the feet sets dashFlag, which
               // makes updateCamera hold its vertical target during the jump.
               if ((tile = tileMapAlt[player.x / 16][(player.y - 48) / 16]) > groundRange[worldIndex][1]
                     && indexOf(solidTiles[worldIndex], tile) < 0) {
                  dashFlag = true;
               }
               // Jumps start at -70; leaving the ground by one pixel stops the floor probes from
               // cancelling the jump on this tick.
               verticalSpeed = -70;
               jumpStarted = true;
               player.y--;
               onPlatform = false;
               airborne = true;
               onSlope = false;
               setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][2]);
               jumpReady = false;
               actionQueued = false;
            }
            // Hitting a ceiling turns the upward speed into a downward speed of the same size.
            if (!canRise && verticalSpeed < 0) {
               verticalSpeed *= -1;
            }
            if (canFall && !onPlatform && !onGround && !climbing && !onSlope || airborne && !onSlope) {
               if (verticalSpeed > 0) {
                  if (!gliding && jumpStarted) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][3]);
                  }
                  // A released fire key while falling switches gliding on or off for characters
                  // that have the glide action.
                  if (hasAction((byte) 13) && actionQueued) {
                     if (gliding && canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][13]) {
                        setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][14]);
                        gliding = false;
                     } else if (canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][3]) {
                        setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][12]);
                        gliding = true;
                     }
                  }
               }
               if (gliding && canvas.getAnimation(playerSpriteId) == actorFrameTable[playerIndex][12]
                     && canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][4] - 1) {
                  setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][13]);
               }
               if (gliding) {
                  // Gliding eases the fall speed toward jumpPower/4 in steps of 6: with jumpPower
                  // 30 it settles at 7.
                  if (verticalSpeed <= jumpPower >> 2) {
                     verticalSpeed += 6;
                     if (verticalSpeed > jumpPower >> 2) {
                        verticalSpeed = (short) (jumpPower >> 2);
                     }
                  } else {
                     verticalSpeed -= 6;
                  }
               } else if (verticalSpeed < jumpPower) {
                  verticalSpeed += 6;
               }
               if (crouching) {
                  crouching = false;
               }
               if (verticalSpeed == jumpPower) {
                  dashFlag = false;
               }
               player.y += verticalSpeed > 0 ? Math.max(1, scaleSpeed(verticalSpeed)) : scaleSpeed(verticalSpeed);
               // In the bonus stage holding down adds a pixel per tick and skips the speed cap.
               if (downHeld && inBonusStage) {
                  player.y++;
               }
               airborne = true;
               if (!downHeld || !inBonusStage) {
                  downHeld = false;
                  if (verticalSpeed > jumpPower) {
                     verticalSpeed = jumpPower;
                  }
               }
               if (!canMove(player.x, player.y, playerBox[0], playerBox[1], playerBox[2], playerBox[3], 3)
                     && verticalSpeed > 0) {
                  // Landing snaps the feet to the tile top: y 167 becomes 160.
                  player.y -= player.y % 16;
                  airborne = false;
                  jumpStarted = true;
                  verticalSpeed = 0;
                  dashFlag = false;
                  if (gliding && !wasOnGround) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][16]);
                  } else if (!wasOnGround && hasAction((byte) 13) && !moving) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][15]);
                  }
                  gliding = false;
                  jumpReady = true;
                  jumpPressed = false;
               }
            } else if (!onPlatform && !onGround) {
               if (verticalSpeed > 0 && !onSlope) {
                  player.y -= player.y % 16;
                  verticalSpeed = 0;
                  if (!canRise) {
                     crouching = true;
                  }
               }
               jumpPressed = false;
               airborne = false;
               dashFlag = false;
               jumpReady = true;
            } else if (onPlatform) {
               verticalSpeed = 0;
               airborne = false;
               dashFlag = false;
               jumpReady = true;
               jumpPressed = false;
            }
            // Snap the player onto sloped tiles
            if (onSlope && !airborne && verticalSpeed >= 0) {
               int target;
               // Four surface lines through the slope tile, chosen by slopeIndex. With groundY 10
               // and x%16 = 5, index 0 gives 155, index 1 gives 149, other even indexes give 171
               // and other odd ones 165. Within 6 pixels the player snaps on; otherwise he drops 3
               // pixels a tick.
               if (slopeIndex == 0) {
                  target = groundY * 16 - player.x % 16;
               } else if (slopeIndex == 1) {
                  target = groundY * 16 - 16 + player.x % 16;
               } else if (slopeIndex % 2 == 0) {
                  target = groundY * 16 + 16 - player.x % 16;
               } else {
                  target = groundY * 16 + player.x % 16;
               }
               if (Math.abs(player.y - target) <= 6) {
                  jumpReady = true;
                  jumpPressed = false;
                  player.y = (short) target;
                  verticalSpeed = 0;
                  gliding = false;
                  if (moving) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][0]);
                  } else if (!actionPending) {
                     setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
                  }
               } else {
                  jumpReady = false;
                  player.y += scaleSpeed(jumpPower);
               }
            }
         } else {
            // Locked branch: only the climb or stand-up animation plays, with the player moved by
            // the sprite's own movement through scrollDelta.
            actionPending = false;
            shooting = false;
            // The stand-up lock clears once the jump key is released.
            if (respawnFlag && !jumpHeld) {
               respawnFlag = false;
               respawnLock = false;
            }
            if (climbUp) {
               player.y += scrollDelta;
               // Climbing up never takes the player above the top of the tile above the target;
               // the last frame places him there and releases the latch.
               short top = (short) (climbTarget / 16 * 16 + 16);
               if (player.y < top) {
                  player.y = top;
               }
               if (canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][7] - 1) {
                  climbUp = false;
                  onGround = false;
                  wasOnGround = false;
                  respawnFlag = true;
                  player.y = top;
                  setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
               }
            } else if (climbDown) {
               player.y += scrollDelta;
               // The last climb-down frame puts the feet one box height below the starting height
               // and unlocks.
               if (canvas.getFrameIndex(playerSpriteId) == actorAnimTable[playerIndex][8] - 1) {
                  climbDown = false;
                  respawnLock = false;
                  player.y = (short) (climbTarget + playerBox[3]);
                  setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][6]);
               }
            }
         }
         wasOnGround = onGround;
         // The queued speech waits until the camera has settled on the player.
         if (speechPending && isActorInView(actorSlots[playerIndex])) {
            cutscenePlaying = true;
            canvas.showText((short) 146, player.x, (short) (player.y + playerBox[1]), (short) 70, (short) 3, (byte) 2);
            speechPending = false;
            return;
         }
      } else if (isActorInView(actorSlots[playerIndex]) && playerIndex != 4) {
         playerVisible = true;
         player.visible = true;
      }
   }

   /**
    * Only character 0 can switch: to the ranged weapon when it has ammo and is not in animation 5,
    * and back to melee otherwise.
    */
   private void switchWeapon() {
      if (playerIndex == 0) {
         if (weapon == 0 && ammo > 0 && canvas.getAnimation(playerSpriteId) != 5) {
            weapon = 1;
            return;
         }
         weapon = 0;
      }
   }

   private boolean hasAction(byte action) {
      if (actorFrameTable[playerIndex][action] > -1) {
         return true;
      }
      return false;
   }

   /**
    * Swaps between character slots 0 and 1, so both have to exist, and moves the player references
    * and sprite ids to the new one in its standing animation.
    */
   private void switchPlayer() {
      setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
      if (playerIndex == 0) {
         playerIndex = 1;
      } else {
         playerIndex = 0;
      }
      player = actorSlots[playerIndex];
      player.mirrorable = true;
      actionPending = false;
      crouching = false;
      playerSpriteId = player.spriteId;
      playerLayerId = actorLayerIds[playerIndex];
      deathPending = false;
      player.visible = true;
      spriteTimer = 0;
      setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
   }

   /**
    * Blinks the player by flipping visibility on every second call, and ends the blink and damage
    * immunity once more than 2000 ms have passed.
    */
   private void updateDeath(int elapsed) {
      spriteTimer += elapsed;
      if (blinkToggle) {
         player.visible = !player.visible;
         blinkToggle = false;
      } else {
         blinkToggle = true;
      }
      if (spriteTimer > 2000) {
         spriteTimer = 0;
         deathPending = false;
         player.visible = true;
      }
   }

   /**
    * Kind 23 restores full energy, kind 24 sets ammo to 20, and kinds 21 and 22 add 20 energy up
    * to 100 (90 becomes 100). Every other kind is counted, scored and shown as a popup.
    */
   private void collectPickup(int index) {
      itemTable[index][3] = 0;
      itemTable[index][4] = 0;
      if (itemTable[index][0] == 23) {
         energy = 100;
         return;
      }
      if (itemTable[index][0] != 21 && itemTable[index][0] != 22) {
         if (itemTable[index][0] == 24) {
            ammo = 20;
            return;
         }
         pickupCounts[itemTable[index][0]]++;
         if (!inBonusStage) {
            // Bonus stage items do not count toward the completion percentage.
            itemsCollected++;
         }
         addScore(scoreValues[itemTable[index][0]]);
         addPopup(scoreValues[itemTable[index][0]], itemTable[index][1], itemTable[index][2]);
         return;
      }
      energy = (short) Math.min(100, energy + 20);
   }

   /**
    * Marks items on or off screen, sometimes swaps in their alternate animation, and collects any
    * on-screen item whose point lies in the player box. Nothing happens during an attack except in
    * world 2.
    */
   private void checkPickups() {
      if (actionPending && worldIndex != 2) {
         return;
      }
      int k = itemTable.length;
      while (--k >= 0) {
         if (isOnScreen(itemTable[k][1], itemTable[k][2]) && itemTable[k][3] == 1) {
            int roll;
            // A roll of 5 starts the alternate animation; a later roll above 5 returns to the
            // normal animation once the alternate is back at frame 0.
            if ((roll = random.nextInt() % 20) == 5) {
               setAnimation(pickupSprites[k], 12291, itemAnimIds[itemTable[k][0]] + 1);
            }
            if (canvas.getAnimation(pickupSprites[k]) > itemAnimIds[itemTable[k][0]]
                  && canvas.getFrameIndex(pickupSprites[k]) == 0 && roll > 5) {
               setAnimation(pickupSprites[k], 12291, itemAnimIds[itemTable[k][0]]);
            }
            itemTable[k][4] = 1;
            if (overlapsRect(playerBox, itemTable[k][1], itemTable[k][2], player.x, player.y) && itemTable[k][3] == 1) {
               collectPickup(k);
            }
            continue;
         }
         itemTable[k][4] = 0;
      }
   }

   /**
    * Takes a life unless lives are unlimited and moves the player to his respawn point; character
    * 0 in world 1 uses checkpointPos, and everyone else spawnPos. deathPending makes him blink on
    * return, then the game moves to state 13 or, on the last life, state 8.
    */
   private void respawnPlayer() {
      if (!unlimitedLives) {
         lives--;
      }
      if (playerIndex == 0 && worldIndex == 1) {
         player.x = checkpointPos[0];
         player.y = checkpointPos[1];
      } else {
         player.x = spawnPos[0];
         player.y = spawnPos[1];
      }
      scrollOffset = 0;
      verticalSpeed = 0;
      deathPending = true;
      if (lives > 0) {
         changeState((byte) 13);
      } else {
         changeState((byte) 8);
      }
      climbing = false;
   }

   /**
    * Searches from the end, so with duplicates the highest index is returned; an empty array or no
    * match gives -1.
    */
   private static short indexOf(byte[] values, short value) {
      short i = (short) values.length;
      do {
         if (--i < 0) {
            return -1;
         }
      } while (value != values[i]);
      return i;
   }

   /**
    * Tests whether a box at (x + offsetX, y + offsetY) of the given size can move in a direction:
    * 0 left, 1 right, 2 up, 3 down. It samples the alternate layer every 8 pixels along that edge
    * and also checks doors that are not open. A tile blocks when it is above groundRange[1] and
    * not in solidTiles.
    */
   private boolean canMove(int x, int y, int offsetX, int offsetY, int width, int height, int direction) {
      if (y + offsetY < 0) {
         offsetY = -height - (y + offsetY);
      }
      switch (direction) {
         case 0: {
            for (int i = 0; i < height; i += 8) {
               byte tile;
               if ((tile = tileMapAlt[(x + offsetX) / 16][(y + offsetY + i) / 16]) > groundRange[worldIndex][1]
                     && indexOf(solidTiles[worldIndex], tile) < 0) {
                  return false;
               }
            }
            int k = doorTable.length;
            while (--k >= 0) {
               if (doorTable[k][5] < 2) {
                  // playerBox is shared, so its width is narrowed to 1 for the door test and
                  // restored on both exits.
                  short savedWidth = playerBox[2];
                  playerBox[2] = 1;
                  if (x + offsetX < doorTable[k][1] + doorTable[k][3] && x + offsetX > doorTable[k][1]
                        && y > doorTable[k][2] && y <= doorTable[k][2] + doorTable[k][4] || boxesOverlap(playerBox,
                        player.x, player.y, (short) doorTable[k][1], (short) doorTable[k][2], (short) doorTable[k][3],
                        (short) doorTable[k][4])) {
                     playerBox[2] = savedWidth;
                     return false;
                  }
                  playerBox[2] = savedWidth;
               }
            }
            break;
         }
         case 1: {
            for (int i = 0; i < height; i += 8) {
               byte tile;
               if ((tile = tileMapAlt[(x + offsetX + width) / 16][(y + offsetY + i) / 16]) > groundRange[worldIndex][1]
                     && indexOf(solidTiles[worldIndex], tile) < 0) {
                  return false;
               }
            }
            int k = doorTable.length;
            while (--k >= 0) {
               if (doorTable[k][5] < 2) {
                  short savedWidth = playerBox[2];
                  playerBox[2] = 1;
                  if (x + offsetX + width > doorTable[k][1] && x + width < doorTable[k][1] + doorTable[k][3]
                        && y > doorTable[k][2] && y <= doorTable[k][2] + doorTable[k][4] + 16 || boxesOverlap(playerBox,
                        player.x + playerBox[0] + savedWidth, player.y, (short) doorTable[k][1], (short) doorTable[k][2],
                        (short) doorTable[k][3], (short) doorTable[k][4])) {
                     playerBox[2] = savedWidth;
                     return false;
                  }
                  playerBox[2] = savedWidth;
               }
            }
            break;
         }
         case 2: {
            int k = doorTable.length;
            // Upward: any door that is not open and whose span holds x and the probe height
            // blocks; otherwise the top edge is sampled every 8 pixels, and the right corner one
            // pixel lower.
            do {
               if (--k < 0) {
                  for (int i = 0; i < width; i += 8) {
                     byte tile;
                     if ((tile = tileMapAlt[(x + offsetX + i) / 16][(y + offsetY) / 16]) > groundRange[worldIndex][1]
                           && indexOf(solidTiles[worldIndex], tile) < 0) {
                        return false;
                     }
                  }
                  byte tile;
                  if ((tile = tileMapAlt[(x + offsetX + width) / 16][(y + offsetY + 1) / 16]) > groundRange[worldIndex][1]
                        && indexOf(solidTiles[worldIndex], tile) < 0) {
                     return false;
                  }
                  return true;
               }
            } while (doorTable[k][5] >= 2 || y + offsetY >= doorTable[k][2] + doorTable[k][4]
                  || y + offsetY <= doorTable[k][2] || x <= doorTable[k][1]
                  || x >= doorTable[k][1] + doorTable[k][3]);
            return false;
         }
         case 3: {
            int k = doorTable.length;
            // Downward: any door that is not open containing (x, y) blocks. Otherwise a floor tile
            // blocks when the player is not latched and no latchable tile sits above it, and the
            // tile is either blocking or the feet are within 4 pixels of its top. Blocking also
            // snaps player.y to the tile top (163 becomes 160), whatever x and y were passed.
            do {
               if (--k < 0) {
                  byte tile;
                  if ((tile = tileMapAlt[x / 16][y / 16]) > groundRange[worldIndex][0] && !onGround
                        && (tile > groundRange[worldIndex][1] || player.y % 16 <= 4)
                        && indexOf(solidTiles[worldIndex], tileMapAlt[x / 16][(y - 16) / 16]) == -1) {
                     player.y = (short) (player.y / 16 * 16);
                     return false;
                  }
                  return true;
               }
            } while (doorTable[k][5] >= 2 || y < doorTable[k][2] || y >= doorTable[k][2] + doorTable[k][4]
                  || x < doorTable[k][1] || x >= doorTable[k][1] + doorTable[k][3]);
            return false;
         }
         default:
            break;
      }
      return true;
   }

   /**
    * Checks the tile column at player.x + dx from player.y + dy upward every 8 pixels, covering
    * height pixels.
    */
   private boolean touchesTile(int dx, int dy, int height, int tile) {
      for (int i = 0; i < height; i += 8) {
         if (tileMapAlt[(player.x + dx) / 16][(player.y + dy - i) / 16] == tile) {
            return true;
         }
      }
      return false;
   }

   /**
    * Tests whether point (x, y) lies in the box placed at (boxX, boxY), edges included. A box of
    * {-8, -32, 16, 32} at (100, 200) covers x 92 to 108 and y 168 to 200.
    */
   private static boolean overlapsRect(short[] box, int x, int y, int boxX, int boxY) {
      if (x > boxX + box[0] + box[2]) {
         return false;
      }
      if (y > boxY + box[1] + box[3]) {
         return false;
      }
      if (x < boxX + box[0]) {
         return false;
      }
      if (y < boxY + box[1]) {
         return false;
      }
      return true;
   }

   /**
    * For each enemy: moves its shots, then, if it is on screen and not removed, handles contact
    * damage, attacking, chasing or patrolling, or dying. Off-screen enemies stay frozen.
    */
   private void updateActors(int elapsed) {
      int k = enemies.length;
      while (--k >= 0) {
         Actor enemy = enemies[k];
         if (actorProps[enemy.type][10] > 0) {
            // Enemy shots move 4 pixels a tick and vanish at walls, off screen or on hitting the
            // player, who loses the type's damage and starts blinking.
            for (int i = 0; i < enemy.shots.length; i += 4) {
               if (enemy.shots[i] == 1 && isOnScreen(enemy.shots[i + 2], enemy.shots[i + 3])) {
                  enemy.shots[i + 2] += enemy.shots[i + 1] * 4;
                  if ((enemy.shots[i + 1] <= 0 || canMove(enemy.shots[i + 2], enemy.shots[i + 3], 0, 0, 1, 1, 1))
                        && (enemy.shots[i + 1] >= 0 || canMove(enemy.shots[i + 2], enemy.shots[i + 3], 0, 0, 1, 1, 0))) {
                     if (overlapsRect(playerBox, enemy.shots[i + 2], enemy.shots[i + 3], player.x, player.y)
                           && !deathPending) {
                        enemy.shots[i] = 0;
                        adjustEnergy((short) -actorProps[enemy.type][1]);
                        deathPending = true;
                        if (energy <= 0) {
                           respawnPlayer();
                        }
                     }
                     continue;
                  }
               }
               enemy.shots[i] = 0;
            }
         }
         // The && binds first, so onScreen is false for removed enemies (state 7) even when they
         // are in view.
         if (enemy.onScreen = isOnScreen(enemy.x, enemy.y) && enemy.state != 7) {
            if (enemy.health > 0) {
               int flags = enemy.flipped ? 2 : 0;
               canvas.getSpriteBounds(canvas.getSpriteArray(74 + enemy.type), enemy.spriteId, 0,
                     0, flags, boundsBuffer);
               // Touching a bonus stage enemy or type 6 or 15 costs energy; in the bonus stage it
               // instead takes away one item of the type's kind along with its points.
               if ((inBonusStage || enemy.type == 6 || enemy.type == 15) && !deathPending && boxesOverlap(playerBox,
                     player.x, player.y, (short) (enemy.x + boundsBuffer[0]), (short) (enemy.y + boundsBuffer[1]),
                     (short) boundsBuffer[2], (short) boundsBuffer[3])) {
                  if (inBonusStage) {
                     pickupCounts[actorProps[enemy.type][9]]--;
                     addScore(-scoreValues[actorProps[enemy.type][9]]);
                     addPopup((short) -scoreValues[actorProps[enemy.type][9]], enemy.x, enemy.y);
                  } else {
                     adjustEnergy((short) -actorProps[enemy.type][1]);
                  }
                  deathPending = true;
               }
               if (enemy.attacking && enemy.canChase) {
                  // An attacking enemy goes back to chasing once the player leaves its attack
                  // range; otherwise it turns to face him.
                  if (Math.abs(player.x + scrollOffset - enemy.x) > actorProps[enemy.type][2]) {
                     enemy.chasing = true;
                     enemy.attacking = false;
                  } else {
                     if (enemy.x > player.x + scrollOffset) {
                        enemy.state = 5;
                        enemy.flipped = true;
                     } else {
                        enemy.state = 4;
                        enemy.flipped = false;
                     }
                     if (actorProps[enemy.type][10] == 0) {
                        // Melee lands on the type's attack frame if the player overlaps the enemy
                        // and is within two thirds of his box height vertically: with a height of
                        // 30, a gap under 20. Type 13 instead grants the power-up and dies.
                        if (actorProps[enemy.type][3] == canvas.getFrameIndex(enemy.spriteId) && !deathPending
                              && !inBonusStage) {
                           if (enemy.type == 13) {
                              powerActive = true;
                              enemy.health = 0;
                           } else if (boxesOverlap(playerBox, player.x, player.y, (short) (enemy.x + boundsBuffer[0]),
                                 (short) (enemy.y + boundsBuffer[1]), (short) boundsBuffer[2], (short) boundsBuffer[3])
                                 && Math.abs(player.y - enemy.y) < playerBox[3] - playerBox[3] / 3) {
                              adjustEnergy((short) -actorProps[enemy.type][1]);
                              deathPending = true;
                           }
                           if (energy <= 0) {
                              respawnPlayer();
                           }
                        }
                     } else if (!inBonusStage) {
                        // Shooters count their timer up while holding frame 0, then fire on the
                        // attack frame and reload the timer. A player already inside the enemy's
                        // box is damaged instead of being shot at.
                        if (enemy.timer > 0) {
                           if (actorProps[enemy.type][3] == canvas.getFrameIndex(enemy.spriteId)) {
                              enemy.timer = actorProps[enemy.type][11];
                              for (int i = 0; i < enemy.shots.length; i += 4) {
                                 if (enemy.shots[i] == 0 && enemy.health > 0) {
                                    if (boxesOverlap(playerBox, player.x, player.y, (short) (enemy.x + boundsBuffer[0]),
                                          (short) (enemy.y + boundsBuffer[1]), (short) boundsBuffer[2],
                                          (short) boundsBuffer[3])) {
                                       adjustEnergy((short) -actorProps[enemy.type][1]);
                                       deathPending = true;
                                       if (energy <= 0) {
                                          respawnPlayer();
                                       }
                                       break;
                                    }
                                    enemy.shots[i] = 1;
                                    enemy.shots[i + 1] = (short) (enemy.flipped ? -1 : 1);
                                    enemy.shots[i + 2] = (short) (enemy.flipped ? enemy.x + boundsBuffer[0]
                                          : enemy.x + boundsBuffer[0] + boundsBuffer[2]);
                                    enemy.shots[i + 3] = (short) (enemy.y - actorProps[enemy.type][12]);
                                    break;
                                 }
                              }
                           }
                        } else {
                           enemy.timer += elapsed;
                           canvas.setSpriteFrame(enemy.spriteId, 0);
                        }
                     }
                  }
               } else if (enemy.chasing && enemy.canChase) {
                  // A chaser starts attacking once within attack range and vertical range. It
                  // gives up at a gap ahead unless its flag allows crossing, and otherwise steps
                  // toward the player when canMove allows.
                  if (Math.abs(player.x + scrollOffset - enemy.x) <= actorProps[enemy.type][2]
                        && Math.abs(enemy.y - player.y) <= actorProps[enemy.type][7]) {
                     enemy.chasing = false;
                     enemy.attacking = true;
                  } else if (tileMapAlt[(enemy.x + (enemy.flipped ? -actorProps[enemy.type][4]
                        : (int) actorProps[enemy.type][4])) / 16][enemy.y / 16] <= -1
                        && actorProps[enemy.type][13] != 1) {
                     enemy.canChase = false;
                  } else if (player.x + scrollOffset > enemy.x && canMove(enemy.x + actorProps[enemy.type][4], enemy.y,
                        boundsBuffer[0], boundsBuffer[1], boundsBuffer[2], boundsBuffer[3], 1)) {
                     enemy.state = 2;
                     enemy.flipped = false;
                     enemy.x += actorProps[enemy.type][4];
                  } else if (player.x + scrollOffset < enemy.x && canMove(enemy.x - actorProps[enemy.type][4], enemy.y,
                        boundsBuffer[0], boundsBuffer[1], boundsBuffer[2], boundsBuffer[3], 0)) {
                     enemy.state = 3;
                     enemy.flipped = true;
                     enemy.x -= actorProps[enemy.type][4];
                  }
               } else {
                  // Patrol ops 0 and 1 face right or left and wait: the timer holds a negative
                  // start value from the path and rises by elapsed until it passes 0, so -2000
                  // waits 2000 ms. Ops 2 and 3 walk to the path distance right or left of home.
                  switch (enemy.path[enemy.pathIndex]) {
                     case 0:
                        enemy.state = 0;
                        enemy.timer += elapsed;
                        enemy.flipped = false;
                        if (enemy.timer > 0) {
                           enemy.timer = enemy.path[enemy.pathIndex + 1];
                           enemy.pathIndex += 2;
                        }
                        break;
                     case 1:
                        enemy.state = 1;
                        enemy.timer += elapsed;
                        enemy.flipped = true;
                        if (enemy.timer > 0) {
                           enemy.timer = enemy.path[enemy.pathIndex + 1];
                           enemy.pathIndex += 2;
                        }
                        break;
                     case 2:
                        enemy.state = 2;
                        enemy.x += actorProps[enemy.type][0];
                        enemy.flipped = false;
                        if (enemy.x >= enemy.homeX + enemy.path[enemy.pathIndex + 1]) {
                           enemy.pathIndex += 2;
                        }
                        break;
                     case 3:
                        enemy.state = 3;
                        enemy.x -= actorProps[enemy.type][0];
                        enemy.flipped = true;
                        if (enemy.x <= enemy.homeX - enemy.path[enemy.pathIndex + 1]) {
                           enemy.pathIndex += 2;
                        }
                        break;
                     default:
                        break;
                  }
                  if (enemy.pathIndex >= enemy.path.length) {
                     enemy.pathIndex = 0;
                  }
                  // Facing right, an enemy sees a player ahead within sight range who is level
                  // with it or lower, within vertical range; facing left it skips the lower-than
                  // test.
                  if (!enemy.flipped && player.x + scrollOffset >= enemy.x
                        && player.x + scrollOffset - enemy.x <= actorProps[enemy.type][5] && player.y >= enemy.y
                        && Math.abs(enemy.y - player.y) <= actorProps[enemy.type][7]) {
                     enemy.chasing = true;
                     enemy.timer = 0;
                  }
                  if (enemy.flipped && player.x + scrollOffset <= enemy.x
                        && enemy.x - player.x - scrollOffset <= actorProps[enemy.type][5]
                        && Math.abs(enemy.y - player.y) <= actorProps[enemy.type][7]) {
                     enemy.chasing = true;
                     enemy.timer = 0;
                  }
               }
               // An enemy that strays beyond sight range from home, or whose vertical gap to the
               // player grows too large (a quarter of the range while he crouches), drops its
               // chase.
               if (Math.abs(enemy.x - enemy.homeX) > actorProps[enemy.type][5] || Math.abs(enemy.y - player.y)
                     > (crouching ? actorProps[enemy.type][7] / 4 : (int) actorProps[enemy.type][7])) {
                  enemy.chasing = false;
                  enemy.attacking = false;
                  enemy.canChase = true;
               }
            } else if (enemy.state < 7) {
               // Dying plays animation 3; at frame 2 it drops its item into its reserved row and
               // is removed (state 7). Type 1 instead goes to state 8, which stays on screen with
               // animation 4.
               enemy.state = 6;
               setAnimation(enemy.spriteId, enemyResourceIds[enemy.type], enemy.state / 2);
               if (enemy.type != 13 && canvas.getFrameIndex(enemy.spriteId) == 2) {
                  // Drop the enemy's item into its reserved slot
                  if (actorProps[enemy.type][8] > -1) {
                     itemTable[itemTable.length - enemies.length + k][3] = 1;
                     itemTable[itemTable.length - enemies.length + k][1] = enemy.x;
                     if (enemy.type == 0) {
                        itemTable[itemTable.length - enemies.length + k][2] = enemy.y;
                     } else {
                        itemTable[itemTable.length - enemies.length + k][2] = (short) (enemy.y - 16);
                     }
                  }
                  if (enemy.type == 1) {
                     enemy.state = 8;
                  } else {
                     enemy.state = 7;
                  }
               }
            }
            if (enemy.state != 7) {
               // Animation number is state/2, so states 0 and 1 use 0, 2 and 3 use 1, 4 and 5 use
               // 2, and 6 uses 3.
               setAnimation(enemy.spriteId, enemyResourceIds[enemy.type], enemy.state / 2);
            }
         }
      }
   }

   /**
    * The view is widened by 16 pixels on the left and top and 32 on the right and bottom.
    */
   private boolean isOnScreen(int x, int y) {
      if (x < viewX - 16) {
         return false;
      }
      if (y < viewY - 16) {
         return false;
      }
      if (x > viewX + viewWidth + 32) {
         return false;
      }
      if (y > viewY + viewHeight + 32) {
         return false;
      }
      return true;
   }

   /**
    * True when the camera has reached where it would sit for this actor, or when the view is
    * pinned at a map edge so it cannot get there.
    */
   private boolean isActorInView(Actor actor) {
      if (viewY != (short) (actor.y - cameraOffsetY) && viewY > 0 && viewY < mapPixelHeight - viewHeight) {
         return false;
      }
      if (viewX != (short) (actor.flipped ? actor.x - viewWidth + cameraOffsetX : actor.x - cameraOffsetX) && viewX > 0
            && viewX < mapPixelWidth - viewWidth) {
         return false;
      }
      return true;
   }

   /**
    * Moves the view toward a target set from the actor, at most panSpeedX and panSpeedY pixels per
    * tick, then clamps it to the map. Facing left puts the actor near the right side: with a view
    * 128 wide, an offset of 42 and x 500, the target is 414 facing left and 458 facing right.
    */
   private void updateCamera(Actor target) {
      lastViewX = viewX;
      lastViewY = viewY;
      if (cameraFollow) {
         // While a climb or stand-up is locked, the horizontal target is held.
         if (!respawnLock) {
            if (target.flipped && worldIndex != 2 && !flyingWorld) {
               targetViewX = (short) (target.x - viewWidth + cameraOffsetX);
            } else {
               targetViewX = (short) (target.x - cameraOffsetX);
            }
         }
         if (dashFlag) {
            targetViewY = viewY;
         } else if (crouching) {
            // Crouching looks 32 pixels lower.
            targetViewY = (short) (target.y - cameraOffsetY + 32);
         } else {
            targetViewY = (short) (target.y - cameraOffsetY);
         }
         if (viewX != targetViewX && viewX < targetViewX) {
            viewX += Math.min(panSpeedX, targetViewX - viewX);
         }
         if (viewX != targetViewX && viewX > targetViewX) {
            viewX -= Math.min(panSpeedX, viewX - targetViewX);
         }
         if (viewY != targetViewY && viewY < targetViewY) {
            viewY += Math.min(panSpeedY, targetViewY - viewY);
         }
         if (viewY != targetViewY && viewY > targetViewY) {
            viewY -= Math.min(panSpeedY, viewY - targetViewY);
         }
      }
      if (viewX < 0) {
         viewX = 0;
      }
      if (viewX + viewWidth > mapPixelWidth) {
         viewX = (short) (mapPixelWidth - viewWidth);
      }
      if (viewY < 0) {
         viewY = 0;
      }
      if (viewY + viewHeight > mapPixelHeight) {
         viewY = (short) (mapPixelHeight - viewHeight);
      }
      // After a respawn, input stays blocked until a camera update leaves the view where it was.
      if (respawning) {
         if (!viewChanged()) {
            needsUpdate = true;
            respawning = false;
            return;
         }
         needsUpdate = false;
         return;
      }
      needsUpdate = true;
   }

   /**
    * Fills the background (a sky in world 0), then draws both layers for every cell in the visible
    * window plus one extra row and column on each side. Cells outside the map are skipped.
    */
   private void drawMap(Graphics graphics, int originX, int originY, int left, int top, int width, int height) {
      short columns = (short) (width / 16 + 2);
      short rows = (short) (height / 16 + 2);
      if (worldIndex == 0) {
         canvas.drawSky(graphics);
      } else {
         graphics.setColor(backgroundColor);
         graphics.fillRect(0, 0, columns * 16, rows * 16);
      }
      int startCol = originX / 16;
      int startRow = originY / 16;
      int offsetX = originX % 16;
      int offsetY = originY % 16;
      for (int col = 0; col < width / 16 + 2; col++) {
         for (int row = 0; row < height / 16 + 2; row++) {
            if (col + startCol >= 0 && col + startCol < mapWidth && row + startRow >= 0 && row + startRow < mapHeight) {
               int drawX = left + col * 16 - offsetX;
               int drawY = top + row * 16 - offsetY;
               byte tile;
               if ((tile = tileMap[col + startCol][row + startRow]) > -1) {
                  GameHost frame;
                  // The tile id's sign picks the frame: a positive id is the frame itself, a
                  // negative id its negation, and -127 frame 0; the positive ids and -127 are the
                  // ones drawn mirrored.
                  if (tileIds[tile] > 0) {
                     frame = canvas.getSprite(tileSetIds[worldIndex], tileIds[tile]);
                  } else if (tileIds[tile] == -127) {
                     frame = canvas.getSprite(tileSetIds[worldIndex], 0);
                  } else {
                     frame = canvas.getSprite(tileSetIds[worldIndex], tileIds[tile] * -1);
                  }
                  // Positive ids (and -127) are drawn mirrored
                  if (tileIds[tile] <= 0 && tileIds[tile] != -127) {
                     // An animated tile draws its sprite object in place of the still frame.
                     if (tileFlags[tile] > 0) {
                        canvas.drawSprite(graphics, canvas.getSpriteArray(tileSetIds[worldIndex]),
                              tileFlags[tile], drawX, drawY, 0);
                     } else {
                        frame.draw(graphics, drawX, drawY, 0);
                     }
                  } else if (tileFlags[tile] > 0) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(tileSetIds[worldIndex]),
                           tileFlags[tile], drawX + 16, drawY, 2);
                  } else {
                     frame.draw(graphics, drawX + 16, drawY, 2);
                  }
               }
               byte tileAlt;
               if ((tileAlt = tileMapAlt[col + startCol][row + startRow]) > -1) {
                  GameHost frame;
                  if (tileIdsAlt[tileAlt] > 0) {
                     frame = canvas.getSprite(tileSetIdsAlt[worldIndex], tileIdsAlt[tileAlt]);
                  } else if (tileIdsAlt[tileAlt] == -127) {
                     frame = canvas.getSprite(tileSetIdsAlt[worldIndex], 0);
                  } else {
                     frame = canvas.getSprite(tileSetIdsAlt[worldIndex], tileIdsAlt[tileAlt] * -1);
                  }
                  if (tileIdsAlt[tileAlt] <= 0 && tileIdsAlt[tileAlt] != -127) {
                     if (tileFlagsAlt[tileAlt] > 0) {
                        canvas.drawSprite(graphics,
                              canvas.getSpriteArray(tileSetIdsAlt[worldIndex]), tileFlagsAlt[tileAlt], drawX,
                              drawY, 0);
                     } else {
                        frame.draw(graphics, drawX, drawY, 0);
                     }
                  } else if (tileFlagsAlt[tileAlt] > 0) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(tileSetIdsAlt[worldIndex]),
                           tileFlagsAlt[tileAlt], drawX + 16, drawY, 2);
                  } else {
                     frame.draw(graphics, drawX + 16, drawY, 2);
                  }
               }
            }
         }
      }
   }

   /**
    * Runs the action of the trigger at index and returns whether anything happened; updatePlayer
    * then cancels the attack. Door and rope triggers move helper slot 4 to the mechanism and give
    * it the camera, and updateDoors and updateRopes start once the camera arrives.
    */
   private boolean updateTrigger(int index) {
      boolean triggered = false;
      switch (triggerTable[index][0]) {
         case 0:
            // Door trigger: works only on a closed door and leaves it opening; world 1 also swaps
            // characters, and trigger 1 in world 5 swaps and queues speech.
            if (doorTable[triggerTable[index][4]][5] == 0) {
               actorSlots[4].x = (short) doorTable[triggerTable[index][4]][1];
               actorSlots[4].y = (short) (doorTable[triggerTable[index][4]][2] + doorTable[triggerTable[index][4]][4] / 2);
               if (worldIndex == 1) {
                  player.visible = true;
                  deathPending = false;
                  spriteTimer = 0;
                  switchPlayer();
               }
               if (worldIndex == 5 && index == 1) {
                  switchPlayer();
                  speechPending = true;
               }
               setActiveActor(4);
               doorTable[triggerTable[index][4]][5] = 1;
               triggerTable[index][3] = 1;
               triggered = true;
               playerVisible = false;
            }
            break;
         case 1:
            // Platform trigger: gives the platform its new path, once.
            if (triggerTable[index][3] == 0) {
               platformPaths[triggerTable[index][4]] = triggerPaths[index];
               triggerTable[index][3] = 1;
               triggered = true;
            }
            break;
         case 2:
            // Rope trigger: starts an untouched rope growing.
            if (ropeTable[triggerTable[index][4]][4] == 0) {
               actorSlots[4].x = ropeTable[triggerTable[index][4]][0];
               actorSlots[4].y = ropeTable[triggerTable[index][4]][1];
               if (worldIndex == 1) {
                  switchPlayer();
               }
               setActiveActor(4);
               ropeTable[triggerTable[index][4]][4] = 1;
               triggerTable[index][3] = 1;
               triggered = true;
               playerVisible = false;
            }
            break;
         case 3:
            // Block switch: the first use (state 0) sets this block to 2 and its partner to 3.
            // Using a block in state 2 moves character 0 next to the partner. Using a block in
            // state 3 shows text, points the helper at its linked block and reopens that block.
            if (triggerTable[index][3] == 0) {
               setAnimation(leftBlockSprite, 2049, 1);
               triggerTable[index][3] = 2;
               triggerTable[triggerTable[index][4]][3] = 3;
               triggered = true;
               break;
            }
            if (triggerTable[index][3] == 2) {
               setAnimation(leftBlockSprite, 2049, 0);
               actorSlots[0].x = (short) (triggerTable[triggerTable[index][4]][1] + 16);
               actorSlots[0].y = (short) (triggerTable[triggerTable[index][4]][2] + 16);
               triggerTable[index][3] = 1;
               playerVisible = false;
               triggered = true;
               break;
            }
            if (triggerTable[index][3] == 3) {
               cutscenePlaying = true;
               if (triggerPaths[index][0] > -1) {
                  triggerTable[triggerPaths[index][0]][3] = 0;
                  actorSlots[4].x = triggerTable[triggerPaths[index][0]][1];
                  actorSlots[4].y = (short) (triggerTable[triggerPaths[index][0]][2] - 16);
               }
               canvas.showText((short) 145, player.x, (short) (player.y + playerBox[1]), (short) 70, (short) 3,
                     (byte) 2);
               setAnimation(playerSpriteId, playerLayerId, actorFrameTable[playerIndex][1]);
               triggerTable[index][3] = 1;
               blockSwapPending = true;
               triggered = true;
               playerVisible = false;
            }
            break;
         case 4:
            // Returning block: swaps characters back and resets both block animations and its
            // partner.
            if (triggerTable[index][3] == 0) {
               switchPlayer();
               setActiveActor(playerIndex);
               setAnimation(leftBlockSprite, 2049, 1);
               setAnimation(rightBlockSprite, 2056, 0);
               triggerTable[triggerTable[index][4]][3] = 2;
               triggerTable[index][3] = 1;
               blockSwapPending = false;
               playerVisible = false;
            }
            break;
         default:
            break;
      }
      return triggered;
   }

   /**
    * World 1: once the camera reaches the helper with character 0 in control, the right block
    * animates; on its frame 3 the helper is parked off the map and control swaps back.
    */
   private void updateBlockSwitch() {
      if (isActorInView(actorSlots[4]) && blockSwapPending && playerIndex == 0) {
         setAnimation(rightBlockSprite, 2056, 1);
         if (canvas.getFrameIndex(rightBlockSprite) == 3) {
            actorSlots[4].x = -1000;
            actorSlots[4].y = -1000;
            switchPlayer();
            setActiveActor(playerIndex);
         }
      }
   }

   /**
    * Tests whether the box placed at (boxX, boxY) overlaps the rectangle. The comparisons are
    * strict, so boxes that only share an edge do not overlap: x 0 to 16 against 16 to 32 gives
    * false.
    */
   private static boolean boxesOverlap(short[] box, int boxX, int boxY, short x, short y, short width, short height) {
      if (x < boxX + box[0] + box[2] && y < boxY + box[1] + box[3] && x + width > boxX + box[0]
            && y + height > boxY + box[1]) {
         return true;
      }
      return false;
   }

   /**
    * Touching a checkpoint activates it, resets every other checkpoint and moves the respawn point
    * 8 pixels below its centre; the message shows for about 500 ms when an inactive one is
    * reached.
    */
   private void updateCheckpoints(int elapsed) {
      if (checkpointShown) {
         checkpointTimer += elapsed;
         if (checkpointTimer > 500) {
            checkpointTimer = 0;
            checkpointShown = false;
         }
      }
      int k = checkpointTable.length;
      while (--k >= 0) {
         if (isOnScreen(checkpointTable[k][0], checkpointTable[k][1])) {
            if (overlapsRect(playerBox, checkpointTable[k][0], checkpointTable[k][1], player.x, player.y)) {
               if (checkpointTable[k][2] == 0) {
                  checkpointShown = true;
               }
               checkpointTable[k][2] = 1;
               setAnimation(checkpointTable[k][3], 12289, 1);
               // Character 0 in world 1 has its own respawn point.
               if (playerIndex != 1 && worldIndex == 1) {
                  checkpointPos[0] = checkpointTable[k][0];
                  checkpointPos[1] = (short) (checkpointTable[k][1] + 8);
               } else {
                  spawnPos[0] = checkpointTable[k][0];
                  spawnPos[1] = (short) (checkpointTable[k][1] + 8);
               }
               int other = checkpointTable.length;
               while (--other >= 0) {
                  if (other != k) {
                     checkpointTable[other][2] = 0;
                     setAnimation(checkpointTable[other][3], 12289, 0);
                  }
               }
            }
            canvas.advanceSprite(checkpointTable[k][3], elapsed);
         }
      }
   }

   /**
    * Grabs a rope when a 4-pixel-wide probe at the player overlaps its 2-pixel line. With the
    * camera on the helper, a growing rope gains 4 pixels a tick until full, then is marked
    * finished and the camera goes back to the player: a 64-pixel rope takes 16 ticks.
    */
   private void updateRopes(int elapsed) {
      byte k = (byte) ropeTable.length;
      while (--k >= 0) {
         if (hasAction((byte) 9) && !climbing && boxesOverlap(new short[]{(short) (ropeTable[k][0] + 8),
               ropeTable[k][1], 2, ropeTable[k][3]}, 0, 0, player.x, (short) (player.y + playerBox[1]), (short) 4,
               playerBox[3])) {
            climbing = true;
            ropeIndex = k;
            ropeHeld = false;
         }
         ropeGrowing = false;
         if (isActorInView(actorSlots[4])) {
            if (ropeTable[k][4] == 1 && ropeTable[k][2] > ropeTable[k][3]) {
               ropeTable[k][3] += 4;
               ropeGrowing = true;
               continue;
            }
            if (ropeTable[k][4] == 1) {
               ropeTable[k][3] = ropeTable[k][2];
               ropeTable[k][4] = 2;
               setActiveActor(playerIndex);
            }
         }
      }
      if (ropeGrowing) {
         setAnimation(ropeSprite, 2054, 1);
      } else {
         setAnimation(ropeSprite, 2054, 0);
      }
      canvas.advanceSprite(ropeSprite, elapsed);
   }

   /**
    * With the camera on the helper, each opening door shrinks by 4 pixels a tick. Kind 0 shrinks
    * from the right, kind 1 from the left, kind 2 from the bottom and kind 3 from the top. When
    * its size reaches zero it is marked open and the camera returns to the player.
    */
   private void updateDoors() {
      int k = doorTable.length;
      while (--k >= 0) {
         if (doorTable[k][5] == 1 && isActorInView(actorSlots[4])) {
            playerVisible = false;
            switch (doorTable[k][0]) {
               case 0:
                  if (doorTable[k][3] > 0) {
                     doorTable[k][3] -= 4;
                     continue;
                  }
                  setActiveActor(playerIndex);
                  doorTable[k][5] = 2;
                  continue;
               case 1:
                  if (doorTable[k][3] > 0) {
                     doorTable[k][1] += 4;
                     doorTable[k][3] -= 4;
                     continue;
                  }
                  setActiveActor(playerIndex);
                  doorTable[k][5] = 2;
                  continue;
               case 2:
                  if (doorTable[k][4] > 0) {
                     doorTable[k][4] -= 4;
                     continue;
                  }
                  setActiveActor(playerIndex);
                  doorTable[k][5] = 2;
                  continue;
               case 3:
                  if (doorTable[k][4] > 0) {
                     doorTable[k][2] += 4;
                     doorTable[k][4] -= 4;
                     continue;
                  }
                  setActiveActor(playerIndex);
                  doorTable[k][5] = 2;
                  continue;
               default:
                  continue;
            }
         }
      }
   }

   /**
    * A player inside a spring's 16 by 16 cell with headroom presses it by y%16. Beyond 8 pixels it
    * launches him at -80, and the frame is depth/5, so 0 to 15 maps to frames 0 to 3.
    */
   private void updateSprings() {
      int k = springTable.length;
      while (--k >= 0) {
         if (player.x >= springTable[k][0] && player.x <= springTable[k][0] + 16 && player.y >= springTable[k][1]
               && player.y <= springTable[k][1] + 16 && canRise) {
            springOffsets[k] = player.y % 16;
            if (springOffsets[k] > 8) {
               verticalSpeed = -80;
            }
         } else {
            springOffsets[k] = 0;
         }
         canvas.setSpriteFrame(springTable[k][2], springOffsets[k] / 5);
      }
   }

   /**
    * Lands a falling player on a platform within half its height and between its left edge and
    * left edge plus width, then moves each platform along its path, carrying the player along.
    * Each op runs until the platform is its distance from home, then the step moves on three
    * entries and wraps at the end.
    */
   private void updatePlatforms() {
      int k = platformPos.length;
      while (--k >= 0) {
         if (!onGround && Math.abs(platformPos[k][1] - player.y) <= platformSize[platformLooks[k]][1] / 2
               && player.x <= platformPos[k][0] + platformSize[platformLooks[k]][0] && player.x >= platformPos[k][0]
               && verticalSpeed >= 0) {
            player.y = platformPos[k][1];
            onPlatform = true;
            platformIndex = (short) k;
            airborne = false;
            gliding = false;
         } else if (platformIndex == k) {
            onPlatform = false;
            platformIndex = -1;
         }
         switch (platformPaths[k][platformStep[k]]) {
            case 0:
               if (platformPos[k][0] > platformHome[k][0] - platformPaths[k][platformStep[k] + 1]) {
                  platformPos[k][0] -= platformPaths[k][platformStep[k] + 2] * gravityScale;
                  if (onPlatform && platformIndex == k && canMoveLeft) {
                     player.x -= platformPaths[k][platformStep[k] + 2] * gravityScale;
                  }
                  break;
               }
               platformStep[k] += 3;
               break;
            case 1:
               if (platformPos[k][0] < platformHome[k][0] + platformPaths[k][platformStep[k] + 1]) {
                  platformPos[k][0] += platformPaths[k][platformStep[k] + 2] * gravityScale;
                  if (onPlatform && platformIndex == k && canMoveRight) {
                     player.x += platformPaths[k][platformStep[k] + 2] * gravityScale;
                  }
                  break;
               }
               platformStep[k] += 3;
               break;
            case 2:
               if (platformPos[k][1] > platformHome[k][1] - platformPaths[k][platformStep[k] + 1]) {
                  platformPos[k][1] -= platformPaths[k][platformStep[k] + 2] * gravityScale;
                  if (onPlatform && platformIndex == k) {
                     player.y -= platformPaths[k][platformStep[k] + 2] * gravityScale;
                  }
                  break;
               }
               platformStep[k] += 3;
               break;
            case 3:
               if (platformPos[k][1] < platformHome[k][1] + platformPaths[k][platformStep[k] + 1]) {
                  platformPos[k][1] += platformPaths[k][platformStep[k] + 2] * gravityScale;
                  if (onPlatform && platformIndex == k && !onGround) {
                     player.y += platformPaths[k][platformStep[k] + 2] * gravityScale;
                  }
                  break;
               }
               platformStep[k] += 3;
               break;
            default:
               break;
         }
         if (platformStep[k] >= platformPaths[k].length - 1) {
            platformStep[k] = 0;
         }
      }
   }

   /**
    * Advances animated tiles, visible actors, on-screen items, the exit, on-screen enemies, block
    * switches and decorations. The step is capped at 99 ms so a slow frame does not skip animation
    * frames.
    */
   private void advanceSprites(int elapsed) {
      int k = tileFlags.length;
      while (--k >= 0) {
         if (tileFlags[k] > 0) {
            canvas.advanceSprite(tileFlags[k], elapsed);
         }
      }
      int alt = tileFlagsAlt.length;
      while (--alt >= 0) {
         if (tileFlagsAlt[alt] > 0) {
            canvas.advanceSprite(tileFlagsAlt[alt], elapsed);
         }
      }
      int cappedElapsed = Math.min(99, elapsed);
      int actor = actorSlots.length;
      while (--actor >= 0) {
         if (actorSlots[actor] != null && actorSlots[actor].visible) {
            canvas.advanceSprite(actorSlots[actor].spriteId, cappedElapsed);
         }
         // The active actor is advanced first in this iteration, so scrollDelta holds the movement
         // of its newest frame.
         if (actor == activeActorIndex) {
            scrollDelta = canvas.moveDelta;
         }
      }
      int item = itemTable.length;
      while (--item >= 0) {
         if (itemTable[item][4] == 1) {
            canvas.advanceSprite(pickupSprites[item], cappedElapsed);
         }
      }
      if (canvas.getSpriteArray(37) != null) {
         canvas.advanceSprite(exitSprite, cappedElapsed);
      }
      int enemy = enemies.length;
      while (--enemy >= 0) {
         if (enemies[enemy].onScreen) {
            canvas.advanceSprite(enemies[enemy].spriteId, cappedElapsed);
         }
      }
      if (canvas.getSpriteArray(44) != null) {
         canvas.advanceSprite(leftBlockSprite, cappedElapsed);
         canvas.advanceSprite(rightBlockSprite, cappedElapsed);
      }
      if (decorations != null) {
         int decoration = decorations.length;
         while (--decoration >= 0) {
            canvas.advanceSprite(decorations[decoration][3], cappedElapsed);
         }
      }
   }

   /**
    * Does one loading step and returns true when loading is finished. Level steps run in order:
    * clear references, load world sprites and collision, read enemy properties and parse the map,
    * load shared sheets, set up tile sheets and animated tiles, then close the resource. Collision
    * comes before the map because item placement in world 2 reads it.
    */
   public final boolean loadStep(int step) {
      switch (loadingMode) {
         case 0:
            switch (step) {
               case 0:
                  canvas.currentSprite = null;
                  keySprite = null;
                  flagSprite = null;
                  hasExit = false;
                  decorations = null;
                  blockSwapPending = false;
                  break;
               case 1:
                  switch (worldIndex) {
                     case 0:
                     case 1:
                     case 4:
                     case 5:
                        canvas.loadSheet(37);
                        canvas.loadSpriteSlot(12290);
                        exitSprite = canvas.allocObject((short) 37, 12290, 0);
                        break;
                     case 2:
                        ghostSet = 0;
                        if (!inCutscene) {
                           canvas.loadSheet(33);
                           canvas.loadSpriteSlot(3074);
                           ghostAltSprite = canvas.allocObject((short) 33, 3074, 0);
                           canvas.loadSheet(32);
                           canvas.loadSpriteSlot(ghostFrames[ghostSet][0]);
                           ghostSprite = canvas.allocObject((short) 32, ghostFrames[ghostSet][0], 0);
                        }
                        loadCollision(11265);
                        break;
                     case 3:
                        ghostSet = 1;
                        canvas.loadSheet(33);
                        canvas.loadSpriteSlot(3074);
                        ghostAltSprite = canvas.allocObject((short) 33, 3074, 0);
                        canvas.loadSheet(35);
                        canvas.loadSpriteSlot(4097);
                        ghostSprite = canvas.allocObject((short) 35, 4097, 0);
                        canvas.loadSheet(36);
                        canvas.loadSpriteSlot(4098);
                        hitSprite = canvas.allocObject((short) 36, 4098, 0);
                        canvas.loadSheet(87);
                        canvas.loadSpriteSlot(4096);
                        powerSprite = canvas.allocObject((short) 87, 4096, 5);
                        loadCollision(11266);
                        break;
                     default:
                        break;
                  }
                  break;
               case 2:
                  if (actorProps == null) {
                     GameScreen.openResource(1031);
                     short count;
                     actorProps = new short[count = GameScreen.readShort()][];
                     for (int i = 0; i < count; i++) {
                        actorProps[i] = new short[actorPropCount];
                        for (int j = 0; j < actorPropCount; j++) {
                           actorProps[i][j] = GameScreen.readShort();
                        }
                     }
                  }
                  loadLevel();
                  break;
               case 3:
                  canvas.loadSheet(60);
                  break;
               case 4:
                  canvas.loadSheet(tileSetIds[worldIndex]);
                  canvas.loadSheet(tileSetIdsAlt[worldIndex]);
                  // Animation numbers read from the map are replaced by sprite object ids; drawMap
                  // and advanceSprites read them that way afterwards.
                  for (int i = 0; i < tileFlags.length; i++) {
                     if (tileFlags[i] > -1) {
                        canvas.loadSpriteSlot(tileSetOffsets[worldIndex]);
                        tileFlags[i] = canvas.allocObject(tileSetIds[worldIndex], tileSetOffsets[worldIndex],
                              tileFlags[i]);
                     }
                  }
                  for (int i = 0; i < tileFlagsAlt.length; i++) {
                     if (tileFlagsAlt[i] > -1) {
                        canvas.loadSpriteSlot(tileSetOffsetsAlt[worldIndex]);
                        tileFlagsAlt[i] = canvas.allocObject(tileSetIdsAlt[worldIndex],
                              tileSetOffsetsAlt[worldIndex], tileFlagsAlt[i]);
                     }
                  }
                  break;
               case 6:
                  if (!inCutscene) {
                     canvas.loadSheet(57);
                  }
                  GameScreen.closeResource(null);
                  return true;
               default:
                  break;
            }
            break;
         case 1:
            switch (step) {
               case 0:
                  // The image is fetched only when none is held and the id differs from the last
                  // one loaded.
                  if (sceneImage == null && sceneImageId != sceneTable[sceneIndex][0] && sceneTable[sceneIndex][0] != -1) {
                     sceneImageId = sceneTable[sceneIndex][0];
                     sceneImage = GameScreen.loadImage(sceneImageId);
                  }
                  break;
               case 1:
                  for (int slot = 0; slot < 2; slot++) {
                     if (sceneTable[sceneIndex][3 + slot * 4] != -1) {
                        canvas.loadSheet(sceneTable[sceneIndex][3 + slot * 4]);
                     }
                  }
                  break;
               case 2:
                  for (int slot = 0; slot < 2; slot++) {
                     if (sceneTable[sceneIndex][3 + slot * 4] != -1) {
                        canvas.loadSpriteSlot(sceneTable[sceneIndex][3 + slot * 4 + 1]);
                     }
                  }
                  break;
               case 3:
                  return true;
               default:
                  break;
            }
            break;
         default:
            break;
      }
      return false;
   }

   /**
    * Sets up the player, camera and world-specific sprites after a level has loaded; it does
    * nothing for scenes. The view starts on the player at once rather than panning there.
    */
   public final void startLevel() {
      if (state == 3) {
         return;
      }
      weapon = 0;
      if (inBonusStage) {
         cameraOffsetY = (short) (viewHeight / 2);
         exitX = -100;
         exitY = -100;
         playerIndex = 0;
         player = actorSlots[playerIndex];
         cameraOffsetX = (short) (viewWidth / 2);
         jumpPower = 16;
         player.x = 64;
         player.y = 16;
         // A fixed seed gives the same 100-coin layout every time. Sweeps of the map repeat until
         // 100 coins are placed, each cell having about a one-in-twenty chance per sweep.
         Random placement = new Random(10L);
         int placed = 0;
         itemTable = new short[100][5];
         pickupSprites = new short[100];
         // Scatter 100 coins over the bonus map
         while (placed < 100) {
            for (int col = 2; col < mapWidth - 2; col++) {
               for (int row = 0; row < mapHeight - 1 && placed < 100; row++) {
                  if (placement.nextInt() % 10 == 5) {
                     itemTable[placed][0] = 0;
                     pickupSprites[placed] = canvas.allocObject((short) 31, 12291,
                           itemAnimIds[itemTable[placed][0]]);
                     itemTable[placed][1] = (short) (col * 16 + 8);
                     itemTable[placed][2] = (short) (row * 16);
                     itemTable[placed][3] = 1;
                     itemTable[placed][4] = 0;
                     pickupTargets[itemTable[placed][0]]++;
                     placed++;
                  }
               }
            }
         }
         setActiveActor(0);
      } else {
         cameraOffsetY = (short) (viewHeight / 2 + 16);
         jumpPower = 30;
         // Each world picks its character slot and camera lead; worlds 2 and 3 also set ridden or
         // flying tuning and ghost sprites.
         switch (worldIndex) {
            case 0:
               playerIndex = 0;
               player = actorSlots[playerIndex];
               cameraOffsetX = (short) (viewWidth / 3);
               break;
            case 1:
               if (inCutscene) {
                  playerIndex = 0;
               } else {
                  playerIndex = 1;
               }
               player = actorSlots[playerIndex];
               cameraOffsetX = (short) (viewWidth / 3);
               checkpointPos[0] = actorSlots[0].x;
               checkpointPos[1] = actorSlots[0].y;
               if (inCutscene) {
                  setActiveActor(0);
               }
               break;
            case 2:
               if (inCutscene) {
                  playerIndex = 0;
                  cameraOffsetX = (short) (viewWidth / 3);
               } else {
                  playerIndex = 3;
                  cameraOffsetX = 16;
               }
               player = actorSlots[playerIndex];
               speedLimit = 44;
               accelRate = 2;
               hSpeed = 0;
               inBonusStage = false;
               ammo = 20;
               weapon = 2;
               if (!inCutscene) {
                  enemyIconId = canvas.allocObject((short) 34, 8192, 8);
                  hoverSprite = canvas.allocObject((short) 32, ghostFrames[ghostSet][0], 20);
                  projectileSprite = canvas.allocObject((short) 32, ghostFrames[ghostSet][0], 21);
                  shotSprite = canvas.allocObject((short) 34, 8192, 10);
               }
               slopeRadius = 10;
               break;
            case 3:
               cameraOffsetX = 16;
               flyingWorld = true;
               baseSpeed = 12;
               playerIndex = 3;
               player = actorSlots[playerIndex];
               weapon = -1;
               slopeRadius = 12;
               for (int i = 0; i < enemies.length; i++) {
                  if (enemies[i].type == 11) {
                     // Type-11 enemies are placed 3 pixels below the ground surface.
                     enemies[i].y = (short) (surfaceY(enemies[i].x) + 3);
                  }
               }
               break;
            case 4:
               flyingWorld = false;
               playerIndex = 0;
               player = actorSlots[playerIndex];
               cameraOffsetX = (short) (viewWidth / 3);
               break;
            case 5:
               playerIndex = 2;
               player = actorSlots[playerIndex];
               cameraOffsetX = (short) (viewWidth / 3);
               break;
            default:
               break;
         }
         doorFrame = canvas.getSprite(tileSetIds[worldIndex], doorFrameIds[worldIndex]);
      }
      if (canvas.getSpriteArray(30) != null) {
         hudSprite = canvas.getSprite(30, 84);
      }
      // The level start becomes the first respawn point.
      spawnPos[0] = actorSlots[playerIndex].x;
      spawnPos[1] = actorSlots[playerIndex].y;
      playerSpriteId = player.spriteId;
      playerLayerId = actorLayerIds[playerIndex];
      setActiveActor(playerIndex);
      viewX = (short) (player.x - cameraOffsetX);
      viewY = (short) (player.y - viewHeight / 2);
   }

   /**
    * Reads 16 depth bytes per tile, so a 512-byte resource describes 32 tiles.
    */
   private void loadCollision(int resource) {
      int size = GameScreen.openResource(resource);
      collisionMap = new byte[size / 16][16];
      for (int i = 0; i < size; i++) {
         collisionMap[i / 16][i % 16] = GameScreen.readByte();
      }
   }

   /**
    * Runs the side effects of entering a state and then sets it. States 4 and 5 leave the switch
    * through its end, which resets the slide and plays sound 1 (skipped in a cutscene outside the
    * bonus stage); every other state skips that through the labelled break.
    */
   private void changeState(byte newState) {
      modeChange:
      {
         switch (newState) {
            case 2:
               canvas.startGameLoading(0);
               break modeChange;
            case 3:
               sceneDrawn = false;
               canvas.startGameLoading(1);
               break modeChange;
            case 4: {
               // The whole cutscene script is read into memory before the interpreter is built on
               // it.
               int size = GameScreen.resourceSize(cutsceneTable[sceneIndex][1]);
               GameScreen.openResource(cutsceneTable[sceneIndex][1]);
               scriptBytes = new byte[size];
               for (int i = 0; i < size; i++) {
                  scriptBytes[i] = GameScreen.readByte();
               }
               activeScript = new CutsceneScript(scriptBytes, scriptBytes.length, this);
               break;
            }
            case 5:
               break;
            case 6:
               scoreScreenReady = false;
               break modeChange;
            case 7:
               textTimer = 0;
               break modeChange;
            case 8:
               canvas.unloadSound();
               break modeChange;
            case 10:
               canvas.unloadSound();
               break modeChange;
            case 11:
               setSavedLevel((byte) 0);
               break modeChange;
            case 13:
               textTimer = 0;
               respawning = true;
               break modeChange;
            default:
               break modeChange;
         }
         canvas.setSlide((byte) 0);
         if (inBonusStage) {
            canvas.playSound(1);
         } else if (!inCutscene) {
            canvas.playSound(1);
         }
      }
      state = newState;
   }

   /**
    * Restarts the sprite only when the animation changes, so calling it on every tick does not
    * reset its frames.
    */
   private static void setAnimation(int spriteId, int bank, int animation) {
      if (canvas.getAnimation(spriteId) != animation) {
         canvas.initSprite(spriteId, bank, animation);
      }
   }

   /**
    * Returns to the script start of the current world with a cleared score, freed sprites and no
    * scene image.
    */
   public final void resetScene() {
      state = 0;
      resetPlayerState();
      releaseResources();
      hasExit = false;
      decorations = null;
      blockSwapPending = false;
      inBonusStage = false;
      flyingWorld = false;
      inCutscene = false;
      score = 0;
      sceneImage = null;
   }

   public static void resetLevel() {
      lives = maxLives;
   }

   public static int getResumeLevel() {
      return worldIndex;
   }

   public static byte getSavedLevel() {
      return savedLevel;
   }

   public static void setSavedLevel(byte value) {
      savedLevel = value;
   }

   /**
    * Switches to a world and clears its script position, level score, bonus flag and item tallies;
    * maxLevel keeps the highest world reached.
    */
   public static void setLevel(byte index) {
      worldIndex = index;
      scriptPos = 0;
      levelScore = 0;
      bonusDone = false;
      for (int i = 0; i < pickupTargets.length; i++) {
         pickupTargets[i] = 0;
         pickupCounts[i] = 0;
         pickupTotals[i] = 0;
      }
      itemsCollected = 0;
      itemsTotal = 0;
      maxLevel = worldIndex > maxLevel ? worldIndex : maxLevel;
   }

   public static void setViewport(int width, int height) {
      viewWidth = width;
      viewHeight = height;
   }

   /**
    * Draws the current state. Play-related states draw the world first and then their overlay
    * text, title and tally screens fill a 128 by 160 screen, and the caption blinks with
    * textTimer.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      switch (state) {
         case 1: {
            graphics.setColor(8654856);
            graphics.fillRect(0, 0, 128, 160);
            canvas.setFont(fontSmall);
            canvas.drawString(graphics,
                  canvas.getString((short) 26) + (worldIndex + 1), 64,
                  80, Graphics.HCENTER | Graphics.TOP);
            int y = 80 + canvas.getFontHeight();
            canvas.drawString(graphics, canvas.getString((short) (27 + worldIndex)), 64, y, Graphics.HCENTER | Graphics.TOP);
            if (textTimer >= 0) {
               canvas.drawString(graphics, caption, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
               return;
            }
            break;
         }
         case 3:
            if (sceneDrawn) {
               graphics.setColor(skyColor);
               graphics.fillRect(0, 0, 128, 160);
               int imageX = 0;
               int imageY = 0;
               if (sceneImage != null) {
                  // Column 1 is a Graphics anchor: 3 centres the image on the screen and 36 puts
                  // its bottom-left at the bottom edge.
                  switch (sceneTable[sceneIndex][1]) {
                     case 3:
                        imageX = 64;
                        imageY = 80;
                        break;
                     case 36:
                        imageY = 160;
                        break;
                     default:
                        break;
                  }
                  if (sceneIndex != 3) {
                     graphics.drawImage(sceneImage, imageX, imageY, sceneTable[sceneIndex][1]);
                  }
               }
               for (int slot = 0; slot < 2; slot++) {
                  int column = 3 + slot * 4;
                  if (sceneTable[sceneIndex][column] != -1) {
                     int spriteX = 0;
                     int spriteY = 160;
                     // The sprite group's last column picks the x position on the bottom edge: 4
                     // gives 0, 8 gives 128, 32 gives 64, 36 gives 16 and 40 gives 112.
                     switch (sceneTable[sceneIndex][column + 3]) {
                        case 4:
                           spriteX = 0;
                           break;
                        case 8:
                           spriteX = 128;
                           break;
                        case 32:
                           spriteX = 64;
                           break;
                        case 36:
                           spriteX = 16;
                           break;
                        case 40:
                           spriteX = 112;
                           break;
                        default:
                           break;
                     }
                     if (sceneIndex == 3) {
                        GameHost frame = canvas.getSprite(68, 17);
                        spriteX += frame.xOffset;
                        spriteY = 160 + frame.yOffset;
                     }
                     canvas.drawSprite(graphics, canvas.getSpriteArray(sceneTable[sceneIndex][column]),
                           slot, spriteX, spriteY, 0);
                  }
                  // Scene 3 draws its image over the sprites instead of under them.
                  if (sceneIndex == 3) {
                     graphics.drawImage(sceneImage, imageX, imageY, sceneTable[sceneIndex][1]);
                  }
               }
               return;
            }
            break;
         case 4:
            paintWorld(graphics);
            return;
         case 5:
            paintWorld(graphics);
            return;
         case 6:
         case 14:
            graphics.setColor(10229768);
            graphics.fillRect(0, 0, 128, 160);
            canvas.setFont(fontMedium);
            if (scoreScreenReady) {
               // The tally block is centred in the space above the soft keys, with a title row,
               // one row per kind revealed so far, and a final percentage row.
               int center = (160 - canvas.softKeyHeight) / 2;
               int lineHeight;
               int spacing = (lineHeight = canvas.getFontHeight()) / 8;
               int rowStep = lineHeight + spacing;
               int top = center - ((scoreOrder.length + 1 + 1) * rowStep >> 1);
               canvas.drawString(graphics, canvas.getString((short) 0), 64, top, Graphics.HCENTER | Graphics.TOP);
               int rowY = top + rowStep;
               int last = scoreIndex < scoreOrder.length ? scoreIndex : scoreOrder.length - 1;
               short columnWidth = scoreColumnWidth;
               // The left edge centres the icon column plus the widths of sample strings shaped
               // like the row text.
               int left = 64 - (columnWidth + canvas.stringWidth(" 00 X ")
                     + canvas.stringWidth("000 = ") + canvas.stringWidth("00000") >> 1);
               for (int row = 0; row <= last; row++) {
                  short value = scoreValues[scoreOrder[row]];
                  int total = scoreCounts[row];
                  short count = pickupTotals[scoreOrder[row]];
                  canvas.drawSprite(graphics, canvas.getSpriteArray(31), pickupSprites[row], left,
                        rowY + lineHeight / 2, 0);
                  statusText = " " + count + " X " + value + " = " + total;
                  canvas.drawString(graphics, statusText, left + scoreColumnWidth + scoreColumnWidth / 2,
                        rowY, Graphics.TOP | Graphics.LEFT);
                  rowY += scoreRowHeight > rowStep ? (int) scoreRowHeight : rowStep;
               }
               if (scoreIndex == scoreOrder.length) {
                  // Shown only once every row has been tallied.
                  int percent = GameCanvas2.scaleBar(itemsCollected, itemsTotal, 100);
                  statusText = canvas.getString((short) 1) + percent + "%";
                  canvas.drawString(graphics, statusText, viewWidth >> 1, rowY, Graphics.HCENTER | Graphics.TOP);
                  return;
               }
            }
            break;
         case 7: {
            paintWorld(graphics);
            statusText = canvas.getString((short) 44);
            int y = viewHeight >> 1;
            canvas.setFont(fontLarge);
            canvas.drawString(graphics, statusText, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            if (textTimer >= 0) {
               y += canvas.getFontHeight();
               canvas.drawString(graphics, caption, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
               return;
            }
            break;
         }
         case 8: {
            paintWorld(graphics);
            statusText = canvas.getString((short) 2);
            int y = viewHeight >> 1;
            canvas.setFont(fontCaption);
            canvas.drawString(graphics, statusText, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += canvas.getFontHeight();
            if (textTimer >= 0) {
               canvas.drawString(graphics, caption, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
               return;
            }
            break;
         }
         case 10: {
            paintWorld(graphics);
            statusText = canvas.getString((short) 113);
            int y = viewHeight >> 1;
            canvas.setFont(fontLabel);
            canvas.drawString(graphics, statusText, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += canvas.getFontHeight();
            if (textTimer >= 0) {
               canvas.drawString(graphics, caption, viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
               return;
            }
            break;
         }
         case 11:
            graphics.setColor(8654856);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            canvas.setFont(fontLarge);
            canvas.drawString(graphics, canvas.getString((short) 54), 64, 80, Graphics.HCENTER | Graphics.TOP);
            return;
         case 13: {
            paintWorld(graphics);
            canvas.setFont(fontLarge);
            int y = viewHeight >> 1;
            statusText = canvas.getString((short) 114);
            // The message is wrapped to the 128-pixel width and drawn one line at a time.
            GameCanvas2.splitRanges = GameCanvas2.splitText(statusText, 128);
            for (int line = 0; line < GameCanvas2.splitRanges.length >> 1; line++) {
               canvas.drawStringRange(graphics, statusText, GameCanvas2.splitRanges[line * 2],
                     GameCanvas2.splitRanges[line * 2 + 1], 64, y, Graphics.HCENTER | Graphics.TOP);
               y += canvas.getFontHeight();
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Draws the world layer by layer: map, items, checkpoints, score popups, ropes, mechanisms or
    * ghost parts, enemies and their shots, player shots, the exit, actors, effects and the bonus
    * timer, then the status bar and checkpoint message. The player is drawn at the screen position
    * that includes the riding lead.
    */
   private void paintWorld(Graphics graphics) {
      screenX = (short) (player.x - viewX + scrollOffset);
      screenY = (short) (player.y - viewY);
      if (redrawAll) {
         graphics.setClip(0, 0, viewWidth, viewHeight);
         drawMap(graphics, viewX, viewY, 0, 0, viewWidth, viewHeight);
         int item = itemTable.length;
         while (--item >= 0) {
            if (itemTable[item][4] == 1) {
               canvas.drawSprite(graphics, canvas.getSpriteArray(31), pickupSprites[item],
                     itemTable[item][1] - viewX, itemTable[item][2] - viewY, 0);
            }
         }
         int checkpoint = checkpointTable.length;
         while (--checkpoint >= 0) {
            if (isOnScreen(checkpointTable[checkpoint][0], checkpointTable[checkpoint][1])) {
               canvas.drawSprite(graphics, canvas.getSpriteArray(41), checkpointTable[checkpoint][3],
                     checkpointTable[checkpoint][0] - viewX, checkpointTable[checkpoint][1] - viewY, 0);
            }
         }
         if (state == 5) {
            for (int i = 0; i < 10; i++) {
               canvas.setFont(fontTiny);
               int halfHeight = canvas.getFontHeight() >> 1;
               if (popupValues[i] != 0) {
                  int x = popupX[i] - viewX;
                  int y = popupY[i] - viewY;
                  statusText = Integer.toString(popupValues[i]);
                  canvas.drawString(graphics, statusText, x, y - halfHeight, Graphics.HCENTER | Graphics.TOP);
               }
            }
         }
         if (ropeTable != null) {
            int rope = ropeTable.length;
            while (--rope >= 0) {
               canvas.drawSprite(graphics, canvas.getSpriteArray(39), ropeSprite,
                     ropeTable[rope][0] - viewX, ropeTable[rope][1] - viewY, 0);
               graphics.setColor(14593313);
               // A rope is its sprite plus a 2-pixel line as long as its current length.
               graphics.fillRect(ropeTable[rope][0] - viewX + 8, ropeTable[rope][1] - viewY, 2,
                     ropeTable[rope][3]);
            }
         }
         switch (worldIndex) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6: {
               int spring = springTable.length;
               while (--spring >= 0) {
                  canvas.drawSprite(graphics, canvas.getSpriteArray(43), springTable[spring][2],
                        springTable[spring][0] - viewX, springTable[spring][1] - viewY, 0);
               }
               int trigger = triggerTable.length;
               while (--trigger >= 0) {
                  switch (triggerTable[trigger][0]) {
                     case 3:
                        canvas.drawSprite(graphics, canvas.getSpriteArray(44), leftBlockSprite,
                              triggerTable[trigger][1] - viewX, triggerTable[trigger][2] - viewY, 0);
                        continue;
                     case 4:
                        if (triggerTable[trigger][3] == 0) {
                           canvas.drawSprite(graphics, canvas.getSpriteArray(45), rightBlockSprite,
                                 triggerTable[trigger][1] - viewX, triggerTable[trigger][2] - viewY, 0);
                           continue;
                        }
                        canvas.getSprite(45, 0).draw(graphics, triggerTable[trigger][1] - viewX,
                              triggerTable[trigger][2] - viewY, 0);
                        continue;
                     default:
                        if (triggerTable[trigger][3] == 0) {
                           flagSprite.draw(graphics, triggerTable[trigger][1] - viewX, triggerTable[trigger][2] - viewY, 0);
                           continue;
                        }
                        keySprite.draw(graphics, triggerTable[trigger][1] - viewX, triggerTable[trigger][2] - viewY, 0);
                        continue;
                  }
               }
               int platform = platformPos.length;
               while (--platform >= 0) {
                  if (platformLooks[platform] == 0) {
                     platformFrame.draw(graphics, platformPos[platform][0] - viewX, platformPos[platform][1] - viewY, 0);
                     continue;
                  }
                  platformFrameAlt.draw(graphics, platformPos[platform][0] - viewX, platformPos[platform][1] - viewY, 0);
               }
               if (doorFrameIds[worldIndex] > -1) {
                  int door = doorTable.length;
                  while (--door >= 0) {
                     // Each door is clipped to its current rectangle, so shrinking it reveals the
                     // space behind. The tiling runs one tile past the width: a width of 32 draws
                     // at 0, 16 and 32.
                     graphics.setClip(doorTable[door][1] - viewX, doorTable[door][2] - viewY, doorTable[door][3],
                           doorTable[door][4]);
                     for (int dx = 0; dx < doorTable[door][3] + 16; dx += 16) {
                        for (int dy = 0; dy < doorTable[door][4]; dy += 16) {
                           doorFrame.draw(graphics, doorTable[door][1] - viewX + dx, doorTable[door][2] - viewY + dy, 0);
                        }
                     }
                  }
               }
               graphics.setClip(0, 0, viewWidth, viewHeight);
               if (decorations != null) {
                  int decoration = decorations.length;
                  while (--decoration >= 0) {
                     if (isOnScreen(decorations[decoration][0], decorations[decoration][1])) {
                        canvas.drawSprite(graphics, canvas.getSpriteArray(46), decorations[decoration][3],
                              decorations[decoration][0] - viewX, decorations[decoration][1] - viewY, 0);
                     }
                  }
               }
               break;
            }
            case 2:
            case 3:
               if (!inBonusStage && !inCutscene) {
                  int ghostDrawX = ghostX + ghostOffsets[ghostPhase][0];
                  int ghostDrawY = ghostTop + ghostOffsets[ghostPhase][1];
                  if (!flyingWorld) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(ghostFrames[ghostSet][21]),
                           ghostSprite, ghostDrawX - viewX, ghostDrawY - viewY, 0);
                  }
                  canvas.drawSprite(graphics, canvas.getSpriteArray(33), ghostAltSprite,
                        ghostX - viewX, ghostTop - viewY, 0);
                  canvas.drawSprite(graphics, canvas.getSpriteArray(33), ghostAltSprite,
                        slopeX - viewX, slopeY - viewY, 0);
                  if (flyingWorld) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(ghostFrames[ghostSet][21]),
                           ghostSprite, ghostDrawX - viewX, ghostDrawY - viewY, 0);
                  }
                  if (projectile[4] == 1 && !flyingWorld) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(32), projectileSprite,
                           projectile[0] - viewX, projectile[1] - viewY, 0);
                  }
                  if (hitFlash) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(36), hitSprite,
                           hitX - viewX, hitY - viewY, 0);
                  }
                  if (worldIndex == 2 && shooting) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(34), shotSprite, screenX,
                           screenY, 0);
                  }
               }
               break;
            default:
               break;
         }
         int k = enemies.length;
         while (--k >= 0) {
            Actor enemy = enemies[k];
            if (actorProps[enemy.type][10] > 0) {
               graphics.setColor(255, 0, 0);
               for (int i = 0; i < enemy.shots.length; i += 4) {
                  if (enemy.shots[i] == 1) {
                     graphics.fillRect(enemy.shots[i + 2] - viewX, enemy.shots[i + 3] - viewY, 2, 2);
                  }
               }
            }
            if (enemy.onScreen) {
               if (enemy.health <= 0 && enemy.state != 8) {
                  if (enemy.state != 7) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(74 + enemy.type),
                           enemy.spriteId, enemy.x - viewX, enemy.y - viewY, 0);
                  }
                  continue;
               }
               // The mirror flag is used only for enemies that allow mirroring.
               int flags = enemy.flipped && enemy.mirrorable ? 2 : 0;
               canvas.drawSprite(graphics, canvas.getSpriteArray(74 + enemy.type), enemy.spriteId,
                     enemy.x - viewX, enemy.y - viewY, flags);
            }
         }
         for (int i = 0; i < playerShots.length; i += 4) {
            if (playerShots[i] == 1) {
               if (playerShots[i + 1] == 1) {
                  hudSprite.draw(graphics, playerShots[i + 2] - viewX, playerShots[i + 3] - viewY, 0);
               } else {
                  hudSprite.draw(graphics, playerShots[i + 2] - viewX, playerShots[i + 3] - viewY, 2);
               }
            }
         }
         if (canvas.getSpriteArray(37) != null && !levelComplete) {
            canvas.drawString(graphics, canvas.getString((short) 13), exitX - viewX, exitY - viewY - 16, Graphics.HCENTER | Graphics.TOP);
            canvas.drawSprite(graphics, canvas.getSpriteArray(37), exitSprite, exitX - viewX,
                  exitY - viewY, 0);
         }
         if (inCutscene) {
            // In cutscenes actors are drawn by draw order; in play, slot order is used.
            sortActors();
            for (int i = 0; i < sortedActorCount; i++) {
               if (sortedActors[i].visible) {
                  int flags = sortedActors[i].flipped && sortedActors[i].mirrorable ? 2 : 0;
                  canvas.drawSprite(graphics, canvas.getSpriteArray(sortedActors[i].resourceId),
                        sortedActors[i].spriteId, sortedActors[i].x - viewX, sortedActors[i].y - viewY, flags);
               }
            }
         } else if (lives > 0) {
            int actor = actorSlots.length;
            while (--actor >= 0) {
               if (actorSlots[actor] != null && actorSlots[actor].visible) {
                  int flags = actorSlots[actor].flipped && actorSlots[actor].mirrorable ? 2 : 0;
                  // The player is drawn at screenX and screenY; during a ghost grab he is hidden
                  // and the grab sprite takes his place.
                  if (actorSlots[actor].equals(player) && !inCutscene && !enemyAttacking) {
                     canvas.drawSprite(graphics, canvas.getSpriteArray(actorResourceIds[actor]),
                           actorSlots[actor].spriteId, screenX, screenY, flags);
                     continue;
                  }
                  if (actorSlots[actor].equals(player) && !inCutscene) {
                     continue;
                  }
                  canvas.drawSprite(graphics, canvas.getSpriteArray(actorResourceIds[actor]),
                        actorSlots[actor].spriteId, actorSlots[actor].x - viewX, actorSlots[actor].y - viewY, flags);
               }
            }
            if (enemyAttacking) {
               canvas.drawSprite(graphics, canvas.getSpriteArray(32), hoverSprite, screenX, screenY,
                     0);
            } else if (showHover && !inBonusStage) {
               canvas.drawSprite(graphics, canvas.getSpriteArray(34), enemyIconId, screenX, screenY,
                     0);
            }
         }
         if (powerActive) {
            canvas.drawSprite(graphics, canvas.getSpriteArray(87), powerSprite, screenX,
                  screenY, 0);
         }
         if (inBonusStage) {
            // Whole seconds left, rounded down: 17500 ms remaining shows 17.
            int secondsLeft = (30000 - bonusTimer) / 1000;
            canvas.drawString(graphics, Integer.toString(secondsLeft), 5, viewHeight - 5, 48);
         }
      }
      if (!inCutscene) {
         canvas.paintStatusBar(graphics);
      }
      if (checkpointShown) {
         int y = viewHeight >> 1;
         statusText = canvas.getString((short) 147);
         GameCanvas2.splitRanges = GameCanvas2.splitText(statusText, 128);
         for (int line = 0; line < GameCanvas2.splitRanges.length >> 1; line++) {
            canvas.drawStringRange(graphics, statusText, GameCanvas2.splitRanges[line * 2],
                  GameCanvas2.splitRanges[line * 2 + 1], 64, y, Graphics.HCENTER | Graphics.TOP);
            y += canvas.getFontHeight();
         }
      }
   }

   /**
    * Turns this tick's keys into movement flags and an action code, only in play state. Diagonals
    * start a directional jump; fire first dismisses speech and otherwise starts an attack unless
    * the player is running outside world 2.
    */
   private void readInputs() {
      switch (state) {
         case 5:
            activeAction = -1;
            if (canvas.isFireReleased()) {
               actionQueued = true;
            }
            // Direction keys are ignored during speech and, with the melee weapon, during an
            // attack.
            if (!cutscenePlaying && (!actionPending || weapon != 0)) {
               if (!canvas.isUpLeftPressed() && (!canvas.isLeftPressed() || !canvas.isUpPressed())) {
                  if (canvas.isUpRightPressed() || canvas.isRightPressed() && canvas.isUpPressed()) {
                     activeAction = 3;
                     player.flipped = false;
                     jumpPressed = true;
                     jumpHeld = true;
                  }
               } else {
                  activeAction = 1;
                  player.flipped = true;
                  jumpPressed = true;
                  jumpHeld = true;
               }
               if (canvas.isLeftPressed() && !speechPending) {
                  activeAction = 4;
                  if (!canvas.isRightPressed()) {
                     player.flipped = true;
                  }
                  moving = true;
               } else if (canvas.isRightPressed() && !speechPending) {
                  activeAction = 6;
                  player.flipped = false;
                  moving = true;
               }
            }
            if (playerVisible) {
               if (canvas.isUpPressed()) {
                  activeAction = 2;
                  jumpHeld = true;
                  if (flyingWorld) {
                     downHeld = false;
                  }
               } else if (canvas.isDownPressed()) {
                  activeAction = 8;
                  if (!crouching) {
                     downHeld = true;
                  }
                  if (flyingWorld) {
                     jumpHeld = false;
                  }
               }
            }
            if (canvas.isFirePressedHeld()) {
               if (cutscenePlaying) {
                  cutscenePlaying = false;
                  if (worldIndex == 1) {
                     setActiveActor(4);
                     return;
                  }
                  setActiveActor(playerIndex);
                  return;
               }
               activeAction = 5;
               if (moving && worldIndex != 2) {
                  break;
               }
               actionPending = true;
               return;
            }
            // The weapon switch is read only on ticks where fire has not returned first.
            if (canvas.isSwitchPressed()) {
               switchWeapon();
            }
            break;
         default:
            break;
      }
   }

   /**
    * Clears the per-tick input flags after each play update so held keys are read fresh on the
    * next tick.
    */
   private void clearInputs() {
      moving = false;
      jumpHeld = false;
      downHeld = false;
      actionQueued = false;
   }

   /**
    * Each time more than 300 ms have built up, every label rises 1 pixel and counts down, so a
    * label lasts about nine seconds.
    */
   private void updatePopups(int elapsed) {
      popupClock += elapsed;
      if (popupClock > 300) {
         popupClock = 0;
         for (int i = 0; i < 10; i++) {
            if (popupValues[i] != 0) {
               popupTimers[i]--;
               if (popupTimers[i] == 0) {
                  popupValues[i] = 0;
               } else {
                  popupY[i]--;
               }
            }
         }
      }
   }

   /**
    * Takes the first free slot, and drops the label when all ten are in use; a value of 0 cannot
    * be shown, because 0 marks a free slot.
    */
   private void addPopup(short value, short x, short y) {
      for (int i = 0; i < 10; i++) {
         if (popupValues[i] == 0) {
            popupValues[i] = value;
            popupX[i] = x;
            popupY[i] = y;
            popupTimers[i] = 30;
            return;
         }
      }
   }

   /**
    * Collects the non-null actor slots into a new array and selection-sorts them by descending
    * draw order, so higher values are drawn first and end up behind.
    */
   private void sortActors() {
      sortedActors = new Actor[actorSlots.length];
      sortedActorCount = 0;
      for (int i = 0; i < actorSlots.length; i++) {
         if (actorSlots[i] != null) {
            sortedActors[sortedActorCount++] = actorSlots[i];
         }
      }
      for (int i = 0; i < sortedActorCount; i++) {
         int max = i;
         for (int j = i + 1; j < sortedActorCount; j++) {
            if (sortedActors[j].drawOrder > sortedActors[max].drawOrder) {
               max = j;
            }
         }
         Actor swap = sortedActors[max];
         sortedActors[max] = sortedActors[i];
         sortedActors[i] = swap;
      }
   }

   /**
    * Frees cached sheets and sprite objects and drops every frame reference taken from them, so
    * nothing points at released sprites.
    */
   private void releaseResources() {
      canvas.clearSheetCache();
      canvas.resetObjects();
      keySprite = null;
      flagSprite = null;
      platformFrame = null;
      platformFrameAlt = null;
      hudSprite = null;
      doorFrame = null;
      canvas.currentSprite = null;
   }

   /**
    * Runs from 0 up past 400 and then jumps to -400. With 40 ms ticks the caption shows for about
    * 440 ms and hides for about 400.
    */
   private static void updateTextTimer(int elapsed) {
      textTimer += elapsed;
      if (textTimer > 400) {
         textTimer = -400;
      }
   }
}
