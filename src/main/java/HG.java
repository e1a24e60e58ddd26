import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * HG is the MIDlet: it starts the game and provides what GameScreen asks of it:
 * resources, texts, settings, sound, saving and the menus drawn over the canvas.
 */
public final class HG extends MIDlet {

    //
    // PROGRAM
    //

    /**
     * Running MIDlet
     */
    public static HG midletInstance = null;

    /**
     * The game canvas
     */
    public static GameScreen game = null;

    /**
     * Random number source
     */
    public static Random randomizer = new Random();

    /**
     * Texts by id
     */
    public static String[] texts = new String[101];

    //
    // MENU
    //

    /**
     * True while the menu is drawn over the canvas
     */
    public static boolean menuActive = false;

    /**
     * Current screen, highlighted item (-1 on a screen without items) and the screens left behind
     */
    public static int screenId = 12;
    /**
     * -1 also stays after a move on a screen whose items are all disabled, because moveCursor
     * changes it only when it finds an enabled item.
     */
    public static int cursor = -1;
    /**
     * Holds Integer screen ids; openScreen pushes and back pops, and startRound and quitting to
     * the main menu empty it.
     */
    public static Vector history = new Vector();

    /**
     * Menu items per screen, 4 values each: label text, argument, action (102 fire selects it,
     * -1 disabled), command: 0 open screen (argument), 1 new game (argument mode), 2 continue,
     * 3 gallery, 4 resume, 5 quit to the main menu, 6 exit, 7 back, 8 change setting (argument)
     */
    public static int[][] menuItems = {
        {6, 13, 102, 0, 9, 7, 102, 0, 24, 0, 102, 5},                   // 0 - Game over
        {6, 13, 102, 0, 9, 7, 102, 0, 7, 0, 102, 2, 8, 0, 102, 3},      // 1 - Play
        {24, 11, 102, 0, 5, 20, 102, 0, 0, 0, 102, 7},                  // 2 - Quit: to the main menu or out of the game
        {19, 0, 102, 8, 20, 1, 102, 8},                                 // 3 - Options
        {}, {},
        {10, 0, 102, 4, 3, 3, 102, 0, 11, 2, 102, 0},                   // 6 - In-game menu
        {},                                                             // 7 - High scores
        {}, {}, {},
        {12, 0, 102, 5, 15, 0, 102, 7},                                 // 11 - Quit to the main menu?
        {2, 1, 102, 0, 3, 3, 102, 0, 4, 18, 102, 0, 5, 19, 102, 0},     // 12 - Main menu
        {16, 0, 102, 1, 18, 1, 102, 1, 17, 2, 102, 1},                  // 13 - New game: the three modes
        {},                                                             // 14 - Help: scoring
        {},
        {},                                                             // 16 - Help: obstacles
        {},
        {},                                                             // 18 - Help: how to play
        {12, 0, 102, 6, 15, 0, 102, 7},                                 // 19 - Exit the game? (main menu)
        {12, 0, 102, 6, 15, 0, 102, 7}                                  // 20 - Exit the game? (in game)
    };

    /**
     * Per screen: title text, body text (-1 none), left and right soft key labels
     */
    public static final int[][] screens = {
        {88, -1, 38, 0}, {2, -1, 38, 0}, {11, -1, 24, 5}, {3, -1, 38, 0}, {}, {},
        {90, -1, 38, 11}, {9, 37, 24, 0}, {}, {}, {},
        {11, 32, 38, 0}, {24, -1, 4, 5}, {6, -1, 38, 0}, {4, 36, 2, 9}, {},
        {4, 35, 39, 0}, {}, {4, 34, 39, 0}, {5, 31, 38, 0}, {5, 31, 38, 0}
    };

    /**
     * First picture of each mode
     */
    public static final int[] firstLevels = {50, 58, 64};

    //
    // SETTINGS AND SOUND
    //

    /**
     * Settings: 0 sound (0 music and effects, 1 effects only, 2 off, 3 music only), 1 vibration (1 on)
     */
    public static int[] settings = {0, 1};

    /**
     * Set when the settings changed and are to be written
     */
    public static boolean flushPending = false;

    /**
     * Sound flags: 1 music on, 2 sound effects on, FLAG_BACK vibration on
     */
    public static int[] soundFlags = new int[4];
    /**
     * Index of the vibration flag in soundFlags, copied from settings[1] by applySettings.
     */
    public static final int FLAG_BACK = 3;

