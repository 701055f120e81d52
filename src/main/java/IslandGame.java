/*
 * Runs a tile-based side-scrolling platform game on a full-screen canvas: a thread of its own
 * drives a fixed-rate loop, and paint draws whatever the shared gameState selects. run handles key
 * input, advances the current state (intro, menu, loading, play, ending, game over) and requests a
 * repaint about every 90 ms, while keyPressed and keyReleased only record keys and flags for the
 * next pass. A level is described by parallel tables indexed by currentLevel - 1. loadMap fills
 * tileMap with background tiles and collisionMap with object and fruit images, and the values
 * listed in solidTiles also decide what blocks the player. Enemies and pickups are rows in
 * levelObjects, player shots are rows in bullets, and the highest unlocked level is kept as one
 * byte in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


public final class IslandGame extends FullCanvas implements Runnable {
    /**
     * Highest level the continue screen offers. loadProgress reads it and updateGame raises it; 0
     * means nothing is saved, and the continue screen then shows its empty label.
     */
    byte unlockedLevel = 0;
    /**
     * Level shown and chosen on the continue screen (menuScreen 6). handleInput keeps it within
     * 1..unlockedLevel, and paint indexes chapterNames with selectedLevel - 1, so it must not be 0
     * while unlockedLevel is above 0.
     */
    byte selectedLevel = 0;

    int helpScroll = 0;
    /**
     * Counts each blink test in drawWrappedText. The scroll arrows are drawn only while it is
     * even, so they flash on alternate paints.
     */
    int blinkCounter = 0;
    /**
     * One-based page of the about text shown by drawWrappedText. handleInput clamps it between 1
     * and pageCount and puts it back to 1 on leaving.
     */
    int scrollLine = 1;
    /**
     * Number of pages of about text, recomputed by countPages on every paint of that screen.
     */
    int pageCount;
    int currentPage = 1;
    Image confIcon;
    Image pauseIcon;

    /**
     * ARGB colour of the black overlay drawn by fadeIn. Each reset to opaque 0xff000000 makes the
     * next 15 paints lower its alpha by 0x11 until it reaches 0.
     */
    int fadeAlpha = 0xff000000;

    /**
     * Alpha of the game-over fade. fadeOut raises it by 0x11000000 per paint, so from 0 it reaches
     * 0xff000000 after 15 paints (15 × 0x11 = 0xff), which is the exact value run waits for before
     * returning to the menu.
     */
    int fadeOutAlpha = 0;

    /**
     * Scroll offset of the ending credits, counted in passes. paint shifts the text up by twice
     * this value, and run returns to the menu once it exceeds 150.
     */
    short endingScroll = 0;

    /**
     * Step of the intro animation. drawIntro advances it once per paint and sets it back to 0 at
     * step 69.
     */
    byte introStep;
    Image introImage;

    /**
     * Passes of play since the level was entered. enterLevel sets it to -1 so that the first
     * tickTimers makes it 0. Its remainders drive animation parity, enemy timing and the health
     * drain.
     */
    private int frameCount;
    final byte stateError = 99;
    String errorMessage;

    String errorDetail;
    byte errorCode;
    GameMIDlet midlet;

    private Thread gameThread;
    public int inputTick = 0;
    private boolean stopped = false;
    /** An exception from paint, which run throws on its next pass to show the error screen. */
    private volatile Exception paintError;
    private final int screenWidth = getWidth();
    private final int screenHeight = getHeight();
    private final int frameDelay = 90;
    DirectGraphics directGraphics;
    Random random = new Random();

    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set by keyPressed and cleared at the end of each run pass. A press released before the next
     * pass therefore still reaches handleInput once.
     */
    private boolean inputPending = false;
    /**
     * Stays true only until the end of the first handleInput after a press. Menu moves, pause,
     * selection and shooting test it, so they happen once per press, while movement keys repeat
     * for as long as keyHeld stays true.
     */
    private boolean keyEvent = false;
    /**
     * True between a press and its release. While it is set, run calls handleInput on every pass
     * with the last keyCode, which is how a held direction key keeps moving the player.
     */
    private boolean keyHeld;
    /**
     * Last pressed key code. It stays set after the key is released. It is volatile because the
     * error path in run spins on it, waiting for the 0 key.
     */
    private volatile int keyCode;

    /**
     * Selects both what run does on a pass and what paint draws. paint itself changes it from
     * stateStart to stateIntro, and drawIntro changes it to stateInit.
     */
    private byte gameState;
    /**
     * gameState as it was when hideNotify ran; showNotify puts it back.
     */
    private byte savedState;
    /**
     * Set while the canvas is hidden. run parks the state again after any pass that changed it
     * meanwhile.
     */
    private volatile boolean hidden;

    private final byte stateStart = 0;
    private final byte stateInit = 10;
    private final byte stateMenu = 20;
    private final byte stateLoad = 30;
    private final byte statePlay = 40;
    private final byte stateGameOver = 50;
    private final byte stateWait = 60;
    private final byte stateEnd = 70;
    private final byte stateIntro = 80;

    /**
     * Parking value used while hidden. Neither run nor paint has a case for it, so passes only
     * sleep.
     */
    private static final byte statePaused = 111;
    /**
     * Active menu page while gameState is stateMenu: 0 main carousel, 1 about text, 2 help, 3
     * sound switch, 5 in-game pause menu drawn over the level, 6 continue screen.
     */
    int menuScreen;

    private final byte itemNewGame = 0;
    private final byte itemContinue = 1;
    private final byte itemHelp = 2;
    private final byte itemSound = 3;
    private final byte itemAbout = 5;
    private final byte itemExit = 6;

    /**
     * Highlighted row of the pause menu, 0 to 2, wrapping at both ends; the values match the
     * pauseItem constants.
     */
    private byte menuSelection;
    private final byte pauseItemResume = 0;
    private final byte pauseItemHelp = 1;
    private final byte pauseItemExit = 2;

    /**
     * Sub-screens of the pause menu: the help text, and the exit confirmation, whose highlighted
     * choice is exitConfirmYes. While either one is open, the pause menu's own keys are ignored.
     */
    private boolean helpOpen;
    private boolean exitConfirmOpen;

    private boolean exitConfirmYes;
    /**
     * Entry shown on the main carousel, 0 to 5 with wrap-around: 0 starts a game, 1 opens the
     * continue screen, 2 help, 3 sound, 4 about, and 5 stops the loop. paint and handleInput must
     * agree on this numbering.
     */
    private int menuItem;
    private final byte kindNone = 0;
    private final byte kindOne = 1;
    private final byte kindTwo = 2;
    private final byte kindThree = 3;
    private final byte kindFour = 4;
    private final byte kindFive = 5;


    private int menuTick;
    private int blinkTotal;
    /**
     * Set by keyPressed for right or left keys and cleared by paint once drawn, so the matching
     * menu arrow sits one pixel farther out for a single frame.
     */
    boolean rightArrowPressed;
    boolean leftArrowPressed;
    Image coverImage;
    Image bannerImage;
    Image noteIcon;
    Image arrowImage;
    private final byte unusedMarker = 3;
    /**
     * Remaining lives, with two roles. A value of 0 means no game is under way, and
     * placePlayerAtStart turns it into 3. A value of exactly 3 then tells loadLevel,
     * loadLevelObjects and loadOrnaments that this is a fresh entry into the level, so they
     * allocate images, map size and decorations. After a death it is below 3, those loads are
     * skipped, and what is already in memory is reused.
     */
    private int lives;
    /**
     * Values stored in facing and in a shot's direction column: 0 for right, 1 for left.
     */
    private final int LEFT = 1;
    private final int RIGHT = 0;
    /**
     * Passes of forward drift left for a standing jump. It is set to 6 when a horizontal key is
     * released or a diagonal jump starts, and counts down only while standing (mode 0). While it
     * is above 0, a jump in mode 3 moves 3 px per pass.
     */
    int releaseTimer;
    /**
     * Player position on the screen, not in the world. Frames are drawn with their bottom-left
     * corner here; adding cameraX and cameraY gives world coordinates.
     */
    int playerX = 16;
    int playerY = 112;
    final int maxHeight = 30;
    int hitLeft;
    int hitRight;
    int hitTop;
    int hitBottom;
    int unusedValue;
    /**
     * One image per pose, cropped from player.png with playerFrameRects and indexed by the pose
     * constants.
     */
    Image[] playerFrames;
    /**
     * Current pose. It indexes playerFrames, playerHitBox and playerFootBox, so all three tables
     * need one row per pose.
     */
    int poseIndex;
    int facing;
    /**
     * Movement mode of the player as the code uses it: 0 standing, 1 walking, 2 squatting, 3
     * jumping, 4 surfing on the water line, 7 dying, 8 falling, 9 jumping from a squat, 10
     * shuffling while squatting. Every level starts in mode 8, so the player drops onto the
     * ground.
     */
    int playerMode;
    final int missionOne = 0;
    final int missionTwo = 1;
    final int missionThree = 2;
    final int missionFour = 3;
    final int missionFive = 4;
    final int missionFiveB = 5;
    final int missionSixB = 6;
    final int missionEight = 7;
    final int missionNine = 8;
    final int missionTen = 9;
    final int missionTen2 = 10;
    final int missionZero = 0;
    final int missionTwoCe = 1;
    final int missionTwoAlt = 2;
    final int missionThreeAlt = 3;
    final int missionFourAlt = 4;
    final int missionFiveAlt = 5;
    final int missionSix = 6;
    final int missionSeven = 7;
    /**
     * Passes a squat lasts. handleInput sets it to 10, and updatePlayer leaves mode 2 once it goes
     * below 0, which is after 11 passes.
     */
    byte squatTimer;
    /**
     * Makes jumps from a squat (mode 9), and falls out of one, carry the player forward 5 px per
     * pass. A landing outside the surfing levels clears it.
     */
    boolean squatLeap;
    byte moveCount;
    /**
     * Exponent and offset of vertical speed: a rising pass moves (1 << riseShift) - riseAccel
     * pixels, a falling pass (1 << fallShift) - fallAccel. From the start values 5 and 4, a jump
     * rises 28, 13, 6, 3 and 2 px (52 in all), then falls 2, 3, 6, 13 and 28 px, faster on each
     * later pass.
     */
    byte fallShift;
    byte fallAccel;
    byte riseShift;
    byte riseAccel;
    byte shotFrames = 6;
    byte spareThree = 3;
    byte spareFour = 4;
    byte spareFifty = 50;
    /**
     * Passes of invulnerability after a hit or a respawn. While invulnTimer is not 0, drawPlayer
     * blinks the player and checkCollisions ignores enemies.
     */
    final byte invulnDuration = 20;
    byte invulnTimer = invulnDuration;
    /**
     * Multiplier for fallEnemy's vertical steps. sweepEnemy sets it to 3 when it launches a
     * falling projectile.
     */
    byte gravity = 1;
    /**
     * Makes updatePlayer show the shooting pose for one pass after a shot.
     */
    boolean shootRequested;
    /**
     * Start position per level, as {playerMode, facing, playerX, playerY}. From level 5 on, the
     * player starts facing left near the right edge. stepLeft on levels 8 and 10, and
     * moveOrnaments on level 10, also read the x column as a boundary.
     */
    private int[][] levelStartData = {
            {8, RIGHT, 24, 50},
            {8, RIGHT, 16, 10},
            {8, RIGHT, 16, 60},
            {8, RIGHT, 20, 50},
            {8, LEFT, screenWidth - 30, 50},
            {8, LEFT, screenWidth - 32, 50},
            {8, LEFT, screenWidth - 32, 50},
            {8, LEFT, screenWidth - 32, 10},
            {8, LEFT, screenWidth - 40, 50},
            {8, LEFT, screenWidth - 56, 50},
    };
    /**
     * Per pose, the player's box relative to the drawn position, as {top, bottom, left, right}:
     * top and bottom are added to playerY, left and right to playerX. isFree and isFalling trim
     * the bottom by different amounts.
     */
    byte[][] playerHitBox = {
            {-24, -2, 6, 16},
            {-24, -2, 6, 16},
            {-19, -2, 6, 16},
            {-26, -2, 6, 16},
            {-26, -2, 10, 20},
            {-26, -2, 10, 20},
            {-26, 0, 3, 18},
            {-19, -2, 6, 16}
    };
    /**
     * Per pose, the box used for picking up fruit, in the same {top, bottom, left, right} layout
     * as playerHitBox.
     */
    byte[][] playerFootBox = {
            {-19, 7, 7, 14},
            {-19, 7, 7, 14},
            {-19, 7, 7, 14},
            {-19, 7, 7, 14},
            {-26, 7, 7, 14},
            {-26, 7, 7, 14},
            {-19, 7, 7, 14},
            {-19, 7, 7, 14}
    };
    /**
     * Background tile image for each cell, indexed [column][row]; -1 means no tile. It is only
     * drawn and is never tested for collision.
     */
    int[][] tileMap;
    /**
     * Object layer for each cell, indexed [column][row]. A value of 0 or more indexes
     * objectImages, -1 is empty, and on level 3 values below -1 count down to a fruit respawn.
     * solidTiles decides whether a value blocks, and fruitRange whether it is fruit. Because the
     * field is static, all instances share it.
     */
    static int[][] collisionMap;
    int mapWidth;
    int mapHeight;
    int cameraX;
    int cameraY;
    int spareX;
    int spareY;
    int spareValue;
    int spareCount;

    int firstTileX;
    int firstTileY;
    int lastTileX;
    int lastTileY;
    byte solidMargin;
    byte tileWidth = 16;
    byte tileHeight = 16;
    /**
     * Per level, the collisionMap values that block movement and hold the player up. Every other
     * value, -1 included, is passable.
     */
    byte[][] solidTiles = {
            {0, 1},
            {0, 1, 2},
            {0, 1, 2},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2, 3},
            {0, 1, 2},
            {0, 1, 2},
            {0, 1, 2},
            {0, 1}
    };
    /**
     * Per level, {map width in tiles, map height in tiles, tile image count, object image count,
     * starting cameraX, starting cameraY}. Level 1 is 80 × 8 tiles, or 1280 × 128 px. The bounds
     * checks in isFree, isFalling and collectFruit read the first two columns.
     */
    private int[][] levelSetup = {
            {80, 8, 0, 8, 0, 0},
            {80, 8, 4, 13, 0, 0},
            {16, 40, 39, 9, 0, 512},
            {24, 32, 19, 14, 0, 384},
            {8, 8, 19, 14, 0, 0},
            {40, 16, 19, 14, 512, 0},
            {32, 16, 39, 9, 384, 0},
            {80, 8, 4, 13, 1152, 0},
            {8, 8, 4, 13, 0, 0},
            {80, 8, 0, 8, 1152, 0}
    };

    /**
     * Per level, the inclusive range of collisionMap values that count as fruit. Each span holds
     * six values, matching the six fruitRects that loadMissionImages places at the end of
     * objectImages. Level 1 has 8 object images, so its fruits are 2 to 7.
     */
    private byte[][] fruitRange = {
            {2, 7},
            {7, 12},
            {3, 8},
            {8, 13},
            {8, 13},
            {8, 13},
            {3, 8},
            {7, 12},
            {7, 12},
            {2, 7}
    };
    /**
     * Bullet slot the next shot press uses. It advances on every press and wraps to 0 after the
     * last slot.
     */
    private int shotIndex;
    /**
     * Three shot slots, each {image, screen x, screen y, world left, world right, world top, world
     * bottom, active flag, rotation step 1 to 4, direction, rise exponent, fall exponent}. The
     * world box is rebuilt after every move.
     */
    int[][] bullets = {
       {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
       {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
       {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, }
        };
    Image[] bulletImages = new Image[2];

    /**
     * Set by touching a type 10 pickup. While it is set, shots use the second, larger image with a
     * 24 px box and take 2 instead of 1 from a boss. It is cleared on death and when a game
     * starts.
     */
    private boolean bananaHit = false;
    /**
     * Enemy, pickup and projectile rows for the current level, in the layout described at
     * loadLevelObjects. It is null between levels and on levels without objects.
     */
    private int[][] levelObjects;
    final byte poseStand = 0;
    final byte poseWalk = 1;
    final byte poseSquat = 2;
    final byte poseShoot = 3;
    final byte poseSurf1 = 4;
    final byte poseSurf2 = 5;
    final byte poseCry = 6;
    final byte poseSquat2 = 7;
    /**
     * Per enemy type, the frames of its animation as indices into enemyRects. Code that steps [11]
     * assumes it stays below the length of its row.
     */
    private byte[][] frameSequences = {
            {6, 7},
            {2, 3},
            {0, 1},
            {4, 5},
            {8, 9, 10},
            {11, 12, 13, 14, 15},
            {16, 17, 18, 19, 20},
            {22, 23, 24},
            {25, 26, 27, 15},
            {28},
            {29},
            {30}
    };

    /**
     * Per level, the object types whose sprites are loaded, in the order of the enemySprites rows.
     * drawEntity finds a type's row by searching this list and falls back to row 0 when the type
     * is absent.
     */
    private byte[][] levelEnemyTypes = {
            {0},
            {2, 3, 4, 1, 11},
            {7, 3, 1, 2},
            {8, 3, 1, 4, 7, 10},
            {5},
            {7, 3, 0, 4},
            {4, 7, 3, 2, 1, 10},
            {2, 3, 4, 1, 11, 10},
            {6, 9, 11},
            {}
    };
    /**
     * For each entry of the level's levelEnemyTypes, the cropped frames of that type, in
     * frameSequences order.
     */
    private Image[][] enemySprites;
    /**
     * Boss timing shared by rushEnemy, sweepEnemy and moveOrnaments. While phaseTimer is above 0
     * the boss pauses. phaseStep counts the edges the boss has reached, and its remainder by 3
     * chooses the next run speed or attack.
     */
    byte phaseTimer;
    byte phaseStep;
    /**
     * Boss health, drawn as one pixel of the red bar at the top right per point. loadLevelObjects
     * sets 30 for level 5 and 40 for level 9, and the boss dies when a hit brings the value to 0.
     */
    private byte bossHealth;
    /**
     * Level being played, 1 to 10. Tables are indexed with currentLevel - 1.
     */
    private byte currentLevel = 1;
    /**
     * Set by checkGoal. From then on input is ignored, updateGame plays the exit movement and
     * saves progress, and drawLevel shows the clear banner.
     */
    private boolean levelComplete;
    /**
     * Set once the player has left the screen after completing the level. run then frees the level
     * and loads the next one, and drawLevel shows a plain blue screen meanwhile.
     */
    private boolean levelExit;
    private int lastSize = 20;
    /**
     * Shown on the loading and continue screens, indexed by level - 1.
     */
    String[] chapterNames = {"\u6d77\u5578\u88ad\u6765", "\u79bb\u5f00\u9669\u6ee9", "\u9003\u5f80\u9ad8\u5c71", "\u53d1\u73b0\u53e4\u5821", "\u53e4\u5821\u6076\u6218", "\u9003\u51fa\u9669\u5883", "\u9ad8\u5c71\u7f8e\u666f", "\u91cd\u8fd4\u6c99\u6ee9", "\u7bee\u7403\u660e\u661f", "\u8e0f\u6d6a\u800c\u53bb",};
    String[] chapterTitles = {"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173", "\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173"};
    private boolean dropping;
    /**
     * Decoration images and their positions, as parallel arrays whose layout differs per level as
     * set in loadOrnaments. drawLevel and moveOrnaments address entries by index, so those three
     * methods must agree.
     */
    private Image[] ornamentImages;
    private int[][] ornamentPositions;
    Image timeBarIcon;
    /**
     * Full health. drawLevel draws the lost part, maxHealth - healthBar, as a white bar ending at
     * x 32: with 20 health left, a 6 px bar covers x 26 to 32.
     */
    private final byte maxHealth = 26;
    /**
     * Current health. tickTimers drains it over time, hits reduce it, and fruit raises it by 5. At
     * 0, checkCollisions starts the dying sequence.
     */
    byte healthBar = maxHealth;
    /**
     * Set once the main menu has run. The carousel ignores keys until then.
     */
    private boolean introReady;
    /**
     * Loading-screen progress: levelLoaded once enterLevel has run, loadStep counting the passes
     * after that, loadDone once drawLoadingBar finds the bar full.
     */
    private boolean levelLoaded;
    private boolean loadDone;
    private byte loadStep;
    private Sound soundBgm;
    private Sound soundShot;
    private Sound soundHit;
    private byte[] soundData = {2, 74, 58, 64, 4, 0, 7, 28, -126, -24, 0};
    /**
     * Toggled on the sound screen. When it is false, the shot sound is not played.
     */
    private boolean soundEnabled = true;

    /**
     * Source rectangles {x, y, width, height} in player.png, one per pose, in pose-constant order.
     */
    int[][] playerFrameRects = {
            {0, 0, 21, 26}, {21, 0, 21, 26}, {61, 0, 19, 22}, {31, 26, 26, 27},
            {57, 22, 35, 30}, {92, 22, 35, 30}, {0, 26, 31, 25}, {42, 0, 19, 22},

    };
    /**
     * Six fruit rectangles in fruits.png. Their count sets how many object images are fruit.
     */
    int[][] fruitRects = {
            {0, 0, 9, 16}, {9, 0, 14, 16}, {23, 0, 16, 16},
            {39, 0, 15, 14}, {54, 0, 15, 15}, {69, 0, 15, 13}
    };
    /**
     * Frame rectangles in enemies.png, referenced by number from frameSequences. Entry 28 is also
     * cropped as a level 9 decoration.
     */
    int[][] enemyRects = {
            {0, 0, 19, 15}, {19, 0, 20, 15}, {39, 0, 16, 12},
            {55, 0, 15, 12}, {70, 0, 16, 16}, {86, 0, 16, 16},
            {102, 0, 16, 14}, {118, 0, 16, 14}, {0, 15, 17, 25},
            {17, 15, 17, 25}, {0, 40, 30, 20}, {34, 15, 37, 30},
            {71, 16, 37, 30}, {108, 15, 37, 30}, {118, 73, 30, 29},
            {72, 101, 19, 15}, {48, 72, 15, 34}, {31, 71, 17, 34},
            {17, 61, 14, 34}, {0, 60, 17, 37}, {29, 106, 35, 14},
            {0, 0, 1, 1},
            {57, 46, 23, 26}, {34, 45, 23, 26}, {64, 73, 30, 28},
            {80, 46, 29, 27}, {109, 45, 31, 28}, {94, 73, 24, 27},
            {134, 0, 10, 10}, {0, 97, 16, 15}, {17, 96, 9, 16},
    };
    /**
     * Non-fruit object rectangles in the mission 2 sheet. There must be one for every object image
     * except the last six, which makes 13 - 6 = 7 for levels 2, 8 and 9.
     */
    int[][] mission2ObjectRects = {
            {0, 0, 16, 8}, {16, 0, 16, 8}, {0, 8, 16, 16},
            {0, 25, 30, 31}, {0, 57, 30, 31}, {16, 8, 16, 7},
            {16, 16, 16, 7}
    };
    /**
     * Non-fruit object rectangles in the mission 4 sheet: 14 - 6 = 8, for levels 4, 5 and 6.
     */
    int[][] mission4ObjectRects = {
            {0, 0, 16, 16}, {16, 4, 16, 12}, {0, 20, 16, 12},
            {16, 16, 16, 16}, {0, 87, 30, 40}, {0, 32, 16, 16},
            {16, 32, 16, 16}, {0, 47, 30, 40}
    };
    /**
     * Rectangles in ornament/1.png that loadOrnaments crops into the per-level decoration slots.
     */
    private int[][] ornamentRectsAll = {
            {66, 46, 31, 28}, {65, 74, 31, 28}, {0, 0, 80, 46}, {0, 46, 66, 51}, {0, 97, 35, 21},
            {35, 97, 20, 12}, {36, 109, 35, 11}, {80, 0, 16, 42}, {76, 104, 11, 15},
    };
    /**
     * Sized from levelSetup by setMapSize and filled by loadMissionImages.
     */
    Image[] tileImages;
    Image[] objectImages;
    int spareInt;


    public IslandGame(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Runs once, after the intro. A saved level preselects entry 1 on the continue screen. Then
     * the shared player and shot images are loaded, and three Sound objects are built from the
     * same tone data at full gain.
     */
    private final void initGame() throws Exception {
        loadProgress();
        if (unlockedLevel > 0) {
            selectedLevel = 1;
        }
        loadCommonImages();
        soundBgm = new Sound(soundData, Sound.FORMAT_TONE);
        soundBgm.setGain(255);

        soundShot = new Sound(soundData, Sound.FORMAT_TONE);
        soundShot.setGain(255);

        soundHit = new Sound(soundData, Sound.FORMAT_TONE);
        soundHit.setGain(255);
    }

    /**
     * Builds one attempt at currentLevel. placePlayerAtStart must come before the loads: it turns
     * lives 0 into 3, and the loads use lives == 3 to decide whether to allocate images and
     * decorations or to keep those from the previous attempt.
     */
    private void enterLevel() throws Exception {
        frameCount = -1;
        healthBar = maxHealth;
        levelComplete = false;
        placePlayerAtStart();
        loadLevel(currentLevel);

        // Deactivates every shot left over from the previous attempt.
        for (byte s = 0; s < bullets.length; s++) {
          bullets[s][7] = 0;
        }

        // Objects are rebuilt on every attempt except a retry of levels 5 and 9. There the boss
        // rows, bossHealth and the phase counters carry over from the failed attempt.
        if (lives == 3) {
            loadLevelObjects();
        } else if (currentLevel != 5 && currentLevel != 9) {
            loadLevelObjects();
        }

        loadOrnaments();
    }

    /**
     * Starts run on a new thread. The loop ends when stopped is set or when an exception reaches
     * its handler.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Drops the thread reference and asks for garbage collection. run keeps looping until stopped
     * is set.
     */
    public final void stopThread() {
        gameThread = null;
        System.gc();
    }

    /**
     * Draws the screen for gameState. Any exception is written on the screen and stored in
     * paintError, so run raises it on its next pass. drawOverlay runs after every paint, with or
     * without an error.
     */
    protected final void paint(Graphics g) {
        try {
            switch (gameState) {
                case stateStart:
                    // The logo is shown once: paint itself moves the state on, and run's
                    // stateStart pass sleeps 2 s after forcing this paint, so the logo stays up
                    // that long.
                    g.drawImage(loadImage("/logo.png"), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    gameState = stateIntro;
                    break;
                case stateMenu:
                    switch (menuScreen) {
                        case 0:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (coverImage != null)
                                  g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x4C170A);
                            // The main menu shows only the label of the current menuItem, at the
                            // bottom centre, with arrows on both sides drawn below it.
                            if (menuItem == 0) {
                                g.drawString("\u5f00\u59cb\u6e38\u620f", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuItem == 4) {
                                g.drawString("\u5173   \u4e8e", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuItem == 2) {
                                g.drawString("\u5e2e   \u52a9", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuItem == 5) {
                                g.drawString("\u9000   \u51fa", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuItem == 3) {
                                g.drawString("\u97f3   \u6548", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else if (menuItem == 1) {
                                g.drawString("\u7ee7   \u7eed", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            // The arrows sit 33 px either side of the centre plus a 3 px gap. The
                            // side just pressed gets a 4 px gap for one frame, and the left arrow
                            // is the right one mirrored.
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            if (rightArrowPressed) {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 4, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 3, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            } else if (leftArrowPressed) {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 3, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 3, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 3, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            rightArrowPressed = false;
                            leftArrowPressed = false;
                            // The fading black overlay is drawn last so that it covers the whole
                            // menu page.
                            fadeIn(g);
                            break;
                        case 1:
                            // Lines of the about page. countPages and drawWrappedText wrap them
                            // and split them into pages.
                            String[] strs = {"\u5e94\u7528\u540d\u79f0\uff1a",
                                    "Sample Publisher-\u5192\u9669\u5c9b2\u5927\u6d77\u5578(\u517110\u5173)"
                                    , "\u7248\u672c:V1.0"
                                    , "\u4ee3\u7406\u53d1\u884c\uff1a", "Sample Publisher",
                                    "\u5185\u5bb9\u63d0\u4f9b\uff1a", "Sample Studio",
                                    "\u5ba2\u670d\u7535\u8bdd:", "800-555-0100",
                                    "\u90ae\u7bb1\uff1a", "support@mail.example"};
                            g.setColor(0xDBC2A0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0x4C170A);
                            // Runs before drawWrappedText on each paint, so pageCount is current
                            // when the scroll arrows are decided. The text area starts at (2, 3)
                            // and wraps before x 125.
                            countPages(strs, 2, 3, 125, 120, smallFont);
                            drawWrappedText(strs, 2, 3, 125, 120, smallFont, g);
                            break;
                        // Help page: key labels at x 2 and their actions at x 62, 18 px per row.
                        // The same lines appear when help is opened from the pause menu.
                        case 2:
                            g.setColor(0xDBC2A0);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x4C170A);
                            g.drawString("5\uff1a", 2, 2, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u653b\u51fb", 62, 2, Graphics.LEFT | Graphics.TOP);
                            g.drawString("6/\u53f3\uff1a  ", 2, 20, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u524d\u8fdb", 62, 20, Graphics.LEFT | Graphics.TOP);
                            g.drawString("4/\u5de6\uff1a", 2, 38, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u540e\u9000", 62, 38, Graphics.LEFT | Graphics.TOP);
                            g.drawString("2/\u4e0a\uff1a", 2, 56, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u8df3", 62, 56, Graphics.LEFT | Graphics.TOP);
                            g.drawString("8/\u4e0b\uff1a  ", 2, 74, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u4e0b\u8e72", 62, 74, Graphics.LEFT | Graphics.TOP);
                            g.drawString("1/3/7/9\uff1a ", 2, 92, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u524d\u8df3", 62, 92, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u8e72+\u524d\u8df3\uff1a", 2, 110, Graphics.LEFT | Graphics.TOP);
                            g.drawString("\u66f4\u8fdc\u66f4\u7075\u6d3b", 62, 110, Graphics.LEFT | Graphics.TOP);
                            break;
                        case 3:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.drawImage(noteIcon, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            g.setColor(0xFFFFFF);
                            g.drawString("\u97f3\u4e50\u5f00\u5173", screenWidth >> 1, (screenHeight / 4), Graphics.TOP | Graphics.HCENTER);
                            if (soundEnabled) {
                                // The chosen option is drawn yellow, twice and 1 px apart, so it
                                // looks bold.
                                g.setColor(0xFFFF00);
                                g.drawString("\u5f00", (screenWidth >> 1) - 50, (screenHeight >> 1) - 6, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u5f00", (screenWidth >> 1) - 50 + 1, (screenHeight >> 1) - 6, Graphics.LEFT | Graphics.TOP);
                                g.setColor(0xFFFFFF);
                                g.drawString("\u5173", (screenWidth >> 1) + 50, (screenHeight >> 1) - 6, Graphics.RIGHT | Graphics.TOP);
                            } else {
                                g.setColor(0xFFFFFF);
                                g.drawString("\u5f00", (screenWidth >> 1) - 50, (screenHeight >> 1) - 6, Graphics.LEFT | Graphics.TOP);
                                g.setColor(0xFFFF00);
                                g.drawString("\u5173", (screenWidth >> 1) + 50, (screenHeight >> 1) - 6, Graphics.RIGHT | Graphics.TOP);
                                g.drawString("\u5173", (screenWidth >> 1) + 50 + 1, (screenHeight >> 1) - 6, Graphics.RIGHT | Graphics.TOP);
                            }
                            break;
                        // Pause menu drawn over the frozen level: a two-pixel frame at (35, 22),
                        // 56 × 58, with three rows at y 27, 45 and 63. The row matching
                        // menuSelection is drawn in bright green.
                        case 5:
                            if (!helpOpen && !exitConfirmOpen) {
                                drawLevel(g);
                                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                g.setColor(0x033204);
                                g.drawRect(35, 22, 56, 58);
                                g.setColor(0x033204);
                                g.drawRect(35 + 1, 22 + 1, 56 - 2, 58 - 2);
                                g.setColor(0x0A7D0D);
                                g.fillRect(35 + 2, 22 + 2, 56 - 3, 58 - 3);

                                if (menuSelection == 0) {
                                    g.setColor(0x7EFD02);
                                    g.drawString("\u56de\u5230\u6e38\u620f", screenWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u5e2e\u52a9", screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.drawString("\u4e3b\u83dc\u5355", screenWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                } else if (menuSelection == 1) {
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u56de\u5230\u6e38\u620f", screenWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0x7EFD02);
                                    g.drawString("\u5e2e\u52a9", screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u4e3b\u83dc\u5355", screenWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                } else if (menuSelection == 2) {
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u56de\u5230\u6e38\u620f", screenWidth >> 1, 27, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u5e2e\u52a9", screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0x7EFD02);
                                    g.drawString("\u4e3b\u83dc\u5355", screenWidth >> 1, 63, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else if (helpOpen) {
                                g.setColor(0xDBC2A0);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                                g.setColor(0x4C170A);
                                g.drawString("5\uff1a", 2, 2, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u653b\u51fb", 62, 2, Graphics.LEFT | Graphics.TOP);
                                g.drawString("6/\u53f3\uff1a  ", 2, 20, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u524d\u8fdb", 62, 20, Graphics.LEFT | Graphics.TOP);
                                g.drawString("4/\u5de6\uff1a", 2, 38, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u540e\u9000", 62, 38, Graphics.LEFT | Graphics.TOP);
                                g.drawString("2/\u4e0a\uff1a", 2, 56, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u8df3", 62, 56, Graphics.LEFT | Graphics.TOP);
                                g.drawString("8/\u4e0b\uff1a  ", 2, 74, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u4e0b\u8e72", 62, 74, Graphics.LEFT | Graphics.TOP);
                                g.drawString("1/3/7/9\uff1a ", 2, 92, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u524d\u8df3", 62, 92, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u8e72+\u524d\u8df3\uff1a", 2, 110, Graphics.LEFT | Graphics.TOP);
                                g.drawString("\u66f4\u8fdc\u66f4\u7075\u6d3b", 62, 110, Graphics.LEFT | Graphics.TOP);
                            } else if (exitConfirmOpen) {
                                drawLevel(g);
                                g.setColor(0x033204);
                                g.drawRect(screenWidth / 3 - 16, screenHeight / 3 - 3, screenWidth / 3 + 32, 18);
                                g.setColor(0x033204);
                                g.drawRect(screenWidth / 3 - 16 + 1, screenHeight / 3 - 3 + 1, screenWidth / 3 + 32 - 2, 18 - 2);
                                g.setColor(0x0A7D0D);
                                g.fillRect(screenWidth / 3 - 16 + 2, screenHeight / 3 - 3 + 2, screenWidth / 3 + 32 - 3, 18 - 3);
                                if (exitConfirmYes) {
                                    g.setColor(0x7EFD02);
                                    g.drawString("\u786e\u5b9a", screenWidth / 3, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u53d6\u6d88", screenWidth * 2 / 3, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                } else {
                                    g.setColor(0xFFFFFF);
                                    g.drawString("\u786e\u5b9a", screenWidth / 3, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                    g.setColor(0x7EFD02);
                                    g.drawString("\u53d6\u6d88", screenWidth * 2 / 3, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            break;
                        case 6:
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            if (coverImage != null)
                                  g.drawImage(coverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            g.setColor(0x4C170A);
                            // selectedLevel is 1-based, so the label is chapterNames[selectedLevel
                            // - 1]. Without a save, a fixed label replaces it.
                            if (unlockedLevel == 0) {
                                g.drawString("\u65e0\u5b58\u6863", screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                g.drawString(chapterNames[selectedLevel - 1], screenWidth >> 1, screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            if (rightArrowPressed) {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 4, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 3, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            } else if (leftArrowPressed) {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 3, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            } else {
                                  g.drawImage(arrowImage, (screenWidth >> 1) + 33 + 3, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
                                  directGraphics.drawImage(arrowImage, (screenWidth >> 1) - 33 - 3, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                            }
                            rightArrowPressed = false;
                            leftArrowPressed = false;
                            fadeIn(g);
                            break;
                    }
                    break;
                case stateLoad:
                    g.setColor(0x021F99);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFFFFFF);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Chapter name and title of the level being loaded, drawn above the progress
                    // bar.
                    g.drawString(chapterNames[currentLevel - 1], screenWidth >> 1, 66, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(chapterTitles[currentLevel - 1], screenWidth >> 1, 49, Graphics.HCENTER | Graphics.TOP);
                    drawLoadingBar(g);
                    break;
                case statePlay:
                    drawLevel(g);
                    break;
                case stateGameOver:
                    fadeOut(g);
                    break;
                case stateEnd:
                    g.setColor(0x021F99);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Moves the credits up 2 px per ending pass, and the translation is undone
                    // after drawing so drawOverlay is not shifted. At pass 150 the offset is 300
                    // px, and the last line, drawn from y 280, starts 20 px above the top edge.
                    g.translate(0, -2 * endingScroll);
                    g.setColor(0xE5F345);
                    g.setFont(smallFont);
                    g.drawString("\u606d\u559c\u60a8", 5, 45, 0);
                    g.drawString("\u5706\u6ee1\u5b8c\u6210\u5192\u9669\u5c9b\u4e4b\u65c5\uff01", 5, 70, 0);
                    g.drawString("\u9e23\u8c22\uff1a", 5, 120, 0);
                    g.drawString("\u5f20\u4e09", 5, 145, 0);
                    g.drawString("\u674e\u56db", 5, 170, 0);
                    g.drawString("\u738b\u4e94", 5, 195, 0);
                    g.drawString("\u611f\u8c22\u60a8\u4f7f\u7528Sample Studio\u4ea7\u54c1", 5, 230, 0);
                    g.drawString("\u66f4\u591a\u6e38\u620f\u53c2\u89c1", 5, 255, 0);
                    g.drawString("www.games.example", 5, 280, 0);
                    g.translate(0, 2 * endingScroll);
                    break;
                case stateIntro:
                    drawIntro(g);
                    break;
                case stateError:
                    // Message and state details set by run's error handler.
                    g.drawString(errorMessage, 2, 40, Graphics.TOP | Graphics.LEFT);
                    g.drawString(errorDetail, 2, 60, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.drawString(e.toString(), 20, 20, Graphics.TOP | Graphics.LEFT);
            g.drawString("Err2= " + errorCode + "state= " + gameState, 20, 40, Graphics.TOP | Graphics.LEFT);
            e.printStackTrace();
            // run throws this on its next pass, which ends the loop on the error screen.
            paintError = e;
        }
        drawOverlay(g);
    }

    /**
     * Draws the play screen, which is also the backdrop of the pause menu. Backgrounds are drawn
     * in screen space; the tile layer and the objects are shifted by minus the camera into world
     * space; the player, shots and status bar return to screen space.
     */
    void drawLevel(Graphics g) throws Exception {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // While levelExit is set, which covers the pass on which the player leaves, only a blue
        // screen is drawn.
        if (!levelExit) {
            g.setColor(0x0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Sky, sun frames and clouds for levels 2, 8 and 9. Ornaments 0 and 1 alternate every
            // two frames because of frameCount % 4 < 2.
            if (currentLevel == 2 || currentLevel == 8 || currentLevel == 9) {
                g.drawImage(ornamentImages[6], ornamentPositions[6][0], ornamentPositions[6][1], 0);

                if (frameCount % 4 < 2) {
                    g.drawImage(ornamentImages[0], ornamentPositions[0][0], ornamentPositions[0][1], 0);
                } else {
                    g.drawImage(ornamentImages[1], ornamentPositions[1][0], ornamentPositions[1][1], 0);
                }
                g.drawImage(ornamentImages[3], ornamentPositions[3][0], ornamentPositions[3][1], 0);
                g.drawImage(ornamentImages[4], ornamentPositions[4][0], ornamentPositions[4][1], 0);
            } else if (currentLevel == 1 || currentLevel == 10) {
                g.drawImage(ornamentImages[6], ornamentPositions[6][0], ornamentPositions[6][1], 0);
                // Ornament 8 is tiled one tile apart across the width. Starting at i = -1 keeps
                // the left edge covered while stepLeft and stepRight shift its x between -16 and
                // 16. On a 128 px screen this draws 10 copies.
                for (byte i = -1; i < (screenWidth / (tileWidth) + 1); i++) {
                    g.drawImage(ornamentImages[8], ornamentPositions[8][0] + (i * (tileWidth)), ornamentPositions[8][1], Graphics.LEFT | Graphics.BOTTOM);
                }

                if (frameCount % 4 < 2) {
                    g.drawImage(ornamentImages[0], ornamentPositions[0][0], ornamentPositions[0][1], 0);
                } else {
                    g.drawImage(ornamentImages[1], ornamentPositions[1][0], ornamentPositions[1][1], 0);
                }
                g.drawImage(ornamentImages[3], ornamentPositions[3][0], ornamentPositions[3][1], 0);
                g.drawImage(ornamentImages[4], ornamentPositions[4][0], ornamentPositions[4][1], 0);
            }
            // Tiles are drawn in world coordinates, and the translation is undone right after.
            g.translate(-cameraX, -cameraY);
            drawTiles(g);

            g.translate(cameraX, cameraY);
            // Level-specific foreground pieces. Several are drawn only with the camera at a map
            // end, in world coordinates; frameCount % 3 - 1 shakes them by -1, 0 or 1 px.
            switch (currentLevel) {
                case 1:
                case 10:

                    // Level 10 uses the level 1 pieces mirrored.
                    if (currentLevel == 1) {
                        if (frameCount % 4 < 2) {
                            g.drawImage(ornamentImages[2], ornamentPositions[2][0], ornamentPositions[2][1], Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            g.drawImage(ornamentImages[5], ornamentPositions[5][0], ornamentPositions[5][1], Graphics.LEFT | Graphics.BOTTOM);
                        }
                    } else if (currentLevel == 10) {
                        if (frameCount % 4 < 2) {
                            directGraphics.drawImage(ornamentImages[2], ornamentPositions[2][0], ornamentPositions[2][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                        } else {
                            directGraphics.drawImage(ornamentImages[5], ornamentPositions[5][0], ornamentPositions[5][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                        }
                    }

                    if (currentLevel == 1) {
                        g.drawImage(ornamentImages[7], ornamentPositions[7][0], ornamentPositions[7][1], Graphics.LEFT | Graphics.BOTTOM);
                    } else if (currentLevel == 10) {
                        directGraphics.drawImage(ornamentImages[7], ornamentPositions[7][0], ornamentPositions[7][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.FLIP_HORIZONTAL);
                    }
                    break;
                case 2:
                case 8:
                case 9:
                    if (currentLevel == 9) {
                        g.drawImage(ornamentImages[7], ornamentPositions[7][0], ornamentPositions[7][1], Graphics.LEFT | Graphics.BOTTOM);
                    } else if (currentLevel == 8 && cameraX == 0) {
                        g.translate(-cameraX, -cameraY);
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(ornamentImages[8], ornamentPositions[8][0] + (frameCount % 3 - 1), ornamentPositions[8][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.ROTATE_270);
                        g.translate(cameraX, cameraY);
                    } else if (currentLevel == 2 && (cameraX == mapWidth * tileWidth - screenWidth)) {

                        g.translate(-cameraX, -cameraY);
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(ornamentImages[8], ornamentPositions[8][0] + (frameCount % 3 - 1), ornamentPositions[8][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.ROTATE_90);
                        g.translate(cameraX, cameraY);
                    }
                    break;
                case 3:
                    if (cameraY == 0) {
                        g.translate(-cameraX, -cameraY);
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(ornamentImages[0], ornamentPositions[0][0], ornamentPositions[0][1] + (frameCount % 3 - 1), Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.ROTATE_180);
                        g.translate(cameraX, cameraY);
                    }
                    break;
                case 4:
                    if (cameraX == 0) {
                        g.translate(-cameraX, -cameraY);
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(ornamentImages[0], ornamentPositions[0][0] + (frameCount % 3 - 1), ornamentPositions[0][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.ROTATE_270);
                        g.translate(cameraX, cameraY);
                    }
                    break;
                case 6:
                    if (cameraX == 0 && cameraY == 4) {
                        g.translate(-cameraX, -cameraY);
                        g.drawImage(ornamentImages[0], ornamentPositions[0][0], ornamentPositions[0][1] + (frameCount % 3 - 1), Graphics.LEFT | Graphics.BOTTOM);
                        g.translate(cameraX, cameraY);
                    }
                    if (cameraX == mapWidth * tileWidth - screenWidth) {
                        g.translate(-cameraX, -cameraY);
                        g.drawImage(ornamentImages[1], ornamentPositions[1][0], ornamentPositions[1][1] + (frameCount % 3 - 1), Graphics.LEFT | Graphics.BOTTOM);
                        g.translate(cameraX, cameraY);
                    }
                    break;
                case 7:
                    if (cameraX == (mapWidth * tileWidth - screenWidth) && cameraY > 41) {
                        g.translate(-cameraX, -cameraY);
                        directGraphics = DirectUtils.getDirectGraphics(g);
                        directGraphics.drawImage(ornamentImages[0], ornamentPositions[0][0] + (frameCount % 3 - 1), ornamentPositions[0][1], Graphics.LEFT | Graphics.BOTTOM, DirectGraphics.ROTATE_90);
                        g.translate(cameraX, cameraY);
                    }
                    break;
                default:
                    break;
            }
            // Only objects whose active flag is set are drawn. activateNearby sets it when they
            // come into view.
            if (levelObjects != null) {
                for (int r = 0; r < levelObjects.length; r++) {
                    if (levelObjects[r][7] == 1) {
                        drawEntity(g, levelObjects[r]);
                    }
                }
            }
            // Boss bar, 3 px high, starting 42 px from the right edge, one pixel wide per health
            // point.
            if (currentLevel == 5) {
                g.setColor(0xff0000);
                g.fillRect((screenWidth - 42), 3, bossHealth, 3);
            } else if (currentLevel == 9) {
                g.setColor(0xff0000);
                g.fillRect((screenWidth - 42), 3, bossHealth, 3);
            }

            drawPlayer(g);
            for (int e = 0; e < bullets.length; e++) {
                if (bullets[e][7] == 1)
                    drawBullet(g, bullets[e]);
            }
            g.drawImage(timeBarIcon, 3, 3, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.fillRect(32 - (maxHealth - healthBar), 5, maxHealth - healthBar, 2);

            g.setColor(0xFF4237);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("x" + lives, 44, 3, Graphics.TOP | Graphics.LEFT);
            // Clear banner, shown while the exit movement plays.
            if (levelComplete) {

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0x021F99);
                g.drawString("\u8fc7\u5173!", screenWidth >> 1, 45, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            g.setColor(0x021F99);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Game loop: input first, then the current state's work, then a sleep so each pass takes at
     * least frameDelay ms; a pass that took 30 ms sleeps 60. Any exception, paint's included,
     * switches to the error screen, waits for the 0 key, then exits.
     */
    public final void run() {
        long tickAtStart = 0L;
        long tickAtEnd = 0L;
        try {
            while (!stopped) {
                // Rethrows an exception caught in paint so that it reaches the error handler
                // below.
                if (paintError != null) {
                    throw paintError;
                }
                tickAtStart = System.currentTimeMillis();
                // Handles a new press, and repeats it on every pass while a key stays held.
                if (keyHeld || inputPending) {
                    handleInput();
                }
                inputPending = false;
                switch (gameState) {
                    // paint moves the state to stateIntro while it draws the logo; the sleep keeps
                    // the logo on screen.
                    case stateStart:
                        repaint();
                        serviceRepaints();
                        Thread.sleep(2000);
                        break;
                    // Loads saved progress, images and sounds, then shows the menu with a full
                    // fade-in.
                    case stateInit:
                        initGame();
                        gameState = stateMenu;
                        fadeAlpha = 0xff000000;
                        break;
                    // Reloads the menu images that starting a game released.
                    case stateMenu:
                        if (menuScreen == 0) {
                            menuTick++;

                            if ((menuTick % 2) == 0) {
                                blinkTotal++;
                            }
                            if (coverImage == null) {
                                coverImage = loadImage("/cover.png");
                            }
                            if (noteIcon == null) {
                                noteIcon = loadImage("/note.png");
                            }
                            if (arrowImage == null) {
                                arrowImage = loadImage("/arrow1.png");
                            }
                        }
                        if (menuScreen == 0) {
                            introReady = true;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    // The first pass paints the loading screen before the blocking enterLevel
                    // runs. After that, each pass grows the bar by one step until drawLoadingBar
                    // sets loadDone.
                    case stateLoad:
                        repaint();
                        serviceRepaints();
                        if (!levelLoaded) {
                            enterLevel();
                            levelLoaded = true;
                        }
                        if (levelLoaded) {
                            loadStep++;
                        }
                        if (loadDone) {
                            gameState = statePlay;
                        }
                        break;
                    case statePlay:
                        updateGame();
                        repaint();
                        serviceRepaints();
                        // After the player leaves a level, resetLevelState frees it and sets lives
                        // to 0, so the next level starts with 3 lives and freshly loaded images.
                        // Past level 10 the ending is shown.
                        if (levelExit) {
                            resetLevelState();
                            currentLevel++;
                            if (currentLevel <= 10) {
                                gameState = stateLoad;
                                levelExit = false;
                                break;
                            }
                            gameState = stateEnd;
                            levelExit = false;
                        }
                        break;
                    case stateGameOver:
                        repaint();
                        serviceRepaints();
                        // Waits until fadeOut has made the screen opaque, then resets both fades
                        // for the menu.
                        if (fadeOutAlpha == 0xff000000) {
                            gameState = stateMenu;
                            menuScreen = 0;
                            menuItem = 0;
                            fadeAlpha = 0xff000000;
                            fadeOutAlpha = 0;
                        }
                        break;
                    case stateWait:
                        repaint();
                        serviceRepaints();
                        break;
                    case stateEnd:
                        repaint();
                        serviceRepaints();
                        // After 150 passes the ending returns to the main menu, with the level set
                        // back to 1.
                        endingScroll++;
                        if (endingScroll > 150) {
                            gameState = stateMenu;
                            menuScreen = 0;
                            menuItem = 0;
                            fadeAlpha = 0xff000000;
                            currentLevel = 1;
                            endingScroll = 0;
                        }
                        break;
                    case stateIntro:
                        repaint();
                        serviceRepaints();
                        break;
                    default:
                        break;
                }
                // A pass that began before hideNotify may have set a new state. This parks it
                // again and saves it for showNotify.
                if (hidden && gameState != statePaused) {
                    hideNotify();
                }
                tickAtEnd = System.currentTimeMillis();

                // Only the rest of the 90 ms frame is slept; a pass that took longer than
                // frameDelay starts the next one at once.
                long timeTaken = tickAtEnd - tickAtStart;
                if (timeTaken < frameDelay) {
                    Thread.sleep(frameDelay - timeTaken);
                }
            }
        } catch (Exception e) {
            // Switches to the error screen, with the exception text and the state and level in
            // which it happened.
            e.printStackTrace();
            errorMessage = e.toString();
            errorDetail = "game_state= " + gameState + ";mission= " + currentLevel + ";Err4=" + errorCode;
            gameState = stateError;
            repaint();
            serviceRepaints();
            // Spins until keyPressed stores KEY_NUM0. keyCode is volatile, so this thread sees the
            // write from the event thread.
            while (keyCode != KEY_NUM0) {
            }
        }
        // Reached both when stopped is set and after the error screen.
        midlet.exit();
    }

    /**
     * Runs on the event thread and only records the key for run. Codes -4 and -3 count as right
     * and left for the menu arrows, like 6 and 4, and code -10 stops the loop.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == -4 || keyCode == KEY_NUM6) {
            rightArrowPressed = true;
        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
            leftArrowPressed = true;
        }
        if (keyCode == -10) {
            stopped = true;
        }
        // keyHeld repeats the key on each pass, inputPending makes sure at least one pass sees it,
        // and keyEvent marks it as new.
        keyHeld = true;
        inputPending = true;
        this.keyCode = keyCode;
        keyEvent = true;
    }

    /**
     * Clears keyHeld on any release. Releasing a horizontal key starts 6 passes of forward drift
     * for a standing jump.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
        if (keyCode == KEY_NUM6 || keyCode == (-4) || keyCode == KEY_NUM4 || keyCode == (-3))
            releaseTimer = 6;
    }

    /**
     * Applies the last key to the current state; only stateMenu and statePlay react. run calls it
     * when a key is new or held.
     */
    final void handleInput() {
        switch (gameState) {
            case stateMenu:
                // Menu keys act only on a fresh press, so holding a key moves the selection once.
                if (keyEvent) {
                    switch (menuScreen) {
                        case 0:
                            if (introReady) {
                                // Left and right step the carousel, wrapping between 0 and 5.
                                if (keyCode == KEY_NUM4 || keyCode == -3) {
                                    if (menuItem == 0) {
                                        menuItem = 5;
                                    } else {
                                        menuItem--;
                                    }
                                } else if (keyCode == KEY_NUM6 || keyCode == -4) {
                                    if (menuItem == 5) {
                                        menuItem = 0;
                                    } else {
                                        menuItem++;
                                    }
                                } else if (keyCode == KEY_STAR || keyCode == KEY_NUM5) {
                                    switch (menuItem) {
                                        // Starts a game at currentLevel and releases the menu
                                        // images, which run reloads when the menu returns.
                                        case 0:
                                            gameState = stateLoad;
                                            coverImage = null;
                                            bannerImage = null;
                                            arrowImage = null;
                                            bananaHit = false;
                                            break;
                                        case 1:
                                            menuScreen = 6;
                                            break;
                                        case 2:
                                            menuScreen = 2;
                                            break;
                                        case 3:
                                            menuScreen = 3;
                                            break;
                                        case 4:
                                            menuScreen = 1;
                                            helpScroll = 0;
                                            break;
                                        case 5:
                                            stopped = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        // About page: # returns to the carousel, and the down and up keys change
                        // the page within 1..pageCount.
                        case 1:
                            if (keyCode == KEY_POUND) {
                                menuScreen = 0;
                                menuItem = 0;
                                scrollLine = 1;
                            } else if (keyCode == KEY_NUM8 || keyCode == -2) {
                                scrollLine++;
                                if (scrollLine > pageCount) {
                                    scrollLine = pageCount;
                                }
                            } else if (keyCode == KEY_NUM2 || keyCode == -1) {
                                scrollLine--;
                                if (scrollLine < 1) {
                                    scrollLine = 1;
                                }
                            }
                            break;
                        case 2:
                            if (keyCode == KEY_POUND) {
                                menuScreen = 0;
                                menuItem = 0;
                            }
                            break;
                        // Sound page: left turns sound on, right turns it off, and * goes back.
                        case 3:
                            if (keyCode == KEY_NUM4 || keyCode == -3) {
                                soundEnabled = true;
                            } else if (keyCode == KEY_NUM6 || keyCode == -4) {
                                soundEnabled = false;
                            } else if (keyCode == KEY_STAR) {
                                menuScreen = 0;
                                menuItem = 0;
                            }
                            break;
                        // Pause menu. gameState is stateMenu here, so run does not update the
                        // level while the menu is open.
                        case 5:
                            if (helpOpen) {
                                if ((keyCode == KEY_POUND || keyCode == KEY_NUM5) && keyEvent) {
                                    helpOpen = false;
                                }
                            } else if (exitConfirmOpen) {
                                if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    exitConfirmYes = true;
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    exitConfirmYes = false;
                                } else if (keyCode == KEY_STAR || keyCode == KEY_NUM5) {
                                    // Confirming the exit frees the level, returns to level 1 and
                                    // shows the main menu with a fade. The break leaves the switch
                                    // on menuScreen.
                                    if (exitConfirmYes) {
                                        menuSelection = pauseItemResume;
                                        exitConfirmOpen = false;
                                        exitConfirmYes = false;
                                        resetLevelState();
                                        currentLevel = 1;
                                        menuScreen = 0;
                                        menuItem = 0;
                                        fadeAlpha = 0xff000000;
                                        break;
                                    } else {
                                        exitConfirmOpen = false;
                                        exitConfirmYes = false;
                                    }
                                }
                            } else {
                                // Up and left move the highlight up, and down and right move it
                                // down, both wrapping over the three rows.
                                if (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == -3) {
                                    if (menuSelection == pauseItemResume) {
                                        menuSelection = pauseItemExit;
                                    } else {
                                        menuSelection--;
                                    }
                                } else if (keyCode == -2 || keyCode == KEY_NUM8 || keyCode == -4) {
                                    if (menuSelection == pauseItemExit) {
                                        menuSelection = pauseItemResume;
                                    } else {
                                        menuSelection++;
                                    }
                                } else if ((keyCode == KEY_STAR || keyCode == KEY_NUM5) && keyEvent) {
                                    switch (menuSelection) {
                                        case pauseItemResume:
                                            // Resuming leaves menuScreen at 5, which is read only
                                            // while gameState is stateMenu.
                                            gameState = statePlay;
                                            break;
                                        case pauseItemHelp:
                                            helpOpen = true;
                                            break;
                                        case pauseItemExit:
                                            exitConfirmOpen = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        case 6:
                            // Continue page: left and right pick a level between 1 and
                            // unlockedLevel, select loads it, and # goes back. Without a save,
                            // only # acts.
                            if (unlockedLevel > 0) {
                                if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    selectedLevel--;
                                    if (selectedLevel < 1) {
                                        selectedLevel = 1;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    selectedLevel++;
                                    if (selectedLevel > unlockedLevel) {
                                        selectedLevel = unlockedLevel;
                                    }
                                } else if (keyCode == KEY_STAR || keyCode == KEY_NUM5) {
                                    if (selectedLevel > 0) {
                                        bananaHit = false;
                                        currentLevel = selectedLevel;
                                        gameState = stateLoad;
                                        coverImage = null;
                                        bannerImage = null;
                                        arrowImage = null;
                                    }
                                }
                            }
                            if (keyCode == KEY_POUND) {
                                menuScreen = 0;
                                menuItem = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case statePlay:
                // Once the level is complete, the player no longer responds to keys;
                // updateAfterEnd drives it instead.
                if (levelComplete) {
                    break;
                }
                switch (keyCode) {
                    // Key code -6 opens the pause menu, on a fresh press only, so a held key does
                    // not reopen it.
                    case -6:
                        if (keyEvent) {
                            gameState = stateMenu;
                            menuScreen = 5;
                        }
                        break;
                    // Right key: if the player faces left it first turns, otherwise it walks. From
                    // a squat it turns or starts the squat shuffle (mode 10). Levels 1 and 10
                    // ignore the key because the player surfs forward on its own.
                    case -4:
                    case KEY_NUM6:
                        if (playerMode == 0 || playerMode == 1) {
                            if (currentLevel != 1 && currentLevel != 10) {
                                if (facing == LEFT) {
                                    facing = RIGHT;
                                } else {
                                    playerMode = 1;
                                }
                            }
                        } else if (playerMode == 2 && currentLevel != 1 && currentLevel != 10) {
                            squatLeap = true;
                            if (facing == LEFT) {
                                facing = RIGHT;
                            } else {
                                playerMode = 10;
                            }
                        }
                        break;
                    // Mirror of the right key, for facing left.
                    case -3:
                    case KEY_NUM4:
                        if (playerMode == 0 || playerMode == 1) {
                            if (currentLevel != 1 && currentLevel != 10) {
                                if (facing == RIGHT) {
                                    facing = LEFT;
                                } else {
                                    playerMode = 1;
                                }
                            }
                        } else if (playerMode == 2 && currentLevel != 1 && currentLevel != 10) {
                            squatLeap = true;
                            if (facing == RIGHT) {
                                facing = LEFT;
                            } else {
                                playerMode = 10;
                            }
                        }
                        break;
                    // Squats from standing for squatTimer passes. Squatting is not available on
                    // the surfing levels.
                    case -2:
                    case KEY_NUM8:
                        if (currentLevel != 1 && currentLevel != 10 && playerMode == 0) {
                            playerMode = 2;
                            squatTimer = 10;
                        }
                        break;
                    // Starts a jump from standing, walking or surfing, or a squat jump from a
                    // squat or a shuffle. Both use the rise values 5 and 4.
                    case -1:
                    case KEY_NUM2:
                        if (playerMode == 0 || playerMode == 4 || playerMode == 1) {
                            playerMode = 3;
                            riseShift = 5;
                            riseAccel = 4;
                        } else if (playerMode == 2 || playerMode == 10) {
                            playerMode = 9;
                            riseShift = 5;
                            riseAccel = 4;
                        }
                        break;
                    case KEY_NUM1:
                    case KEY_NUM3:
                    case KEY_NUM7:
                    case KEY_NUM9:
                        // Diagonal keys jump forward: from a squat by setting squatLeap, from
                        // standing by setting releaseTimer to 6 so the jump drifts 3 px per frame.
                        if (playerMode == 2) {
                            playerMode = 9;
                            riseShift = 5;
                            riseAccel = 4;
                            squatLeap = true;
                        } else if (playerMode == 0) {
                            playerMode = 3;
                            riseShift = 5;
                            riseAccel = 4;
                            releaseTimer = 6;
                        }
                        break;
                    // Shoots on a fresh press unless the player is dying. The sound and the
                    // shooting pose always follow, but a shot is created only if the slot at
                    // shotIndex is free; the index advances either way.
                    case KEY_NUM5:
                        if (keyEvent && playerMode != 7) {
                            if (soundEnabled) {
                                soundShot.play(1);
                            }
                            shootRequested = true;
                            if (bullets[shotIndex][7] == 0) {
                                initProjectile(bullets[shotIndex]);
                                bullets[shotIndex][7] = 1;
                            }
                            if (++shotIndex >= bullets.length) {
                                shotIndex = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Later passes of a held key see keyEvent as false, which stops menu and shot actions from
        // repeating.
        keyEvent = false;
    }

    /**
     * Shared images: the health icon, eight player frames cropped from one sheet in pose order,
     * and the two shot images.
     */
    private void loadCommonImages() throws Exception {
        timeBarIcon = loadImage("/timebar.png");

        String[] playerAnims = {"STANDING", "WALKING", "SQUATING", "SHOTTING", "SURFING1", "SURFING2", "CRYING", "SQUATTING2"};
        playerFrames = new Image[playerAnims.length];
        Image playerImg = loadImage("/player.png");
        for (int i = 0; i < playerFrames.length; i++) {
            playerFrames[i] = cropImage(playerImg, playerFrameRects[i]);
        }
        for (byte s = 0; s < bulletImages.length; s++) {
            bulletImages[s] = loadImage("/bullet/banana" + s + ".png");
        }

    }

    /**
     * Copies rectangle {x, y, width, height} of source into a new image filled with ARGB 0, which
     * is fully transparent, by drawing the source shifted by -x, -y.
     */
    private Image cropImage(Image source, int[] rect) {
        Image out = DirectUtils.createImage(rect[2], rect[3], 0);
        out.getGraphics().drawImage(source, -rect[0], -rect[1], Graphics.TOP | Graphics.LEFT);
        source = null;
        return out;
    }

    /**
     * The same crop with the offsets passed separately. loadMissionImages uses it to cut one 16 ×
     * 16 tile per row from a vertical tile strip, tile f starting at y = 16 × f.
     */
    private Image createSubImage(Image source, int x, int y, byte xWidth, byte xHeight) {
        Image out = DirectUtils.createImage(xWidth, xHeight, 0);
        out.getGraphics().drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        return out;
    }

    /**
     * Reads the resource byte by byte into a 10000-byte buffer and decodes it. Any failure, a
     * missing resource included, is printed and null is returned, so callers may receive null.
     */
    private Image loadImage(String name) {
        Image image = null;
        InputStream in = getClass().getResourceAsStream(name);
        try {
            byte[] buffer = new byte[10000];
            int read = in.read();
            short c = 0;
            while (read != -1) {
                buffer[c++] = (byte) (read);
                read = in.read();
            }
            in.close();
            in = null;
            image = Image.createImage(buffer, 0, buffer.length);
            buffer = null;
        } catch (Exception e) {
            System.out.println("Error,when creating Image: " + name + " " + e);
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Keeps each object's active flag [7] in step with the view: 0 dormant, 1 active, -1 gone for
     * good. A dormant object wakes when its box (x to x + width, y - height to y, in world pixels)
     * overlaps the camera rectangle. An active object that leaves the view goes back to 0 if it is
     * alive, or to -1 if it is dead, so dead objects never return.
     */
    void activateNearby(int[][] objects1) {
        if (objects1 != null) {
            for (int v = 0; v < objects1.length; v++) {
                int[] obj3 = objects1[v];
                if (obj3[7] == 0) {
                    if (((cameraX + screenWidth) >= obj3[1]) && (cameraX <= (obj3[1] + obj3[3]))
                            && (cameraY <= obj3[2]) && ((cameraY + screenHeight) >= (obj3[2] - obj3[4]))) {
                        obj3[7] = 1;
                    }
                } else if (obj3[7] == 1) {
                    if (((cameraX + screenWidth) < obj3[1]) || (cameraX > (obj3[1] + obj3[3]))
                            || (cameraY > obj3[2]) || ((cameraY + screenHeight) < (obj3[2] - obj3[4]))) {
                        if (obj3[8] == 0) {
                            obj3[7] = -1;
                        } else {
                            obj3[7] = 0;
                        }

                    }
                }
            }
        }
    }

    /** Dispatches on the movement kind in obj5[5]; a dead object (obj5[8] == 0) bounces away. */
    void updateEnemy(int[] obj5) {
        switch (obj5[5]) {
            case -1:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    idleEnemy(obj5);
                }
                break;
            case 0:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    walkEnemy(obj5);
                }
                break;
            case 1:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    patrolEnemy(obj5);
                }
                break;
            case 2:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    hoverEnemy(obj5);
                }
                break;
            case 9:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    bounceEnemy(obj5);
                }
                break;
            case 15:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    chaseEnemy(obj5);
                }
                break;
            case 16:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    rushEnemy(obj5);
                }
                break;
            case 17:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    sweepEnemy(obj5);
                }
                break;
            case 18:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    arcEnemy(obj5);
                }
                break;
            case 19:
                if (obj5[8] == 0) {
                    bounceUp(obj5);
                } else {
                    fallEnemy(obj5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind -1, used by pickups, does nothing.
     */
    void idleEnemy(int[] obj1) {
    }

    /**
     * Kind 0. Every second pass it moves 2 px in its direction ([6] is 0 for left), but only if
     * the cell under its leading edge is solid and the cell one tile above is not; otherwise it
     * turns. The frame index toggles between 0 and 1 on every pass.
     */
    void walkEnemy(int[] obj1) {
        if (frameCount % 2 == 0) {
            if (obj1[6] == 0) {
                int groundAhead = mapValueAt(obj1[1] - 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] - 1, obj1[2] - tileHeight);
                if (containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] -= 2;
                } else {
                    obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                }

            } else {
                int groundAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2] - tileHeight);
                if (containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] += 2;
                } else {
                    obj1[6] = 0;
                }
            }
        }
        if (obj1[11] == 1) {
            obj1[11] = 0;
        } else if (obj1[11] == 0) {
            obj1[11] = 1;
        }
    }

    /**
     * Kind 1: the same ground-following walk, but 1 px and one animation frame every sixth pass.
     */
    void patrolEnemy(int[] obj1) {
        if (frameCount % 6 == 0) {
            if (++obj1[11] >= frameSequences[obj1[0]].length) {
                obj1[11] = 0;
            }
            if (obj1[6] == 0) {
                int groundAhead = mapValueAt(obj1[1] - 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] - 1, obj1[2] - tileHeight);
                if (containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] -= 1;
                } else {
                    obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                }

            } else {
                int groundAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2] - tileHeight);
                if (containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] += 1;
                } else {
                    obj1[6] = 0;
                }
            }
        }

    }

    /**
     * Kind 2. It flies 3 px per pass without turning, so it leaves the view and activateNearby
     * parks it. On each pass it rises 5 px with chance 1/8, held at y 100 or less except on level
     * 6; otherwise it drops 5 px with chance 1/5.
     */
    void hoverEnemy(int[] obj1) {
        if (frameCount % 6 == 0) {
            if (++obj1[11] >= frameSequences[obj1[0]].length) {
                obj1[11] = 0;
            }
        }
        if (obj1[6] == 0) {
            obj1[1] -= 3;
        } else if (obj1[6] == DirectGraphics.FLIP_HORIZONTAL) {
            obj1[1] += 3;
        }

        switch (randomInt(8)) {
            case 5:
                obj1[2] -= 5;
                if ((currentLevel != 6) && obj1[2] > 100) {
                    obj1[2] = 100;
                }
                break;
            default:
                switch (randomInt(5)) {
                    case 2:
                        obj1[2] += 5;
                }
        }
    }

    /**
     * Kind 9. During the first 8 passes of every 35 it animates and moves 1 px down until past 95,
     * then up until under 74. Moving up is flagged as ROTATE_180 in [6], which drawEntity uses to
     * draw it upside down.
     */
    void bounceEnemy(int[] obj1) {
        if (frameCount % 35 < 8) {
            if (++obj1[11] >= frameSequences[obj1[0]].length) {
                obj1[11] = 0;
            }
        }
        if (frameCount % 35 >= 0 && frameCount % 35 < 8) {
            if (obj1[6] == 0) {
                obj1[2] += 1;
                if (obj1[2] > 95) {
                    obj1[2] -= 1;
                    obj1[6] = DirectGraphics.ROTATE_180;
                }
            } else if (obj1[6] == DirectGraphics.ROTATE_180) {
                obj1[2] -= 1;
                if (obj1[2] < 74) {
                    obj1[2] += 1;
                    obj1[6] = 0;
                }
            }
        }
    }

    /**
     * Kind 15: the kind 0 walk, which also stops at the map edges. On odd passes, with a chance of
     * about 1 in 20, it shows its second-to-last frame, and the next even pass sets the frame back
     * to 0.
     */
    void chaseEnemy(int[] obj1) {
        if (frameCount % 2 == 0) {
            if (obj1[11] == 0 || obj1[11] == 1) {
                if (obj1[11] == 1) {
                    obj1[11] = 0;
                } else if (obj1[11] == 0) {
                    obj1[11] = 1;
                }
            } else {
                obj1[11] = 0;
            }

            if (obj1[6] == 0) {
                int groundAhead = mapValueAt(obj1[1] - 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] - 1, obj1[2] - tileHeight);
                if (obj1[1] > 0 && containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] -= 2;
                } else {
                    obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                }

            } else {
                int groundAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2]);
                int wallAhead = mapValueAt(obj1[1] + obj1[3] + 1, obj1[2] - tileHeight);
                if (obj1[1] < mapWidth * tileWidth && containsByte(solidTiles[currentLevel - 1], groundAhead) && !containsByte(solidTiles[currentLevel - 1], wallAhead)) {
                    obj1[1] += 2;
                } else {
                    obj1[6] = 0;
                }
            }
        } else {
            if ((random.nextInt()) % 20 == 0) {
                obj1[11] = frameSequences[obj1[0]].length - 2;
            }
        }
    }

    /**
     * Kind 16, the level 5 boss. While phaseTimer is 0 it runs between the screen edges: 3 px
     * every second pass when phaseStep % 3 is 0, otherwise 5 px every pass. Each edge turns it,
     * counts phaseStep and starts a pause of 4 or 6 counts, decremented every second pass. Running
     * frames stay below the sequence length minus 3, so type 5 uses only frames 0 and 1.
     */
    void rushEnemy(int[] obj1) {
        if (phaseTimer == 0) {
            if (phaseStep % 3 == 0) {
                if (frameCount % 2 == 0) {
                    if (++obj1[11] >= frameSequences[obj1[0]].length - 3) {
                        obj1[11] = 0;
                    }
                    if (obj1[6] == 0) {
                        obj1[1] -= 3;
                        if (obj1[1] <= 0) {
                            obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                            phaseStep++;
                            phaseTimer = 4;
                        }
                    } else {
                        if (phaseStep % 3 == 0)
                            obj1[1] += 3;
                        if (obj1[1] + obj1[3] >= screenWidth) {
                            phaseStep++;
                            obj1[6] = 0;
                            phaseTimer = 4;
                        }
                    }
                }
            } else {
                if (++obj1[11] >= frameSequences[obj1[0]].length - 3) {
                    obj1[11] = 0;
                }
                if (obj1[6] == 0) {
                    obj1[1] -= 5;
                    if (obj1[1] <= 0) {
                        obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                        phaseStep++;
                        phaseTimer = 6;
                    }
                } else {
                    obj1[1] += 5;
                    if (obj1[1] + obj1[3] >= screenWidth) {
                        phaseStep++;
                        obj1[6] = 0;
                        phaseTimer = 6;
                    }
                }
            }
        } else {
            if (frameCount % 2 == 0) {
                // Any frame other than 2 or 3 first becomes 3 and is then swapped, so every pause
                // starts on frame 2.
                if (obj1[11] == 3 || obj1[11] == 2) {
                } else {
                    obj1[11] = 3;
                }
                if (obj1[11] == 2) {
                    obj1[11] = 3;
                } else if (obj1[11] == 3) {
                    obj1[11] = 2;
                }
                phaseTimer--;
            }
        }
    }

    /**
     * Kind 17, the level 9 boss. When phaseStep % 3 is 0 it runs 4 px per pass, and an edge only
     * turns it. Otherwise it walks 3 px every second pass, and an edge also starts an 8-count
     * attack. From phaseStep 1, the edges give an arcing throw (step 2), a falling throw (step 3)
     * and then a fast run with no throw, after which the cycle repeats.
     */
    void sweepEnemy(int[] obj1) {
        if (phaseTimer == 0) {
            if (phaseStep % 3 == 0) {
                if (obj1[11] == 0 || obj1[11] == 1) {
                } else {
                    obj1[11] = 1;
                }
                if (obj1[11] == 1) {
                    obj1[11] = 0;
                } else if (obj1[11] == 0) {
                    obj1[11] = 1;
                }
                if (obj1[6] == 0) {
                    obj1[1] -= 4;
                    if (obj1[1] <= 0) {
                        obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                        phaseStep++;
                        obj1[11] = 0;
                    }
                } else {
                    obj1[1] += 4;
                    if (obj1[1] + obj1[3] >= screenWidth) {
                        obj1[6] = 0;
                        phaseStep++;
                        obj1[11] = 0;
                    }
                }
            } else {
                if (frameCount % 2 == 0) {
                    if (obj1[11] == 0 || obj1[11] == 1) {
                    } else {
                        obj1[11] = 0;
                    }
                    if (obj1[11] == 1) {
                        obj1[11] = 0;
                    } else if (obj1[11] == 0) {
                        obj1[11] = 1;
                    }
                    if (obj1[6] == 0) {
                        obj1[1] -= 3;
                        if (obj1[1] <= 0) {
                            obj1[6] = DirectGraphics.FLIP_HORIZONTAL;
                            phaseTimer = 8;
                            phaseStep++;
                            obj1[11] = 0;
                        }
                    } else if (obj1[6] == DirectGraphics.FLIP_HORIZONTAL) {
                        obj1[1] += 3;
                        if (obj1[1] + obj1[3] >= screenWidth) {
                            obj1[6] = 0;
                            phaseTimer = 8;
                            phaseStep++;
                            obj1[11] = 0;
                        }
                    }
                }
            }
        } else {
            // During the attack the boss shows frame 2 and then frame 3. At count 4 it throws: the
            // second level object takes the boss's direction, a movement kind and its counter, and
            // starts 27 px ahead of and 47 px above the boss.
            if (phaseTimer > 6) {
                obj1[11] = 2;
            } else if (phaseTimer > 4) {
                obj1[11] = 3;
            } else if (phaseTimer == 4) {
                // launch the boss's projectile (second level object) from its current position
                levelObjects[1][6] = obj1[6];
                // phaseStep was already increased at the edge, so steps 2, 5, 8 and so on choose
                // the arc, and steps 3, 6, 9 and so on the falling throw with triple gravity.
                if ((phaseStep - 2) % 3 == 0) {
                    levelObjects[1][5] = 18;
                    levelObjects[1][9] = 10;
                } else if ((phaseStep - 3) % 3 == 0) {
                    levelObjects[1][5] = 19;
                    levelObjects[1][9] = 1;
                    gravity = 3;
                }
                if (levelObjects[1][6] == 0) {
                    levelObjects[1][1] = obj1[1] - 27;
                    levelObjects[1][2] = obj1[2] - 47;
                } else if (levelObjects[1][6] == DirectGraphics.FLIP_HORIZONTAL) {
                    levelObjects[1][1] = obj1[1] + 27;
                    levelObjects[1][2] = obj1[2] - 47;
                }
                // The boss goes back to its first frame right after the throw.
                obj1[11] = 0;
            }
            phaseTimer--;
        }

    }

    /**
     * Kind 18. It flies 8 px per pass. While the counter [9] is above 8 it rises 3 px; after that
     * it drops (8 - counter) × 2 px, faster on each pass. Starting from 10: up 3, up 3, then down
     * 0, 2, 4, 6 and so on.
     */
    void arcEnemy(int[] obj1) {
        if (obj1[6] == DirectGraphics.FLIP_HORIZONTAL) {
            obj1[1] += 8;
        } else if (obj1[6] == 0) {
            obj1[1] -= 8;
        }
        if (obj1[9] > 8) {
            obj1[2] -= 3;
        } else {
            obj1[2] += (8 - obj1[9]) * 2;
        }
        obj1[9]--;
    }

    /**
     * Kind 19. It moves 4 px per pass and bounces on y 120 (7 tiles plus 8 px). While the counter
     * is 0 or more it rises counter × gravity px. Once the counter is negative it falls until it
     * reaches 120, where it is clamped and the counter becomes |counter| - 2, so each bounce is
     * lower. With gravity 3 and counter 1 it rises 3, then 0, then falls 3, 6, 9 px per pass.
     */
    void fallEnemy(int[] obj1) {
        if (obj1[6] == 0) {
            obj1[1] -= 4;
        } else if (obj1[6] == DirectGraphics.FLIP_HORIZONTAL) {
            obj1[1] += 4;
        }
        if (obj1[9] < 0) {
            if (obj1[2] < 7 * tileHeight + 8) {
                obj1[2] -= gravity * obj1[9];
                obj1[9]--;
                if (obj1[2] >= 7 * tileHeight + 8) {
                    obj1[9] = Math.abs(obj1[9]) - 2;
                    obj1[2] = 7 * tileHeight + 8;
                }
            }
        } else {
            obj1[2] -= obj1[9] * gravity;
            obj1[9]--;
        }
    }

    /**
     * Looks up the cell 6 px below (obj[1], obj[2]). It returns false when that point is within 6
     * + solidMargin px of the screen bottom or when the cell value is 0 or 8, and true for every
     * other value, -1 included.
     */
    boolean isOnSolid(int[] obj) {
        int x = obj[1] / tileWidth;
        int y = (obj[2] + 6) / tileHeight;
        if (obj[2] - cameraY >= (screenHeight - 6 - solidMargin)) {
            return false;
        }
        if ((collisionMap[x][y] == 0) || (collisionMap[x][y] == 8)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Knock-off arc of a dead object. Each pass it drifts 2 px right and moves by a power of two
     * taken from its counter. Starting from 4 it moves up 8, 4 and 2 px, then down 1, 2, 4 and 8
     * px, until it leaves the view and activateNearby retires it. It shows its last frame
     * throughout.
     */
    void bounceUp(int[] obj1) {
        obj1[9]--;
        obj1[1] += 2;
        if (obj1[9] > 0) {
            obj1[2] -= 1 << obj1[9];
        } else {
            obj1[2] += 1 << (-obj1[9]);
        }
        obj1[11] = frameSequences[obj1[0]].length - 1;
    }

    /**
     * Random.nextInt() can be negative, and Java's % keeps the sign, so negative results are
     * shifted up by max: -3 % 8 is -3 and is returned as 5. The result lies in 0..max - 1.
     */
    int randomInt(int max) {
        int n = (random.nextInt()) % max;
        if (n < 0) {
            n += max;
        }
        return n;
    }

    /**
     * Draws an object in world coordinates, with its bottom-left at (x, y) and frame [11] taken
     * from its type's sprite row. Orientations other than 0, the three rotations and the
     * horizontal flip draw nothing.
     */
    void drawEntity(Graphics g, int[] obj) {
        g.translate(-cameraX, -cameraY);
        directGraphics = DirectUtils.getDirectGraphics(g);
        byte index = 0;
        for (byte e = 0; e < levelEnemyTypes[currentLevel - 1].length; e++) {
            if (levelEnemyTypes[currentLevel - 1][e] == obj[0]) {
                index = e;
                break;
            }
        }

        if (obj[6] == 0) {
            g.drawImage(enemySprites[index][obj[11]], obj[1], obj[2], Graphics.LEFT | Graphics.BOTTOM);
        } else {
            if (obj[6] == DirectGraphics.ROTATE_90) {
                directGraphics.drawImage(enemySprites[index][obj[11]], obj[1], obj[2], Graphics.LEFT | Graphics.BOTTOM, obj[6]);
            } else if (obj[6] == DirectGraphics.ROTATE_180) {
                directGraphics.drawImage(enemySprites[index][obj[11]], obj[1], obj[2], Graphics.LEFT | Graphics.BOTTOM, obj[6]);
            } else if (obj[6] == DirectGraphics.ROTATE_270) {
                directGraphics.drawImage(enemySprites[index][obj[11]], obj[1], obj[2], Graphics.LEFT | Graphics.BOTTOM, obj[6]);
            } else if (obj[6] == DirectGraphics.FLIP_HORIZONTAL) {
                directGraphics.drawImage(enemySprites[index][obj[11]], obj[1], obj[2], Graphics.LEFT | Graphics.BOTTOM, obj[6]);
            }
        }
        g.translate(cameraX, cameraY);
    }

    /** Tests the active shots against a box; the first shot that hits is deactivated. */
    boolean hitAny(int[][] shots, int right, int left, int bottom, int top) {
        boolean hit = false;

        for (int i = 0; i < shots.length; i++) {
            if (shots[i][7] == 1) {
                hit = overlapsRect(shots[i], right, left, bottom, top);
                if (hit) {
                    shots[i][7] = 0;
                    return hit;
                }
            }
        }
        return hit;
    }

    /**
     * Inclusive overlap of a shot's world box [3..6] with an object's box. The arguments come in
     * the order right, left, bottom, top.
     */
    boolean overlapsRect(int[] shot, int right, int left, int bottom, int top) {
        if (((right >= shot[3]) && (left <= shot[4])
                && (bottom >= shot[5]) && (top <= shot[6]))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inclusive overlap test. The first four arguments are one box as left, right, top, bottom;
     * the last four are the other box as right, left, bottom, top.
     */
    boolean rangeCovers(int left, int right, int top, int bottom, int otherRight, int otherLeft, int otherBottom, int otherTop) {
        if ((otherRight >= left && otherLeft <= right) && (otherBottom >= top && otherTop <= bottom)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Frame of src for the current pass, cycling with frameCount.
     */
    Image currentFrame(Image[] src) {
        return src[frameCount % (src.length)];
    }


    /**
     * Sets levelComplete when the level's goal holds, in world pixels. On levels 1 and 2 that
     * means reaching 4 tiles from the right end; on level 3, the top two rows while standing; on
     * level 4, the top-left area; on levels 5 and 9, the boss's alive flag clearing; elsewhere,
     * similar end zones. Nothing here resets the flag; enterLevel does.
     */
    void checkGoal() {
        switch (currentLevel) {
            case 1:
            case 2:
                if ((cameraX + playerX) >= ((mapWidth - 4) * tileWidth)) {
                    levelComplete = true;
                }
                break;
            case 3:
                if ((playerY + cameraY < 2 * tileHeight) && playerMode == 0) {
                    levelComplete = true;
                }
                break;

            case 4:
                if ((playerY + cameraY < 8 * tileHeight) && (playerX + cameraX < 3 * tileWidth) &&
                        (playerMode == 0 || playerMode == 1)) {
                    levelComplete = true;
                }
                break;
            case 5:
                if (levelObjects[0][8] == 0) {
                    levelComplete = true;
                }
                break;
            case 6:
                if ((playerX + cameraX) > ((mapWidth - 4) * tileHeight) && (playerY + cameraY) > (10 * tileHeight)) {
                    levelComplete = true;
                }
                break;
            case 7:
                if ((playerX + cameraX) > ((mapWidth - 3) * tileWidth) && (playerY + cameraY) > ((mapHeight - 2) * tileHeight)) {
                    levelComplete = true;
                }
                break;
            case 8:
            case 10:
                if ((playerX + cameraX) < (2 * tileWidth)) {
                    levelComplete = true;
                }
                break;
            case 9:
                if (levelObjects[0][8] == 0) {
                    levelComplete = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * At 0 health the player enters dying mode once, because this method is skipped while
     * playerMode is 7: it loses a life and starts the death jump. Otherwise, when not
     * invulnerable, each active live object that touches the hit box acts according to its type.
     */
    void checkCollisions() {
        if (healthBar <= 0) {
            playerMode = 7;
            bananaHit = false;
            lives--;
            riseShift = 5;
            riseAccel = 4;
        } else {
            if (invulnTimer == 0 && levelObjects != null) {
                for (int i = 0; i < levelObjects.length; i++) {
                    if (levelObjects[i][7] == 1 && levelObjects[i][8] == 1) {

                        if (rangeCovers(cameraX + playerX + playerHitBox[poseIndex][2], cameraX + playerX + playerHitBox[poseIndex][3], (playerY + cameraY + playerHitBox[poseIndex][0]), (playerY + cameraY + playerHitBox[poseIndex][1]),
                                levelObjects[i][1] + levelObjects[i][3], levelObjects[i][1], levelObjects[i][2], (levelObjects[i][2] - levelObjects[i][4]))) {
                            switch (levelObjects[i][0]) {
                                // Type 10 gives the bigger shot and type 11 refills health. Both
                                // are moved far left and marked dead, so activateNearby retires
                                // them.
                                case 10:
                                    bananaHit = true;
                                    levelObjects[i][1] = -1000;
                                    levelObjects[i][8] = 0;
                                    break;
                                case 11:
                                    levelObjects[i][1] = -1000;
                                    levelObjects[i][8] = 0;
                                    healthBar = maxHealth;
                                    break;
                                default:
                                    // Any other type takes its damage column [12] from health and
                                    // starts invulnerability if health remains. From 26, an
                                    // 8-point enemy leaves 18, then 10, then 2, then 0.
                                    healthBar -= levelObjects[i][12];
                                    if (healthBar < 0) {
                                        healthBar = 0;
                                    }
                                    if (healthBar > 0) {
                                        invulnTimer = invulnDuration;
                                    }
                            }
                        }
                    }
                }
            }
        }
        // Falling below the screen on levels 2 and 8 empties health, which starts the death on the
        // next pass.
        if ((currentLevel == 2 || currentLevel == 8) && (playerY > screenHeight)) {
            healthBar = 0;
        }
    }

    /**
     * The rotation step [8], 1 to 4, turns the image by 0, 270, 180 or 90 degrees, flipped
     * vertically for left-moving shots. Step 0, the value initProjectile leaves, draws nothing.
     */
    void drawBullet(Graphics g, int[] shot) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        switch (shot[8]) {
            case 1:
                if (shot[9] == RIGHT) {
                    g.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_VERTICAL);
                }
                break;
            case 2:
                if (shot[9] == RIGHT) {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_270);
                } else {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_270 | DirectGraphics.FLIP_VERTICAL);
                }
                break;
            case 3:
                if (shot[9] == RIGHT) {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_180);
                } else {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_180 | DirectGraphics.FLIP_VERTICAL);
                }
                break;
            case 4:
                if (shot[9] == RIGHT) {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90);
                } else {
                    directGraphics.drawImage(bulletImages[shot[0]], shot[1], shot[2], Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90 | DirectGraphics.FLIP_VERTICAL);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets a shot up at the player: 20 px ahead when facing right, at playerX when facing left,
     * and 20 px above the feet, or 10 when squatting. Rise exponent 2 makes it climb 4, 2 and 1 px
     * before it falls 1, 2, 4 px and more.
     */
    void initProjectile(int[] b) {

        if (bananaHit) {
            b[0] = 1;
        } else {
            b[0] = 0;
        }
        b[8] = 0;
        b[10] = 2;
        b[11] = 0;
        b[9] = facing;
        if (b[9] == RIGHT) {
            b[1] = (playerX + 20);
            if (poseIndex != poseSquat) {
                b[2] = (playerY - 20);
            } else {
                b[2] = (playerY - 10);
            }
        } else {
            b[1] = (playerX);
            if (poseIndex != poseSquat) {
                b[2] = (playerY - 20);
            } else {
                b[2] = (playerY - 10);
            }
        }
        // The world box is 16 px square for the normal shot and 24 px for the bigger one.
        if (b[0] == 0) {
            b[3] = (cameraX + b[1] - 8);
            b[4] = (cameraX + b[1] + 8);
            b[5] = (cameraY + b[2] - 8);
            b[6] = (cameraY + b[2] + 8);
        } else {
            b[3] = (cameraX + b[1] - 12);
            b[4] = (cameraX + b[1] + 12);
            b[5] = (cameraY + b[2] - 12);
            b[6] = (cameraY + b[2] + 12);
        }
    }

    /**
     * A right-moving shot ends on a solid cell at its world position, or when it is exactly at the
     * screen bottom. A left-moving shot ends only when it reaches x 0 or less.
     */
    boolean isShotSpent(int[] b) {
        if (b[9] == RIGHT) {
            int cell = mapValueAt(cameraX + b[1], (b[2] + cameraY));
            if (containsByte(solidTiles[currentLevel - 1], cell) || b[2] == screenHeight) {
                return true;
            } else {
                return false;
            }
        } else {
            if (b[1] <= 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same motion as updateShot, except the floor is 23 px above the screen bottom, and
     * while dropping is set there is no floor at all.
     */
    void updateProjectile(int[] b) {
        if (++b[8] > 4) {
            b[8] = 1;
        }
        if (b[9] == RIGHT)
        {
            b[1] += 7;
        } else {
            b[1] -= 7;
        }

        if (b[10] >= 0) {
            b[2] -= (1 << b[10]);
            b[10]--;
        } else {
            if (!dropping) {
                if (b[2] > (screenHeight - 23)) {
                    b[2] = (screenHeight - 23);
                } else if (b[2] == (screenHeight - 23)) {
                    b[7] = 0;
                } else if (b[2] < (screenHeight - 23)) {
                    b[2] += (1 << b[11]);
                    if (b[2] > (screenHeight - 23)) {
                        b[2] = (screenHeight - 23);
                    }
                }
            } else {
                b[2] += (1 << b[11]);
            }
            b[11]++;
        }
        if (b[0] == 0) {
            b[3] = (cameraX + b[1] - 8);
            b[4] = (cameraX + b[1] + 8);
            b[5] = (cameraY + b[2] - 8);
            b[6] = (cameraY + b[2] + 8);
        } else {
            b[3] = (cameraX + b[1] - 12);
            b[4] = (cameraX + b[1] + 12);
            b[5] = (cameraY + b[2] - 12);
            b[6] = (cameraY + b[2] + 12);
        }
    }



    /**
     * Converts a world pixel to a collisionMap value. The column is rounded up to a 1-based
     * number, clamped to 1..mapWidth and then reduced by one, so x 16 gives column 0 and x 17
     * gives column 1. The row is y / 16, clamped to the map.
     */
    int mapValueAt(int x, int y) {
        int tilePosX = x / tileWidth;
        if (x % tileWidth != 0) {
            tilePosX++;
        }

        int tilePosY = y / tileHeight;

        if (tilePosY > mapHeight - 1) {
            tilePosY = mapHeight - 1;
        } else if (tilePosY < 0) {
            tilePosY = 0;
        }

        if (tilePosX > mapWidth) {
            tilePosX = mapWidth;
        } else if (tilePosX < 1) {
            tilePosX = 1;
        }

        return collisionMap[tilePosX - 1][tilePosY];
    }

    /**
     * The same lookup for tileMap, except that the row is clamped only from above, at 7.
     */
    int tileAt(int x, int y) {
        int tilePosX = x / tileWidth;
        if (x % tileWidth != 0) {
            tilePosX++;
        }

        int tilePosY = y / tileHeight;

        if (tilePosY > 7) {
            tilePosY = 7;
        }
        if (tilePosX > mapWidth) {
            tilePosX = mapWidth;
        }
        if (tilePosX < 1) {
            tilePosX = 1;
        }

        return tileMap[tilePosX - 1][tilePosY];
    }

    /**
     * Builds one sprite row per listed type by cropping that type's frames from the shared sheet.
     * An empty list leaves enemySprites as it was.
     */
    void loadEnemySprites(byte[] enemies) {
        if (enemies.length != 0) {
            enemySprites = new Image[enemies.length][];
            Image enemiesSheet = loadImage("/enemies/enemies.png");
            for (int x = 0; x < enemySprites.length; x++) {
                enemySprites[x] = new Image[frameSequences[enemies[x]].length];
                for (byte q = 0; q < enemySprites[x].length; q++) {
                    enemySprites[x][q] = cropImage(enemiesSheet, enemyRects[frameSequences[enemies[x]][q]]);
                }
            }
            enemiesSheet = null;
        }
    }

    /**
     * Frees everything level-specific and sets lives to 0, so the next placePlayerAtStart gives 3
     * lives and the next load rebuilds images, objects and decorations.
     */
    void resetLevelState() {
        lives = 0;
        clearLevel();
        levelObjects = null;

        enemySprites = null;
        ornamentImages = null;


        levelLoaded = false;
        loadDone = false;
        loadStep = 0;
        System.gc();
    }

    /**
     * Retry after a death with lives left. Only the maps are freed and rebuilt; lives is below 3,
     * so images and decorations stay.
     */
    void reloadLevel() throws Exception {
        tileMap = null;
        collisionMap = null;
        System.gc();
        enterLevel();
    }

    /**
     * Applies a levelSetup row: map size, array sizes for tile and object images, and the starting
     * camera.
     */
    void setMapSize(int[] s) {
        mapWidth = s[0];
        mapHeight = s[1];
        tileImages = new Image[s[2]];
        objectImages = new Image[s[3]];
        cameraX = s[4];
        cameraY = s[5];
    }

    void clearLevel() {
        tileMap = null;
        collisionMap = null;
        tileImages = null;
        objectImages = null;
        System.gc();
    }

    /**
     * Draws the cells under the camera in world coordinates, with each image's bottom on the
     * cell's bottom edge. Object images are centred on the cell, so wider objects overhang it.
     */
    void drawTiles(Graphics g) {
        firstTileX = (cameraX / tileWidth);
        lastTileX = ((cameraX + screenWidth) / tileWidth);

        // The last column and row are clamped to the map. firstTileX is not clamped; stepLeft and
        // scrollLeft keep cameraX at 0 or more.
        if (lastTileX >= mapWidth) {
            lastTileX = mapWidth - 1;
        }

        firstTileY = (cameraY / tileHeight);
        if (firstTileY < 0) {
            firstTileY = 0;
        }
        lastTileY = ((cameraY + screenHeight) / tileHeight);
        if (lastTileY >= mapHeight) {
            lastTileY = mapHeight - 1;
        }

        for (int y = firstTileY; y <= lastTileY; y++) {
            for (int x = firstTileX; x <= lastTileX; x++) {
                // on level 3 a collected fruit counts back up from -80 and respawns as a random one
                if (currentLevel == 3 && collisionMap[x][y] < -1) {
                    // Only visible cells count down, so a fruit eaten off screen waits. From -80,
                    // a cell needs 78 visible passes to reach -2 and become one of the six fruit
                    // values 3 to 8.
                    collisionMap[x][y]++;
                    if (collisionMap[x][y] == -2) {
                        collisionMap[x][y] = fruitRange[currentLevel - 1][0] + Math.abs(random.nextInt()) % fruitRects.length;
                    }
                }
                if (tileMap[x][y] != -1) {
                    g.drawImage(tileImages[tileMap[x][y]], (x * tileWidth), ((y + 1) * tileHeight), Graphics.LEFT | Graphics.BOTTOM);
                }
                if (collisionMap[x][y] >= 0) {
                    // On levels 4 to 6, objects 5 and 6 swap on every paint, which animates them.
                    if (currentLevel == 4 || currentLevel == 5 || currentLevel == 6) {
                        if (collisionMap[x][y] == 5) {
                            collisionMap[x][y] = 6;
                        } else if (collisionMap[x][y] == 6) {
                            collisionMap[x][y] = 5;
                        }
                    }
                    g.drawImage(objectImages[collisionMap[x][y]], (x * tileWidth) + (tileWidth >> 1),
                            ((y + 1) * tileHeight), Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Reads the map resource as two lists of (image, column, row) byte triples, each ending at an
     * image value of -1; the first fills tileMap, the second collisionMap. Object values are
     * stored minus the tile image count and 26, so on level 1, which has no tile images, a byte of
     * 28 becomes object 2. Both arrays start at -1, so unlisted cells are empty.
     */
    void loadMap(String mapName) throws Exception {
        int[] vals = new int[3];
        InputStream mapStream = getClass().getResourceAsStream("/" + mapName);
        DataInputStream dataInput = new DataInputStream(mapStream);
        tileMap = null;
        tileMap = new int[mapWidth][mapHeight];
        collisionMap = null;
        collisionMap = new int[mapWidth][mapHeight];
        int x, y;
        for (x = 0; x < mapWidth; x++) {
            for (y = 0; y < mapHeight; y++) {
                tileMap[x][y] = -1;
                collisionMap[x][y] = -1;
            }
        }
        for (vals[0] = dataInput.readByte(); vals[0] != -1; vals[0] = dataInput.readByte()) {
            vals[1] = dataInput.readByte();
            vals[2] = dataInput.readByte();
            tileMap[vals[1]][vals[2]] = vals[0];
        }
        for (vals[0] = dataInput.readByte(); vals[0] != -1; vals[0] = dataInput.readByte()) {
            vals[1] = dataInput.readByte();
            vals[2] = dataInput.readByte();
            collisionMap[vals[1]][vals[2]] = vals[0] - tileImages.length - 26;
        }
        dataInput.close();
    }

    /**
     * Loads one of four image sets shared between levels: level 10 uses set 1, levels 8 and 9 set
     * 2, level 7 set 3, levels 5 and 6 set 4, and levels 1 to 4 their own. Sets 2 and 4 cut their
     * objects from one sheet with their rectangle tables; sets 1 and 3 load each object from its
     * own file.
     */
    void loadMissionImages(int mission) {
        if (mission == 10) {
            mission = 1;
        }
        else if (mission == 8 || mission == 9) {
            mission = 2;
        } else if (mission == 7) {
            mission = 3;
        } else if (mission == 6 || mission == 5) {
            mission = 4;
        }
        // Must equal the size of every fruitRange span.
        int fruitCount = fruitRects.length;
        byte f = 0;
        if (mission == 1) {
            for (f = 0; f < tileImages.length; f++) {
                tileImages[f] = loadImage("/mission" + mission + "/1/" + f + ".png");
            }
            for (f = 0; f < (objectImages.length - fruitCount); f++) {
                objectImages[f] = loadImage("/mission" + mission + "/9/" + f + ".png");
            }
        } else if (mission == 2) {
            Image spriteImage1 = loadImage("/mission2/1/1.png");
            for (f = 0; f < tileImages.length; f++) {
                tileImages[f] = createSubImage(spriteImage1, 0, (f * tileHeight), tileWidth, tileHeight);
            }
            spriteImage1 = null;
            Image spriteImage9 = loadImage("/mission2/9/9.png");
            for (f = 0; f < (objectImages.length - fruitCount); f++) {
                objectImages[f] = cropImage(spriteImage9, mission2ObjectRects[f]);
            }
            spriteImage9 = null;
        } else if (mission == 3) {
            Image spriteImage1 = loadImage("/mission3/1/moutain.png");
            for (f = 0; f < tileImages.length; f++) {
                tileImages[f] = createSubImage(spriteImage1, 0, (f * tileHeight), tileWidth, tileHeight);
            }
            spriteImage1 = null;
            for (f = 0; f < (objectImages.length - fruitCount); f++) {
                objectImages[f] = loadImage("/mission" + mission + "/9/" + f + ".png");
            }
        } else if (mission == 4) {
            Image spriteImage1 = loadImage("/mission4/1/1.png");
            for (f = 0; f < tileImages.length; f++) {
                tileImages[f] = createSubImage(spriteImage1, 0, f * tileHeight, tileWidth, tileHeight);
            }
            spriteImage1 = null;
            Image spriteImage9 = loadImage("/mission4/9/9.png");
            for (f = 0; f < (objectImages.length - fruitCount); f++) {
                objectImages[f] = cropImage(spriteImage9, mission4ObjectRects[f]);
            }
            spriteImage9 = null;
        }
        Image fruitsImage = loadImage("/fruits.png");

        // the last six object images are always the fruits
        for (int b = (objectImages.length - fruitCount); b < (objectImages.length); b++) {
            objectImages[b] = cropImage(fruitsImage, fruitRects[b - objectImages.length + fruitCount]);
        }
        fruitsImage = null;
        System.gc();
    }


    /**
     * Moves the camera and clamps it to the map. A 1280 px map on a 128 px screen keeps cameraX
     * between 0 and 1152.
     */
    public void scrollLeft(int pixels) {
        cameraX -= pixels;
        if (cameraX < 0) {
            cameraX = 0;
        }
    }

    public void scrollRight(int pixels) {
        cameraX += pixels;
        if (cameraX + screenWidth > mapWidth * tileWidth) {
            cameraX = mapWidth * tileWidth - screenWidth;
        }
    }

    /**
     * Applies one pass of player movement. The dying arc ignores the map. Otherwise the mode picks
     * a horizontal speed and moveSteps walks it pixel by pixel; a grounded player with nothing
     * below starts falling; jumps and falls then move vertically.
     */
    void updateMotion() {
        if (playerMode == 7)
        {
            if (riseShift > 0) {
                playerY -= (1 << riseShift) - riseAccel;
                riseShift--;
                riseAccel--;
            } else {
                playerY += (1 << fallShift) - fallAccel;
                fallShift++;
                fallAccel++;
            }
            return;
        }
        switch (playerMode) {
            case 0:
                // Standing: no movement, and the drift timer counts down.
                moveCount = 0;
                if (releaseTimer > 0) {
                    releaseTimer--;
                }
                break;
            case 1:
                // Walking moves 3 px per pass, or 5 on the surfing levels.
                if (currentLevel == 1 || currentLevel == 10) {
                    moveCount = 5;
                } else {
                    moveCount = 3;
                }
                break;
            // Jump drift is 5 px on the surfing levels and 3 px while releaseTimer is above 0;
            // otherwise the jump goes straight up.
            case 3:
                if (currentLevel == 1 || currentLevel == 10) {
                    moveCount = 5;
                } else {
                    if (releaseTimer > 0) {
                        moveCount = 3;
                    } else {
                        moveCount = 0;
                    }
                }
                break;
            case 4:
                moveCount = 5;
                break;
            case 8:
                if (currentLevel == 1 || currentLevel == 10) {
                    moveCount = 5;
                } else {
                    moveCount = 0;
                }
                // falls through: the value is replaced by the squat-jump rule below
            case 9:
                if (squatLeap) {
                    moveCount = 5;
                } else {
                    moveCount = 0;
                }
                break;
            // The squat shuffle moves 2 px.
            case 10:
                moveCount = 2;
                break;
            default:
                moveCount = 0;
                break;
        }
        if (moveCount > 0) {
            if (moveSteps(moveCount) < moveCount) {
                moveCount = 0;
            }
        }
        // Standing, walking and shuffling players with no solid cell under them start falling.
        if (playerMode == 0 || playerMode == 1 || playerMode == 10) {
            if (isFalling()) {
                playerMode = 8;
            }
        }
        if (playerMode == 3 || playerMode == 9) {
            applyGravity();
        } else if (playerMode == 8) {
            applyFall();
        }

        // On the surfing levels the water line is y 105. A player below it is lifted to it and
        // starts surfing, with the fall speed reset.
        if (currentLevel == 1 || currentLevel == 10) {
            if (playerY > 105) {
                fallShift = 1;
                fallAccel = 0;
                playerY = 105;
                playerMode = 4;
            }
        }
    }

    /**
     * Chooses the pose for the mode. Walking and shuffling also end themselves here.
     */
    void updatePose() {
        switch (playerMode) {
            case 0:
                poseIndex = poseStand;
                break;
            case 1:
                // Walking alternates the walk and stand frames. Outside the surfing levels it
                // returns to standing on the stand frame, so one press walks for two passes, 6 px,
                // unless the key is held and handleInput sets mode 1 again.
                if (poseIndex == poseStand || poseIndex == poseWalk) {
                } else {
                    poseIndex = poseWalk;
                }
                if (poseIndex == poseStand) {
                    poseIndex = poseWalk;
                } else if (poseIndex == poseWalk) {
                    poseIndex = poseStand;
                    if (currentLevel != 1 && currentLevel != 10) {
                        playerMode = 0;
                    }
                }
                break;
            case 2:
                poseIndex = poseSquat;
                break;
            case 3:
                if (currentLevel == 1 || currentLevel == 10) {
                    poseIndex = poseSurf2;
                } else {
                    poseIndex = poseWalk;
                }
                break;
            case 4:
                // Surf pose, with the second surf frame shown whenever nextInt() % 10 is 0.
                if (random.nextInt() % 10 == 0) {
                    poseIndex = poseSurf2;
                } else {
                    poseIndex = poseSurf1;
                }
                break;
            case 7:
                poseIndex = poseCry;
                break;
            case 8:
                poseIndex = poseWalk;
                break;
            case 9:
                poseIndex = poseSquat;
                break;
            case 10:
                // The shuffle alternates the two squat frames and returns to squat mode after one
                // cycle.
                if (poseIndex == poseSquat) {
                    poseIndex = poseSquat2;
                } else if (poseIndex == poseSquat2) {
                    poseIndex = poseSquat;
                    playerMode = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-pass player update. A squat times out, and standing on a surfing level turns into
     * walking; then come movement and pose. The shooting pose overrides the pose for this pass
     * only.
     */
    void updatePlayer() {
        if (playerMode == 2) {
            if (--squatTimer < 0) {
                playerMode = 0;
            }
        } else if (playerMode == 0) {
            if (currentLevel == 1 || currentLevel == 10) {
                playerMode = 1;
            }
        }
        updateMotion();
        updatePose();
        if (shootRequested) {
            poseIndex = poseShoot;
            shootRequested = false;
        }
    }

    /**
     * Computes a fixed-size world box around the player: 15 px wide, or 13 when surfing, starting
     * 3 px right of playerX; its top is 27 px above the feet, or 17 when squatting, and it is 24
     * px tall.
     */
    void updateAnchors() {
        hitLeft = cameraX + playerX + 3;
        if (poseIndex == poseSurf1 || poseIndex == poseSurf2) {
            hitRight = hitLeft + 15 - 2;
        } else {
            hitRight = hitLeft + 15;
        }
        if (poseIndex != poseSquat) {
            hitTop = cameraY + playerY - maxHeight + 3;
        } else {
            hitTop = cameraY + playerY - 17;
        }
        hitBottom = hitTop + maxHeight - 6;
    }

    /**
     * While invulnerable, the player is drawn only on even frames, so it blinks. Left-facing
     * frames are mirrored.
     */
    void drawPlayer(Graphics g) {
        if (invulnTimer != 0) {
            if (frameCount % 2 == 0) {
                if (facing == RIGHT) {
                    g.drawImage(playerFrames[poseIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(playerFrames[poseIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        } else {
            if (facing == RIGHT) {
                g.drawImage(playerFrames[poseIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.drawImage(playerFrames[poseIndex], playerX, playerY, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);

            }
        }
    }

    void setFacing(int dir) {
        facing = dir;
    }

    /**
     * Moves the player one world pixel left, either on screen or by scrolling the camera. Levels 1
     * and 2 move the player only, stopping at 0. Levels 8 and 10 move the player down to its start
     * x, then scroll, then move the player again at the map's left end. Other levels move the
     * player until its centre, playerX + 10, reaches the screen centre, then scroll; only a
     * completed level lets the player leave past x 0.
     */
    void stepLeft() {
        switch (currentLevel) {
            case 1:
            case 2:
                playerX--;
                if (playerX < 0) {
                    playerX = 0;
                }
                break;
            case 8:
            case 10:
                if (playerX > levelStartData[currentLevel - 1][2]) {
                    playerX--;
                } else {
                    if (cameraX > 0) {
                        cameraX--;
                        // On level 10 the water strip moves against the scroll and wraps after one
                        // tile, which drawLevel's tiling hides.
                        if (currentLevel == 10) {
                            ornamentPositions[8][0]++;

                            if (ornamentPositions[8][0] == tileWidth) {
                                ornamentPositions[8][0] = 0;
                            }
                        }
                    } else {
                        playerX--;
                        if (currentLevel == 10) {

                            ornamentPositions[7][0]--;
                        }
                    }
                }
                break;
            default:
                if (playerX + 10 > (screenWidth >> 1)) {
                    playerX--;
                } else {
                    if (cameraX > 0) {
                        cameraX--;
                        if (currentLevel == 10) {
                            ornamentPositions[8][0]++;

                            if (ornamentPositions[8][0] == tileWidth) {
                                ornamentPositions[8][0] = 0;
                            }
                        }
                    } else {
                        if (--playerX < 0) {
                            if (!levelComplete) {
                                playerX = 0;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Mirror of stepLeft. Levels 1 and 2 scroll once the player is at x 24 and move the player at
     * the right end. Levels 8 and 10 only move the player, up to 16 px from the right edge. Other
     * levels scroll from the centre and hold the player 20 px from the edge unless the level is
     * complete.
     */
    void stepRight() {
        switch (currentLevel) {
            case 1:
            case 2:
                if (cameraX < mapWidth * tileWidth - screenWidth) {
                    if (playerX < 24) {
                        playerX++;
                    } else {
                        cameraX++;
                        if (currentLevel == 1) {
                            ornamentPositions[8][0]--;
                            if (ornamentPositions[8][0] == -tileWidth) {
                                ornamentPositions[8][0] = 0;
                            }
                        }
                    }
                } else {
                    // At the map end on level 1, ornament 7 moves along with the player.
                    playerX++;
                    if (currentLevel == 1) {
                        ornamentPositions[7][0]++;
                    }
                }
                break;
            case 8:
            case 10:
                if (playerX < (screenWidth - 16)) {
                    playerX++;
                }
                break;
            default:
                if (playerX + 10 < (screenWidth >> 1)) {
                    playerX++;
                } else {
                    if (cameraX < mapWidth * tileWidth - screenWidth) {
                        cameraX++;
                    } else {
                        playerX++;
                        if (playerX + 20 > screenWidth) {
                            if (!levelComplete) {
                                playerX = screenWidth - 20;
                            }
                        }
                    }
                }
                break;
        }
    }

    /** Moves the player step by step and backs off one step on a collision; always returns 0. */
    int moveSteps(int steps) {
        int spareCounter = 0;
        if (steps != 0) {
            if (facing == LEFT) {
                for (byte i = 0; i < steps; i++) {
                    stepLeft();
                    if (!isFree()) {
                        stepRight();
                        return spareCounter;
                    }
                }
            } else {
                for (byte i = 0; i < steps; i++) {
                    stepRight();
                    if (!isFree()) {
                        stepLeft();
                        return spareCounter;
                    }
                }
            }
        }
        return spareCounter;
    }

    /**
     * Picks up fruit under the foot box. The box is converted to a range of cells clamped to the
     * map, and on each row the first fruit cell is taken, since the break leaves only the column
     * loop. Each fruit adds 5 health, up to the maximum. On level 3 the cell becomes -80, so the
     * fruit respawns later.
     */
    boolean collectFruit() {
        boolean collected = false;
        int yTileTop = (playerY + cameraY + playerFootBox[poseIndex][0]) / tileHeight;
        int yTileBottom = (playerY + cameraY + playerFootBox[poseIndex][1]) / tileHeight;
        int xTileLeft = (playerX + cameraX + playerFootBox[poseIndex][2]) / tileWidth;
        int xTileRight = (playerX + cameraX + playerFootBox[poseIndex][3]) / tileWidth;
        if (yTileTop < 0) {
            yTileTop = 0;
        }
        if (yTileTop > levelSetup[currentLevel - 1][1] - 1) {
            return false;
        }

        if (yTileBottom > (levelSetup[currentLevel - 1][1] - 1)) {
            yTileBottom = levelSetup[currentLevel - 1][1] - 1;
        }
        if (xTileRight > (levelSetup[currentLevel - 1][0] - 1)) {
            xTileRight = levelSetup[currentLevel - 1][0] - 1;
        }
        if (xTileLeft > (levelSetup[currentLevel - 1][0] - 1)) {
            return false;
        }

        if (xTileLeft < 0) {
            xTileLeft = 0;
        }
        if (xTileRight < 0) {
            return false;
        }

        for (int q = yTileTop; q <= yTileBottom; q++) {
            for (int n = xTileLeft; n <= xTileRight; n++) {
                if (collisionMap[n][q] >= fruitRange[currentLevel - 1][0]
                        && collisionMap[n][q] <= fruitRange[currentLevel - 1][1]) {
                    if (currentLevel == 3) {
                       collisionMap[n][q] = -80;
                    } else {
                       collisionMap[n][q] = -1;
                    }
                    collected = true;
                    healthBar += 5;
                    if (healthBar > maxHealth) {
                        healthBar = maxHealth;
                    }
                    break;
                }
            }
        }
        return collected;
    }

    /**
     * True when the hit box, without its bottom 8 px, overlaps no blocking cell; trimming the
     * bottom lets the player stand on the ground without counting as stuck. On the surfing levels
     * the water line at y 105 always counts as free.
     */
    boolean isFree() {
        if ((currentLevel == 1 || currentLevel == 10) && playerY == 105) {
            return true;
        } else {
            boolean free = true;
            int topTileY = (playerY + cameraY + playerHitBox[poseIndex][0]) / tileHeight;
            int bottomTileY = (playerY + cameraY + playerHitBox[poseIndex][1] - 8) / tileHeight;
            int leftTileX = (playerX + cameraX + playerHitBox[poseIndex][2]) / tileWidth;
            int rightTileX = (playerX + cameraX + playerHitBox[poseIndex][3]) / tileWidth;

            // Rows and columns are clamped into the map instead of failing, so a box partly
            // outside the map tests the edge cells.
            if (topTileY < 0) {
                topTileY = 0;
            }
            if (topTileY > levelSetup[currentLevel - 1][1] - 1) {
                topTileY = levelSetup[currentLevel - 1][1] - 1;
            }
            if (bottomTileY > (levelSetup[currentLevel - 1][1] - 1)) {
                bottomTileY = levelSetup[currentLevel - 1][1] - 1;
            }
            if (rightTileX > (levelSetup[currentLevel - 1][0] - 1)) {
                rightTileX = levelSetup[currentLevel - 1][0] - 1;
            }
            if (leftTileX < 0) {
                leftTileX = 0;
            }
            if (rightTileX < 0) {
                rightTileX = 0;
            }
            for (int q = topTileY; q <= bottomTileY; q++) {
                for (int n = leftTileX; n <= rightTileX; n++) {
                    if (!isPassable(collisionMap[n][q])) {
                        free = false;
                        break;
                    }
                }
            }
            return free;
        }
    }

    boolean isPassable(int tileSource) {
        if (containsByte(solidTiles[currentLevel - 1], tileSource)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * While hidden, the state is parked on statePaused, which nothing handles, so the loop idles.
     * A state that a pass under way sets after this is parked again at the end of that pass.
     * showNotify restores the saved state.
     */
    public void hideNotify() {
        savedState = gameState;
        gameState = statePaused;
        hidden = true;
    }

    /**
     * Restores the state saved by hideNotify, and run carries on with it.
     */
    public void showNotify() {
        hidden = false;
        gameState = savedState;
    }

    /**
     * Builds a 16 × 32 image: black first, then background at the corner, then src at (srcX,
     * srcY).
     */
    Image composeImage(Image background, Image src, int srcX, int srcY) {
        int playerNewWidth = 16, playerNewHeight = 32;
        Image ret = Image.createImage(playerNewWidth, playerNewHeight);
        Graphics g = ret.getGraphics();
        g.setColor(0x0);
        g.fillRect(0, 0, playerNewWidth, playerNewHeight);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(src, srcX, srcY, Graphics.TOP | Graphics.LEFT);
        return ret;
    }


    /**
     * The white part shrinks by 20 px per loadStep. loadDone is set once 20 *
     * loadStep reaches half the screen width, for example at step 4 on a 128 px wide screen.
     */
    void drawLoadingBar(Graphics g) {
        g.setColor(0xEDE746);
        g.fillRect(screenWidth / 4, (screenHeight / 6) * 5, (screenWidth / 4) * 2, screenHeight / 10);
        g.setColor(0xFFFFFF);
        if (20 * loadStep < (screenWidth / 4) * 2) {
            g.fillRect(screenWidth / 4 + 20 * loadStep, (screenHeight / 6) * 5, (screenWidth / 4) * 2 - 20 * loadStep, screenHeight / 10);
        } else {
            loadDone = true;
        }
        g.setColor(0xDE4D7A);
        g.drawString("\u8f7d\u5165\u4e2d...", screenWidth >> 1,
                (screenHeight / 6) * 5, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Once the dying player's crying frame has dropped fully below the screen, ends the game if no
     * lives are left, or restarts the level otherwise. Returns true so that updateGame skips the
     * goal check.
     */
    boolean checkFallOut() throws Exception {
        if ((playerY - playerFrames[poseCry].getHeight()) >= screenHeight && playerMode == 7) {
            if (lives == 0) {
                gameState = stateGameOver;
                currentLevel = 1;
                resetLevelState();
            } else {
                reloadLevel();
            }
            return true;
        }
        return false;
    }

    /**
     * Spent shots are dropped before moving, so a shot is removed on the pass after the move that
     * spends it.
     */
    void updateBullets() {
        for (byte i = 0; i < bullets.length; i++) {
            if (bullets[i][7] == 1 && isShotSpent(bullets[i])) {
                bullets[i][7] = 0;
            }
            if (bullets[i][7] == 1) {
                updateShot(bullets[i]);
            }
        }
    }

    /**
     * One pass of play, in this order: fall-out, goal check, timers. While the level runs, then
     * fruit, hits, player, enemies with their shot tests, shots and decorations. After completion
     * the scripted exit runs until isOffScreen lets levelExit be set.
     */
    void updateGame() throws Exception {
        if (!checkFallOut()) {
            checkGoal();
        } else if (gameState == stateGameOver) {
            // Game over has already freed the level, so nothing else may run this pass.
            return;
        }
        tickTimers();
        if (!levelComplete) {
            if (playerMode != 7) {
                collectFruit();
            }
            if (playerMode != 7) {
                checkCollisions();
            }
            updatePlayer();
            updateEnemies();
            updateBullets();


            moveOrnaments();
        } else if (!isOffScreen()) {
            updateAfterEnd();
            updateEnemies();
            // Stores currentLevel + 1 when that is beyond the stored value and within the ten
            // levels. selectedLevel goes back to 1 for the continue screen.
            if (currentLevel >= unlockedLevel && currentLevel < 10) {
                // Progress is saved once per completion: afterward unlockedLevel is above
                // currentLevel, so the condition fails on later passes. Finishing level 3 with 3
                // stored saves 4.
                unlockedLevel = currentLevel;
                unlockedLevel++;
                selectedLevel = 1;
                saveProgress(unlockedLevel);
            }
        } else {
            levelExit = true;
        }
    }

    /**
     * Health drains one point every 5 passes on the surfing levels, which empties a full bar in
     * 130 passes, about 12 s at 90 ms per pass. Elsewhere it drains every 30 passes, 780 passes in
     * all, and on the boss levels 5 and 9 not at all.
     */
    void tickTimers() {
        if (invulnTimer != 0) {
            invulnTimer--;
        }
        frameCount++;
        if (currentLevel == 1 || currentLevel == 10) {
            if (frameCount % 5 == 0) {
                healthBar--;
                if (healthBar < 0) {
                    healthBar = 0;
                }
            }
        } else if (currentLevel != 5 && currentLevel != 9) {
            if (frameCount % 30 == 0) {
                healthBar--;
                if (healthBar < 0) {
                    healthBar = 0;
                }
            }
        }
    }

    /**
     * The camera is set from levelSetup on every attempt, but the map size and images only on a
     * fresh entry. Levels 8 and 10 reuse the maps of levels 2 and 1.
     */
    void loadLevel(int level) throws Exception {

        cameraX = levelSetup[level - 1][4];
        cameraY = levelSetup[level - 1][5];
        if (lives == 3) {
            setMapSize(levelSetup[level - 1]);
        }
        if (lives == 3) {
            loadMissionImages(level);
        }
        if (level == 8) {
            level = 2;
        } else if (level == 10) {
            level = 1;
        }
        loadMap("map" + level + "n");
    }

    /**
     * Puts the player back at its level start, with fresh jump values. The first life starts
     * vulnerable; after a death the player gets invulnDuration passes of protection.
     */
    void placePlayerAtStart() {
        if (lives == 0) {
            lives = 3;
        }
        fallShift = 1;
        fallAccel = 0;
        riseShift = 5;
        riseAccel = 4;
        playerMode = levelStartData[currentLevel - 1][0];
        facing = levelStartData[currentLevel - 1][1];
        playerX = levelStartData[currentLevel - 1][2];
        playerY = levelStartData[currentLevel - 1][3];
        if (lives == 3) {
            invulnTimer = 0;
        } else {
            invulnTimer = invulnDuration;
        }
    }

    /**
     * Creates the decoration images and start positions for the level, only on a fresh entry;
     * after a death they stay where moveOrnaments left them. The slot indices must match drawLevel
     * and moveOrnaments.
     */
    void loadOrnaments() throws Exception {
        switch (currentLevel) {
            case 1:
                if (lives == 3) {
                    ornamentImages = new Image[9];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[0]);
                    ornamentImages[1] = cropImage(orImage1, ornamentRectsAll[1]);
                    ornamentImages[2] = cropImage(orImage1, ornamentRectsAll[3]);
                    ornamentImages[3] = cropImage(orImage1, ornamentRectsAll[5]);
                    ornamentImages[4] = cropImage(orImage1, ornamentRectsAll[4]);
                    ornamentImages[5] = cropImage(orImage1, ornamentRectsAll[2]);
                    ornamentImages[6] = loadImage("/ornament/sky.png");
                    ornamentImages[7] = cropImage(orImage1, ornamentRectsAll[6]);
                    ornamentImages[8] = cropImage(orImage1, ornamentRectsAll[7]);
                    orImage1 = null;

                    // On level 1, ornament 8, the water strip, starts with its bottom edge just
                    // below the screen, at screenHeight + 3.
                    ornamentPositions = new int[][]{{20, 10}, {20, 10}, {-50, 104}, {40, 20}, {90, 30}, {-50, 104},
                            {0, 0}, {-12, 104}, {0, screenHeight + 3}};
                }
                break;
            case 2:
            case 8:
            case 9:

                if (lives == 3) {
                    ornamentImages = new Image[9];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[0]);
                    ornamentImages[1] = cropImage(orImage1, ornamentRectsAll[1]);
                    ornamentImages[3] = cropImage(orImage1, ornamentRectsAll[5]);
                    ornamentImages[4] = cropImage(orImage1, ornamentRectsAll[4]);
                    ornamentImages[6] = loadImage("/ornament/sky.png");
                    ornamentImages[8] = cropImage(orImage1, ornamentRectsAll[8]);
                    orImage1 = null;
                    Image enemiesSheet = loadImage("/enemies/enemies.png");
                    ornamentImages[7] = cropImage(enemiesSheet, enemyRects[28]);
                    // Level 2 places ornament 8 two tiles before the map end; levels 8 and 9 place
                    // it at x 8.
                    if (currentLevel == 2) {
                        ornamentPositions = new int[][]{{20, 10}, {20, 10}, {-20, 111}, {40, 20}, {90, 30}, {-20, 111},
                                {0, 0}, {-18, 112}, {(mapWidth - 2) * tileWidth, 7 * tileHeight - 8}};
                    } else {
                        ornamentPositions = new int[][]{{20, 10}, {20, 10}, {-20, 111}, {40, 20}, {90, 30}, {-20, 111},
                                {0, 0}, {-18, 112}, {8, 7 * tileHeight - 8}};
                    }
                }
                break;
            case 3:
                if (lives == 3) {
                    ornamentImages = new Image[1];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[8]);
                    orImage1 = null;
                    ornamentPositions = new int[][]{{9 * tileWidth, 21},};
                }
                break;
            case 4:
                if (lives == 3) {
                    ornamentImages = new Image[1];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[8]);
                    orImage1 = null;
                    ornamentPositions = new int[][]{{1 * tileWidth + 2, 7 * tileHeight - 8},};
                }
                break;
            case 6:
                if (lives == 3) {
                    ornamentImages = new Image[2];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[8]);
                    ornamentImages[1] = ornamentImages[0];
                    orImage1 = null;
                    ornamentPositions = new int[][]{{8, 7 * tileHeight},
                    {(mapWidth - 1) * tileWidth - 8, 14 * tileHeight + 10}
                    };
                }
                break;
            case 7:
                if (lives == 3) {
                    ornamentImages = new Image[1];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[8]);
                    orImage1 = null;
                    ornamentPositions = new int[][]{{(mapWidth - 2) * tileWidth + 4, 15 * tileHeight - 4},
                    };
                }
                break;
            case 10:
                if (lives == 3) {
                    ornamentImages = new Image[9];
                    Image orImage1 = loadImage("/ornament/1.png");
                    ornamentImages[0] = cropImage(orImage1, ornamentRectsAll[0]);
                    ornamentImages[1] = cropImage(orImage1, ornamentRectsAll[1]);
                    ornamentImages[2] = cropImage(orImage1, ornamentRectsAll[3]);
                    ornamentImages[3] = cropImage(orImage1, ornamentRectsAll[5]);
                    ornamentImages[4] = cropImage(orImage1, ornamentRectsAll[4]);
                    ornamentImages[5] = cropImage(orImage1, ornamentRectsAll[2]);
                    ornamentImages[6] = loadImage("/ornament/sky.png");
                    ornamentImages[7] = cropImage(orImage1, ornamentRectsAll[6]);
                    ornamentImages[8] = cropImage(orImage1, ornamentRectsAll[7]);
                    orImage1 = null;

                    ornamentPositions = new int[][]{{20, 10}, {20, 10}, {screenWidth - 20, 104}, {40, 20}, {90, 30},
                            {screenWidth - 20 - 13, 104}, {0, 0}, {106, 104}, {0, screenHeight + 3}};
                }
                break;
            default:
                break;
        }
    }

    /**
     * Level object rows: type, x, y, width, height, movement kind, orientation, active flag,
     * alive flag, motion counter, unused, animation frame, damage.
     */
    void loadLevelObjects() throws Exception {
        switch (currentLevel) {
            case 1:
                levelObjects = new int[][]{
                    {0, 608, 48, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8},
                    {0, 1008, 64, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8}};
                break;
            case 2:
                // Level 2 starts with a type 11 health pickup; column 5 of each following row
                // selects the movement kind of that enemy.
                levelObjects = new int[][]{
                    {11, 864, 72, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0},
                    {1, 192, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {1, 304, 104, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {1, 864, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {2, 432, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8},
                    {2, 1152, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8},
                    {3, 528, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 1040, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 1120, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {4, 704, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 832, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 752, 120, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                };
                break;
            case 3:
                levelObjects = new int[][]{
                    {1, 160, 456, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {2, 80, 120, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8},
                    {3, 208, 600, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 112, 264, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {7, 144, 632, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {7, 64, 472, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {7, 128, 312, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                };
                break;
            case 4:
                levelObjects = new int[][]{
                    {10, 32, 168, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0},
                    {1, 64, 312, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {1, 272, 120, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {3, 192, 472, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 112, 360, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {7, 192, 120, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {8, 48, 120, 25, 27, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 208, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},};
                break;
            case 5:
                // Level 5 has only the boss. Its phase counters are reset here and its health is
                // set to 30.
                levelObjects = new int[][]{
                    {5, 0, 120, 25, 27, 16, 8192, 0, 1, 4, -1, 0, 14},
                };
                phaseStep = 0;
                phaseTimer = 0;
                bossHealth = 30;
                break;
            case 6:
                levelObjects = new int[][]{
                    {0, 224, 56, 16, 14, 2, 8192, 0, 1, 4, -1, 0, 8},
                    {0, 560, 200, 16, 14, 2, 0, 0, 1, 4, -1, 0, 8},
                    {3, 448, 104, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 224, 88, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 432, 216, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {7, 352, 120, 23, 26, 15, 8192, 0, 1, 4, -1, 0, 8},
                    {7, 64, 120, 23, 26, 15, 8192, 0, 1, 4, -1, 0, 8},
                    {7, 304, 248, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {7, 384, 248, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 128, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 192, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 224, 248, 17, 24, 15, 8192, 0, 1, 4, -1, 0, 8},};
                break;
            case 7:
                levelObjects = new int[][]{
                    {10, 464, 200, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0},
                    {4, 336, 104, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 464, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 416, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {4, 320, 248, 17, 24, 15, 0, 0, 1, 4, -1, 0, 8},
                    {1, 192, 248, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {1, 352, 200, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8},
                    {1, 416, 200, 15, 12, 1, 0, 0, 1, 4, -1, 0, 8},
                    {3, 160, 40, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 32, 120, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {7, 224, 72, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {7, 112, 56, 23, 26, 15, 0, 0, 1, 4, -1, 0, 8},
                    {2, 112, 248, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8},
                    {2, 160, 248, 19, 15, 0, 0, 0, 1, 4, -1, 0, 8}
                };
                break;
            case 8:
                levelObjects = new int[][]{
                    {11, 640, 104, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0},
                    {10, 432, 40, 14, 15, -1, 0, 0, 1, 0, -1, 0, 0},
                    {1, 192, 120, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8},
                    {1, 304, 104, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8},
                    {1, 864, 120, 15, 12, 1, 8192, 0, 1, 4, -1, 0, 8},
                    {2, 432, 120, 19, 15, 0, 8192, 0, 1, 4, -1, 0, 8},
                    {2, 1152, 120, 19, 15, 0, 8192, 0, 1, 4, -1, 0, 8},
                    {3, 528, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 1040, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {3, 1120, 72, 16, 16, 9, 0, 0, 1, 4, -1, 0, 8},
                    {4, 672, 120, 17, 24, 15, 8192, 0, 1, 4, -1, 0, 8},};
                break;
            case 9:
                // Level 9: row 0 is the boss, row 1 its projectile, parked off the map at -1000
                // until sweepEnemy places it, and row 2 a type 11 pickup.
                levelObjects = new int[][]{
                    {6, 0, 120, 15, 30, 17, 8192, 0, 1, 4, -1, 0, 14},
                    {9, -1000, -1000, 10, 10, 18, 0, 0, 1, 10, 1, 0, 10},
                    {11, 1777776, 40, 9, 16, -1, 0, 0, 1, 0, -1, 0, 0},};
                phaseStep = 1;
                phaseTimer = 0;
                bossHealth = 40;
                break;
            default:
                break;
        }
        // Enemy sprites are loaded only on a fresh entry, and only when the level has objects.
        if (lives == 3 && levelObjects != null) {
            loadEnemySprites(levelEnemyTypes[currentLevel - 1]);
        }
    }

    /**
     * Per-pass motion of the decorations on the scenic levels: clouds drift, the water strip bobs,
     * and on level 9 ornament 7 follows the boss.
     */
    void moveOrnaments() {
        switch (currentLevel) {
            case 1:
            case 10:
                if (currentLevel == 1) {
                    // Level 1's ornament 7 slides right 6 px per pass until it is past x 20. Level
                    // 10's slides left until it is within 2 px of the start x.
                    if (ornamentPositions[7][0] <= 20) {
                        ornamentPositions[7][0] += 6;
                    }
                } else if (currentLevel == 10) {
                    if (ornamentPositions[7][0] >= (levelStartData[9][2] + 2)) {
                        ornamentPositions[7][0] -= 6;
                    }
                }

                // The water strip rises 1 px on three passes and sinks 1 px on the next three,
                // never above screenHeight.
                if (frameCount % 6 < 3) {
                    ornamentPositions[8][1]--;
                    if (ornamentPositions[8][1] < screenHeight) {
                        ornamentPositions[8][1] = screenHeight;
                    }
                } else {
                    ornamentPositions[8][1]++;
                }

                // Clouds drift 1 px left per pass. Once a cloud is fully off the left edge, it has
                // a chance of about 1 in 10 per pass to reappear at the right edge, at y 10 to 19.
                ornamentPositions[3][0]--;
                ornamentPositions[4][0]--;
                if (ornamentPositions[3][0] < -ornamentImages[3].getWidth()) {
                    if (random.nextInt() % 10 == 0) {
                        ornamentPositions[3][0] = screenWidth;
                        ornamentPositions[3][1] = (10 + Math.abs(random.nextInt() % 10));
                    }
                }
                if (ornamentPositions[4][0] < -ornamentImages[4].getWidth()) {
                    if (random.nextInt() % 10 == 0) {
                        ornamentPositions[4][0] = (screenWidth);
                        ornamentPositions[4][1] = (10 + Math.abs(random.nextInt() % 10));
                    }
                }

                // The level 1 pieces creep right 1 px every 10 passes while bobbing diagonally in
                // a six-pass cycle; level 10 mirrors this.
                if (currentLevel == 1) {
                    if (frameCount % 10 == 0) {

                        ornamentPositions[2][0]++;

                        ornamentPositions[5][0]++;
                    }
                    if (frameCount % 6 < 3) {
                        ornamentPositions[2][0]++;
                        ornamentPositions[2][1]--;

                        ornamentPositions[5][0]++;
                        ornamentPositions[5][1]--;
                    } else {
                        ornamentPositions[2][0]--;
                        ornamentPositions[2][1]++;

                        ornamentPositions[5][0]--;
                        ornamentPositions[5][1]++;
                    }
                } else if (currentLevel == 10) {
                    if (frameCount % 10 == 0) {

                        ornamentPositions[2][0]--;

                        ornamentPositions[5][0]--;
                    }
                    if (frameCount % 6 < 3) {
                        ornamentPositions[2][0]--;
                        ornamentPositions[2][1]--;

                        ornamentPositions[5][0]--;
                        ornamentPositions[5][1]--;
                    } else {
                        ornamentPositions[2][0]++;
                        ornamentPositions[2][1]++;

                        ornamentPositions[5][0]++;
                        ornamentPositions[5][1]++;
                    }
                }

                break;
            case 2:
            case 8:
            case 9:

                ornamentPositions[3][0]--;
                ornamentPositions[4][0]--;
                if (ornamentPositions[3][0] < -ornamentImages[3].getWidth()) {
                    if (random.nextInt() % 10 == 0) {
                        ornamentPositions[3][0] = screenWidth;
                        ornamentPositions[3][1] = (10 + Math.abs(random.nextInt() % 10));
                    }
                }
                if (ornamentPositions[4][0] < -ornamentImages[4].getWidth()) {
                    if (random.nextInt() % 10 == 0) {
                        ornamentPositions[4][0] = (screenWidth);
                        ornamentPositions[4][1] = (10 + Math.abs(random.nextInt() % 10));
                    }
                }
                // Places ornament 7 on the boss according to its direction and frame. It is moved
                // onto the boss's baseline on some odd passes of the walking phases, and far off
                // screen during the throw and on frame 3.
                if (currentLevel == 9) {
                    if (levelObjects[0][6] == 0) {
                        ornamentPositions[7][0] = (levelObjects[0][1] - 2);
                    } else if (levelObjects[0][6] == DirectGraphics.FLIP_HORIZONTAL) {
                        ornamentPositions[7][0] = (levelObjects[0][1] + 9);
                    }
                    if (levelObjects[0][11] == 0) {
                        ornamentPositions[7][1] = (levelObjects[0][2] + 6);
                    } else if (levelObjects[0][11] == 1) {
                        ornamentPositions[7][1] = (levelObjects[0][2] - 2);
                    } else if (levelObjects[0][11] == 2) {
                        ornamentPositions[7][1] = (levelObjects[0][2] - 18);
                    } else if (levelObjects[0][11] == 3) {
                        ornamentPositions[7][1] = (levelObjects[0][2] - 35);
                    }
                    if (((phaseStep - 1) % 3 == 0 || (phaseStep - 2) % 3 == 0) && frameCount % 2 != 0) {
                        ornamentPositions[7][1] = (levelObjects[0][2]);
                    }
                    if (phaseTimer <= 4 && phaseTimer > 0 || levelObjects[0][11] == 3) {
                        ornamentPositions[7][1] = (-111111);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Activates objects near the view, then, for each active one, tests the shots, applies a hit
     * and runs its movement.
     */
    void updateEnemies() {
        activateNearby(levelObjects);
        if (levelObjects != null) {
            for (int k = 0; k < levelObjects.length; k++) {
                if (levelObjects[k][7] == 1) {
                    if ((hitAny(bullets, levelObjects[k][1] + levelObjects[k][3], levelObjects[k][1], levelObjects[k][2], levelObjects[k][2] - levelObjects[k][4]))) {
                        switch (levelObjects[k][0]) {
                            // Bosses lose 1 health per hit, or 2 with the bigger shot, and their
                            // alive flag clears when bossHealth equals 0.
                            case 5:
                            case 6:
                                if (bananaHit) {
                                    bossHealth -= 2;
                                } else {
                                    bossHealth -= 1;
                                }
                                if (bossHealth == 0) {
                                    levelObjects[k][8] = 0;
                                }
                                break;
                            // Type 9, the boss projectile, absorbs the shot without dying.
                            case 9:
                                break;
                            default:
                                levelObjects[k][8] = 0;
                        }
                    }
                    updateEnemy(levelObjects[k]);
                }
            }
        }
    }

    /**
     * Moves a shot: the rotation step cycles 1 to 4, the shot moves 7 px horizontally, and it
     * follows the vertical arc set up by initProjectile. The fall stops at y 105, and the next
     * pass at 105 deactivates the shot. The world box is rebuilt from the screen position and the
     * camera.
     */
    void updateShot(int[] m) {


        if (++m[8] > 4) {
            m[8] = 1;
        }

        if (m[9] == RIGHT)
        {
            m[1] += 7;
        } else {
            m[1] -= 7;
        }

        if (m[10] >= 0) {
            m[2] -= (1 << m[10]);
            m[10]--;
        } else {
            if (m[2] > 105) {
                m[2] = 105;
            } else if (m[2] == 105) {
                m[7] = 0;
            } else if (m[2] < 105) {
                m[2] += (1 << m[11]);
                if (m[2] > 105) {
                    m[2] = 105;
                }
            }
            m[11]++;
        }

        if (m[0] == 0) {
            m[3] = (cameraX + m[1] - 8);
            m[4] = (cameraX + m[1] + 8);
            m[5] = (cameraY + m[2] - 8);
            m[6] = (cameraY + m[2] + 8);
        } else {
            m[3] = (cameraX + m[1] - 12);
            m[4] = (cameraX + m[1] + 12);
            m[5] = (cameraY + m[2] - 12);
            m[6] = (cameraY + m[2] + 12);
        }

    }

    /**
     * True when no blocking cell lies in the row 6 px above the hit box's bottom, under the box's
     * columns. A row outside the map also counts as falling.
     */
    boolean isFalling() {
        int row = (playerY + cameraY + playerHitBox[poseIndex][1] - 6) / tileHeight;
        int left = (playerX + cameraX + playerHitBox[poseIndex][2]) / tileWidth;
        int right = (playerX + cameraX + playerHitBox[poseIndex][3]) / tileWidth;
        if (row > levelSetup[currentLevel - 1][1] - 1) {
            return true;
        }
        if (row < 0) {
            return true;
        }
        if (right > levelSetup[currentLevel - 1][0] - 1) {
            right = levelSetup[currentLevel - 1][0] - 1;
        }
        if (left > (levelSetup[currentLevel - 1][0] - 1)) {
            left = levelSetup[currentLevel - 1][0] - 1;
        }
        if (left < 0) {
            left = 0;
        }
        if (right < 0) {
            right = 0;
        }
        for (int x = left; x <= right; x++) {
            if (!isPassable(collisionMap[x][row])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear membership test; an empty set contains nothing.
     */
    boolean containsByte(byte[] set, int target) {
        if (set.length != 0) {
            for (byte g = 0; g < set.length; g++) {
                if (target == set[g]) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves the player up one world pixel: on screen while it is below the middle, otherwise by
     * scrolling the camera, and on screen again at the map top.
     */
    void nudgeUp() {
        if (playerY > (screenHeight >> 1)) {
            playerY--;
        } else if (--cameraY < 0) {
            cameraY = 0;
            playerY--;
        }
    }

    /**
     * Moves the player down one world pixel: on screen while it is above the middle, otherwise by
     * scrolling, and on screen again at the map bottom. Level 6 scrolls only after the player
     * reaches y 118.
     */
    void nudgeDown() {
        if (currentLevel == 6) {
            if (playerY < 7 * tileHeight + 6) {
                playerY++;
            } else if (++cameraY > mapHeight * tileHeight - screenHeight) {
                cameraY = mapHeight * tileHeight - screenHeight;
                playerY++;
            }
        } else if (playerY < (screenHeight >> 1)) {
            playerY++;
        } else if (++cameraY > mapHeight * tileHeight - screenHeight) {
            cameraY = mapHeight * tileHeight - screenHeight;
            playerY++;
        }
    }

    /**
     * One pass of a jump, moved one pixel at a time with isFree checked after each pixel. A
     * ceiling ends the rise. Landing resets the fall speed and sets standing; on the surfing
     * levels it sets surfing when y is above 96, lower on the screen, and walking otherwise.
     */
    void applyGravity() {
        if (riseShift > 0) {
            for (int i = 0; i < (1 << riseShift) - riseAccel; i++) {
                nudgeUp();
                if (!isFree()) {
                    nudgeDown();
                    riseShift = 0;
                    return;
                }
            }
            riseShift--;
            riseAccel--;
            return;
        }
        for (int i = 0; i < (1 << fallShift) - fallAccel; i++) {
            nudgeDown();
            if (!isFree()) {
                nudgeUp();
                fallShift = 1;
                fallAccel = 0;
                if (currentLevel != 1 && currentLevel != 10) {
                    playerMode = 0;
                    squatLeap = false;
                } else if (playerY > 96) {
                    playerMode = 4;
                } else {
                    playerMode = 1;
                }
                return;
            }
        }
        fallShift++;
        fallAccel++;
    }

    /**
     * One pass of a fall from mode 8. It lands the same way as applyGravity, but never sets
     * walking.
     */
    void applyFall() {
        for (int i = 0; i < (1 << fallShift) - fallAccel; i++) {
            nudgeDown();
            if (!isFree()) {
                nudgeUp();
                fallShift = 1;
                fallAccel = 0;
                if (currentLevel != 1 && currentLevel != 10 || playerY <= 96) {
                    playerMode = 0;
                } else {
                    playerMode = 4;
                }
                return;
            }
        }
        fallShift++;
        fallAccel++;
    }

    /**
     * Tells whether the player has left the screen after completing the level, on the side each
     * level exits by. Level 4 has no break, so it also runs the x < 0 test of the cases below it.
     */
    boolean isOffScreen() {
        switch (currentLevel) {
            case 1:
            case 2:
            case 7:
                if (playerX > screenWidth) {
                    return true;
                }
                break;
            case 3:
                if (playerY < -10) {
                    return true;
                }
                break;
            case 4:
                if (playerX < 2 * tileWidth) {
                    return true;
                }
            case 5:
            case 8:
            case 9:
            case 10:
                if (playerX < 0) {
                    return true;
                }
                break;
            case 6:
                if (playerY > screenHeight + 20) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scripted exit. Once the player has settled into the standing pose, it starts the walk, jump
     * or squat jump toward that level's exit; then it runs the player and the shots. Levels 5 and
     * 9 walk left.
     */
    void updateAfterEnd() {
        switch (currentLevel) {
            case 2:
            case 4:
            case 7:
            case 8:
                if (poseIndex == poseStand) {
                    playerMode = 1;
                }
                break;
            case 3:
                if (poseIndex == poseStand) {
                    playerMode = 3;
                    riseShift = 5;
                    riseAccel = 4;
                }
                break;
            case 5:
                if (poseIndex == poseStand) {
                    facing = LEFT;
                    playerMode = 1;
                }
                break;
            case 6:
                if (poseIndex == poseStand) {
                    playerMode = 9;
                    riseShift = 5;
                    riseAccel = 4;
                    squatLeap = true;
                }
                break;
            case 9:
                if (poseIndex == poseStand) {
                    facing = LEFT;
                    playerMode = 1;
                }
                break;
            default:
                break;
        }
        updatePlayer();
        updateBullets();
    }

    /**
     * Draws fadeAlpha over the screen after lowering it by 0x11 of alpha, so the 15th paint after
     * a reset draws alpha 0 and later paints draw nothing.
     */
    void fadeIn(Graphics g) {
        if (fadeAlpha == 0) {
            return;
        }
        fadeAlpha -= 0x11000000;
        DirectUtils.getDirectGraphics(g).setARGBColor(fadeAlpha);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mirror of fadeIn: the alpha grows by 0x11 per paint, and the 15th paint draws opaque black.
     */
    void fadeOut(Graphics g) {
        if (fadeOutAlpha == 0xff000000) {
            return;
        }
        fadeOutAlpha += 0x11000000;
        DirectUtils.getDirectGraphics(g).setARGBColor(fadeOutAlpha);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Reads the single byte of record 1, creating an empty store when none exists. Errors are
     * printed and leave unlockedLevel unchanged.
     */
    void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("guanka", true);
            if (rs.getNumRecords() == 0) {
                unlockedLevel = 0;
            } else if (rs.getNumRecords() == 1) {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                unlockedLevel = dis.readByte();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the level as one byte, adding record 1 the first time and overwriting it afterward.
     */
    void saveProgress(byte level) {
        try {
            RecordStore rs = RecordStore.openRecordStore("guanka", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(level);
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else if (rs.getNumRecords() == 1) {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Animated intro, one step per paint. Each pieces row is {source x, source y, width, height, x
     * offset, y offset} for one piece of cwa.png placed in a 118 px wide box centred on the
     * screen. At step 69 the intro ends and the game initializes.
     */
    protected void drawIntro(Graphics g) {

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int step = introStep;
        // Rebuilt on every call, so the offsets computed below apply to this step only.
        int[][] pieces = {{0, 15, 85, 13, 16, 0}, {(16 + 76), 0, 16, 14, 16, 0}, {0, 0, (15 + 74), 15, 14, 0}, {0, 28, 3 + 87 + 28, 10, 0, 106 - 36}};
        // The 118 px wide box is centred horizontally, and its top is derived from a 41 px height.
        int boxX = (screenWidth - 118) / 2;
        int boxY = (screenHeight - 41 + 6) / 2 - 6;
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (null == introImage) {
            introImage = loadImage("/cwa.png");
        }
        for (int piece = 0; piece < pieces.length; piece++) {
            if (piece == 1) {
                // Piece 1 slides right 5 px per step during steps 19 to 32 and is off screen the
                // rest of the time.
                if (step > 18 && step < 33) {
                    pieces[piece][4] += (step - 18) * 5;
                } else {
                    pieces[piece][4] = -500;
                }
            } else if (piece == 3) {
                // Piece 3 is hidden until step 41, then drops from offset 133 at step 41 to 52 at
                // step 44 along a quadratic curve, and sits at 25 from step 45.
                if (step >= 45) {
                    pieces[piece][5] = 25;
                } else if (step > 40 && step < 47) {
                    pieces[piece][5] = 25 + (7 - (step - 40)) * (7 - (step - 40)) * 3;
                } else {
                    pieces[piece][5] = -500;
                }
            }
            g.setClip(boxX + pieces[piece][4], boxY + pieces[piece][5], pieces[piece][2], pieces[piece][3]);
            g.drawImage(introImage, boxX - pieces[piece][0] + pieces[piece][4], boxY - pieces[piece][1] + pieces[piece][5], Graphics.TOP | Graphics.LEFT);
            if (piece == 0) {
                // A black bar covers piece 0 until step 5. It then shrinks by 1 px at its top and
                // bottom per step, revealing the piece from its edges toward the middle by step
                // 12.
                if (step < 5) {
                    g.fillRect(boxX + pieces[piece][4], boxY + pieces[piece][5], (pieces[piece][2]),
                            (pieces[piece][3]));
                } else if (step >= 5 && step < 13) {
                    g.fillRect(boxX + pieces[piece][4], boxY + pieces[piece][5] + (step - 5), (pieces[piece][2]), (pieces[piece][3]) - (step - 5) * 2);
                }
            } else if (piece == 2) {
                if (step < 15) {
                    // Before step 15, a black layer with alpha 0x11 × (15 - step) covers the whole
                    // screen, fading it in.
                    dg.setARGBColor(0x000000 + (0x11000000) * (15 - step));
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            } else if (piece == 3) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // From step 61, two black curtains close from both sides, 1/16 of the width per
                // step. At step 69 the intro frees its image and hands over to stateInit.
                if (step > 60 && step < 69) {
                    g.fillRect(0, 0, screenWidth * (step - 60) / 16, screenHeight);
                    g.fillRect(screenWidth - screenWidth * (step - 60) / 16, 0, screenWidth * (step - 60) / 16, screenHeight);
                } else if (step == 69) {
                    g.fillRect(0, 0, screenWidth * (step - 60) / 16, screenHeight);
                    g.fillRect(screenWidth - screenWidth * (step - 60) / 16, 0, screenWidth * (step - 60) / 16, screenHeight);
                    introImage = null;
                    introStep = 0;
                    gameState = stateInit;
                }
            }
        }
        introStep++;
    }

    /**
     * Draws the about text one page at a time. Lines wrap before width, and the page shown is
     * chosen by translating up one page height per scrollLine and clipping to that page's window.
     */
    void drawWrappedText(String s[], int x, int y, int width, int height, Font font, Graphics g) {
        int lineHeight = font.getHeight();
        int maxLine = (height - y) / lineHeight;
        int currentX = x;
        int currentY = y;
        int lines = 1;

        // A down arrow at the bottom centre while more pages follow, and an up arrow above it
        // while earlier pages exist; both blink with blinkCounter.
        if (scrollLine < pageCount) {
            if (blinkCounter % 2 == 0) {
                g.drawLine((screenWidth >> 1) - 2, screenHeight - 4, (screenWidth >> 1) + 2, screenHeight - 4);
                g.drawLine((screenWidth >> 1) - 1, screenHeight - 3, (screenWidth >> 1) + 1, screenHeight - 3);
                g.drawLine(screenWidth >> 1, screenHeight - 2, screenWidth >> 1, screenHeight - 2);
            }
            blinkCounter++;
        }
        if (scrollLine > 1) {
            if (blinkCounter % 2 == 0) {
                g.drawLine((screenWidth >> 1) - 2, screenHeight - 6, (screenWidth >> 1) + 2, screenHeight - 6);
                g.drawLine((screenWidth >> 1) - 1, screenHeight - 7, (screenWidth >> 1) + 1, screenHeight - 7);
                g.drawLine(screenWidth >> 1, screenHeight - 8, screenWidth >> 1, screenHeight - 8);
            }
            blinkCounter++;
        }
        g.translate(0, -lineHeight * maxLine * (scrollLine - 1));
        int clipx = g.getClipX(), clipy = g.getClipY();
        int clipw = g.getClipWidth(), cliph = g.getClipHeight();
        // In translated coordinates the clip covers exactly page scrollLine, maxLine lines from y,
        // so the text of other pages is cut off.
        g.setClip(x, y + lineHeight * maxLine * (scrollLine - 1), width - x, lineHeight * maxLine);
        for (byte i = 0; i < s.length; i++) {
            for (short j = 0; j < s[i].length(); j++) {
                if (currentX + font.charWidth(s[i].charAt(j)) >= width) {
                    currentX = x;
                    currentY = currentY + lineHeight;
                    lines++;
                }
                currentX = drawCharAt(s[i].charAt(j), currentX, currentY, font, g);
            }
            currentX = x;
            currentY = currentY + lineHeight;
            lines++;
        }
        // The clip and the translation are restored so that drawOverlay draws normally.
        g.setClip(clipx, clipy, clipw, cliph);
        g.translate(0, lineHeight * maxLine * (scrollLine - 1));

    }

    /**
     * Counts wrapped lines with the same width limit as drawWrappedText and sets pageCount to the
     * number of pages. With a 13 px font, maxLine is (120 - 3) / 13 = 9, so 11 lines give 2 pages.
     * When the line count is an exact multiple of maxLine, pageCount keeps its previous value.
     */
    void countPages(String s[], int x, int y, int width, int height, Font font) {
        int lineHeight = font.getHeight();
        int maxLine = (height - y) / lineHeight;
        int currentX = x;
        int currentY = y;
        int lines = 0;

        for (byte i = 0; i < s.length; i++) {
            for (short j = 0; j < s[i].length(); j++) {
                currentX += font.charWidth(s[i].charAt(j));
                if (currentX >= width) {
                    currentX = x;
                    currentY = currentY + lineHeight;
                    lines++;
                }
            }
            currentX = x;
            currentY = currentY + lineHeight;
            lines++;
        }
        if (lines % maxLine != 0) {
            pageCount = lines / maxLine + 1;
        }
    }

    /**
     * Draws one character and returns the x at which the next one starts.
     */
    int drawCharAt(char c, int currentX, int currentY, Font font, Graphics g) {
        g.drawChar(c, currentX, currentY, 0);
        return currentX + font.charWidth(c);
    }

    /**
     * Draws the soft-key icons after every paint, loading them on first use. The left icon appears
     * on the carousel and on the continue, sound and pause pages, the right icon on the help and
     * about pages, and the pause icon during play.
     */
    void drawOverlay(Graphics g) {
        if (confIcon == null) {
            confIcon = loadImage("/conf.png");
        }
        if (pauseIcon == null) {
            pauseIcon = loadImage("/pau.png");
        }
        switch (gameState) {
            case stateMenu:
                // && binds tighter than ||, so !helpOpen applies only to the pause page.
                if (menuScreen == 0 || menuScreen == 6 || menuScreen == 3 || menuScreen == 5 && !helpOpen) {
                    g.drawImage(confIcon, 2, 120, 0);
                }
                if (menuScreen == 2 || menuScreen == 1 || (menuScreen == 5 && helpOpen)) {
                    g.drawImage(confIcon, 119, 120, 0);
                }
                break;
            case statePlay:
                g.drawImage(pauseIcon, 2, 120, 0);
                break;
            default:
                break;
        }
    }
}
