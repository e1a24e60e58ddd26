/*
 * Runs one game on a full-screen canvas. The run loop repeats updateInput, then updateState
 * (skipped while paused), then a blocking repaint, about every 100 ms, and the integer field state
 * decides what each of those does. setState stores a new state and applyState does its one-time
 * entry work; the loading states 1, 6, 12, 13 and 15 start a ProgressTask thread, onStateChange
 * holds the matching loading work, and loader.progress gates both input and the next transition.
 * In play a 16x16 cursor moves and bounces off four player-moved panels and random obstacles
 * placed around a 144x144 area; stampMask uncovers the level image under the cursor into
 * frameImage and levelMask, and a fill target, a timer or the lives count ends the round through
 * state 9. Key callbacks only latch keyHeld and keyReleaseTimer, updateKeyStates turns these into
 * per-slot states once a frame, and the game reads them through isSlotActive.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  GameScreen class is the main class for the game. It contains all game logic and drawing rendering.
 */
public final class GameScreen extends Canvas implements Runnable {

    //
    // FLAGS
    //

    /**
     * MIDlet instance
     */
    public HG midlet;

    /**
     * Main game loop flag
     */
    public boolean running = true;

    /**
     * Pause state flag
     */
    public boolean paused = false;

    /**
     * Set when the menu was opened from within the game
     */
    public boolean pendingExit = false;

    /**
     * Menu state flag
     */
    public boolean inMenu = false;

    /**
     * Last frame time for frame rate limiting
     */
    public long lastFrameTime;

    /**
     * Active thread
     */
    public Thread gameThread = null;


    //
    //  VARIABLES
    //
    /**
     * Screen width and height, taken from the canvas size.
     */
    public static int screenWidth = 0,
            screenHeight = 0;

    /**
     * Colors
     */
    public int[] palette;

    /**
     * Fonts
     */
    public Font[] fonts;

    /**
     * Progress indicator task
     */
    public ProgressTask loader;

    /**
     * Time of the last splash image load
     */
    public long lastSplashTime = 0L;

    /**
     * Splash image and splash image index
     */
    public Image splashImage = null;
    /**
     * Counts splash load attempts: updateState bumps it after each try, successful or not, so
     * while an image is on screen it is one past that image's number. paint picks the backdrop
     * colour palette[20 + splashIndex - 1] from it, and a value above 4 ends the intro.
     */
    public int splashIndex = 0;

    /**
     * Current state
     */
    public int state = -1;

    /**
     * Key slots: slot id, repeat marker (15 = active while held), key indices
     */
    public static final byte[][] slotTable = {
        {15, 15, 0, 7}, {20, 15, 3, 13}, {25, 15, 1, 9}, {30, 15, 2, 11},
        {35, 0, 4, 10}, {50, 0, 17}, {45, 0, 18}, {40, 0, 5}, {100, 0, 11, 2}, {95, 0, 9, 1}, {55, 0, 0, 7},
        {60, 0, 3, 13}, {65, 0, 4, 10, 18}, {85, 0, 17}, {80, 0, 18}, {90, 0, 5}, {105, 0, 4, 10}
    };

    /**
     * Row count of slotTable, 17. slotState has one byte per row and is indexed by the row
     * position that findSlot returns, not by the slot id in the row's first byte.
     */
    public static int slotCount = slotTable.length;
    /**
     * Written by updateKeyStates once per frame: 5 for the frame in which one of the row's keys
     * went down, 10 while one of them is held, 0 otherwise. isSlotActive reads it; setSlot and the
     * end of run also overwrite entries directly.
     */
    public static byte[] slotState = new byte[slotCount];

    /**
     * Key states
     */
    public byte keyHeld[] = new byte[19];
    /**
     * keyHeld (above) and this array are indexed by the 19 key numbers that keyPressed and
     * keyReleased give each key code. keyHeld is 20 on a fresh press, 30 once updateKeyStates has
     * seen it, and 10 after release. A release only leaves a marker here, which updateKeyStates
     * applies after it has read the press, so a press and release that both land between two
     * frames still fire the slot once.
     */
    public byte keyReleaseTimer[] = new byte[19];

    /**
     * Widget information - x,y,width,height,flags,use
     **/
    public static short[] widgetData = new short[15 * 6];

    /**
     * Labels' scrolling - x step, y step, current offset
     **/
    public static short[] textScroll = new short[15 * 3];
    /**
     * One entry per widget, written only for widgets with the vertical format bit: 0 while the
     * offset lies inside its range, 1 after it was clamped to the lower limit, 2 after it was
     * clamped back to 0.
     */
    public static short[] scrollMode = new short[15 * 1];
    /**
     * One-element array that drawWidgetText reuses for every single-line widget; its element is
     * overwritten on each call, so the array passed to drawWidgetLines is only valid for that
     * call.
     */
    public String[] textLines = new String[1];

    /**
     * Array for images
     */
    public Image images[] = null;

    /**
     * Sprite information
     */
    public static int[][] spriteInfo = {
        // Image ID, frame layout (1: frames in a row), frame count, frame width, frame height, animation frames
        {1, 1, 9, 12, 12, 0},
        {26, 1, 1, 8, 38, 0},
        {27, 1, 1, 38, 8, 0},
        {24, 1, 1, 8, 38, 0},
        {25, 1, 1, 38, 8, 0},
        {20, 1, 1, 8, 38, 0},
        {21, 1, 1, 38, 8, 0},
        {22, 1, 1, 8, 38, 0},
        {23, 1, 1, 38, 8, 0},
        {28, 1, 1, 8, 38, 0},
        {29, 1, 1, 38, 8, 0},
        {3, 1, 10, 9, 12, 0},		// 11 - Digits
        {4, 1, 3, 10, 10, 3}		// 12 - Level completed animation
    };

    /**
     * Game resources
     */
    public int[] preloadIds = {1, 2, 3, 30, 30};
    /**
     * Loaded by loadAllImages during level setup. These are the ids read by the play screens: 9
     * for the cursor, 4 for the completion animation sheet, 10 to 15 for the mode-dependent panel
     * images and 20 to 29 for the obstacle images in both orientations.
     */
    public int[] imageIds = {9, 4, 10, 11, 12, 13, 14, 15, 26, 27, 24, 25, 20, 21, 22, 23, 28, 29};

    /**
     * Fonts
     */
    public Font smallFont = null;
    /**
     * bindFonts points every one of these font fields at fonts[1], so all text roles currently
     * draw with the same face and size.
     */
    public Font mediumFont = null;
    public Font largeFont = null;
    public Font titleFont = null;
    public Font headerFont = null;
    public Font hudFont = null;

    /**
     * Font line heights
     */
    public int smallLineHeight = -1;
    /**
     * All heights stay -1 until bindFonts runs during start-up loading; layout code such as the
     * smallLineHeight + 2 boxes depends on them, which is why drawProgress skips its label while
     * headerFont is still null.
     */
    public int mediumLineHeight = -1;
    public int largeLineHeight = -1;
    public int headerLineHeight = -1;
    public int hudLineHeight = -1;

    /**
     * State flags
     */
    public boolean roundOver = false,
            showMessage = false,
            busy = false,
            scoreImproved = false,
            timeUp = false;

    /**
     * Strings for all sort of purposes
     */
    public String messageText = null,
            statusLine = null,
            headerText = null,
            statusTextLine2 = null,
            statusText = null,
            titleText = null,
            menuTitle = null,
            scoreLine = null,
            modeLine = null,
            levelLine = null,
            footerText = null;

    /**
     * Exit side / preview level / current level / maximum level
     */
    public int exitSide = 0,
            previewLevel = 50,
            levelIndex = 50,
            maxLevel = 49;

    /**
     * Obstacle types
     */
    public int[][] obstacleTypes = {
        //  Type, image ID, effect duration (seconds)
        {0, 28, -1},
        {1, 26, 2},
        {2, 24, 4},
        {3, 20, 4},
        {4, 22, 3}
    };

    /**
     * Mask data and images for level
     */
    public byte[][] levelMask = null;
    /**
     * -1 means the level clock has not started; tickTimers only records the time on that first
     * call. Nothing else resets it, so after a pause longer than a second the next call sees more
     * than 1000 ms and counts exactly one tick.
     */
    public long lastTickTime = -1L;
    /**
     * Image of the level being played, loaded with loadImage(id, true). stampMask and blitMask
     * read it as the source of uncovered pixels. In the preview and level-loading states the
     * freshly loaded image is moved into frameImage and this field is set back to null.
     */
    public Image levelImage = null,
            tileImage = null;
    /**
     * Graphics of tileImage, the 16x16 scratch image in which stampMask and blitMask assemble a
     * block before drawing it onto frameImage; both are created in onStateChange(13).
     */
    public Graphics tileGraphics = null;
    /**
     * The 144x144 picture of the playing area that paint draws. During play it is a mutable image
     * built up by resetLevelMask, stampMask and blitMask. In preview and level-loading states it
     * is replaced by the loaded level image itself, which is immutable, so onStateChange(13)
     * creates a new mutable one before any drawing into it.
     */
    public Image frameImage = Image.createImage(144, 144);
    /**
     * Must be replaced together with frameImage whenever a new mutable frame is created, as
     * onStateChange(13) does; getGraphics on an immutable image would throw.
     */
    public Graphics frameGraphics = frameImage.getGraphics();

    /**
     * Level, cursor and panel movement
     */
    public int levelNumber = 0,
            savedLevel = 0,
            playerX = (screenWidth >> 1) - 8,
            playerY = (screenHeight >> 1) + 10 - 8,
            moveDx = 1,
            moveDy = -2,
            horizontalMove = 0,
            verticalMove = 0,
            dragX = 0,
            dragY = 0;

    /**
     * Score and level information
     */
    public int[] bestScores = new int[3],
            bestLevels = new int[3];
    /**
     * pixelsFilled counts uncovered level pixels out of 144 * 144 = 20736, and the fill percent is
     * always pixelsFilled * 100 / 20736 in integer math. In timers, -1 marks an inactive entry;
     * tickTimers decrements all others about once a second, and entries 1 to 4 clear flags[0] to
     * flags[3] on expiry.
     */
    public int pixelsFilled = 0,
            totalScore = 0,
            savedScore = 0,
            timers[] = new int[6]; // Level time, effect timers 1-4, status message timer

    /**
     * Lives
     */
    public int lives = 0,
            savedLives = 0,
            targetPercent = 0;

    /**
     * Animated sprites of the level completed screen
     */
    public int[][] sprites = new int[15][4];

    /**
     * Border panels (player controlled)
     */
    public int[][] playerPanels = new int[][]{
        // GFX ID, orientation, posX, posY
        {0, 1, 0, (screenHeight >> 1) + 10 - 72 - 0 - 10},
        {0, 1, 0, (screenHeight >> 1) + 10 + 72 + 0},
        {0, 0, (screenWidth >> 1) - 72 - 0 - 10, 0},
        {0, 0, (screenWidth >> 1) + 72 + 0, 0}
    };

    /**
     * Items
     */
    public int[][] obstacles = null;

    /**
     * Current mode
     */
    public int currentMode = 0;

    /**
     * Image data
     */
    public byte[] paletteData = null,
            pixelMap = null;

    /**
     * Active effects
     */
    public boolean[] flags = new boolean[4];

    /**
     * Lives[0], speed[1], panel length[2], start direction range[3], speed limit[4]
     */
    public int[][] modeTable = {
        {5, 2, 35, 2, 2},
        {5, 2, 25, 2, 2},
        {5, 2, 15, 2, 2}
    };

    /**
     * Last pressed key.
     */
    public static int lastKey;

    /**
     * Cheat buffer
     */
    public static int[] cheatBuffer = new int[8];
    /**
     * Index of the cheatBuffer entry that handleCheat restarts on the next key; it moves on by
     * one, modulo 8, for every key fed in.
     */
    public static int cheatPos;

    /**
     * Row of optionTable shown in the cheat panel; slots 95 and 100 move it with wrap-around at
     * both ends.
     */
    public static byte optionIndex = 0;
    /**
     * Set when handleCheat finds a match. While set, drawMenuScreen draws only the cheat panel and
     * the paused branch of updateInput handles only the panel's keys; slot 50 (abort) or slot 45
     * (apply) clears it.
     */
    public static boolean cheatActive = false;

    /**
     * Option table
     */
    public static int[][] optionTable = {
        // Option, label, value
        {0, 100, 0},
        {1, 25, 0},
        {2, 13, 0},
        {3, 21, 0},
        {5, 56, 0},
        {6, 14, 0}
    };