    /**
     * 2 where the device can vibrate, 0 where it can't
     */
    public static int vibrateLevel = 0;

    /**
     * Current player and the id of its sound, -1 when none
     */
    public static Player player = null;
    /**
     * Set before the player is created, so it keeps the id even when creating the player fails.
     */
    public static int soundId = -1;

    //
    // STORAGE
    //

    /**
     * Record store name: record 1 is the saved game, record 2 the settings
     */
    public static final String STORE = "HG";

    /**
     * Streams over a record
     */
    public static DataInputStream input = null;
    public static DataOutputStream output = null;
    /**
     * Holds the bytes written to 'output' until closeOutput stores them; openOutput replaces both
     * streams.
     */
    public static ByteArrayOutputStream outputBytes = null;

    //
    // MIDLET
    //

    /**
     * Creates the game, shows it and starts its thread in the loading state.
     */
    public final void startApp() {
        // The display exists before the loading thread asks for it
        Display display = Display.getDisplay(this);

        // startApp runs again after every pauseApp, so only the first call builds the game; later
        // calls only show it again.
        if (game == null) {
            midletInstance = this;
            // 'game' must be assigned before initResources, which fills game.palette and
            // game.fonts.
            game = new GameScreen(this);
            initResources();
            // The state is set before the thread starts, so the loop's first pass already runs the
            // loading state.
            game.setState(1);
            display.setCurrent(game);
            game.gameThread = new Thread(game);
            game.gameThread.start();
        } else {
            display.setCurrent(game);
        }
    }

    /**
     * Stops the sound while the program is in the background.
     */
    public final void pauseApp() {
        stopSound();
    }

    /**
     * Ends the game loop and the MIDlet.
     *
     * @param unconditional Unused
     */
    public final void destroyApp(boolean unconditional) {
        // Clearing 'running' ends the game thread's loop; pending settings are written before
        // notifyDestroyed.
        game.running = false;
        stopSound();
        if (flushPending) {
            flush();
        }
        notifyDestroyed();
    }

    //
    // RESOURCES
    //

    /**
     * Fills the game's palette and fonts.
     */
    public static final void initResources() {
        // drawOverlay reads entries 0 to 3 and 10 to 14, and drawFooter reads 7 to 10 and 13, so
        // reordering them changes those colours.
        game.palette = new int[]{
            0xFFFFFF, // 0 - Text
            0xFFFF80, // 1 - Text in info boxes
            0x402000, // 2 - Outline of info box text
            0x808080, // 3 - Disabled menu item
            0x183060, // 4 - Loading background
            0x303030, // 5 - Covered or locked picture
            0x505050, // 6 - Its lines
            0x204080, // 7 - Header bar
            0x6080C0, // 8 - Header light line
            0x102040, // 9 - Header dark line
            0xFFFFFF, // 10 - Header text
            0x3060A0, // 11 - Footer box, menu panel
            0xC06020, // 12 - Info box, highlighted item
            0x000000, // 13 - Outlines and borders
            0xFFE0A0, // 14 - Info box border
            0x00A000, // 15
            0x000000, // 16 - Picture outer border
            0xFFFFFF, // 17 - Picture inner border
            0, 0,
            0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF // 20..24 - Splash backgrounds
        };
        game.fonts = new Font[]{
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
        };
    }