    /**
     * Constructor.
     * Sets full screen and gets the dimensions of the canvas...
     */
    public GameScreen(HG midlet) {
        this.midlet = midlet;

        // The canvas size is read only after full-screen mode is requested; sizeChanged later
        // writes the same static fields.
        setFullScreenMode(true);
        // Instance field initializers run before this constructor body, so fields such as playerX
        // and playerPanels were computed with whatever static size was stored before, 0 for the
        // first instance; layoutPanels and applyState(8) overwrite them before play.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * The most important method, for draw events.
     *
     * @param g Canvas Graphics object
     */
    public final void paint(Graphics g) {
        // A paused game draws only drawMenuScreen, which is the info screen or the cheat panel;
        // the gameplay layers and HUD are skipped, but the menu layer at the end of paint is still
        // drawn on top.
        if (paused) {
            drawMenuScreen(g, state);
        } else {
            // Neutral gray first, so any area a state leaves untouched shows this colour instead
            // of the previous frame.
            g.setColor(0xbbbbbb);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // Screens by state: 0 and 1 start-up bar, 6 level preview, 7 play, 8 ready, 10 failed,
            // 11 completed, 12 and 15 level loading, 13 level setup, 14 intro. Every other value,
            // including 2, 3, 5 and 9, only tiles the background.
            switch (state) {
                case 8:
                case 11:
                    // States 8 and 11 show the message layer except while the completion animation
                    // runs; state 7 reaches the shared drawing with showMessage as applyState(7)
                    // left it, false.
                    if (!roundOver) {
                        showMessage = true;
                    }
                    // fall through

                case 7:
                    // Background tiles skip the level square; two nested rectangles in palette 16
                    // and 17 then give it a 2-pixel border. The square's top-left is (w/2 - 72,
                    // h/2 + 10 - 72), e.g. (16, 42) on a 176x208 screen, shifted 10 pixels down to
                    // clear the 20-pixel HUD.
                    drawBackground(g, 30);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // Level layer - border
                    g.setColor(palette[16]);
                    g.fillRect((screenWidth >> 1) - 72 - 2, (screenHeight >> 1) + 10 - 72 - 2, 148, 148);
                    g.setColor(palette[17]);
                    g.fillRect((screenWidth >> 1) - 72 - 1, (screenHeight >> 1) + 10 - 72 - 1, 146, 146);
                    g.drawImage(frameImage, (screenWidth >> 1) - 72, (screenHeight >> 1) + 10 - 72, Graphics.TOP | Graphics.LEFT);

                    // Image id is the type's base image plus the orientation in obstacles[i][1] (0
                    // on the left and right sides, 1 on top and bottom), so base 26 draws the 8x38
                    // image 26 on a side and the 38x8 image 27 on top or bottom.
                    for (int i = 0; i < obstacles.length; i++) {
                        drawImageAt(g, obstacleTypes[obstacles[i][0]][1] + obstacles[i][1], obstacles[i][2], obstacles[i][3]);
                    }

                    // Panels
                    for (int i = 0; i < playerPanels.length; i++) {
                        drawImageAt(g,
                                playerPanels[i][0],
                                playerPanels[i][2],
                                playerPanels[i][3]);
                    }

                    // Draw player
                    if (!flags[2] && state != 11) {
                        // The cursor image is hidden while obstacle effect flags[2] is on, and in
                        // state 11, where playerX and playerY walk the reveal sweep instead of
                        // holding the cursor.
                        drawImageAt(g, 9, playerX, playerY);
                    }

                    // Status message from an obstacle, a bonus life or similar, shown in widget 5
                    // at y = 70 unless the message layer is up. Each widget draw first writes x, y
                    // and width into widgetData, because several screens share the same widget
                    // records and each keeps whatever position was written last.
                    if (statusText != null && !showMessage) {
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                69,
                                136,
                                smallLineHeight + 2);

                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 72 + 4,
                                70,
                                134,
                                smallLineHeight);

                        widgetData[(5 * 6) + 1] = 70; // y
                        widgetData[(5 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                        widgetData[(5 * 6) + 2] = 134; // w

                        drawWidgetText(statusText,
                                5,
                                headerFont,
                                g,
                                3, 4,
                                palette[1],
                                palette[2]);
                    }

                    // The four-line level intro appears only while pixelsFilled is 0, so a ready
                    // screen after a lost life skips it once anything has been uncovered. Rows are
                    // smallLineHeight + 4 apart: with h = 208 and a 14-pixel font they start at y
                    // = 43, 61, 79 and 97, using widgets 6, 3, 1 and 7 for level, mode, time and
                    // target.
                    if (showMessage && pixelsFilled == 0) {
                        // Current level
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                (screenHeight >> 1) + 10 - 72 + 1 - 1,
                                136,
                                smallLineHeight + 2);

                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 72 + 4,
                                (screenHeight >> 1) + 10 - 72 + 1,
                                134,
                                smallLineHeight);

                        widgetData[(6 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1); // y
                        widgetData[(6 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                        widgetData[(6 * 6) + 2] = 134; // w

                        drawWidgetText(statusText,
                                6,
                                smallFont,
                                g,
                                3, 4,
                                palette[1],
                                palette[2]);

                        // Mode message
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 - 1,
                                136,
                                smallLineHeight + 2);

                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 72 + 4,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4,
                                134,
                                smallLineHeight);

                        widgetData[(3 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4); // y
                        widgetData[(3 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                        widgetData[(3 * 6) + 2] = 134; // w

                        drawWidgetText(messageText,
                                3,
                                smallFont,
                                g,
                                3, 4,
                                palette[1],
                                palette[2]);

                        // Time
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 - 1, 136,
                                smallLineHeight + 2);

                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 72 + 4,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4, 134,
                                smallLineHeight);

                        widgetData[(1 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4); // y
                        widgetData[(1 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                        widgetData[(1 * 6) + 2] = 134; // w

                        drawWidgetText(statusTextLine2,
                                1,
                                smallFont,
                                g,
                                3, 4,
                                palette[1],
                                palette[2]);

                        // Minimum fill
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[14]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4 - 1, 136,
                                smallLineHeight + 2);

                        g.setColor(palette[12]);
                        g.fillRect((screenWidth >> 1) - 72 + 4,
                                (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4, 134,
                                smallLineHeight);

                        widgetData[(7 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4); // y
                        widgetData[(7 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                        widgetData[(7 * 6) + 2] = 134; // w

                        drawWidgetText(statusLine,
                                7,
                                smallFont,
                                g,
                                3, 4,
                                palette[1],
                                palette[2]);
                    }

                    // Message
                    if (showMessage) {
                        // Footer prompt in widget 2, whose x, y and width are widgetData[12], [13]
                        // and [14] because each widget has six entries. It sits one medium line
                        // above the bottom edge.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[13]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - mediumLineHeight - 1 - 1, 136,
                                smallLineHeight + 2);

                        g.setColor(palette[11]);
                        g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - mediumLineHeight - 1, 134, smallLineHeight);

                        widgetData[13] = (short) (screenHeight - mediumLineHeight - 1); // y
                        widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x
                        widgetData[14] = 134; // w

                        drawWidgetText(footerText,
                                2,
                                smallFont,
                                g,
                                3, 4,
                                palette[0],
                                palette[13]);
                    }

                    g.setClip(0, 0, screenWidth, screenHeight);

                    // Draw hud
                    if (!roundOver) {
                        // The HUD bar gives way to the completion banner below whenever roundOver
                        // is set.
                        drawHud(g);
                    }

                    // Animation
                    if (roundOver) {
                        // Completion banner: a 20-pixel header with two separator lines and
                        // HG.text(22) in widget 6 stretched to the full width, then the falling
                        // sprites and the footer prompt.
                        g.setColor(palette[7]);
                        g.fillRect(0, 0, screenWidth, 20);

                        g.setColor(palette[8]);
                        g.drawLine(0, 20, screenWidth, 20);

                        g.setColor(palette[9]);
                        g.drawLine(0, 21, screenWidth, 21);

                        widgetData[(6 * 6) + 1] = 0; // y
                        widgetData[(6 * 6) + 0] = 0;  // x
                        widgetData[(6 * 6) + 2] = (short) screenWidth; // w

                        drawWidgetText(HG.text(22),
                                6,
                                mediumFont,
                                g,
                                3, 4,
                                palette[10],
                                palette[13]);

                        // A sprite is drawn only when its y is at least -spriteInfo[12][5], which
                        // is -3; higher ones wait above the screen until updateState moves them
                        // down 2 pixels per frame.
                        for (int i = 0; i < 15; i++) {
                            if (sprites[i][2] >= 0 - spriteInfo[12][5]) {
                                drawSpriteAt(g, i, sprites[i][1], sprites[i][2]);
                            }
                        }

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[13]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - mediumLineHeight - 1 - 1, 136,
                                smallLineHeight + 2);

                        g.setColor(palette[11]);
                        g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - mediumLineHeight - 1, 134, smallLineHeight);

                        widgetData[13] = (short) (screenHeight - mediumLineHeight - 1); // y
                        widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x
                        widgetData[14] = 134; // w

                        drawWidgetText(footerText,
                                2,
                                smallFont,
                                g,
                                3, 4,
                                palette[0],
                                palette[13]);
                    }

                    break;

                // Level failed or game over
                //
                case 10:
                    // Failure screen: the level frame as play left it, header HG.text(23), the
                    // reason chosen by applyState(10) in widget 3 two small lines below y = 70,
                    // and the footer prompt.
                    drawBackground(g, 30);
                    // Level layer - border
                    g.setColor(palette[16]);
                    g.fillRect((screenWidth >> 1) - 72 - 2, (screenHeight >> 1) + 10 - 72 - 2, 148, 148);
                    g.setColor(palette[17]);
                    g.fillRect((screenWidth >> 1) - 72 - 1, (screenHeight >> 1) + 10 - 72 - 1, 146, 146);
                    g.drawImage(frameImage, (screenWidth >> 1) - 72, (screenHeight >> 1) + 10 - 72, Graphics.TOP | Graphics.LEFT);

                    g.setColor(palette[7]);
                    g.fillRect(0, 0, screenWidth, mediumLineHeight);

                    g.setColor(palette[8]);
                    g.drawLine(0, mediumLineHeight, screenWidth, mediumLineHeight);

                    g.setColor(palette[9]);
                    g.drawLine(0, mediumLineHeight + 1, screenWidth, mediumLineHeight + 1);

                    widgetData[(6 * 6) + 1] = 0; // y
                    widgetData[(6 * 6) + 0] = 0;  // x
                    widgetData[(6 * 6) + 2] = (short) screenWidth; // w

                    drawWidgetText(HG.text(23),
                            6,
                            mediumFont,
                            g,
                            3, 4,
                            palette[10],
                            palette[13]);

                    // Current
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(palette[14]);
                    g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                            70 + (2 * smallLineHeight) - 1,
                            136,
                            smallLineHeight + 2);

                    g.setColor(palette[12]);
                    g.fillRect((screenWidth >> 1) - 72 + 4,
                            70 + (2 * smallLineHeight),
                            134,
                            smallLineHeight);

                    widgetData[(3 * 6) + 1] = (short) (70 + (2 * smallLineHeight)); // y
                    widgetData[(3 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                    widgetData[(3 * 6) + 2] = 134; // w

                    drawWidgetText(messageText,
                            3,
                            smallFont,
                            g,
                            3, 4,
                            palette[1],
                            palette[2]);

                    // Footer
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(palette[13]);
                    g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - mediumLineHeight - 1 - 1, 136,
                            smallLineHeight + 2);
                    g.setColor(palette[11]);
                    g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - mediumLineHeight - 1, 134, smallLineHeight);
                    widgetData[13] = (short) (screenHeight - mediumLineHeight - 1); // y
                    widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x
                    widgetData[14] = 134; // w

                    drawWidgetText(footerText,
                            2,
                            smallFont,
                            g,
                            3, 4,
                            palette[0],
                            palette[13]);
                    break;

                // Init level
                //
                case 13:
                    // During level setup only the loading label is shown; drawProgress(101) tiles
                    // the full screen itself.
                    drawProgress(g, 101);
                    break;

                // Loading
                //
                case 0:
                case 1:
                    // The start-up bar follows loader.progress, which onStateChange(1) raises in
                    // steps 0, 20, 40, 50, 60, 65, 75, 85 and 99.
                    drawProgress(g, loader.progress);
                    break;

                // Level preview
                //
                case 6:
                    // The preview square is centred at h/2 - 72, without the +10 shift used in
                    // play, because no HUD is drawn here.
                    drawTiles(g, 30);
                    // Level
                    int arrowWidth = spriteInfo[0][3];
                    int arrowHeight = spriteInfo[0][4];

                    g.setColor(palette[16]);
                    g.fillRect((screenWidth >> 1) - 72 - 2, (screenHeight >> 1) - 72 - 2, 148, 148);
                    g.setColor(palette[17]);
                    g.fillRect((screenWidth >> 1) - 72 - 1, (screenHeight >> 1) - 72 - 1, 146, 146);

                    // An unlocked level shows the loading label until its loader reaches 100. A
                    // locked level, previewLevel above maxLevel, has nothing loaded by
                    // onStateChange(6) and shows a striped placeholder with HG.text(89) instead.
                    if (loader.progress < 100 && previewLevel <= maxLevel) {
                        drawProgress(g, 102);
                    } else {
                        // Clearing busy here is what lets updateInput accept the next preview step
                        // once the image is on screen.
                        busy = false;

                        if (previewLevel <= maxLevel) {
                            g.drawImage(frameImage, (screenWidth >> 1) - 72, (screenHeight >> 1) - 72, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Locked level
                            g.setColor(palette[5]);
                            g.fillRect((screenWidth >> 1) - 72, (screenHeight >> 1) - 72, 144, 144);

                            g.setColor(palette[6]);
                            // Every second row of the 144-pixel square gets a palette[6] line over
                            // palette[5], the same covered pattern resetLevelMask draws into
                            // frameImage.
                            for (int i = (screenHeight >> 1) - 72; i < (screenHeight >> 1) + 72; i += 2) {
                                g.drawLine((screenWidth >> 1) - 72, i, (screenWidth >> 1) + 72 - 1, i);
                            }

                            // Info
                            g.setColor(palette[14]);
                            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                                    69,
                                    136,
                                    smallLineHeight + 2);

                            g.setColor(palette[12]);
                            g.fillRect((screenWidth >> 1) - 72 + 4,
                                    70,
                                    134,
                                    smallLineHeight);

                            widgetData[(5 * 6) + 1] = 70; // y
                            widgetData[(5 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
                            widgetData[(5 * 6) + 2] = 134; // w

                            drawWidgetText(HG.text(89),
                                    5,
                                    mediumFont,
                                    g,
                                    3, 4,
                                    palette[1],
                                    palette[2]);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // Header
                    g.setColor(palette[7]);
                    g.fillRect(0, 0, screenWidth, mediumLineHeight);

                    g.setColor(palette[8]);
                    g.drawLine(0, mediumLineHeight, screenWidth, mediumLineHeight);

                    g.setColor(palette[9]);
                    g.drawLine(0, mediumLineHeight + 1, screenWidth, mediumLineHeight + 1);

                    // Footer
                    g.setColor(palette[7]);
                    g.fillRect(0, screenHeight - mediumLineHeight, screenWidth, mediumLineHeight);

                    g.setColor(palette[8]);
                    g.drawLine(0, screenHeight - mediumLineHeight, screenWidth, screenHeight - mediumLineHeight);

                    g.setColor(palette[9]);
                    g.drawLine(0, screenHeight - mediumLineHeight + 1, screenWidth, screenHeight - mediumLineHeight + 1);

                    // Header
                    String full = HG.text(91)
                            + " "
                            + String.valueOf((previewLevel - 50 + 1))
                            + " / "
                            + String.valueOf(20);

                    // The header text counts levels from 1: previewLevel runs from 50 to 69, so 50
                    // reads as 1 / 20 and 69 as 20 / 20.
                    widgetData[(6 * 6) + 1] = 0;
                    widgetData[(6 * 6) + 0] = 0;
                    widgetData[(6 * 6) + 2] = (short) screenWidth; // w

                    drawWidgetText(full,
                            6,
                            mediumFont,
                            g,
                            3, 4,
                            palette[10],
                            palette[13]);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // The right marker appears only while a later level exists (below 69) and the
                    // left one only past the first (above 50); frame 2 at the bottom right is
                    // always drawn.
                    if (previewLevel < 69) {
                        drawSprite(g, 1, 8, screenWidth - 5 - arrowWidth, (mediumLineHeight >> 1) - (arrowHeight >> 1) - 0);
                    }
                    if (previewLevel > 50) {
                        drawSprite(g, 1, 7, 5, (mediumLineHeight >> 1) - (arrowHeight >> 1) - 0);
                    }

                    drawSprite(g, 1, 2, screenWidth - 5 - arrowWidth, screenHeight - (mediumLineHeight >> 1) - (arrowHeight >> 1) + 0);
                    break;

                // Intro
                //
                case 14:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // splashImage stays null until updateState loads the first splash, so the
                    // first intro frame shows only the gray fill.
                    if (splashImage != null) {
                        // Background
                        try {
                            // splashIndex was already advanced past the shown image, hence the -1;
                            // an index outside palette throws and the catch falls back to white.
                            g.setColor(palette[20 + splashIndex - 1]);
                        } catch (Exception e) {
                            g.setColor(0xffffff);
                        }
                        g.fillRect(0, 0, screenWidth, screenHeight);

                        try {
                            g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        } catch (Exception e) {
                        }
                    }
                    break;

                // Level loading
                //
                case 12:
                case 15:
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Same wait as the preview: until loader.progress reaches 100 the tiles and
                    // loading label show, then the finished level's image fills the frame, with
                    // messageText (HG.text(87), set by applyState) in the header.
                    if (loader.progress < 100 && previewLevel <= maxLevel) {
                        drawTiles(g, 30);
                        drawProgress(g, 102);
                    } else {
                        drawBackground(g, 30);
                        // Level
                        g.setColor(palette[16]);
                        g.fillRect((screenWidth >> 1) - 72 - 2, (screenHeight >> 1) + 10 - 72 - 2, 148, 148);
                        g.setColor(palette[17]);
                        g.fillRect((screenWidth >> 1) - 72 - 1, (screenHeight >> 1) + 10 - 72 - 1, 146, 146);
                        g.drawImage(frameImage, (screenWidth >> 1) - 72, (screenHeight >> 1) + 10 - 72, Graphics.TOP | Graphics.LEFT);

                        // Header
                        g.setColor(palette[7]);
                        g.fillRect(0, 0, screenWidth, mediumLineHeight);

                        g.setColor(palette[8]);
                        g.drawLine(0, mediumLineHeight, screenWidth, mediumLineHeight);

                        g.setColor(palette[9]);
                        g.drawLine(0, mediumLineHeight + 1, screenWidth, mediumLineHeight + 1);

                        widgetData[(6 * 6) + 1] = 0; // y
                        widgetData[(6 * 6) + 0] = 0;  // x
                        widgetData[(6 * 6) + 2] = (short) screenWidth; // w

                        drawWidgetText(messageText,
                                6,
                                mediumFont,
                                g,
                                3, 4,
                                palette[10],
                                palette[13]);

                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(palette[13]);
                        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - mediumLineHeight - 1 - 1, 136,
                                smallLineHeight + 2);

                        g.setColor(palette[11]);
                        g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - mediumLineHeight - 1, 134, smallLineHeight);

                        widgetData[13] = (short) (screenHeight - mediumLineHeight - 1); // y
                        widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x
                        widgetData[14] = 134; // w

                        drawWidgetText(footerText,
                                2,
                                smallFont,
                                g,
                                3, 4,
                                palette[0],
                                palette[13]);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    break;

                default:
                    drawBackground(g, 30);
                    break;
            }
        }

        // Menu drawn directly over canvas
        if (HG.menuActive) {
            // The menu layer is drawn last so it lies over whatever the state painted. inMenu, set
            // by pause from a menu or the preview, selects drawPauseMenu; otherwise
            // HG.drawOverlay(g) is called.
            if (inMenu) {
                drawPauseMenu(g);
            } else {
                HG.drawOverlay(g);
            }
        }

        // The clip is reset at the end because the widget and sprite helpers leave it narrowed to
        // their own rectangle.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the pause menu.
     *
     * @param g Main graphics object.
     */
    public final void drawPauseMenu(Graphics g) {
        // Interface
        drawTiles(g, 30);

        // Pause menu: full-screen tiles, a title box one header line down and a prompt box two
        // header lines above the bottom, each with a darker 1-pixel frame drawn first and the text
        // in widget 3 or widget 2.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Title
        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, headerLineHeight + 1 - 1, 136, headerLineHeight + 2);

        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 72 + 4, headerLineHeight + 1, 134, headerLineHeight);

        titleText = HG.text(90);
        widgetData[(3 * 6) + 1] = (short) (headerLineHeight + 1); // y
        widgetData[(3 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x
        widgetData[(3 * 6) + 2] = 134; // w

        drawWidgetText(titleText,
                3,
                headerFont,
                g,
                3, 4,
                palette[0],
                palette[13]);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Footer
        menuTitle = HG.text(93)
                + " "
                + HG.text(42);

        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - 2 * headerLineHeight - 1 - 1, 136, smallLineHeight + 2);

        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - 2 * headerLineHeight - 1, 134, smallLineHeight);

        widgetData[13] = (short) (screenHeight - 2 * headerLineHeight - 1); // y
        widgetData[14] = 134; // w
        widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x

        drawWidgetText(menuTitle,
                2,
                headerFont,
                g,
                3, 4,
                palette[0],
                palette[13]);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the screen shown while the game is paused.
     */
    public final void drawMenuScreen(Graphics g, int state) {
        // Cheat panel
        if (cheatActive) {
            // With the cheat panel open nothing else of the paused screen is drawn.
            drawPanel(g);
            return;
        } else {
            drawBackground(g, 30);
        }

        boolean info = false;

        // Header
        headerText = HG.text(90);
        titleText = HG.text(93)
                + " "
                + HG.text(42);

        // Info
        switch (state) {
            // Only play (7) and ready (8) add the three info lines for mode, level number and
            // fill; every other state shows just the header, level frame and footer prompt.
            case 7:
            case 8:
                modeLine = "";
                // Mode 1 reads string 18 and mode 2 string 17; applyState(8) uses the same mapping
                // for its mode line.
                switch (currentMode) {
                    case 0:
                        modeLine = HG.text(16);
                        break;
                    case 1:
                        modeLine = HG.text(18);
                        break;
                    case 2:
                        modeLine = HG.text(17);
                        break;
                }

                levelLine = HG.text(56) + " " + String.valueOf(levelNumber);
                // Fill in whole percent of the 20736 level pixels: 10368 uncovered pixels with a
                // 70 target reads as 50 / 70%.
                scoreLine = String.valueOf(pixelsFilled * 100 / 20736) + " / " + String.valueOf(targetPercent) + "%";
                info = true;
                break;
        }

        // Level layer - border
        g.setColor(palette[16]);
        g.fillRect((screenWidth >> 1) - 72 - 2, (screenHeight >> 1) + 10 - 72 - 2, 148, 148);

        g.setColor(palette[17]);
        g.fillRect((screenWidth >> 1) - 72 - 1, (screenHeight >> 1) + 10 - 72 - 1, 146, 146);

        g.drawImage(frameImage, (screenWidth >> 1) - 72, (screenHeight >> 1) + 10 - 72, Graphics.TOP | Graphics.LEFT);

        // Header
        g.setColor(palette[7]);
        g.fillRect(0, 0, screenWidth, mediumLineHeight);

        g.setColor(palette[8]);
        g.drawLine(0, mediumLineHeight, screenWidth, mediumLineHeight);

        g.setColor(palette[9]);
        g.drawLine(0, mediumLineHeight + 1, screenWidth, mediumLineHeight + 1);

        widgetData[(6 * 6) + 1] = 0; // y
        widgetData[(6 * 6) + 2] = (short) screenWidth; // w
        widgetData[(6 * 6) + 0] = 0;  // x

        drawWidgetText(headerText,
                6,
                mediumFont,
                g,
                3, 4,
                palette[10],
                palette[13]);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (info) {
            g.setClip(0, 0, screenWidth, screenHeight);

            // Mode
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 - 1,
                    136,
                    smallLineHeight + 2);

            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 72 + 4,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4,
                    134,
                    smallLineHeight);

            widgetData[(3 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4); // y
            widgetData[(3 * 6) + 2] = 134; // w
            widgetData[(3 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x

            drawWidgetText(modeLine,
                    3,
                    smallFont,
                    g,
                    3, 4,
                    palette[0],
                    palette[13]);

            // Current level
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 - 1, 136,
                    smallLineHeight + 2);

            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 72 + 4,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4, 134,
                    smallLineHeight);

            widgetData[(5 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4); // y
            widgetData[(5 * 6) + 2] = 134; // w
            widgetData[(5 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x

            drawWidgetText(levelLine,
                    5,
                    smallFont,
                    g,
                    3, 4,
                    palette[0],
                    palette[13]);

            // Filled percentage
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[13]);
            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4 - 1, 136,
                    smallLineHeight + 2);

            g.setColor(palette[11]);
            g.fillRect((screenWidth >> 1) - 72 + 4,
                    (screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4, 134,
                    smallLineHeight);

            widgetData[(7 * 6) + 1] = (short) ((screenHeight >> 1) + 10 - 72 + 1 + smallLineHeight + 4 + smallLineHeight + 4 + smallLineHeight + 4); // y
            widgetData[(7 * 6) + 2] = 134; // w
            widgetData[(7 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x

            drawWidgetText(scoreLine,
                    7,
                    smallFont,
                    g,
                    3, 4,
                    palette[0],
                    palette[13]);

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Footer
        g.setColor(palette[13]);
        g.fillRect((screenWidth >> 1) - 72 + 4 - 1, screenHeight - mediumLineHeight - 1 - 1, 136,
                smallLineHeight + 2);

        g.setColor(palette[11]);
        g.fillRect((screenWidth >> 1) - 72 + 4, screenHeight - mediumLineHeight - 1, 134, smallLineHeight);

        widgetData[13] = (short) (screenHeight - mediumLineHeight - 1); // y
        widgetData[14] = 134; // w
        widgetData[12] = (short) ((screenWidth >> 1) - 72 + 4 + 1); // x

        drawWidgetText(titleText,
                2,
                smallFont,
                g,
                3, 4,
                palette[0],
                palette[13]);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws text on x,y in the given style: shadowed, inverted shadow,
     * outlined or plain.
     *
     * @param graphics	Loaded graphics
     * @param text	Text value to show
     * @param x		Draw text x position
     * @param y		Draw text y position
     * @param font	Loaded font
     * @param anchor	Unused
     * @param style	1 shadow, 2 inverted shadow, 3 outline, other plain
     * @param color	Font color
     * @param outlineColor	Shadow or outline color
     */
    public static final void drawOutlinedText(final Graphics graphics,
            final String text,
            final int x,
            final int y,
            final Font font,
            final int anchor,
            final int style,
            final int color,
            final int outlineColor) {

        // Null text draws nothing, so callers may pass strings that are not set yet, such as
        // statusText.
        if (text == null) {
            return;
        }

        graphics.setFont(font);
        // Text lands one pixel above the given y; drawWidgetLine subtracts one more, so widget
        // text sits two pixels above its widget's y.
        int textY = y;
        textY--;
        switch (style) {
            case 1:
                graphics.setColor(outlineColor);
                graphics.drawString(text, x + 1, textY + 1, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(color);
                graphics.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
                break;
            case 2:
                graphics.setColor(color);
                graphics.drawString(text, x + 1, textY + 1, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(outlineColor);
                graphics.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
                break;

            // Outline style stamps the text in outlineColor at all eight neighbouring offsets and
            // then once in color on top, giving a one-pixel border at nine drawString calls per
            // line; every widget draw here passes style 3.
            case 3:
                graphics.setColor(outlineColor);
                graphics.drawString(text, x - 1, textY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, textY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, textY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x - 1, textY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x, textY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x, textY + 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x - 1, textY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, x + 1, textY, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(color);
                graphics.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                graphics.setColor(color);
                graphics.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Draws progress bar with format determined by given value.
     *
     * @param g		Graphics object.
     * @param percent	Percentage, or 101/102 for the loading label only
     */
    public final void drawProgress(final Graphics g, final int percent) {

        // 101 tiles the whole screen and shows only the label box; 102 draws the same box over
        // whatever is already on screen; any other value draws a percentage bar.
        if (percent == 101) {
            drawTiles(g, 30);

            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(palette[14]);
            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                    69,
                    136,
                    smallLineHeight + 2);

            g.setColor(palette[12]);
            g.fillRect((screenWidth >> 1) - 72 + 4,
                    70,
                    134,
                    smallLineHeight);

            final String label = HG.text(92);

            widgetData[(5 * 6) + 1] = 70; // y
            widgetData[(5 * 6) + 2] = 134; // w
            widgetData[(5 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x

            drawWidgetText(label,
                    5,
                    mediumFont,
                    g,
                    3, 4,
                    palette[10],
                    palette[2]);
            return;

        } else if (percent == 102) {
            g.setColor(palette[14]);
            g.fillRect((screenWidth >> 1) - 72 + 4 - 1,
                    69,
                    136,
                    smallLineHeight + 2);

            g.setColor(palette[12]);
            g.fillRect((screenWidth >> 1) - 72 + 4,
                    70,
                    134,
                    smallLineHeight);

            final String label = HG.text(92);

            widgetData[(5 * 6) + 1] = 70; // y
            widgetData[(5 * 6) + 2] = 134; // w
            widgetData[(5 * 6) + 0] = (short) ((screenWidth >> 1) - 72 + 4 + 1);  // x

            drawWidgetText(label,
                    5,
                    mediumFont,
                    g,
                    3, 4,
                    palette[10],
                    palette[2]);
            return;
        }

        final int maxSize = 20;
        final int fillStart = screenHeight >> 1;
        // Filled width scales the inner bar width (screen minus 20 pixels on each side) by
        // percent: on a 176-pixel screen, 136 * 50 / 100 = 68 pixels at 50%.
        final int fillWidth = ((screenWidth - 2 * maxSize) * percent) / 100;
        final String text = HG.text(92);

        // Background
        g.setColor(palette[4]);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The label position needs headerLineHeight, which stays -1 until bindFonts runs partway
        // through start-up, so the label is skipped until headerFont exists.
        if (headerFont != null) {
            // Label
            g.setColor(palette[1]);
            g.drawString(text, screenWidth >> 1, fillStart - 20 - headerLineHeight, Graphics.TOP | Graphics.HCENTER);
        }

        // Bar border
        g.setColor(palette[13]);
        g.fillRect(maxSize - 1, fillStart - 1, screenWidth - 2 * maxSize + 2, maxSize + 2);

        // Actual filled section
        g.setClip(maxSize, fillStart, fillWidth, maxSize);
        // The clip lets a full-width fill colour only the done part, fillWidth pixels starting at
        // x = 20, inside the border drawn just before.
        g.setColor(palette[0]);
        g.fillRect(0, fillStart, screenWidth, maxSize);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the game HUD: lives, remaining time and score.
     *
     * @param g	Graphics object
     */
    public final void drawHud(final Graphics g) {
        String text = null;
        int length = 0,
                val = 0;

        int posX = 0;

        // Digit sprite width
        final int digitWidth = spriteInfo[11][3];

        // Header bar
        g.setColor(palette[7]);
        // 20-pixel header band with two lines under it at y = 20 and 21; moveAndCollide uses the
        // same 21-pixel line as the top exit.
        g.fillRect(0, 0, screenWidth, 20);

        g.setColor(palette[8]);
        g.drawLine(0, 20, screenWidth, 20);

        g.setColor(palette[9]);
        g.drawLine(0, 21, screenWidth, 21);

        // Lives
        text = String.valueOf(lives);
        length = text.length();
        posX = 23;

        // Draw icon
        drawImageAt(g, 9, 2, 2);

        for (int i = 0; i < length; i++) {
            // Each decimal character picks a frame of the digit sheet (image 3, ten 9x12 frames),
            // so 127 draws frames 1, 2 and 7 side by side at y = 10 - 6 = 4, centred in the band.
            val = Integer.valueOf(text.substring(i, i + 1)).intValue();
            drawSprite(g, spriteInfo[11][0],
                    val,
                    posX,
                    10 - (spriteInfo[11][4] >> 1));

            posX += digitWidth;
        }

        // Time
        text = String.valueOf(timers[0]);
        length = text.length();
        // Time is centred: three 9-pixel digits on a 176-pixel screen start at 88 - 13 = 75.
        posX = (screenWidth >> 1) - ((length * digitWidth) >> 1);

        for (int i = 0; i < length; i++) {
            val = Integer.valueOf(text.substring(i, i + 1)).intValue();
            drawSprite(g, spriteInfo[11][0],
                    val,
                    posX,
                    10 - (spriteInfo[11][4] >> 1));

            posX += digitWidth;
        }

        // Score
        text = String.valueOf(totalScore);
        length = text.length();
        // Score is right-aligned: 1234 takes 36 pixels and starts at 176 - 36 = 140.
        posX = screenWidth - (length * digitWidth);

        for (int i = 0; i < length; i++) {
            val = Integer.valueOf(text.substring(i, i + 1)).intValue();
            drawSprite(g, spriteInfo[11][0],
                    val,
                    posX,
                    10 - (spriteInfo[11][4] >> 1));

            posX += digitWidth;
        }
    }

    /**
     * Generates and prepares level to be played.
     *
     * @param mode Mode index
     */
    public final void startLevel(final int mode) {
        // Exceeded number of levels?
        if (levelIndex > 69) {
            // levelIndex holds level image ids 50 to 69; past 69 it restarts at 50 and maxLevel
            // opens all twenty.
            levelIndex = 50;
            maxLevel = 69;
        }

        // Fill count, effect timers 1 to 4, effect flags and the status line start clean;
        // timers[5] is left as it is, and timers[0] and the target are set at the end from
        // levelNumber.
        pixelsFilled = 0;

        // Reset lives
        if (totalScore <= 0 || lives == 0) {
            // With no score or no lives left the game starts over with the mode's lives and a zero
            // score; otherwise both carry over from the previous level.
            lives = modeTable[mode][0];
            totalScore = 0;
        }

        // Timers
        timers[1] = -1;
        timers[2] = -1;
        timers[3] = -1;
        timers[4] = -1;

        // Flags
        for (byte i = (byte) (flags.length - 1); i > -1; i--) {
            flags[i] = false;
        }

        statusText = null;

        // Random direction, no axis may be zero
        do {
            // HG.random(-r, r) with r = modeTable[mode][3], 2 in every mode, is called for both
            // components and repeated until neither is 0, so the cursor never starts along a
            // single axis.
            moveDx = HG.random(-1 * modeTable[mode][3], modeTable[mode][3]);
            moveDy = HG.random(-1 * modeTable[mode][3], modeTable[mode][3]);
        } while (moveDx == 0 || moveDy == 0);

        // A level number above 20 is stepped back by one first. It then gives k = ((levelNumber <<
        // 12) / 1280) >> 3, about 0.4 per level: 0 for level 1, 2 for level 5, 8 for level 20. The
        // time limit at the end is 127 - (k * 560 >> 6) seconds and the target 70 + (k * 160 >> 6)
        // percent, so k = 0 gives 127 s and 70%, k = 2 gives 110 s and 75%, and k = 8 gives 57 s
        // and 90%.
        if (levelNumber > 20) {
            levelNumber--;
        }

        // Obstacles
        int count = 11 - (((((levelNumber << 6 << 6) / 1280) >> 3) * 56) >> 6) - (2 * mode);
        // Obstacle count is 11 - (k * 56 >> 6) - 2 * mode: 11 at level 1 in mode 0, 10 at level 5,
        // 4 at level 20, and 0 at level 20 in mode 2; the check keeps it from going negative.
        if (count < 0) {
            count = 0;
        }

        // Each obstacle row is {type, orientation, x, y}, the order paint and moveAndCollide read
        // it in.
        obstacles = new int[count][4];

        // Possible obstacle positions
        int[][] table = {
            // Top, horizontal
            {(screenWidth >> 1) - 38, (screenHeight >> 1) + 10 - 72 - 0 - 1 - 10 - 8, 1},
            {(screenWidth >> 1) - 76, (screenHeight >> 1) + 10 - 72 - 0 - 1 - 10 - 8, 1},
            {(screenWidth >> 1), (screenHeight >> 1) + 10 - 72 - 0 - 1 - 10 - 8, 1},
            {(screenWidth >> 1) + 38, (screenHeight >> 1) + 10 - 72 - 0 - 1 - 10 - 8, 1},

            // Right, vertical
            {(screenWidth >> 1) + 72 + 0 + 1 + 10, (screenHeight >> 1) + 10 - 38, 0},
            {(screenWidth >> 1) + 72 + 0 + 1 + 10, (screenHeight >> 1) + 10 - 76, 0},
            {(screenWidth >> 1) + 72 + 0 + 1 + 10, (screenHeight >> 1) + 10, 0},
            {(screenWidth >> 1) + 72 + 0 + 1 + 10, (screenHeight >> 1) + 10 + 38, 0},

            // Bottom, horizontal
            {(screenWidth >> 1) - 38, (screenHeight >> 1) + 10 + 72 + 0 + 1 + 10, 1},
            {(screenWidth >> 1) - 76, (screenHeight >> 1) + 10 + 72 + 0 + 1 + 10, 1},
            {(screenWidth >> 1), (screenHeight >> 1) + 10 + 72 + 0 + 1 + 10, 1},
            {(screenWidth >> 1) + 38, (screenHeight >> 1) + 10 + 72 + 0 + 1 + 10, 1},

            // Left, vertical
            {(screenWidth >> 1) - 72 - 0 - 1 - 10 - 8, (screenHeight >> 1) + 10 - 38, 0},
            {(screenWidth >> 1) - 72 - 0 - 1 - 10 - 8, (screenHeight >> 1) + 10 - 76, 0},
            {(screenWidth >> 1) - 72 - 0 - 1 - 10 - 8, (screenHeight >> 1) + 10, 0},
            {(screenWidth >> 1) - 72 - 0 - 1 - 10 - 8, (screenHeight >> 1) + 10 + 38, 0}
        };

        // Pick unused positions
        boolean used[] = new boolean[table.length];
        // The 16 candidates are four per side, 38 pixels apart so neighbours meet end to end
        // across the 144-pixel edge. Their near side is 11 pixels out from the level edge, just
        // beyond the 10-pixel track the panels run in; orientation 1 lies along top and bottom, 0
        // along the sides.
        for (int i = 0; i < count; i++) {
            // The drawn number is used as a rank among the free slots: the loop walks from slot 0
            // and adds one for every used slot it passes. With slots 0 and 2 taken and a draw of
            // 1, position goes 1, 2 (past slot 0), 3 (past slot 2), and slot 3 is the second free
            // one.
            int position = HG.random(0, table.length - 1 - i);

            for (int j = 0; j < used.length && j <= position; j++) {
                if (used[j]) {
                    position++;
                }
            }

            used[position] = true;
            // The type comes from HG.random(0, obstacleTypes.length - 1) used as an index, so type
            // 0, which has no effect on a hit, is among the candidates.
            obstacles[i][0] = obstacleTypes[HG.random(0, obstacleTypes.length - 1)][0];
            obstacles[i][2] = table[position][0];
            obstacles[i][3] = table[position][1];
            obstacles[i][1] = table[position][2];
        }

        // Time
        timers[0] = 127 - (((((levelNumber << 6 << 6) / 1280) >> 3) * 560) >> 6);

        // Target
        targetPercent = 70 + (((((levelNumber << 6 << 6) / 1280) >> 3) * 160) >> 6);
    }

    /**
     * Checks intersection between a rectangle and the 16x16 cursor.
     *
     * @param x1 First rectangle x position.
     * @param y1 First rectangle y position.
     * @param wd1 Width of first rectangle.
     * @param ht1 Height of first rectangle.
     * @param x2 Cursor x position.
     * @param y2 Cursor y position.
     *
     * @return true if there is intersection between them. False otherwise.
     */
    public final boolean intersects(final int x1,
            final int y1,
            final int wd1,
            final int ht1,
            final int x2,
            final int y2) {
        // Strict comparisons treat touching edges as apart: an 8-wide rectangle at x = 10 covers
        // 10 to 17, so a cursor at x = 18 fails x2 < x1 + wd1. The cursor side is always 16.
        if (((x2 < (x1 + wd1))
                && ((x2 + 16) > x1)
                && (y2 < (y1 + ht1))
                && ((y2 + 16) > y1))) {
            return true;
        }
        return false;
    }

    /**
     * Moves cursor each frame and handles collisions.
     */
    public final void moveAndCollide() {
        // Get the cursor speed
        int speed = modeTable[currentMode][1],
                stepX = 0,
                stepY = 0;

        // Obstacle type 2 (flags[1]) adds one pixel per frame to the step while its timer runs.
        if (flags[1]) {
            speed++;
        }

        // Slow the cursor down to the mode's speed limit
        final int speedLimit = modeTable[currentMode][4];
        // When any component exceeds the limit (2 in every mode), each component moves one toward
        // zero but never to zero: 5, -1 becomes 4, -1, and three frames bring it back to 2, -1,
        // with -1 unchanged because -1 + 1 is 0.
        if (moveDx < speedLimit * -1 || moveDx > speedLimit
                || moveDy < speedLimit * -1 || moveDy > speedLimit) {
            if (moveDx < 0 && moveDx + 1 != 0) {
                moveDx++;
            }
            if (moveDx > 0 && moveDx - 1 != 0) {
                moveDx--;
            }
            if (moveDy < 0 && moveDy + 1 != 0) {
                moveDy++;
            }
            if (moveDy > 0 && moveDy - 1 != 0) {
                moveDy--;
            }
        }

        // The step adds the speed away from zero, and a zero component counts as negative. With
        // speed 2: moveDx = 1 gives stepX = 3, moveDx = -2 gives -4, moveDx = 0 gives -2.
        if (moveDx <= 0) {
            stepX = moveDx - speed;
        }
        if (moveDx > 0) {
            stepX = moveDx + speed;
        }
        if (moveDy <= 0) {
            stepY = moveDy - speed;
        }
        if (moveDy > 0) {
            stepY = moveDy + speed;
        }

        // Collisions happen only outside of the playing area
        if (playerX + stepX < (screenWidth >> 1) - 72
                || playerX + stepX + 16 > (screenWidth >> 1) + 72
                || playerY + stepY < (screenHeight >> 1) + 10 - 72
                || playerY + stepY + 16 > (screenHeight >> 1) + 10 + 72) {

            // Panels and obstacles all lie outside the 144 square, so collisions are only tested
            // when the next position reaches beyond it.
            int checkWidth,
                    checkHeight;

            // Check collision with panels
            for (int i = 0; i < playerPanels.length; i++) {
                // Panel size depends on orientation: 0 is a side panel 10 wide and length tall, 1
                // a top or bottom panel length wide and 10 tall; length is modeTable[mode][2], 35,
                // 25 or 15.
                if (playerPanels[i][1] == 0) {
                    checkWidth = 10;
                    checkHeight = modeTable[currentMode][2];

                } else {
                    checkWidth = modeTable[currentMode][2];
                    checkHeight = 10;
                }

                if (intersects(playerPanels[i][2],
                        playerPanels[i][3],
                        checkWidth,
                        checkHeight,
                        playerX + stepX,
                        playerY + stepY)) {

                    // Zero components get a push of HG.random(1, 2) first, so both axes take part
                    // in the back-off and the bounce test below.
                    if (moveDx == 0) {
                        moveDx += HG.random(1, 2);
                    }

                    if (moveDy == 0) {
                        moveDy += HG.random(1, 2);
                    }

                    // Step back until the cursor no longer overlaps the panel
                    while (intersects(playerPanels[i][2],
                            playerPanels[i][3],
                            checkWidth,
                            checkHeight,
                            playerX + stepX,
                            playerY + stepY)) {

                        // Each pass pulls the step one pixel back against each axis's direction of
                        // travel until the cursor no longer overlaps: stepX 4 and stepY -3 with a
                        // 2-pixel overlap end at 2 and -1.
                        if (moveDx > 0) {
                            stepX--;
                        } else if (moveDx < 0) {
                            stepX++;
                        }

                        if (moveDy > 0) {
                            stepY--;
                        } else if (moveDy < 0) {
                            stepY++;
                        }
                    }

                    // After the back-off the cursor touches a face exactly when the difference is
                    // 0: its right edge on the panel's left side or its left edge on the panel's
                    // right side reverses x, and the same test on top and bottom reverses y; a
                    // corner contact reverses both.
                    if (playerPanels[i][2] - (stepX + playerX + 16) == 0
                            || playerPanels[i][2] + checkWidth - (stepX + playerX) == 0) {
                        moveDx *= -1;
                    }

                    if (playerPanels[i][3] - (stepY + playerY + 16) == 0
                            || playerPanels[i][3] + checkHeight - (stepY + playerY) == 0) {
                        moveDy *= -1;
                    }

                    // A moving panel speeds the cursor up
                    if (playerPanels[i][1] == 0) {
                        // A panel being moved along its length adds 1 or 2 to the matching
                        // component, away from zero: side panels while up or down is held
                        // (verticalMove 3 or 4), top and bottom panels while left or right is
                        // held. updateInput sets these earlier in the same frame.
                        if (verticalMove == 3 || verticalMove == 4) {
                            if (moveDy < 0) {
                                moveDy -= HG.random(1, 2);
                            } else {
                                moveDy += HG.random(1, 2);
                            }
                        }
                    } else {
                        if ((horizontalMove == 1 || horizontalMove == 2)) {
                            if (moveDx < 0) {
                                moveDx -= HG.random(1, 2);
                            } else {
                                moveDx += HG.random(1, 2);
                            }
                        }
                    }

                    if (HG.soundFlags[2] == 1) {
                        HG.playSound(7);
                    }
                }
            }

            // Check collision with obstacles
            for (int i = 0; i < obstacles.length; i++) {
                // Obstacles use fixed 8x38 or 38x8 bodies, matching their images, rather than the
                // mode's panel length.
                if (obstacles[i][1] == 0) {
                    checkWidth = 8;
                    checkHeight = 38;

                } else {
                    checkWidth = 38;
                    checkHeight = 8;
                }

                if (intersects(obstacles[i][2],
                        obstacles[i][3],
                        checkWidth,
                        checkHeight,
                        playerX + stepX,
                        playerY + stepY)) {

                    // Step back until the cursor no longer overlaps the obstacle
                    while (intersects(obstacles[i][2],
                            obstacles[i][3],
                            checkWidth,
                            checkHeight,
                            playerX + stepX,
                            playerY + stepY)) {

                        if (moveDx > 0) {
                            stepX--;
                        } else if (moveDx < 0) {
                            stepX++;
                        }

                        if (moveDy > 0) {
                            stepY--;
                        } else if (moveDy < 0) {
                            stepY++;
                        }
                    }

                    // Which direction to reverse
                    boolean dx = false,
                            dy = false;

                    // Horizontal obstacles 38 pixels apart form one continuous bar, so touching
                    // the end face where a left neighbour at the same y joins it reverses y
                    // instead of x; the check below does the same for a right neighbour.
                    if ((obstacles[i][2] - (stepX + playerX + 16) == 0)) {
                        dx = true;

                        // Hit the joint of two neighbouring obstacles
                        if (obstacles[i][1] == 1) {
                            for (int j = 0; j < obstacles.length; j++) {
                                if ((obstacles[i][2] - 38 == obstacles[j][2]
                                        && (obstacles[i][3] == obstacles[j][3]))) {
                                    dx = false;
                                    dy = true;
                                    break;
                                }
                            }
                        }

                    } else if ((obstacles[i][2] + checkWidth - (stepX + playerX) == 0)) {
                        dx = true;

                        if (obstacles[i][1] == 1) {
                            for (int j = 0; j < obstacles.length; j++) {
                                if ((obstacles[i][2] + 38 == obstacles[j][2]
                                        && (obstacles[i][3] == obstacles[j][3]))) {
                                    dx = false;
                                    dy = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Likewise for vertical obstacles: touching the top or bottom end where a
                    // neighbour at the same x joins reverses x instead of y, and this later test
                    // can override the choice made for x.
                    if ((obstacles[i][3] - (stepY + playerY + 16) == 0)) {
                        dy = true;

                        if (obstacles[i][1] == 0) {
                            for (int j = 0; j < obstacles.length; j++) {
                                if ((obstacles[i][3] - 38 == obstacles[j][3]
                                        && (obstacles[i][2] == obstacles[j][2]))) {
                                    dy = false;
                                    dx = true;
                                    break;
                                }
                            }
                        }

                    } else if ((obstacles[i][3] + checkHeight - (stepY + playerY) == 0)) {
                        dy = true;

                        if (obstacles[i][1] == 0) {
                            for (int j = 0; j < obstacles.length; j++) {
                                if ((obstacles[i][3] + 38 == obstacles[j][3]
                                        && (obstacles[i][2] == obstacles[j][2]))) {
                                    dy = false;
                                    dx = true;
                                    break;
                                }
                            }
                        }
                    }

                    // Reversing an axis also zeroes that axis's panel drag, the acceleration built
                    // up by holding a direction.
                    if (dx) {
                        moveDx *= -1;
                        dragX = 0;
                    }
                    if (dy) {
                        moveDy *= -1;
                        dragY = 0;
                    }

                    //
                    // Effects and sounds
                    //

                    switch (obstacles[i][0]) {
                        // Effects by type: 1 freezes panel control for 2 s (flags[0]), 2 speeds
                        // the cursor up for 4 s (flags[1]), 3 hides it for 4 s (flags[2]), 4
                        // toggles mirrored controls for 3 s (flags[3]). A repeat hit restarts the
                        // timer; a second type-4 hit turns mirroring back off while its timer
                        // keeps running.
                        case 1:
                            timers[obstacles[i][0]] = obstacleTypes[obstacles[i][0]][2];
                            statusText = HG.text(95);
                            flags[0] = true;
                            break;

                        case 2:
                            timers[obstacles[i][0]] = obstacleTypes[obstacles[i][0]][2];
                            statusText = HG.text(98);
                            flags[1] = true;
                            break;

                        case 3:
                            timers[obstacles[i][0]] = obstacleTypes[obstacles[i][0]][2];
                            statusText = HG.text(96);
                            flags[2] = true;
                            break;

                        case 4:
                            timers[obstacles[i][0]] = obstacleTypes[obstacles[i][0]][2];
                            statusText = HG.text(94);
                            flags[3] = !flags[3];
                            break;
                        default:
                            statusText = null;
                            break;
                    }
                    // timers[5] = 2 clears the status line about two seconds later. Either break
                    // below leaves the obstacle loop, so only one obstacle is handled per frame.
                    timers[5] = 2;
                    if (HG.soundFlags[2] != 1) {
                        break;
                    }
                    HG.playSound(8);
                    break;
                }
            }
        }

        // Keep moving!
        playerX += stepX;
        playerY += stepY;

        // Cursor left the screen
        if (playerX > screenWidth || playerY > screenHeight || playerY + 16 < 21 || playerX + 16 < 0) {
            // The cursor is lost once it is wholly off screen, with the HUD line at y = 21 as the
            // top edge. Later tests overwrite exitSide, so a corner exit counts as left (2) over
            // top (0) over bottom (1) over right (3).
            if (playerX > screenWidth) {
                exitSide = 3;
            }
            if (playerY > screenHeight) {
                exitSide = 1;
            }
            if (playerY + 16 < 21) {
                exitSide = 0;
            }
            if (playerX + 16 < 0) {
                exitSide = 2;
            }

            // Losing the cursor costs a life and clears running effects; pixelsFilled is kept, so
            // the level goes on from where it was.
            lives--;
            // Reset timers
            timers[1] = -1;
            timers[2] = -1;
            timers[3] = -1;
            timers[4] = -1;

            // Flags
            for (byte i = (byte) (flags.length - 1); i > -1; i--) {
                flags[i] = false;
            }
            statusText = null;

            // Game over
            if (lives == 0) {
                // At zero lives the round ends through state 9, where the fill target still
                // decides between success and failure; otherwise state 8 puts the cursor back
                // beside the panel on the exit side.
                setState(9);
                if (HG.vibrateLevel != 0 && HG.soundFlags[HG.FLAG_BACK + HG.vibrateLevel - 2] == 1) {
                    Display.getDisplay(HG.midletInstance).vibrate(1000);
                }
                if (HG.soundFlags[2] == 1) {
                    HG.playSound(6);
                }
                return;
            }

            // Vibrate
            if (HG.vibrateLevel != 0 && HG.soundFlags[HG.FLAG_BACK + HG.vibrateLevel - 2] == 1) {
                Display.getDisplay(HG.midletInstance).vibrate(500);
            }
            if (HG.soundFlags[2] == 1) {
                HG.playSound(9);
            }
            setState(8);
        }
    }

    //
    // Image-related functions
    //
    /**
     * Loads an image palette file.
     *
     * @param id	Image id
     *
     * @return Loaded palette data, or null if the file does not exist
     */
    public final byte[] loadPalette(final int id) {
        // stampMask reads the first 768 bytes as 256 RGB triplets at index * 3; the buffer holds
        // 770.
        byte[] data = new byte[768 + 2];
        int pos = 0;

        try {
            InputStream is = null;
            String padding = "";

            // Ids below 10 are zero-padded, so id 9 reads /images/09.pal and id 30 reads
            // /images/30.pal.
            if (id < 10) {
                padding += "0";
            }

            is = HG.midletInstance.getClass().getResourceAsStream("/images/" + padding + id + ".pal");

            if (is == null) {
                return null;
            }

            // Reads one byte per call until the stream ends. A file longer than the buffer makes
            // read throw; the catch swallows it and the partly filled buffer is returned.
            while (is.read(data, pos, 1) > 0) {
                pos++;
            }
            is.close();

        } catch (final Exception e) {
        }
        return data;
    }

    /**
     * Loads the pixel map of the 16x16 cursor.
     *
     * @param id	Index of the pixel map
     * @return Loaded data, or null if the file does not exist
     */
    public final byte[] loadPixelMap(final int id) {
        InputStream is = null;
        // 16x16 palette indices in row-major order, pixel (row i, column j) at 16 * i + j, plus
        // one spare byte.
        byte[] data = new byte[16 * 16 + 1];
        int pos = 0;

        try {
            String padding = "";

            if (id < 10) {
                padding += "0";
            }

            is = HG.midletInstance.getClass().getResourceAsStream("/images/" + padding + id + ".data");

            if (is == null) {
                return null;
            }

            while (is.read(data, pos, 1) > 0) {
                pos++;
            }
            is.close();

        } catch (final Exception e) {
        }
        return data;
    }

    /**
     * Resets level collision mask and clears the frame image.
     */
    public final void resetLevelMask() {
        // Fresh mask indexed [y][x], where 1 marks an uncovered pixel; the frame then gets the
        // covered look, palette[5] with palette[6] lines on the 72 even rows.
        levelMask = new byte[144][144];

        for (int i = 0; i < 144; i++) {
            for (int j = 0; j < 144; j++) {
                levelMask[i][j] = 0;
            }
        }

        frameGraphics.setColor(palette[5]);
        frameGraphics.fillRect(0, 0, 144, 144);

        // Draw lines
        frameGraphics.setColor(palette[6]);
        for (int i = 0; i < 144; i += 2) {
            frameGraphics.drawLine(0, i, 144, i);
        }
    }

    /**
     * Uncovers the level under the cursor, marks it in the level mask and
     * scores the newly uncovered pixels.
     */
    public final void stampMask() {
        // Cursor x/y offset inside the tile
        int x = 0,
                y = 0;

        // Playing area offset
        int xOffset = playerX - ((screenWidth >> 1) - 72),
                yOffset = playerY - (((screenHeight >> 1) + 10) - 72);

        // termX and termY are the source corner in levelImage, x and y the first tile column and
        // row that lie inside the level, and sizeX and sizeY the copied size.
        int sizeX = 16,
                sizeY = 16,
                termX = xOffset,
                termY = yOffset;

        // Nothing happens when the cursor lies wholly outside the level square.
        if ((yOffset + 16 > 0)
                && (xOffset + 16 > 0)
                && (yOffset < 144)
                && (xOffset < 144)) {

            // Clip to the start of the level
            if (xOffset < 0) {
                // Cursor 6 pixels left of the level: xOffset = -6, so level column 0 is copied
                // into tile column 6, 10 pixels wide, and the pixel loop starts at j = 6.
                x = -1 * xOffset;
                sizeX = xOffset + 16;
                termX = 0;
            }

            if (yOffset < 0) {
                y = -1 * yOffset;
                sizeY = yOffset + 16;
                termY = 0;
            }

            // Clip to the end of the level
            if (xOffset + 16 > 144) {
                // At the far edge only the inside part is copied: xOffset = 136 copies 8 columns.
                sizeX = 144 - xOffset;
            }

            if (yOffset + 16 > 144) {
                sizeY = 144 - yOffset;
            }

            try {
                // The tile is reset to green first; cells outside the level keep it, but they fall
                // outside frameImage when the tile is drawn at a negative or far offset, so they
                // never show. A failed copy is ignored.
                tileGraphics.setColor(0x00FF00);
                tileGraphics.fillRect(0, 0, 16, 16);

                tileGraphics.drawRegion(levelImage,
                        termX,
                        termY,
                        sizeX,
                        sizeY,
                        0,
                        x,
                        y,
                        0);
            } catch (Exception e) {
            }

            for (int i = y; i < 16; i++) {
                for (int j = x; j < 16; j++) {
                    // Only pixels inside the level that are still covered are examined; already
                    // uncovered ones keep the level colour the copy put in the tile.
                    if (yOffset + i >= 0 && xOffset + j >= 0 && yOffset + i < 144 && xOffset + j < 144
                            && levelMask[yOffset + i][xOffset + j] == 0) {
                        // Pixel belongs to the cursor shape
                        if ((paletteData[((pixelMap[(16 * i) + j] & 0xFF) * 3) + 0] & 0xFF) != 0
                                && (paletteData[((pixelMap[(16 * i) + j] & 0xFF) * 3) + 1] & 0xFF) != 0
                                && (paletteData[((pixelMap[(16 * i) + j] & 0xFF) * 3) + 2] & 0xFF) != 0) {

                            // A cursor pixel is part of the shape when its palette colour has red,
                            // green and blue all nonzero. Other cursor pixels are painted black in
                            // the tile and left unmarked, so a later pass over that spot can still
                            // uncover them.
                            levelMask[yOffset + i][xOffset + j] = 1;

                            // Extra-life test: the score's remainder by 100000 is taken before and
                            // after the increase, and a drop means a multiple of 100000 was
                            // passed, e.g. 99998 + 5 = 100003 gives 3 < 99998. All three modes
                            // take the same remainder.
                            int beforeScore = 0;
                            switch (currentMode) {
                                case 0:
                                    beforeScore = totalScore % 100000;
                                    break;

                                case 1:
                                    beforeScore = totalScore % 100000;
                                    break;

                                case 2:
                                    beforeScore = totalScore % 100000;
                                    break;
                            }

                            totalScore++;

                            // Bonus
                            if ((i + j) % 3 == 0) {
                                // Every third diagonal, where i + j divides by 3, pays currentMode
                                // * 2 extra: nothing in mode 0, 4 in mode 2, where such a pixel is
                                // worth 5.
                                totalScore += currentMode * 2;
                            }

                            int afterScore = 0;
                            switch (currentMode) {
                                case 0:
                                    afterScore = totalScore % 100000;
                                    break;

                                case 1:
                                    afterScore = totalScore % 100000;
                                    break;

                                case 2:
                                    afterScore = totalScore % 100000;
                                    break;
                            }

                            // Extra life every 100 000 points
                            if ((afterScore < beforeScore)) {
                                lives++;
                                statusText = HG.text(21);
                                timers[5] = 2;
                            }
                            pixelsFilled++;

                        } else {
                            tileGraphics.setColor(0x000000);
                            tileGraphics.fillRect(j, i, 1, 1);
                        }
                    }
                }
            }
            // The finished tile is drawn at the cursor's level offset; anything outside 0 to 143
            // is cut by frameImage's own bounds.
            frameGraphics.drawImage(tileImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Copies a part of the level image into the frame image.
     */
    public final void blitMask(final int id,
            final int x,
            final int y,
            int w,
            int h) {
        // With w, h, x or y equal to 0 the whole 144x144 level image is copied, using x and y as
        // the source corner, onto the frame's top-left. Otherwise the screen position becomes a
        // level offset, the block is trimmed at the far edges and copied through tileImage, which
        // limits it to 16x16.
        if (w != 0 && h != 0 && x != 0 && y != 0) {
            // Playing area offset
            int xOffset = x - ((screenWidth >> 1) - 72),
                    yOffset = y - ((screenHeight >> 1) + 10 - 72);

            // Clip to the end of the level
            if (xOffset + w > 144) {
                w = 144 - xOffset;
            }

            if (yOffset + h > 144) {
                h = 144 - yOffset;
            }

            // Blocks starting left of or above the level, or at offset 144 and beyond, copy
            // nothing; state 11's sweep passes the right edge this way before wrapping to the next
            // row.
            if (xOffset >= 0 && yOffset >= 0 && xOffset < 144 && yOffset < 144) {
                try {
                    tileGraphics.drawRegion(levelImage,
                            xOffset,
                            yOffset,
                            w,
                            h,
                            0,
                            0,
                            0,
                            0);
                } catch (Exception e) {
                }
                frameGraphics.drawImage(tileImage, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else {
            frameGraphics.drawRegion(levelImage, x, y, 144, 144, 0, 0, 0, 0);
        }
    }

    //
    // Sprite and other graphic related functions
    //
    /**
     * Sets up the text widgets.
     */
    public final void setupWidgets() {
        // Format 0x0014 is marquee (0x10) plus centred (0x04), and every widget scrolls 2 pixels
        // left per frame when its text is wider than it. Widgets 1 to 3 and 5 to 7 share the
        // level's inner box x (w/2 - 72 + 5) and width 134; their y is rewritten by each screen
        // before drawing.
        setWidget(4, 0, 0, screenWidth, headerLineHeight, 0x0014);
        setWidgetScroll(4, -2, 0);

        setWidget(13, 20, 0, screenWidth - 40, headerLineHeight, 0x0014);
        setWidgetScroll(13, -2, 0);

        setWidget(0, 20, 0, screenWidth - 40, headerLineHeight, 0x0014);
        setWidgetScroll(0, -2, 0);

        // Widgets 8 to 12 span the full screen width.
        byte i = 4;
        for (; i > -1; i--) {
            setWidget(8 + i, 0, 0, screenWidth, headerLineHeight, 0x0014);
            setWidgetScroll(8 + i, -2, 0);
        }

        setWidget(1, (screenWidth >> 1) - 72 + 4 + 1, 0, 134, smallLineHeight, 0x0014);
        setWidgetScroll(1, -2, 0);

        setWidget(2, (screenWidth >> 1) - 72 + 4 + 1, 0, 134, smallLineHeight, 0x0014);
        setWidgetScroll(2, -2, 0);

        setWidget(3, (screenWidth >> 1) - 72 + 4 + 1, 70 + (2 * smallLineHeight), 134, smallLineHeight, 0x0014);
        setWidgetScroll(3, -2, 0);

        setWidget(5, (screenWidth >> 1) - 72 + 4 + 1, 70, 134, smallLineHeight, 0x0014);
        setWidgetScroll(5, -2, 0);

        setWidget(6, (screenWidth >> 1) - 72 + 4 + 1, 0, 134, smallLineHeight, 0x0014);
        setWidgetScroll(6, -2, 0);

        setWidget(7, (screenWidth >> 1) - 72 + 4 + 1, 0, 134, smallLineHeight, 0x0014);
        setWidgetScroll(7, -2, 0);
    }

    //
    // Widget functions
    //
    /**
     * Sets widget as visible or non-visible.
     *
     * @param id	Widget index
     * @param visible	Visibility
     */
    public static final void setWidgetVisible(final int id, final boolean visible) {
        // The sixth short of a widget is its visibility flag; drawWidgetText and drawWidgetLines
        // draw nothing unless it is 1.
        if (visible) {
            widgetData[(id * 6) + 5] = 1;
            return;
        }
        widgetData[(id * 6) + 5] = 0;
    }

    /**
     * Sets up widget with supplied position, size and text format, and makes
     * it visible.
     *
     * @param id	Widget index
     * @param x		X origin
     * @param y		Y origin
     * @param width	Width
     * @param height	Height
     * @param format	Format flags
     */
    public static final void setWidget(final int id,
            final int x,
            final int y,
            final int width,
            final int height,
            final int format) {
        // Origin
        widgetData[(id * 6) + 0] = (short) x;
        // Six shorts per widget in the order x, y, width, height, format, visible; values are cast
        // to short.
        widgetData[(id * 6) + 1] = (short) y;

        // Size
        widgetData[(id * 6) + 2] = (short) width;
        widgetData[(id * 6) + 3] = (short) height;

        // Format
        widgetData[(id * 6) + 4] = (short) format;

        setWidgetVisible(id, true);
    }

    /**
     * Sets scrolling settings of a widget and resets its offset.
     *
     * @param id	Widget index
     * @param xf	X move value per frame
     * @param yf	Y move value per frame
     */
    public final void setWidgetScroll(final int id,
            final int xf,
            final int yf) {
        // Three shorts per widget: horizontal step, vertical step and current offset, reset here
        // so the text restarts from its resting place.
        textScroll[(id * 3) + 0] = (short) xf;
        textScroll[(id * 3) + 1] = (short) yf;
        textScroll[(id * 3) + 2] = 0;
    }

    /**
     * Draws one line of widget text clipped to the widget.
     */
    public final void drawWidgetLine(final String text,
            final int x,
            int y,
            final int id,
            final Graphics g,
            final Font font,
            final int anchor,
            final int style,
            final int color,
            final int color2) {
        final short clipX = widgetData[(id * 6) + 0];
        final short clipY = widgetData[(id * 6) + 1];
        final short clipW = widgetData[(id * 6) + 2];
        final short clipH = widgetData[(id * 6) + 3];
        // One more pixel up, on top of the one drawOutlinedText takes off.
        y--;
        // Keep the text below the menu header
        if (clipY < 54 && HG.menuActive && !inMenu && id != 14) {
            // While a menu is up but the pause menu is not, widgets above y = 54 are clipped from
            // y = 54 with their height unchanged, so the clip moves down rather than shrinks;
            // widget 14 is exempt.
            g.setClip(clipX, 54, clipW, clipH);
        } else {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Text starts one pixel inside the widget's x.
        drawOutlinedText(g, text, x + 1, y, font, anchor, style, color, color2);
    }

    /**
     * Draw text inside specified widget.
     *
     * @param text	Text to show
     * @param id	Widget index
     * @param font	Font
     * @param g		Graphics object
     * @param style	Text style
     * @param anchor	Unused anchor value
     * @param color	Basic color
     * @param color2	Outline color
     */
    public final void drawWidgetText(final String text,
            final int id,
            final Font font,
            final Graphics g,
            final int style,
            final int anchor,
            final int color,
            final int color2) {
        // A hidden widget draws nothing, whatever text is passed.
        if (widgetData[(id * 6) + 5] == 1) {
            String[] value;
            // Format bit 0x20 sends the text, font and widget width to HG.wrapText and draws the
            // returned lines; setupWidgets sets it on no widget, so text goes through the shared
            // textLines array as one line.
            boolean multiLine = ((widgetData[(id * 6) + 4] & 0x0020) == 0x0020);

            if (multiLine) {
                value = HG.wrapText(text, font, widgetData[(id * 6) + 2], 0);
            } else {
                value = textLines;
                value[0] = text;
            }

            drawWidgetLines(value, id, font, g, style, anchor, color, color2);
        }
    }

    /**
     * Draw text lines inside specified widget, scrolling them if needed.
     *
     * @param text	Lines to show
     * @param id	Widget index
     * @param font	Font
     * @param g		Graphics object
     * @param style	Text style
     * @param anchor	Unused anchor value
     * @param color	Basic color
     * @param color2	Outline color
     */
    public final void drawWidgetLines(final String[] text,
            final int id,
            final Font font,
            final Graphics g,
            final int style,
            final int anchor,
            final int color,
            final int color2) {
        // If displayable
        if (widgetData[(id * 6) + 5] == 1) {
            final int format = widgetData[(id * 6) + 4];
            final int x = widgetData[(id * 6) + 0];
            final int y = widgetData[(id * 6) + 1];
            final int w = widgetData[(id * 6) + 2];
            final int h = widgetData[(id * 6) + 3];
            // Block height and the width of the first line decide scrolling; later lines are
            // measured only for alignment.
            final int height = font.getHeight();
            final int fullHeight = text.length * height;
            // Offset of the repeated copy of a scrolling line, -1 when none
            int stopOffset = -1;

            final int fullWidth = font.stringWidth(text[0]);

            // Formats
            final boolean left = (format & 0x0001) == 0x0001;
            final boolean right = (format & 0x0002) == 0x0002;
            final boolean centered = (format & 0x0004) == 0x0004;

            // 0x10 turns on the marquee and 0x40 picks vertical handling.
            final boolean marquee = (format & 0x0010) == 0x0010;
            final boolean vertical = (format & 0x0040) == 0x0040;

            // Draw
            int valX = 0,
                    valY;

            // Scroll flag
            boolean scroll = false;

            // Scroll steps
            final boolean scrollX = textScroll[(id * 3) + 0] != 0;
            // offset and side hold the per-frame steps (-2 and 0 for every widget setupWidgets
            // makes), not positions; the position lives in the third entry of textScroll.
            short offset = textScroll[(id * 3) + 0];
            final short side = textScroll[(id * 3) + 1];

            if (!vertical) {
                if (marquee) {
                    // Horizontal
                    final int max = fullWidth - w - 40;
                    // Horizontal marquee, offset stepping by -2 a frame. A 200-pixel line in a
                    // 134-pixel widget gives max = 200 - 134 - 40 = 26; from an offset of -26 on,
                    // a second copy is drawn 240 pixels after the first, and when the offset
                    // reaches -200 it jumps to +40, exactly where the copy stood, so the loop runs
                    // on seamlessly.
                    int current = textScroll[(id * 3) + 2];

                    if (current < 0) {
                        current = -current;
                    }

                    // A line that fits is not scrolled and, with a vertical step of 0, snaps back
                    // to 0.
                    if (fullWidth > w) {
                        scroll = true;
                        // Start drawing the repeated copy
                        if (current >= max) {
                            stopOffset = fullWidth + 40;
                        }

                        // Text moved out, continue with the copy
                        if (current >= fullWidth) {
                            textScroll[(id * 3) + 2] = (short) (40 - (current - fullWidth));
                        }

                    } else if (side == 0) {
                        textScroll[(id * 3) + 2] = 0;
                    }

                    // Vertical
                    if (fullHeight > h) {
                        scroll = true;
                        if (fullHeight <= current) {
                            textScroll[(id * 3) + 2] = (short) h;
                        }
                    } else if (offset == 0) {
                        textScroll[(id * 3) + 2] = 0;
                    }
                }

            } else if (marquee) {
                // For vertical widgets this only decides whether scrolling is on; the range is
                // handled just below.
                if (fullWidth > w) {
                    scroll = true;
                } else if (side == 0) {
                    textScroll[(id * 3) + 2] = 0;
                }

                if (fullHeight > h) {
                    scroll = true;
                } else if (offset == 0) {
                    textScroll[(id * 3) + 2] = 0;
                }
            }

            // Keep vertical scrolling within bounds
            if (vertical && scroll) {
                // Vertical offsets are kept within h - fullHeight to 0, and scrollMode records
                // which end was hit (1 lower limit, 2 top). The advance step at the end of this
                // method runs only for non-vertical widgets.
                final short current = textScroll[(id * 3) + 2];
                final int limit = h - fullHeight;
                scrollMode[id * 1 + 0] = 0;

                if (current < limit) {
                    textScroll[(id * 3) + 2] = (short) limit;
                    scrollMode[id * 1 + 0] = 1;
                }

                if (current > 0) {
                    textScroll[(id * 3) + 2] = 0;
                    scrollMode[id * 1 + 0] = 2;
                }
            }

            // Draw
            for (int i = 0; i < text.length; i++) {

                // Text width
                final int lineWidth = font.stringWidth(text[i]);

                // Alignment: left uses x, right x + w - lineWidth, centred the middle but never
                // left of the widget, so a 200-pixel line in a 134-pixel centred widget starts at
                // its left edge and the marquee moves it from there.
                if (left) {
                    valX = x;
                } else if (right) {
                    valX = x + (w - lineWidth);
                } else if (centered) {
                    valX = x + ((w - lineWidth) >> 1);

                    // Text wider than the widget starts at its left edge
                    if (valX < widgetData[(id * 6) + 0]) {
                        valX = widgetData[(id * 6) + 0];
                    }
                }

                valY = y;

                // Widgets with a horizontal step shift their lines along x by the offset; the rest
                // shift them along y.
                if (scrollX) {
                    offset = textScroll[(id * 3) + 0];
                    if (offset != 0) {
                        valX += textScroll[(id * 3) + 2];
                    }
                } else {
                    valY += textScroll[(id * 3) + 2];
                }

                // Main text
                drawWidgetLine(text[i], valX, valY + (i * height), id, g, font, anchor, style, color, color2);

                // Repeated copy of scrolling text
                if (stopOffset > 0) {
                    // The trailing copy sits stopOffset (line width + 40) further right;
                    // stopOffset stays -1 when no copy is due.
                    drawWidgetLine(text[i], valX + stopOffset, valY + (i * height), id, g, font, anchor, style, color, color2);
                }
            }

            // Advance scrolling
            if (scroll) {
                // The offset advances by the horizontal step when one is set, else by the vertical
                // step.
                if (!vertical) {
                    if (offset != 0) {
                        textScroll[(id * 3) + 2] += offset;
                    } else {
                        textScroll[(id * 3) + 2] += side;
                    }
                }
            }
        }
    }

    //
    // Image functions
    //
    /**
     * Loads an image into the image cache, or as the level image.
     *
     * @param id	Index of requested image
     * @param asLevel	true to load it as the level image
     */
    public final void loadImage(final int id, final boolean asLevel) {
        // Cache of 70 slots indexed by image id, allocated on first use.
        if (images == null) {
            images = new Image[70];
        }

        // Already loaded
        if (images[id] != null) {
            // A cached id returns at once even for asLevel, but level loads never store into the
            // cache, so each one reads the file again.
            return;
        }

        // Ids below 10 get a leading zero: 9 reads /images/09.png, 30 reads /images/30.png.
        String prefix = "/images/";
        if (id < 10) {
            prefix += "0";
        }

        final String path = prefix + id + ".png";

        // A failed load is ignored: the cache slot stays null, which drawImageAt then skips, and a
        // level load leaves levelImage as it was.
        try {
            if (asLevel) {
                levelImage = Image.createImage(path);

            } else {
                images[id] = Image.createImage(path);

            }
        } catch (final Exception e) {

        }
    }

    /**
     * Pre-loads commonly used images.
     */
    public final void preloadImages() {
        // Ids 1, 2, 3 and 30 back the arrow markers, the cheat panel image, the digits and the
        // background tiles; the repeated 30 returns early from the cache check.
        for (int i = 0; i < preloadIds.length; i++) {
            loadImage(preloadIds[i], false);
        }
    }

    /**
     * Loads the images used in the game.
     */
    public final void loadAllImages() {
        for (int i = 0; i < imageIds.length; i++) {
            loadImage(imageIds[i], false);
        }
    }

    /**
     * Draws specified image in 'images' array using x,y position
     *
     * @param graphics	Target graphics
     * @param id	Image ID
     * @param x		X position of image
     * @param y		Y position of image
     */
    public final void drawImageAt(final Graphics graphics,
            final int id,
            final int x,
            final int y) {
        // Images that failed or were never loaded are skipped silently.
        if (images[id] != null) {
            graphics.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws one frame of a sprite.
     *
     * @param g		 Graphics object
     * @param id	 Image ID
     * @param frame Frame index
     * @param x		 X position
     * @param y		 Y position
     */
    public final void drawSprite(final Graphics g,
            final int id,
            final int frame,
            final int x,
            final int y) {
        boolean hasSprite = false;
        int index = 0;

        if (g == null) {
            return;
        }

        // Find the sprite information
        for (int i = 0; i < spriteInfo.length; i++) {
            // The layout row is found by image id, first match; an id with no row, or whose image
            // is not loaded, draws nothing.
            if (spriteInfo[i][0] == id) {
                index = i;
                hasSprite = true;
                break;
            }
        }

        final Image cur = images[id];
        if (!hasSprite || cur == null) {
            return;
        }

        final int width = spriteInfo[index][3];
        final int height = spriteInfo[index][4];

        int mvX = 0,
                mvY = 0;

        // Frame offset in the sprite sheet
        if (spriteInfo[index][2] != 1 && spriteInfo[index][1] == 1) {
            // Frames side by side: the sheet is shifted left by frame * width and clipped to one
            // frame at (x, y). Digit 7 at x = 75 draws the sheet at 75 - 63 = 12, so only its
            // eighth 9-pixel cell shows.
            mvX = x - (frame * spriteInfo[index][3]);
            mvY = y;

        } else if (spriteInfo[index][2] == 1 && spriteInfo[index][1] != 1) {
            // A sheet of one column (count 1, layout not 1) is shifted up by frame * height
            // instead.
            mvX = x;
            mvY = y - (frame * spriteInfo[index][4]);
        }

        // Clip to one frame, then back to the full screen.
        g.setClip(x, y, width, height);

        g.drawImage(cur, mvX, mvY, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the current frame of an animated sprite.
     *
     * @param i	 Sprite index
     * @param x	 Position on horizontal
     * @param y	 Position on vertical
     */
    public final void drawSpriteAt(final Graphics g,
            final int i,
            final int x,
            final int y) {
        // Draws completion sprite i with its stored image id and current frame at the position the
        // caller gives, which paint takes from sprites[i][1] and sprites[i][2].
        drawSprite(g, sprites[i][0], sprites[i][3], x, y);
    }

    /**
     * Advances specified sprite 1 frame.
     *
     * @param i Element in sprites array.
     */
    public final void advanceSprite(final int i) {
        // Frames cycle 0, 1, 2, 0 using the three-frame count of the completion animation row,
        // whatever image the sprite holds.
        if (sprites[i][3] + 1 >= spriteInfo[12][5]) {  // Frame count
            sprites[i][3] = 0;
            return;
        }
        sprites[i][3]++;
    }

    //
    // Game logic functions
    //
    /**
     * Shows the next level in the preview.
     */
    public final void nextPreview() {
        // previewLevel stays within 50 to 69: stepping past 69 is undone and nothing reloads.
        // Otherwise widget 5's scroll restarts, state 6 starts a new load and busy blocks further
        // steps until paint shows the result.
        previewLevel++;
        textScroll[(5 * 3) + 2] = 0;

        if (previewLevel > 69) {
            previewLevel--;
            return;
        }
        setState(6);
        busy = true;
    }

    /**
     * Shows the previous level in the preview.
     */
    public final void previousPreview() {
        // Mirror of nextPreview at the low end: stepping below 50 is undone.
        previewLevel--;
        textScroll[(5 * 3) + 2] = 0;

        if (previewLevel < 50) {
            previewLevel++;
            return;
        }
        setState(6);
        busy = true;
    }

    /**
     * Positions each panel to its starting coordinates.
     */
    public final void layoutPanels() {
        // Panels are centred on their sides inside the 10-pixel track 1 pixel outside the level
        // edge. On a 176x208 screen in mode 0 (length 35) they land at (71, 31) top, (71, 187)
        // bottom, (5, 97) left and (161, 97) right.
        final int panelSize = modeTable[currentMode][2];

        playerPanels[0][2] = (screenWidth >> 1) - (panelSize >> 1);
        playerPanels[0][3] = (screenHeight >> 1) + 10 - 72 - 0 - 10 - 1;

        playerPanels[1][2] = (screenWidth >> 1) - (panelSize >> 1);
        playerPanels[1][3] = (screenHeight >> 1) + 10 + 72 + 0 + 1;

        playerPanels[2][2] = (screenWidth >> 1) - 72 - 0 - 10 - 1;
        playerPanels[2][3] = (screenHeight >> 1) + 10 - (panelSize >> 1);

        playerPanels[3][2] = (screenWidth >> 1) + 72 + 0 + 1;
        playerPanels[3][3] = (screenHeight >> 1) + 10 - (panelSize >> 1);

        // Mode dependent panel images
        playerPanels[0][0] = 10 + (currentMode * 2) + 1;
        // Image ids 10 to 15: mode m uses 10 + 2m for the side panels and one more for top and
        // bottom, e.g. 12 and 13 in mode 1.
        playerPanels[1][0] = 10 + (currentMode * 2) + 1;
        playerPanels[2][0] = 10 + (currentMode * 2) + 0;
        playerPanels[3][0] = 10 + (currentMode * 2) + 0;

        scoreImproved = false;
        // Slot 35 reads inactive until updateKeyStates next recomputes it.
        setSlot(35, 0);
    }

    /**
     * Adds the time bonus of the finished round to the score.
     */
    public final void scoreRound() {
        int beforeScore = 0;

        switch (currentMode) {
            case 0:
                beforeScore = totalScore % 100000;
                break;

            case 1:
                beforeScore = totalScore % 100000;
                break;

            case 2:
                beforeScore = totalScore % 100000;
                break;
        }

        // Time bonus of 10 points per second left, e.g. 57 seconds adds 570.
        totalScore += timers[0] * 10;
        // The saved copies are taken before the extra-life test below, so savedLives excludes a
        // life gained from this bonus.
        savedScore = totalScore;
        savedLives = lives;

        int afterScore = 0;

        switch (currentMode) {
            case 0:
                afterScore = totalScore % 100000;
                break;

            case 1:
                afterScore = totalScore % 100000;
                break;

            case 2:
                afterScore = totalScore % 100000;
                break;
        }

        // Extra life every 100 000 points
        if ((afterScore < beforeScore)) {
            // Same 100000-crossing test as in stampMask.
            lives++;
        }
    }

    /**
     * Performs countdown for all of active timers once per second.
     */
    public final void tickTimers() {
        // The first call only starts the clock.
        if (lastTickTime == -1L) {
            lastTickTime = System.currentTimeMillis();
            return;
        }
        // Ticks once more than 1000 ms have passed since the last tick; at 100 ms frames that is
        // about every 1.1 s, and after a long gap only one second is counted.
        if ((lastTickTime + 1000L) < System.currentTimeMillis()) {
            for (int i = 0; i < timers.length; i++) {
                if (timers[i] != -1) {
                    timers[i]--;

                    // A timer that reaches 0 acts and then goes inactive: level time sets timeUp
                    // and ends the round through state 9, timer i from 1 to 4 clears flags[i - 1],
                    // and timer 5 clears the status line. setState(9) runs before timers[0]
                    // becomes -1, so applyState(10) still sees it at 0.
                    if (timers[i] <= 0) {
                        switch (i) {
                            case 0: // Level time
                                timeUp = true;
                                setState(9);
                                break;

                            case 1:
                                flags[0] = false;
                                break;

                            case 2:
                                flags[1] = false;
                                break;

                            case 3:
                                flags[2] = false;
                                break;

                            case 4:
                                flags[3] = false;
                                break;

                            case 5:
                                statusText = null;
                                break;
                        }

                        // Inactive
                        timers[i] = -1;
                    }
                }
            }
            lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Loads player progress from persistent storage.
     */
    public final void loadGameState() {
        try {
            // Reads thirteen ints in the exact order saveGameState writes them; a change to one
            // method needs the same change in the other. A failure partway keeps the values read
            // so far.
            HG.openInput(1);
            bestScores[0] = HG.input.readInt();
            bestScores[1] = HG.input.readInt();
            bestScores[2] = HG.input.readInt();
            totalScore = HG.input.readInt();
            levelIndex = HG.input.readInt();
            maxLevel = HG.input.readInt();
            currentMode = HG.input.readInt();
            lives = HG.input.readInt();
            savedLives = lives;
            levelNumber = HG.input.readInt();
            bestLevels[0] = HG.input.readInt();
            bestLevels[1] = HG.input.readInt();
            bestLevels[2] = HG.input.readInt();
            // The last stored int is read so all thirteen are consumed, and savedScore then ends
            // up equal to totalScore.
            savedScore = HG.input.readInt();
            savedScore = totalScore;
        } catch (Exception e) {
        }
    }

    /**
     * Saves player progress to persistent storage.
     */
    public final void saveGameState() {
        try {
            // Write order is the read order of loadGameState; savedLives is updated only when
            // every write completed without an exception.
            HG.openOutput();
            HG.output.writeInt(bestScores[0]);
            HG.output.writeInt(bestScores[1]);
            HG.output.writeInt(bestScores[2]);
            HG.output.writeInt(totalScore);
            HG.output.writeInt(levelIndex);
            HG.output.writeInt(maxLevel);
            HG.output.writeInt(currentMode);
            HG.output.writeInt(lives);
            HG.output.writeInt(levelNumber);
            HG.output.writeInt(bestLevels[0]);
            HG.output.writeInt(bestLevels[1]);
            HG.output.writeInt(bestLevels[2]);
            HG.output.writeInt(savedScore);
            HG.closeOutput(1);
            savedLives = lives;
        } catch (Exception e) {
        }
    }

    /**
     * Tiles the screen with a bitmap, leaving out the playing area.
     *
     * @param g		Graphics object
     * @param id	Image ID
     */
    public final void drawBackground(final Graphics g, final int id) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // 32x32 tiles of image 30 cover the screen except tiles whose top-left corner lies inside
        // the level rows (top to bottom - 32) and columns (left to right - 32). On 176x208 that
        // skips rows y = 64, 96, 128 at x = 32 to 128; partly overlapping tiles are drawn and
        // later covered by the level frame.
        for (int x = 0; x < screenWidth; x += 32) {
            for (int y = 0; y < screenHeight; y += 32) {
                // Do not draw over the level
                if (((screenHeight >> 1) + 10 - 72) <= y && ((screenHeight >> 1) + 10 + 72 - 32) >= y) {
                    if (((screenWidth >> 1) - 72) > x || ((screenWidth >> 1) + 72 - 32) < x) {
                        drawImageAt(g, id, x, y);
                    }
                } else {
                    drawImageAt(g, id, x, y);
                }
            }
        }
    }

    /**
     * Tiles the whole screen with a bitmap.
     *
     * @param g		Graphics object
     * @param id	Image index
     */
    public final void drawTiles(final Graphics g, final int id) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Plain grid of 32x32 tiles over the whole screen, used where no level frame is drawn over
        // the middle.
        for (int x = 0; x < screenWidth; x += 32) {
            for (int y = 0; y < screenHeight; y += 32) {
                drawImageAt(g, id, x, y);
            }
        }
    }

    //
    // Font related functions
    //
    /**
     * Assigns fonts and measures their heights.
     */
    public final void bindFonts() {
        // All six font roles point at fonts[1], which must be set before this runs, so every
        // derived line height is equal.
        smallFont = fonts[1];
        mediumFont = fonts[1];
        largeFont = fonts[1];
        titleFont = fonts[1];
        headerFont = fonts[1];
        hudFont = fonts[1];

        // Measure
        smallLineHeight = smallFont.getHeight();
        mediumLineHeight = mediumFont.getHeight();
        largeLineHeight = largeFont.getHeight();
        headerLineHeight = headerFont.getHeight();
        hudLineHeight = hudFont.getHeight();
    }

    //
    // Screen operations
    //
    /**
     * Changes the state and performs its initialization.
     *
     * @param state New state
     */
    public final void setState(int state) {
        // Every transition goes through here: state is stored, then applyState runs the entry
        // work, which may call setState again, as state 9 does for 10 and 11.
        this.state = state;
        applyState();
    }

    /**
     * Performs initialization for all needed actions for the current state.
     */
    public final void applyState() {
        switch (state) {
            // Starting
            case 1:
                // Loading states hand work to a ProgressTask on a new thread; updateState and
                // updateInput watch loader.progress to know when it is done.
                loader = new ProgressTask(HG.game, 1);

                // Background progress bar...
                new Thread(loader).start();
                return;

            // Main menu
            case 2:
                // Entering the main menu raises the menu flag and calls HG.showScreen(12), so
                // updateInput routes keys to menu handling.
                HG.menuActive = true;
                HG.showScreen(12);
                return;

            // Level preview
            case 6:
                // The preview is never drawn paused, and its new loader also makes updateInput
                // ignore keys while progress lies between 1 and 99.
                paused = false;

                loader = new ProgressTask(HG.game, 6);
                new Thread(loader).start();
                return;

            // Level playing
            case 7:
                showMessage = false;
                return;

            // Ready to start or continue
            case 8:
                // Before anything is uncovered the cursor starts just above the middle of the
                // bottom panel: length 35, panel at (71, 187) puts it at (80, 170). After a lost
                // life updateState(8) places it by exitSide instead.
                if (pixelsFilled == 0) {
                    exitSide = 1;
                    playerX = playerPanels[1][2] + (modeTable[currentMode][2] >> 1) - 8;
                    playerY = playerPanels[1][3] - 16 - 1;
                }

                // Time was up, restart the level
                if (timeUp) {
                    // After a time-out the level starts over with full time from the same formula
                    // as startLevel and a covered frame; applyState(10) has already zeroed
                    // pixelsFilled.
                    timers[0] = 127 - (((((levelNumber << 6 << 6) / 1280) >> 3) * 560) >> 6);
                    resetLevelMask();
                }

                // Random direction
                do {
                    moveDx = HG.random(-1 * modeTable[currentMode][3], modeTable[currentMode][3]);
                    moveDy = HG.random(-1 * modeTable[currentMode][3], modeTable[currentMode][3]);
                } while (moveDx == 0 || moveDy == 0);

                // Lines for the intro layer: level counted from 1 (levelIndex 50 is level 1),
                // seconds left and the fill target, with the mode name in messageText.
                statusText = HG.text(91) + " " + String.valueOf(levelIndex - 50 + 1);
                statusTextLine2 = HG.text(100) + " " + String.valueOf(timers[0]);
                messageText = "";

                statusLine = HG.text(13) + " ";
                statusLine = statusLine + String.valueOf(targetPercent) + "%";

                switch (currentMode) {
                    case 0:
                        messageText = HG.text(16);
                        return;

                    case 1:
                        messageText = HG.text(18);
                        return;

                    case 2:
                        messageText = HG.text(17);
                        return;

                    default:
                        return;
                }

            // Round finished
            case 9:
                timers[1] = -1;
                timers[2] = -1;
                timers[3] = -1;
                timers[4] = -1;

                // Flags
                for (byte i = (byte) (flags.length - 1); i > -1; i--) {
                    flags[i] = false;
                }

                statusText = null;
                // Scoring runs before the best-score check, so the time bonus counts toward it.
                scoreRound();

                // Scores
                if (bestScores[currentMode] < totalScore) {
                    // Best score per mode with the level number reached; scoreImproved later
                    // routes the end screens through state 12 or 15.
                    bestScores[currentMode] = totalScore;
                    bestLevels[currentMode] = levelNumber;
                    scoreImproved = true;
                }

                // An integer percent below the target fails: with a 70 target, 14515 pixels give
                // 69 and fail, 14516 give 70 and pass.
                if ((pixelsFilled * 100) / 20736 <= targetPercent - 1) {
                    setState(10);
                    return;
                }

                // Positioning...
                playerX = (screenWidth >> 1) - 72;
                // With playerX above, the cursor moves to the level's top-left corner, where state
                // 11 starts its 16x16 reveal sweep.
                playerY = (screenHeight >> 1) + 10 - 72;

                // Level progress
                if (maxLevel <= levelIndex) {
                    // maxLevel only grows: the finished level becomes the highest unlocked one
                    // when it is higher.
                    maxLevel = levelIndex;
                }
                savedLevel = levelIndex;

                levelNumber++;
                levelIndex++;

                // Wrap around to the first level of the mode
                switch (currentMode) {
                    // Each mode loops over its own range of level images: mode 0 returns to 50
                    // after 57, mode 1 to 58 after 63, mode 2 to 64 after 69.
                    case 0:
                        if (levelIndex - 50 >= 8) {
                            levelIndex = 50;
                        }
                        break;

                    case 1:
                        if (levelIndex - 50 >= 14) {
                            levelIndex = 58;
                        }
                        break;

                    case 2:
                        if (levelIndex - 50 > 19) {
                            levelIndex = 64;
                        }
                        break;
                }
                setState(11);
                return;

            // Level failed
            case 10:
                // Reached from state 9 when the target was missed. If time ran out, timers[0] is
                // still 0 here, and the round costs a life and restarts from an empty fill; a
                // round that ended with no lives and no time-out shows HG.text(88).
                if (timers[0] <= 0) {
                    messageText = HG.text(99);
                    timeUp = true;
                    pixelsFilled = 0;
                    lives--;
                }

                savedLevel = levelIndex;

                if (lives <= 0 && !timeUp) {
                    messageText = HG.text(88);
                }
                saveGameState();
                return;

            // Completed
            case 11:
                roundOver = true;

                // The 15 completion sprites start at random x inside the screen, random y from one
                // screen height above down to 0, and a random frame.
                for (int i = 0; i < 15; i++) {
                    sprites[i][0] = spriteInfo[12][0];           // ID
                    sprites[i][1] = HG.random(0, screenWidth - spriteInfo[12][3]); // Display X
                    sprites[i][2] = HG.random(-1 * screenHeight, 0);      // Display Y
                    sprites[i][3] = HG.random(0, spriteInfo[12][5] - 1);    // Frame
                }

                if (HG.soundFlags[2] == 1) {
                    HG.playSound(5);
                }

                // maxLevel never passes the last level image, 69.
                if (maxLevel > 69) {
                    maxLevel = 69;
                }
                saveGameState();
                return;

            // Loading
            case 12:
            case 15:
                // busy stays set until onStateChange(12 or 15) finishes, which blocks state 12's
                // keys; the mask is dropped.
                busy = true;
                levelMask = null;
                messageText = HG.text(87);

                // The loader gets the state number itself, so onStateChange reloads savedLevel's
                // image for either state.
                loader = new ProgressTask(HG.game, state);
                new Thread(loader).start();
                return;

            // Init level
            case 13:
                loader = new ProgressTask(HG.game, 13);
                new Thread(loader).start();
                return;

            // Intro
            case 14:
                return;

            default:
                break;
        }
    }

    /**
     * Per-frame logic of the current state.
     */
    public final void updateState() {
        switch (state) {
            // Loading
            case 1:
                // When start-up loading reaches 100 the menu flag is cleared and the intro begins.
                if (loader != null && loader.progress >= 100) {
                    HG.menuActive = false;
                    setState(14);
                    return;
                }
                break;

            // Quit
            case 5:
                HG.midletInstance.destroyApp(false);
                return;

            // Level playing
            case 7:
                // Per frame: reveal under the current position, then move, then count time. The
                // fill test against target - 1 wins at any whole percent at or above the target,
                // and the state check skips it when tickTimers already ended the round.
                stampMask();
                moveAndCollide();
                tickTimers();

                // Unless the time's end has already finished the round
                if (state == 7 && (pixelsFilled * 100) / 20736 > targetPercent - 1) {
                    setState(9);
                    return;
                }
                break;

            // Ready: place the cursor at the side where it left
            case 8:
                // While waiting, the cursor is re-placed every frame beside the middle of the
                // panel on the exit side, so it follows that panel as the player moves it: below
                // the top one, above the bottom one, right of the left one, left of the right one.
                switch (exitSide) {
                    case 0:
                        playerX = playerPanels[0][2] + (modeTable[currentMode][2] >> 1) - 8;
                        playerY = playerPanels[0][3] + 10 + 1;
                        return;

                    case 1:
                        playerX = playerPanels[1][2] + (modeTable[currentMode][2] >> 1) - 8;
                        playerY = playerPanels[1][3] - 16 - 1;
                        return;

                    case 2:
                        playerX = playerPanels[2][2] + 10 + 1;
                        playerY = playerPanels[2][3] + (modeTable[currentMode][2] >> 1) - 8;
                        return;

                    case 3:
                        playerX = playerPanels[3][2] - 16 - 1;
                        playerY = playerPanels[3][3] + (modeTable[currentMode][2] >> 1) - 8;
                        return;

                    default:
                        return;
                }

            // Level completed: uncover the rest of the level
            case 11:
                // Completion sweep: one 16x16 block per frame, left to right and row by row from
                // the level's top-left; a row ends after x passes the right edge (11 frames on a
                // 144 square), and busy clears once y passes the bottom.
                blitMask(previewLevel, playerX, playerY, 16, 16);

                if (playerX > (screenWidth >> 1) + 72) {
                    playerX = (screenWidth >> 1) - 72;
                    playerY += 16;
                } else {
                    playerX += 16;
                }

                if (playerY > (screenHeight >> 1) + 10 + 72) {
                    busy = false;
                }

                // Sprites fall 2 pixels per frame and restart at y = 0 after passing the bottom,
                // while their frame advances each frame.
                for (int i = 0; i < 15; i++) {
                    if (sprites[i][2] - 2 > screenHeight) {
                        sprites[i][2] = 0;
                    } else {
                        sprites[i][2] += 2;  // Display Y
                    }

                    advanceSprite(i);
                }
                break;

            // Init level
            case 13:
                if (loader != null && loader.progress >= 100) {
                    setState(8);
                    return;
                }
                break;

            // Intro
            case 14:
                // After the last splash attempt the main menu opens.
                if (splashIndex > 4) {
                    setState(2);
                    return;
                }

                // Next splash image every 3 seconds
                if (System.currentTimeMillis() < lastSplashTime + 3000L && lastSplashTime != 0L) {
                    break;
                }
                // A new splash loads every 3 seconds, or at once while lastSplashTime is 0: the
                // first frame, a key press in updateInput or a failed load. Files are
                // /images/65000.png upward by splashIndex.
                lastSplashTime = System.currentTimeMillis();

                try {
                    splashImage = Image.createImage(
                            "/images/" + (65000 + splashIndex) + ".png");
                    splashIndex++;
                    return;

                } catch (Exception ex) {
                    // A failed load zeroes the timer so the next index is tried on the next frame.
                    lastSplashTime = 0L;
                    splashIndex++;
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Input function. Handles input events of the current state.
     */
    public final void updateInput() {
        // Ignore input while loading
        if (loader == null || (loader.progress > 0 && loader.progress < 100)) {
            // No input is handled before the first loader exists or while a loader sits between 1
            // and 99. Because this returns before updateKeyStates, a press made meanwhile stays
            // pending and fires once loading ends.
            return;
        }

        // Pause menu: only slot 90 closes it; from the preview the menu flag is also dropped
        // before resuming.
        if (inMenu) {
            if (isSlotActive(90)) {
                inMenu = false;

                if (state == 6) {
                    HG.menuActive = false;
                    pendingExit = false;
                }
                resume();
            }
        } else if (HG.menuActive) {
            // Menu
            boolean cursorSelect = false;

            if (isSlotActive(60)) {
                HG.moveUp();
            }
            if (isSlotActive(55)) {
                HG.moveDown();
            }

            // Slot 105 selects only items whose third of four ints is 102; cursorSelect then stops
            // slot 65, which shares both of 105's keys, from acting on the same press.
            if (isSlotActive(105)
                    && HG.cursor >= 0
                    && HG.menuItems[HG.screenId][(HG.cursor * 4) + 2] == 102) {
                HG.select();
                cursorSelect = true;
            }

            // Slots 80 and 65: screen 2 opens screen 11 only on 80, screen 7 opens 12 only when
            // some best score is nonzero, a few screens open a fixed one, and the rest select the
            // item.
            if ((!cursorSelect && (isSlotActive(80) || isSlotActive(65)))) {

                switch (HG.screenId) {
                    case 2:
                        if (isSlotActive(80)) {
                            HG.openScreen(11);
                        }
                        break;

                    case 7:
                        if (bestScores[0] == 0 && bestScores[1] == 0 && bestScores[2] == 0) {
                            break;
                        }
                        HG.openScreen(12);
                        break;

                    case 12:
                        HG.openScreen(18);
                        break;

                    case 14:
                        HG.openScreen(13);
                        break;

                    case 16:
                        HG.openScreen(14);
                        break;

                    default:
                        HG.select();
                        break;
                }
            }

            // Navigation
            if (isSlotActive(85)) {
                // Slot 85 goes back, with fixed targets for screens 2, 6, 12 and 14.
                switch (HG.screenId) {
                    case 2:
                        HG.openScreen(20);
                        break;

                    case 6:
                        HG.openScreen(2);
                        break;

                    case 12:
                        HG.openScreen(19);
                        break;

                    case 14:
                        HG.showScreen(7);
                        break;

                    default:
                        HG.back();
                        break;
                }
            }
        } else if (!paused) {
            // Pause has priority
            if (isSlotActive(40) && state != 14) {
                // Slot 40 pauses any state but the intro and drops panel drag; state input runs
                // only on frames without a pause.
                dragX = 0;
                dragY = 0;

                pause();
            } else {
                boolean playing = false;

                switch (state) {
                    // Level preview
                    case 6:
                        // busy blocks navigation while a preview loads. Slot 50 leaves for state 3
                        // with the menu up and resets the preview to the first level.
                        if (!busy) {
                            if (isSlotActive(100)) {
                                nextPreview();
                            }
                            if (isSlotActive(95)) {
                                previousPreview();
                            }
                            if (isSlotActive(50)) {
                                previewLevel = 50;
                                setState(3);
                                HG.menuActive = true;
                            }
                        }
                        break;

                    case 7:
                        playing = true;
                        break;

                    case 8:
                        // Slot 35 starts play from the ready screen, and slot 35 is cleared
                        // afterwards either way. playing is set so the panels can still be moved
                        // before launch.
                        if (isSlotActive(50)) {
                            paused = true;
                            HG.showScreen(6);
                            HG.history.removeAllElements();
                            HG.menuActive = true;
                        }
                        if (isSlotActive(35)) {
                            statusText = null;
                            timeUp = false;
                            setState(7);
                        }
                        setSlot(35, 0);
                        playing = true;
                        break;

                    case 10:
                        if (isSlotActive(35)) {
                            // With lives left, confirm retries through state 8. Without, a new
                            // best goes to state 15, and otherwise the score and level reset and
                            // menu screen 0 opens through state 3.
                            if (lives <= 0) {
                                if (scoreImproved) {
                                    setState(15);
                                } else {
                                    totalScore = 0;
                                    levelNumber = 1;
                                    levelIndex = 0;
                                    levelMask = null;
                                    HG.stopSound();
                                    HG.playSound(1);
                                    setState(3);
                                    HG.showScreen(0);
                                    HG.menuActive = true;
                                }
                            } else {
                                setState(8);
                            }
                        }
                        if (isSlotActive(50)) {
                            paused = true;
                            HG.showScreen(6);
                            HG.history.removeAllElements();
                            HG.menuActive = true;
                        }
                        break;

                    case 11:
                        if (isSlotActive(35)) {
                            // Confirm goes to state 12 to show the new best first, otherwise
                            // straight to level setup (13).
                            if (scoreImproved) {
                                setState(12);
                            } else {
                                setState(13);
                            }
                        }
                        if (isSlotActive(50)) {
                            paused = true;
                            HG.showScreen(6);
                            HG.history.removeAllElements();
                            HG.menuActive = true;
                        }
                        break;

                    case 12:
                        // Keys wait until the reloaded level is shown; confirm then sets up the
                        // next level.
                        if (!busy) {
                            if (isSlotActive(35)) {
                                setState(13);
                                setSlot(35, 0);
                            }
                            if (isSlotActive(50)) {
                                paused = true;
                                HG.showScreen(6);
                                HG.history.removeAllElements();
                                HG.menuActive = true;
                            }
                        }
                        break;

                    // Intro: any key shows the next image
                    case 14:
                        // Any key with a fresh press this frame (keyHeld 20) makes updateState
                        // load the next intro image at once.
                        for (int i = 0; i < 19; i++) {
                            if (keyHeld[i] == 20) {
                                lastSplashTime = 0L;
                            }
                        }
                        break;

                    case 15:
                        if (isSlotActive(35)) {
                            totalScore = 0;
                            levelNumber = 1;
                            levelIndex = 0;
                            levelMask = null;
                            HG.stopSound();
                            HG.playSound(1);
                            setState(3);
                            HG.showScreen(0);
                            HG.menuActive = true;
                        }
                        if (isSlotActive(50)) {
                            paused = true;
                            HG.showScreen(6);
                            HG.history.removeAllElements();
                            HG.menuActive = true;
                        }
                        break;

                    default:
                        break;
                }

                // Game controls
                if (playing) {
                    // Directions go back to neutral each frame and record only which way panels
                    // are pushed now, for moveAndCollide's speed-up. Drag beyond 12 either way
                    // eases back by one per frame while holding pushes it one further, so it
                    // settles at 13.
                    verticalMove = 0; // Neutral
                    horizontalMove = 0; // Neutral

                    // Elastic recover
                    if (dragY > 12) {
                        dragY--;
                    }
                    if (dragY < -12) {
                        dragY++;
                    }
                    if (dragX > 12) {
                        dragX--;
                    }
                    if (dragX < -12) {
                        dragX++;
                    }

                    int upSlot = 15,
                            downSlot = 20,
                            leftSlot = 25,
                            rightSlot = 30;

                    // Mirrored controls
                    if (flags[3]) {
                        // Obstacle type 4 (flags[3]) swaps up with down and left with right.
                        upSlot = 20;
                        downSlot = 15;
                        leftSlot = 30;
                        rightSlot = 25;
                    }

                    // Panels are frozen while flags[0] is set
                    if (!flags[0]) {
                        // Up
                        if (isSlotActive(upSlot)) {
                            // Side panels move up together by inertia = 4 - dragY unless either
                            // would then overlap the cursor (tested as 8x38 bodies). Holding up
                            // lowers dragY, so steps go 4, 5, 6 up to 16 pixels. A move that would
                            // cross the top edge pins both panels there and ends the drag.
                            verticalMove = 3;
                            int inertia = 4 - (dragY * 1);
                            if (!intersects(playerPanels[2][2], playerPanels[2][3] - inertia, 8, 38, playerX, playerY)
                                    && !intersects(playerPanels[3][2], playerPanels[3][3] - inertia, 8, 38, playerX, playerY)) {

                                // Check boundaries of the movement
                                if (playerPanels[2][3] - inertia > (screenHeight >> 1) + 10 - 72) {
                                    // Left
                                    playerPanels[2][3] -= 4 - (dragY * 1);
                                    // Right
                                    playerPanels[3][3] -= 4 - (dragY * 1);
                                    dragY--;

                                } else {
                                    // Left
                                    playerPanels[2][3] = (screenHeight >> 1) + 10 - 72;
                                    // Right
                                    playerPanels[3][3] = (screenHeight >> 1) + 10 - 72;
                                    dragY = 0;
                                }
                            }
                        }

                        // Down
                        if (isSlotActive(downSlot)) {
                            // Mirror of up: steps of 4 + dragY with dragY growing, stopping at the
                            // bottom edge minus the panel length.
                            verticalMove = 4;
                            int inertia = 4 + (dragY * 1);
                            if (!intersects(playerPanels[2][2], playerPanels[2][3] + inertia, 8, 38, playerX, playerY)
                                    && !intersects(playerPanels[3][2], playerPanels[3][3] + inertia, 8, 38, playerX, playerY)) {

                                // Check boundaries of the movement
                                if (playerPanels[2][3] + inertia < (screenHeight >> 1) + 10 + 72 - modeTable[currentMode][2]) {
                                    // Left
                                    playerPanels[2][3] += 4 + (dragY * 1);
                                    // Right
                                    playerPanels[3][3] += 4 + (dragY * 1);
                                    dragY++;

                                } else {
                                    // Left
                                    playerPanels[2][3] = (screenHeight >> 1) + 10 + 72 - modeTable[currentMode][2];
                                    // Right
                                    playerPanels[3][3] = (screenHeight >> 1) + 10 + 72 - modeTable[currentMode][2];
                                    dragY = 0;
                                }
                            }
                        }

                        // Left
                        if (isSlotActive(leftSlot)) {
                            // Top and bottom panels move sideways together with dragX the same
                            // way, tested as 38x8 bodies and pinned at the left edge, or at the
                            // right edge minus the panel length.
                            horizontalMove = 1;
                            int inertia = 4 - (dragX * 1);
                            if (!intersects(playerPanels[0][2] - inertia, playerPanels[0][3], 38, 8, playerX, playerY)
                                    && !intersects(playerPanels[1][2] - inertia, playerPanels[1][3], 38, 8, playerX, playerY)) {

                                // Check boundaries of the movement
                                if (playerPanels[0][2] - inertia > (screenWidth >> 1) - 72) {
                                    // Top
                                    playerPanels[0][2] -= 4 - (dragX * 1);
                                    // Bottom
                                    playerPanels[1][2] -= 4 - (dragX * 1);
                                    dragX--;

                                } else {
                                    // Top
                                    playerPanels[0][2] = (screenWidth >> 1) - 72;
                                    // Bottom
                                    playerPanels[1][2] = (screenWidth >> 1) - 72;
                                    dragX = 0;
                                }
                            }
                        }

                        // Right
                        if (isSlotActive(rightSlot)) {
                            horizontalMove = 2;
                            int inertia = 4 + (dragX * 1);
                            if (!intersects(playerPanels[0][2] + inertia, playerPanels[0][3], 38, 8, playerX, playerY)
                                    && !intersects(playerPanels[1][2] + inertia, playerPanels[1][3], 38, 8, playerX, playerY)) {

                                // Check boundaries of the movement
                                if (playerPanels[0][2] + inertia < (screenWidth >> 1) + 72 - modeTable[currentMode][2]) {
                                    // Top
                                    playerPanels[0][2] += 4 + (dragX * 1);
                                    // Bottom
                                    playerPanels[1][2] += 4 + (dragX * 1);
                                    dragX++;

                                } else {
                                    // Top
                                    playerPanels[0][2] = (screenWidth >> 1) + 72 - modeTable[currentMode][2];
                                    // Bottom
                                    playerPanels[1][2] = (screenWidth >> 1) + 72 - modeTable[currentMode][2];
                                    dragX = 0;
                                }
                            }
                        }
                    }

                    // Menu
                    if (isSlotActive(50)) {
                        // Slot 50 opens menu screen 6 over the game with panel drag dropped.
                        dragX = 0;
                        dragY = 0;

                        paused = true;
                        HG.showScreen(6);
                        HG.history.removeAllElements();
                        HG.menuActive = true;
                    }
                }
            }
        } else {
            // Cheat panel
            if (cheatActive) {
                // Abort
                if (isSlotActive(50)) {
                    // Abort closes the panel and keeps every game value as it was.
                    cheatActive = false;
                }
                // Apply
                if (isSlotActive(45)) {
                    // Apply writes every option row into the game, whichever row is shown.
                    for (int i = 0; i < optionTable.length; i++) {
                        switch (optionTable[i][0]) {
                            // Time
                            case 0:
                                timers[0] = optionTable[i][2];
                                break;

                            // Points
                            case 1:
                                totalScore = optionTable[i][2];
                                break;

                            // Percent
                            case 2:
                                // Fill p is rebuilt as p% of the 20736 pixels laid out row by row:
                                // 10% is 2073 pixels, 14 full rows plus 57 pixels of row 14,
                                // copied from the level image onto a freshly covered frame. An
                                // exception from either copy is ignored.
                                if (((pixelsFilled * 100) / 20736) != optionTable[i][2]) {
                                    resetLevelMask();
                                    int x = (((20736 * optionTable[i][2]) / 100) / 144);
                                    int y = (((20736 * optionTable[i][2]) / 100) % 144);

                                    try {
                                        frameGraphics.drawRegion(levelImage, 0, 0, 144, x, 0, 0, 0, 0);
                                        frameGraphics.drawRegion(levelImage, 0, x, y, 1, 0, 0, x, 0);
                                    } catch (Exception e) {
                                    }
                                    pixelsFilled = (optionTable[i][2] * 20736) / 100;
                                    // pixelsFilled then grows in steps of 100 until the whole
                                    // percent reaches p: 2073 gives 9%, so it becomes 2173, which
                                    // gives 10%.
                                    while ((pixelsFilled * 100) / 20736 < optionTable[i][2]) {
                                        pixelsFilled += 100;
                                    }
                                }
                                break;

                            // Lives
                            case 3:
                                lives = optionTable[i][2];
                                break;

                            // Game level
                            case 5:
                                levelNumber = optionTable[i][2];
                                break;

                            // Unlocked levels
                            case 6:
                                // Unlocked levels count from 1: value 1 gives maxLevel 50, the
                                // first level image, 20 gives 69, and 0 gives 49, below every
                                // level.
                                maxLevel = optionTable[i][2] + 49;
                                break;
                        }
                    }
                    cheatActive = false;
                }

                // Increase
                if (isSlotActive(55)) {
                    adjustOption(1);
                }

                // Decrease
                if (isSlotActive(60)) {
                    adjustOption(-1);
                }

                // Previous option
                if (isSlotActive(95)) {
                    // Option navigation wraps at both ends of optionTable.
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = (byte) (optionTable.length - 1);
                    }
                }

                // Next option
                if (isSlotActive(100)) {
                    if (optionIndex < optionTable.length - 1) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                }
                // Key states advance and then every key is marked released, so each press in the
                // cheat panel acts once and holding does not repeat.
                updateKeyStates();
                clearKeys();
                return;

            } else if (isSlotActive(40) && !HG.menuActive) {
                // Unpause
                verticalMove = 0;
                horizontalMove = 0;
                resume();
            }

            // Menu
            if (isSlotActive(50)) {
                // Opening the menu while paused sets pendingExit so resume keeps the game paused
                // behind it.
                pendingExit = true;
                HG.showScreen(6);
                HG.history.removeAllElements();
                HG.menuActive = true;
            }

            // Feed the pressed key to the cheat detection
            if (!cheatActive && lastKey != -5) {
                // While paused, each key code stored by keyPressed is fed to handleCheat once;
                // lastKey is then set to -5, which marks it as taken, so that code itself is never
                // fed.
                handleCheat(lastKey);
                lastKey = -5;
                updateKeyStates();
                clearKeys();
                return;
            }
        }
        // Normal path: key states advance once per frame, after all input of this frame was read.
        updateKeyStates();
    }

    /**
     * Invoked when this Displayable is no longer displayed.
     */
    public final void hideNotify() {
        // Losing the display pauses the game or opens the pause menu, as pause decides.
        pause();
    }

    /**
     * Invoked when this Displayable is made visible.
     */
    public final void showNotify() {
    }

    /**
     * Resumes the game.
     */
    public final void resume() {
        // Keys are released first so the key that resumed does not act in the game. With
        // pendingExit the game stays paused, keeping pendingExit only while the menu is still up;
        // otherwise paused follows the menu flag and music stops.
        clearKeys();

        if (pendingExit) {
            if (HG.menuActive) {
                paused = true;
                pendingExit = true;
            } else {
                paused = true;
                pendingExit = false;
            }
        } else {
            if (HG.menuActive) {
                paused = true;
            } else {
                paused = false;
            }
            HG.stopMusic();
        }

        // All 15 widgets restart their marquee from the resting place.
        for (int i = 14; i > -1; i--) {
            textScroll[(i * 3) + 2] = 0;
        }
    }

    /**
     * Pauses the game.
     */
    public final void pause() {
        // In play (no menu, not the preview) this only sets paused, and paint shows
        // drawMenuScreen. From a menu or the preview it opens the pause menu through inMenu, and
        // the preview also raises the menu flag so paint draws it.
        if (!HG.menuActive && state != 6) {
            paused = true;
        } else {
            // Interface
            inMenu = true;

            if (state == 6) {
                HG.menuActive = true;
            }
        }

        for (int i = 14; i > -1; i--) {
            textScroll[(i * 3) + 2] = 0;
        }
        // Sound stops unless soundFlags[1] is 1 or HG.getSetting(0) returns 0 or 3; in those cases
        // HG.playMusic runs.
        if (HG.soundFlags[1] != 1 && HG.getSetting(0) != 0 && HG.getSetting(0) != 3) {
            HG.stopSound();
            return;
        }
        HG.playMusic();
    }

    /**
     * Main loop: input, logic and drawing, about 10 frames per second.
     */
    public final void run() {
        while (running) {
            // updateInput reads slot states computed at the end of the previous frame and
            // recomputes them at its end; state logic then runs only when not paused, followed by
            // any pending flush.
            updateInput();

            if (!paused) {
                updateState();
            }

            if (HG.flushPending) {
                HG.flush();
            }

            try {
                repaint();
                // serviceRepaints returns after the requested paint has run, so this frame's
                // drawing finishes before the next input pass.
                serviceRepaints();
            } catch (final Exception e) {
            }

            // CPU sleep
            long time = System.currentTimeMillis() - lastFrameTime;
            // Frame pacing: a frame that took 30 ms sleeps 70 ms, holding about 10 frames per
            // second, while slower frames do not sleep; the first frame measures from 0 and never
            // sleeps.
            if (time < 100L) {
                try {
                    Thread.sleep(100L - time);
                } catch (final Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // After the loop stops, slots still in the fresh-press state 5 are downgraded to held, 10.
        for (int index = 0; index < slotCount; index++) {
            int id = findSlot(slotTable[index][0]);
            if (slotState[id] == 5) {
                slotState[id] = 10;
            }
        }
    }

    /**
     * Called when drawing surface size changes.
     */
    public final void sizeChanged(final int width, final int height) {
        // Only the static size changes; positions already computed from the old size, such as
        // panels, obstacles and the cursor, stay until the next layout.
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Performs the loading work of the given state; run by the progress task.
     */
    public final void onStateChange(final int value) {
        switch (value) {
            case 1:
                // Start-up: resources, locale and settings first. The locale is the
                // microedition.locale system property upper-cased, or null when the property is
                // absent.
                HG.initResources();
                String localeID = null;

                if ((localeID = System.getProperty("microedition.locale")) != null) {
                    localeID = localeID.toUpperCase();
                }
                HG.setLocale(localeID);
                HG.loadSettings();
                break;
        }

        switch (value) {
            case 1:
                // Progress rises in fixed steps and this path ends at 99; updateState(1) moves on
                // only at 100.
                loader.progress = 0;

                bindFonts();
                loader.progress = 20;

                setupWidgets();

                footerText = HG.text(93) + " " + HG.text(47);

                loader.progress = 40;

                HG.menuItems[1][10] = -1;
                HG.menuItems[1][14] = -1;

                loader.progress = 50;

                preloadImages();

                loader.progress = 60;

                // Saved progress is read only when record 1 exists; a levelIndex outside 50 to 69
                // is then put back to 50, the first level image.
                if (HG.hasRecord(1)) {
                    loadGameState();
                }

                if (levelIndex < 50 || levelIndex > 69) {
                    levelIndex = 50;
                }

                loader.progress = 65;

                HG.loadLevels();

                loader.progress = 75;

                loader.progress = 85;

                HG.loadHud();

                loader.progress = 99;
                return;
            case 6:
                // A locked preview level loads nothing; in both cases busy clears and progress
                // goes to 100.
                loader.progress = 0;
                if (previewLevel <= maxLevel) {
                    loadImage(previewLevel, true);
                    frameImage = levelImage;
                    levelImage = null;
                }
                busy = false;
                loader.progress = 100;
                return;

            case 12:
            case 15:
                loader.progress = 0;

                // Reloads the image of savedLevel, the level just finished or failed, to show
                // behind the result text.
                loadImage(savedLevel, true);
                frameImage = levelImage;
                levelImage = null;

                busy = false;
                loader.progress = 100;
                break;

            case 13:
                loader.progress = 0;

                // Order matters: startLevel sets counts and time from levelNumber, layoutPanels
                // places the panels for currentMode, and the frame is recreated as a mutable image
                // before resetLevelMask draws on it.
                startLevel(currentMode);

                layoutPanels();

                // Palette and pixel map 9 define the cursor shape that stampMask tests.
                paletteData = loadPalette(9);
                pixelMap = loadPixelMap(9);

                loadAllImages();

                // The level image stays in levelImage as the source for the reveal.
                loadImage(levelIndex, true);

                // Cursor buffer (16x16)
                tileImage = Image.createImage(16, 16);
                tileGraphics = tileImage.getGraphics();

                // Buffered level
                frameImage = Image.createImage(144, 144);
                frameGraphics = frameImage.getGraphics();

                resetLevelMask();

                roundOver = false;
                saveGameState();

                loader.progress = 99;
                return;
            default:
                break;
        }
    }

    //
    // Key events
    //
    /**
     * Key is pressed.
     *
     * @param keyCode keyboard, hardware button
     */
    public final void keyPressed(final int keyCode) {
        // During start-up loading presses are dropped: every key is marked released and nothing is
        // recorded, not even lastKey.
        if (state == 1) {
            clearKeys();
            return;
        }

        // Each key code maps to one of 19 key numbers used by slotTable, with 20 marking a fresh
        // press. Codes not listed are not stored but still become lastKey for the cheat detection.
        switch (keyCode) {
            case -7:
                keyHeld[17] = 20;
                break;

            case -6:
                keyHeld[18] = 20;
                break;

            case -5:
                keyHeld[4] = 20;
                break;

            case -4:
                keyHeld[2] = 20;
                break;

            case -3:
                keyHeld[1] = 20;
                break;

            case -2:
                keyHeld[3] = 20;
                break;

            case -1:
                keyHeld[0] = 20;
                break;

            case KEY_POUND:
                keyHeld[15] = 20;
                break;

            case KEY_STAR:
                keyHeld[16] = 20;
                break;

            case KEY_NUM0:
                keyHeld[5] = 20;
                break;

            case KEY_NUM1:
                keyHeld[6] = 20;
                break;

            case KEY_NUM2:
                keyHeld[7] = 20;
                break;

            case KEY_NUM3:
                keyHeld[8] = 20;
                break;

            case KEY_NUM4:
                keyHeld[9] = 20;
                break;

            case KEY_NUM5:
                keyHeld[10] = 20;
                break;

            case KEY_NUM6:
                keyHeld[11] = 20;
                break;

            case KEY_NUM7:
                keyHeld[12] = 20;
                break;

            case KEY_NUM8:
                keyHeld[13] = 20;
                break;

            case KEY_NUM9:
                keyHeld[14] = 20;
                break;
        }
        lastKey = keyCode;
    }

    /**
     * Key is repeated.
     *
     * @param keyCode keyboard, hardware button
     */
    public final void keyRepeated(final int keyCode) {
    }

    /**
     * Key is released.
     *
     * @param keyCode keyboard, hardware button
     */
    public final void keyReleased(final int keyCode) {
        if (state == 1) {
            clearKeys();
            return;
        }

        // Any key release ends panel drag on both axes.
        dragX = 0;
        dragY = 0;

        // The release is only marked here; updateKeyStates applies it after reading the press.
        switch (keyCode) {
            case -7:
                keyReleaseTimer[17] = 10;
                break;

            case -6:
                keyReleaseTimer[18] = 10;
                break;

            case -5:
                keyReleaseTimer[4] = 10;
                break;

            case -4:
                keyReleaseTimer[2] = 10;
                break;

            case -3:
                keyReleaseTimer[1] = 10;
                break;

            case -2:
                keyReleaseTimer[3] = 10;
                break;

            case -1:
                keyReleaseTimer[0] = 10;
                break;

            case KEY_POUND:
                keyReleaseTimer[15] = 10;
                break;

            case KEY_STAR:
                keyReleaseTimer[16] = 10;
                break;

            case KEY_NUM0:
                keyReleaseTimer[5] = 10;
                break;

            case KEY_NUM1:
                keyReleaseTimer[6] = 10;
                break;

            case KEY_NUM2:
                keyReleaseTimer[7] = 10;
                break;

            case KEY_NUM3:
                keyReleaseTimer[8] = 10;
                break;

            case KEY_NUM4:
                keyReleaseTimer[9] = 10;
                break;

            case KEY_NUM5:
                keyReleaseTimer[10] = 10;
                break;

            case KEY_NUM6:
                keyReleaseTimer[11] = 10;
                break;

            case KEY_NUM7:
                keyReleaseTimer[12] = 10;
                break;

            case KEY_NUM8:
                keyReleaseTimer[13] = 10;
                break;

            case KEY_NUM9:
                keyReleaseTimer[14] = 10;
                break;
        }
    }

    /**
     * Marks all keys as released.
     */
    public final void clearKeys() {
        // Every key gets a release marker, so the next updateKeyStates turns it to released (10)
        // and held keys stop counting. keyHeld is untouched, so a press not yet read still fires
        // once.
        for (int i = 0; i < 19; i++) {
            keyReleaseTimer[i] = 10;
        }
    }

    /**
     * Updates slot states from the key states: 5 when a key was just pressed,
     * 10 while a key is held, 0 otherwise.
     */
    public final void updateKeyStates() {
        int index,
                key;
        byte[] slot;

        // Keys of a row are its entries from index 2 on: any fresh press gives 5, else any held
        // key gives 10, else 0. Slot 35 uses keys 4 and 10, codes -5 and KEY_NUM5, so either fires
        // it.
        for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            slot = slotTable[slotIndex];
            index = findSlot(slot[0]);

            boolean fired = false,
                    held = false;

            for (int j = 2; j < slot.length; j++) {
                key = slot[j];

                if (keyHeld[key] == 20) {
                    fired = true;

                } else if (keyHeld[key] == 30) {
                    held = true;
                }
            }

            if (fired) {
                slotState[index] = 5;
            } else if (held) {
                slotState[index] = 10;
            } else {
                slotState[index] = 0;
            }
        }
        // Once read, a fresh press becomes held.
        for (int i = 0; i < 19; i++) {
            // Pressed becomes held
            if (keyHeld[i] == 20) {
                keyHeld[i] = 30;
            }

            // A release marker turns the key to released and clears the marker.
            if (keyReleaseTimer[i] == 10 || keyReleaseTimer[i] == 40) {
                keyHeld[i] = 10;
                keyReleaseTimer[i] = 0;
            }
        }
    }

    /**
     * Finds the index of a slot.
     *
     * @param target Slot ID
     * @return Slot index, or -1 if not found
     */
    public final int findSlot(final int target) {
        int index = -1;

        byte[] slot;
        int slotId,
                slotIndex;

        // Linear search over the 17 rows; the first row with that id wins, and an id not in the
        // table gives -1.
        for (slotIndex = 0; slotIndex < slotCount; slotIndex++) {
            slot = slotTable[slotIndex];
            slotId = slot[0];

            if (target == slotId) {
                index = slotIndex;
                break;
            }
        }
        return index;
    }

    /**
     * Returns whether a slot is active: just pressed, or held for slots
     * marked as repeating.
     *
     * @param target Slot ID
     */
    public final boolean isSlotActive(final int target) {
        int slotIndex;
        boolean active = false;

        byte[] slot;

        slotIndex = findSlot(target);
        if (slotIndex >= 0) {
            // A fresh press always counts; a held key counts only for rows whose second byte is
            // 15, the direction slots 15, 20, 25 and 30. An unknown id returns false.
            active = (slotState[slotIndex] == 5);
            if (!active) {
                slot = slotTable[slotIndex];
                if (slotState[slotIndex] == 10) {
                    active = (slot[1] == 15);
                }
            }
        }

        return active;
    }

    /**
     * Sets slot state.
     *
     * @param id Slot ID
     * @param newState New state
     */
    public final void setSlot(final int id, final int newState) {
        // The value holds until updateKeyStates next recomputes slot states.
        int index = findSlot(id);
        slotState[index] = (byte) newState;
    }

    /**
     * Changes the value of the selected cheat option within its limits.
     *
     * @param direction Direction, 1 or -1
     */
    public final void adjustOption(final int direction) {
        // Steps and limits by option: time ±10 seconds, at least 0; points ±5000, at least 0; fill
        // ±10 within 0 to 100, so 95 + 10 gives 100; lives ±1, at least 1; level 1 to 20; unlocked
        // levels 0 to 20.
        switch (optionTable[optionIndex][0]) {
            case 0:
                if (optionTable[optionIndex][2] + (direction * (10)) < 0) {
                    optionTable[optionIndex][2] = 0;
                } else {
                    optionTable[optionIndex][2] += direction * (10);
                }
                break;

            case 1:
                if (optionTable[optionIndex][2] + (direction * (10 * 500)) < 0) {
                    optionTable[optionIndex][2] = 0;
                } else {
                    optionTable[optionIndex][2] += direction * (10 * 500);
                }
                break;

            case 2:
                if (optionTable[optionIndex][2] + (direction * (10)) < 0) {
                    optionTable[optionIndex][2] = 0;
                } else if (optionTable[optionIndex][2] + (direction * (10)) > 100) {
                    optionTable[optionIndex][2] = 100;
                } else {
                    optionTable[optionIndex][2] += direction * (10);
                }
                break;
            case 3:
                if (optionTable[optionIndex][2] + (direction * (1)) < 1) {
                    optionTable[optionIndex][2] = 1;
                } else {
                    optionTable[optionIndex][2] += direction * (1);
                }
                break;

            case 5:
                if (optionTable[optionIndex][2] + (direction * (1)) < 1) {
                    optionTable[optionIndex][2] = 1;
                } else if (optionTable[optionIndex][2] + (direction * (1)) > 20) {
                    optionTable[optionIndex][2] = 20;
                } else {
                    optionTable[optionIndex][2] += direction * (1);
                }
                break;

            case 6:
                if (optionTable[optionIndex][2] + (direction * (1)) < 0) {
                    optionTable[optionIndex][2] = 0;
                } else if (optionTable[optionIndex][2] + (direction * (1)) > 20) {
                    optionTable[optionIndex][2] = 20;
                } else {
                    optionTable[optionIndex][2] += direction * (1);
                }
                break;
        }
    }

    /**
     * Feeds a key into the cheat buffers and activates the cheat panel when
     * the code is entered.
     */
    public final void handleCheat(final int keyCode) {
        int option = -1;

        // Nothing is fed while the panel is already open.
        if (cheatActive) {
            return;
        }

        // Start a new sequence at the next buffer
        cheatPos = (cheatPos + 1) % 8;
        // Each key restarts one of the eight buffers from a fixed seed, in turn, so the buffers
        // hold sequences starting at each of the last eight keys, and a code of up to eight keys
        // is recognised whatever was typed before it.
        cheatBuffer[cheatPos] = 397594;

        for (int i = 0; i < 8; i++) {
            // Key codes map to values 1 to 13; any other code ends processing, leaving only the
            // restarted buffer changed.
            switch (keyCode) {
                case -4:
                    option = 13;
                    break;

                case -3:
                    option = 12;
                    break;

                case -2:
                    option = 11;
                    break;

                case -1:
                    option = 10;
                    break;

                case KEY_NUM1:
                    option = 1;
                    break;

                case KEY_NUM2:
                    option = 2;
                    break;

                case KEY_NUM3:
                    option = 3;
                    break;

                case KEY_NUM4:
                    option = 4;
                    break;

                case KEY_NUM5:
                    option = 5;
                    break;

                case KEY_NUM6:
                    option = 6;
                    break;

                case KEY_NUM7:
                    option = 7;
                    break;

                case KEY_NUM8:
                    option = 8;
                    break;

                case KEY_NUM9:
                    option = 9;
                    break;

                default:
                    return;
            }
            // Each buffer shifts left 4 bits, XORs in the key value and clears one high bit with
            // the mask; the result is compared with a fixed constant.
            cheatBuffer[i] = ((cheatBuffer[i] << 4) ^ (option)) & 0xDFFFFFFF;

            switch (cheatBuffer[i]) {
                case 1148745505:
                    cheatActive = true;

                    // Get current values
                    for (int j = 0; j < optionTable.length; j++) {
                        // On a match the panel opens filled with the current values in the units
                        // adjustOption and apply use: fill as whole percent of pixelsFilled,
                        // unlocked levels as maxLevel - 49.
                        switch (optionTable[j][0]) {
                            case 0:
                                optionTable[j][2] = timers[0];
                                break;

                            case 1:
                                optionTable[j][2] = totalScore;
                                break;

                            case 2:
                                optionTable[j][2] = (pixelsFilled * 100) / 20736;
                                break;

                            case 3:
                                optionTable[j][2] = lives;
                                break;

                            case 5:
                                optionTable[j][2] = levelNumber;
                                break;

                            case 6:
                                optionTable[j][2] = (maxLevel - 49);
                                break;
                        }
                    }
                    break;

                default:
                    // continue moves on to the next buffer; only a match reaches the vibration and
                    // reset below.
                    continue;
            }

            // Vibrate if enabled
            if (HG.vibrateLevel != 0 && HG.soundFlags[HG.FLAG_BACK + HG.vibrateLevel - 2] == 1) {
                Display.getDisplay(HG.midletInstance).vibrate(100);
            }

            // Reset
            for (int j = 0; j < 8; j++) {
                // All buffers return to the seed, so the code has to be typed again in full.
                cheatBuffer[j] = 397594;
            }
            break;
        }
    }

    /**
     * Draws the cheat panel.
     */
    public final void drawPanel(final Graphics g) {
        // Cheat panel: tiles, image 2 at the top, a panel area from y = 54, the option name in
        // widget 2 at y = 57 with markers on both sides, and the value in widget 5 three header
        // lines lower with markers above and below.
        drawTiles(g, 30);

        drawImageAt(g, 2, (screenWidth >> 1) - 47, 0);

        g.setClip(0, 54, screenWidth, screenHeight - 54);
        g.setColor(palette[11]);
        g.fillRect(0, 57, screenWidth, screenHeight - 54 - 6 - mediumLineHeight);

        // Option name
        final int boxHeight = headerLineHeight;

        g.setColor(palette[14]);
        g.fillRect(0, 56, screenWidth, boxHeight + 2);

        g.setColor(palette[12]);
        g.fillRect(0, 57, screenWidth, boxHeight);

        widgetData[(2 * 6) + 1] = 57;

        drawWidgetText(HG.text(optionTable[optionIndex][1]),
                2,
                headerFont,
                g,
                3, 4,
                palette[1],
                palette[2]);
        g.setClip(0, 54, screenWidth, screenHeight);

        // Option navigation
        int arrowY = 57 + (boxHeight + 2 - spriteInfo[0][4] >> 1);

        // arrowY centres the 12-pixel marker in the name box; + and - bind before >>, so a
        // 14-pixel line gives 57 + ((14 + 2 - 12) >> 1) = 59. Markers sit 5 pixels outside widget
        // 2's x and width as stored in widgetData.
        drawSprite(g, 1,
                7,
                widgetData[(2 * 6) + 0] - spriteInfo[0][3] - 5,
                arrowY);

        drawSprite(g, 1,
                8,
                widgetData[(2 * 6) + 0] + widgetData[(2 * 6) + 2] + 5,
                arrowY);

        // Option value
        final int valueY = 57 + 3 * boxHeight;

        g.setColor(palette[14]);
        g.fillRect(0, valueY - 1, screenWidth, boxHeight + 2);

        g.setColor(palette[12]);
        g.fillRect(0, valueY, screenWidth, boxHeight);

        widgetData[(5 * 6) + 1] = (short) valueY;

        drawWidgetText("" + optionTable[optionIndex][2],
                5,
                headerFont,
                g,
                3, 4,
                palette[1],
                palette[2]);
        g.setClip(0, 54, screenWidth, screenHeight);

        // Value arrows
        arrowY = valueY - spriteInfo[0][4] - 0;

        // screenWidth - 12 >> 1 means (screenWidth - 12) / 2, centring the marker: 82 on a
        // 176-pixel screen. Frame 5 sits just above the value box and frame 4 just below it.
        drawSprite(g, 1,
                5,
                screenWidth - spriteInfo[0][3] >> 1,
                arrowY);

        drawSprite(g, 1,
                4,
                screenWidth - spriteInfo[0][3] >> 1,
                valueY + boxHeight + 2 + 0);

        // HG.drawFooter(g, 1, 0) finishes the panel; the clip at this point starts at y = 54.
        HG.drawFooter(g, 1, 0);
    }

}