    /**
     * Reads the texts of the given locale, English where the jar has none for it.
     *
     * @param locale Locale such as "EN-US", or null
     */
    public static final void setLocale(String locale) {
        InputStream is = null;
        // Only the language part is used: "EN-US" loads "/lang/EN.txt".
        if (locale != null && locale.length() >= 2) {
            is = HG.class.getResourceAsStream("/lang/" + locale.substring(0, 2) + ".txt");
        }
        if (is == null) {
            is = HG.class.getResourceAsStream("/lang/EN.txt");
        }
        try {
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // The end of the stream also closes a line, so a last line without '\n' is still
                // read.
                if (c == '\n' || c == -1) {
                    // Line "id=text"
                    String value = line.toString();
                    int split = value.indexOf('=');
                    // A line without '=', or one starting with it, is skipped; the text after '='
                    // is kept untrimmed.
                    if (split > 0) {
                        // An id that is not a number or falls outside 0..100 throws. That ends the
                        // reading, and the texts read so far are kept.
                        texts[Integer.parseInt(value.substring(0, split).trim())] = value.substring(split + 1);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    // '\r' is dropped, so files with CRLF line ends give the same texts.
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns a text by id.
     *
     * @param id Text id
     * @return The text, or an empty string where there is none
     */
    public static final String text(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /**
     * Splits a text into lines that fit the width, breaking between words.
     *
     * @param text  Text
     * @param font  Font that measures it
     * @param width Width of a line
     * @param start Index of the text's first character to use
     * @return Lines, at least one
     */
    public static final String[] wrapText(String text, Font font, int width, int start) {
        Vector lines = new Vector();
        // Trimming here and after each break keeps spaces off both ends of every line.
        String rest = text.substring(start).trim();

        while (rest.length() > 0) {
            int end = rest.length();
            // A rest that fits whole becomes the last line.
            if (font.stringWidth(rest) > width) {
                // Last space that ends a fitting line
                end = 0;
                int space = rest.indexOf(' ');
                // Stops at the first space whose prefix is too wide, so 'end' is the last space
                // that still fits.
                while (space > 0 && font.stringWidth(rest.substring(0, space)) <= width) {
                    end = space;
                    space = rest.indexOf(' ', space + 1);
                }
                // A word wider than a line is cut
                if (end == 0) {
                    // At least one character per line, so the loop moves on even when a single
                    // character is wider than the line.
                    end = 1;
                    // Cannot reach the end of 'rest', because the whole of 'rest' is known not to
                    // fit.
                    while (font.stringWidth(rest.substring(0, end + 1)) <= width) {
                        end++;
                    }
                }
            }
            lines.addElement(rest.substring(0, end));
            // Trimming drops the space where the line was broken, so the lines joined with single
            // spaces rebuild a single-spaced text.
            rest = rest.substring(end).trim();
        }
        if (lines.size() == 0) {
            lines.addElement("");
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns a random number.
     *
     * @param min Smallest value
     * @param max Largest value
     * @return A number from min to max, both included
     */
    public static final int random(int min, int max) {
        // max must not be below min, or nextInt gets a bound of zero or less and throws; random(1,
        // 3) gives 1, 2 or 3.
        return min + randomizer.nextInt(max - min + 1);
    }

    /**
     * Sets up the menu's title widget below the title image, and the widget of the menu texts.
     */
    public static final void loadHud() {
        GameScreen.setWidget(14, 0, 38, GameScreen.screenWidth, game.headerLineHeight, 0x0014);
        game.setWidgetScroll(14, -2, 0);

        // Starts at y 60 like the item list in drawOverlay, with 8 px side margins, and ends above
        // the footer line.
        GameScreen.setWidget(13, 8, 60, GameScreen.screenWidth - 16,
                GameScreen.screenHeight - 60 - game.mediumLineHeight, 0x0024);
        game.setWidgetScroll(13, 0, 0);
    }

    /**
     * Enables Continue and Gallery in the Play menu where the progress allows them.
     */
    public static final void loadLevels() {
        // Continue: a saved game with lives left
        menuItems[1][10] = (game.lives > 0 && hasRecord(1)) ? 102 : -1;

        // Gallery: at least one picture uncovered
        menuItems[1][14] = (game.maxLevel >= 50) ? 102 : -1;
    }

    //
    // STORAGE
    //

    /**
     * Tells whether a record holds data.
     *
     * @param id Record id
     */
    public static final boolean hasRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Ids never added are below getNextRecordID no more. Empty placeholder records added
            // by closeOutput have size 0, and both count as no data.
            boolean found = id < store.getNextRecordID() && store.getRecordSize(id) > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens 'input' over a record.
     *
     * @param id Record id
     */
    public static final void openInput(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            // The store is closed in 'finally' even when the record is missing; the stream reads
            // the array getRecord returned.
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Opens 'output' to collect the data of a record.
     */
    public static final void openOutput() {
        outputBytes = new ByteArrayOutputStream();
        output = new DataOutputStream(outputBytes);
    }

    /**
     * Writes what 'output' collected to a record.
     *
     * @param id Record id
     */
    public static final void closeOutput(int id) throws Exception {
        // Closing flushes the data stream before its bytes are taken.
        output.close();
        byte[] data = outputBytes.toByteArray();

        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            // Records up to id must exist
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    //
    // SETTINGS
    //

    /**
     * Reads the settings from the record store and finds out whether the device can vibrate.
     */
    public static final void loadSettings() {
        // vibrate(0) starts no vibration and returns false where the device has no vibrator.
        vibrateLevel = Display.getDisplay(midletInstance).vibrate(0) ? 2 : 0;
        try {
            // With no settings record the defaults {0, 1} stay.
            if (hasRecord(2)) {
                openInput(2);
                settings[0] = input.readInt();
                settings[1] = input.readInt();
            }
        } catch (Exception e) {
        }
        // Runs even when reading failed, so the sound flags always match 'settings'.
        applySettings();
    }

    /**
     * Sets the sound flags from the settings.
     */
    public static final void applySettings() {
        // Sound 0 or 3 turns music on and 0 or 1 turns effects on; 2 turns both off.
        soundFlags[1] = (settings[0] == 0 || settings[0] == 3) ? 1 : 0;
        soundFlags[2] = (settings[0] == 0 || settings[0] == 1) ? 1 : 0;
        soundFlags[FLAG_BACK] = settings[1];
    }

    /**
     * Returns a setting.
     *
     * @param id Setting index
     */
    public static final int getSetting(int id) {
        return settings[id];
    }

    /**
     * Writes the settings to the record store.
     */
    public static final void flush() {
        // Cleared before writing, so a failed write is not tried again until the next change.
        flushPending = false;
        try {
            openOutput();
            output.writeInt(settings[0]);
            output.writeInt(settings[1]);
            closeOutput(2);
        } catch (Exception e) {
        }
    }

    //
    // SOUND
    //

    /**
     * Plays a sound resource; the title music (1) loops, and only while music is on.
     *
     * @param id Sound id: 1 title music, 5 level completed, 6 game over, 7 panel bounce,
     *           8 obstacle hit, 9 life lost
     */
    public static final void playSound(int id) {
        // Only the music flag is checked here; soundFlags[2] is not read in this method.
        if (id == 1 && soundFlags[1] != 1) {
            return;
        }
        // Only one player exists at a time; stopSound also resets soundId, so the id is set after
        // it.
        stopSound();
        soundId = id;
        try {
            // The id is put after a fixed "0": 7 loads "/sounds/07.wav", while 10 would load
            // "/sounds/010.wav".
            player = Manager.createPlayer(HG.class.getResourceAsStream("/sounds/0" + id + ".wav"), "audio/x-wav");
            if (id == 1) {
                // A loop count of -1 repeats the music until it is stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
            // No audio device: the game goes on
            player = null;
        }
    }

    /**
     * Stops the current sound.
     */
    public static final void stopSound() {
        soundId = -1;
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /**
     * Plays the title music when music is on.
     */
    public static final void playMusic() {
        playSound(1);
    }

    /**
     * Stops the title music.
     */
    public static final void stopMusic() {
        // Only the music is stopped; an effect that is playing goes on.
        if (soundId == 1) {
            stopSound();
        }
    }

    //
    // MENU
    //

    /**
     * Shows a screen, keeping the current one in the history.
     *
     * @param id Screen id
     */
    public static final void openScreen(int id) {
        history.addElement(new Integer(screenId));
        showScreen(id);
    }

    /**
     * Shows a screen without keeping the current one, highlighting its first enabled item.
     *
     * @param id Screen id
     */
    public static final void showScreen(int id) {
        // The Play screen enables Continue and Gallery before the cursor is placed, so the cursor
        // skips disabled items.
        if (id == 1) {
            loadLevels();
        }
        screenId = id;
        cursor = -1;
        // From -1 a step of 1 lands on item 0, or on the first enabled item after it; a screen
        // with no items keeps -1.
        moveUp();

        // Clears slot 2 of the three textScroll values of widgets 0 to 14.
        for (int i = 14; i > -1; i--) {
            GameScreen.textScroll[(i * 3) + 2] = 0;
        }
    }

    /**
     * Returns to the previous screen, or to the main menu where there is none.
     */
    public static final void back() {
        // An empty history, as after quitting to the main menu, leads to the main menu.
        if (history.isEmpty()) {
            showScreen(12);
            return;
        }
        int id = ((Integer) history.lastElement()).intValue();
        history.removeElementAt(history.size() - 1);
        showScreen(id);
    }

    /**
     * Moves the highlight to the next enabled item below, around to the first
     * (the list moves up: GameScreen calls it on the DOWN key).
     */
    public static final void moveUp() {
        moveCursor(1);
    }

    /**
     * Moves the highlight to the next enabled item above, around to the last
     * (GameScreen calls it on the UP key).
     */
    public static final void moveDown() {
        moveCursor(-1);
    }

    /**
     * Moves the highlight over disabled items in a direction.
     *
     * @param step 1 down, -1 up
     */
    public static final void moveCursor(int step) {
        int count = menuItems[screenId].length / 4;
        int next = cursor;

        for (int i = 0; i < count; i++) {
            // Adding 'count' keeps the index non-negative: with 3 items, going up from 0 gives (0
            // - 1 + 3) % 3 = 2.
            next = (next + step + count) % count;
            // At most 'count' tries, so a screen with every item disabled leaves the cursor
            // unchanged.
            if (menuItems[screenId][(next * 4) + 2] != -1) {
                cursor = next;
                return;
            }
        }
    }

    /**
     * Performs the highlighted item; on the first help page, which has none, shows the next page.
     */
    public static final void select() {
        // Any screen without a highlighted item opens screen 16 here.
        if (cursor < 0) {
            openScreen(16);
            return;
        }

        int[] item = menuItems[screenId];
        // Only actions equal to 102 are performed; disabled items (-1) do nothing.
        if (item[(cursor * 4) + 2] != 102) {
            return;
        }
        int argument = item[(cursor * 4) + 1];

        switch (item[(cursor * 4) + 3]) {
            // Open screen
            case 0:
                openScreen(argument);
                return;

            // New game
            case 1:
                game.currentMode = argument;
                // The argument is the mode, 0 to 2, so it picks picture 50, 58 or 64.
                game.levelIndex = firstLevels[argument];
                game.levelNumber = 1;
                game.totalScore = 0;
                game.lives = 0;
                startRound(13);
                return;

            // Continue the saved game
            case 2:
                game.loadGameState();
                // A saved picture outside 50..69 restarts at picture 50.
                if (game.levelIndex < 50 || game.levelIndex > 69) {
                    game.levelIndex = 50;
                }
                startRound(13);
                return;

            // Gallery
            case 3:
                game.previewLevel = 50;
                startRound(6);
                return;

            // Resume
            case 4:
                menuActive = false;
                game.resume();
                return;

            // Quit to the main menu
            case 5:
                game.paused = false;
                game.pendingExit = false;
                game.setState(3);
                // The history is emptied so that back on the main menu cannot return into in-game
                // screens; menuActive stays true, so the main menu is drawn over state 3.
                history.removeAllElements();
                showScreen(12);
                return;

            // Exit
            case 6:
                menuActive = false;
                game.paused = false;
                game.setState(5);
                return;

            // Back
            case 7:
                back();
                return;

            // Change setting
            case 8:
                // Sound goes 0, 1, 2, 3 and then 0 again; vibration switches between 0 and 1.
                settings[argument] = (settings[argument] + 1) % (argument == 0 ? 4 : 2);
                applySettings();
                // Turning music off stops it at once; turning it on starts nothing here.
                if (soundFlags[1] != 1) {
                    stopMusic();
                }
                // Written by flush later, not at every key press.
                flushPending = true;
                return;
        }
    }

    /**
     * Leaves the menu for a game state.
     *
     * @param state Game state: 13 level start, 6 gallery
     */
    public static final void startRound(int state) {
        stopSound();
        menuActive = false;
        history.removeAllElements();
        game.paused = false;
        game.pendingExit = false;
        game.setState(state);
    }

    /**
     * Returns the label of a menu item, with the value of a setting.
     *
     * @param item Item index on the current screen
     */
    public static final String itemLabel(int item) {
        int[] items = menuItems[screenId];
        String label = text(items[item * 4]);

        if (items[(item * 4) + 3] == 8) {
            if (items[(item * 4) + 1] == 0) {
                // The sound values 0 to 3 use texts 26 to 29.
                label += ": " + text(26 + settings[0]);
            } else {
                // Vibration off shares text 28 with sound setting 2.
                label += ": " + text(settings[1] == 1 ? 30 : 28);
            }
        }
        return label;
    }

    /**
     * Returns the lines of the current screen's text: on the high score screen the best
     * score and level of each mode, once there is one.
     *
     * @param font  Font of the text
     * @param width Width of a line
     */
    public static final String[] bodyLines(Font font, int width) {
        // The scores replace the body text only once some mode has a best score; otherwise text 37
        // is shown.
        if (screenId == 7 && (game.bestScores[0] != 0 || game.bestScores[1] != 0 || game.bestScores[2] != 0)) {
            String[] lines = new String[3];
            // In the order of modes 0, 1, 2, the same labels as the New game screen.
            int[] names = {16, 18, 17};
            for (int i = 0; i < 3; i++) {
                lines[i] = text(names[i]) + ": " + game.bestScores[i] + ", " + text(56) + " " + game.bestLevels[i];
            }
            return lines;
        }
        return wrapText(text(screens[screenId][1]), font, width, 0);
    }

    /**
     * Draws the current menu screen over the canvas.
     *
     * @param g Canvas graphics
     */
    public static final void drawOverlay(Graphics g) {
        final int width = GameScreen.screenWidth;
        final int height = GameScreen.screenHeight;
        final int[] palette = game.palette;
        final Font font = game.headerFont;
        final int lineHeight = game.headerLineHeight;

        // Background and title image
        game.drawTiles(g, 30);
        game.drawImageAt(g, 2, (width >> 1) - 47, 0);

        // Screen title
        game.drawWidgetText(text(screens[screenId][0]), 14, font, g, 3, 4, palette[10], palette[13]);

        // Panel
        g.setClip(0, 0, width, height);
        g.setColor(palette[11]);
        // The panel runs from y 57 to 3 px above the footer: with a 208 px screen and a 16 px
        // footer line it covers y 57 to 188.
        g.fillRect(0, 57, width, height - 54 - 6 - game.mediumLineHeight);

        int y = 60;

        // Text
        if (screens[screenId][1] >= 0) {
            // Entry 2 of widget 13's six entries is used as the wrap width.
            String[] lines = bodyLines(font, GameScreen.widgetData[(13 * 6) + 2]);
            game.drawWidgetLines(lines, 13, font, g, 3, 4, palette[0], palette[13]);
            // Items start 6 px below the last text line.
            y += lines.length * lineHeight + 6;
        }

        // Items
        for (int i = 0; i < menuItems[screenId].length / 4; i++) {
            g.setClip(0, 0, width, height);
            int color = palette[0];
            int outline = palette[13];

            if (i == cursor) {
                // A 1 px border in colour 14 around the highlight fill.
                g.setColor(palette[14]);
                g.fillRect(4, y - 1, width - 8, lineHeight + 2);
                g.setColor(palette[12]);
                g.fillRect(5, y, width - 10, lineHeight);
                color = palette[1];
                outline = palette[2];
            } else if (menuItems[screenId][(i * 4) + 2] == -1) {
                color = palette[3];
            }

            // Items use widgets 8 onward and have their y set before drawing, so a screen can hold
            // five items before reaching widget 13, which holds the body text.
            GameScreen.widgetData[((8 + i) * 6) + 1] = (short) y;
            game.drawWidgetText(itemLabel(i), 8 + i, font, g, 3, 4, color, outline);
            y += lineHeight + 4;
        }

        drawFooter(g, screens[screenId][2], screens[screenId][3]);
    }

    /**
     * Draws the soft key labels at the bottom of the screen.
     *
     * @param g     Canvas graphics
     * @param left  Text of the left soft key, -1 none
     * @param right Text of the right soft key, -1 none
     */
    public static final void drawFooter(Graphics g, int left, int right) {
        final int width = GameScreen.screenWidth;
        final int height = GameScreen.screenHeight;
        final int[] palette = game.palette;
        final Font font = game.mediumFont;
        final int top = height - game.mediumLineHeight;

        g.setClip(0, 0, width, height);
        g.setColor(palette[7]);
        g.fillRect(0, top, width, game.mediumLineHeight);
        g.setColor(palette[8]);
        // A light line and then a dark line just below it form the footer's top edge.
        g.drawLine(0, top, width, top);
        g.setColor(palette[9]);
        g.drawLine(0, top + 1, width, top + 1);

        if (left >= 0) {
            GameScreen.drawOutlinedText(g, text(left), 3, top + 1, font, 0, 3, palette[10], palette[13]);
        }
        if (right >= 0) {
            // Right-aligned with the same 3 px margin as the left label.
            GameScreen.drawOutlinedText(g, text(right), width - 3 - font.stringWidth(text(right)), top + 1,
                    font, 0, 3, palette[10], palette[13]);
        }
    }
}
