import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test harness: starts HG in MicroEmulator's headless host inside the test JVM, waits for
 * the main menu, stops the game loop and then lets a test drive the game as its loop would.
 */
public final class Phone {

    /**
     * The running game with its loop stopped, at the main menu: started on the first call,
     * brought back to the menu on later calls.
     */
    public static GameScreen start() throws Exception {
        // HG.game stays set across tests in one JVM, so the headless host is only started once and
        // later calls just reset.
        if (HG.game == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "HG"});
            long end = System.currentTimeMillis() + 20000;
            // Polls every 20 ms for up to 20 s until the game reaches state 2, the main menu.
            while ((HG.game == null || HG.game.state != 2) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            if (HG.game == null || HG.game.state != 2) {
                throw new IllegalStateException("the main menu did not come up");
            }
            // The game loop is stopped so only the test drives the game. join waits at most 2 s.
            HG.game.running = false;
            HG.game.gameThread.join(2000);
        }
        // A fresh start: an empty record store and the loading step run again
        GameScreen game = HG.game;
        try {
            // Any failure here, such as no store yet, is ignored. The loader below then finds
            // nothing saved.
            RecordStore.deleteRecordStore(HG.STORE);
        } catch (Exception e) {
        }
        // These values are reset before the loader runs, so whatever it reads from the now empty
        // store replaces them.
        HG.settings = new int[]{0, 1};
        game.lives = game.totalScore = 0;
        game.maxLevel = 49;
        game.bestScores = new int[3];
        game.bestLevels = new int[3];
        game.loader = new ProgressTask(game, 1);
        game.loader.run();

        game.paused = false;
        game.state = 3;
        GameScreen.cheatActive = false;
        HG.menuActive = true;
        // Clearing the history keeps a back key from returning to screens a previous test opened.
        HG.history.removeAllElements();
        HG.showScreen(12);
        return game;
    }

    /**
     * Presses and releases a key, one pass of the game loop's input in between, and waits
     * for a loading task that the key started.
     */
    public static void press(int keyCode) {
        GameScreen game = HG.game;
        game.keyPressed(keyCode);
        // The key is down for exactly one updateKeyStates pass before it is released, as in one
        // pass of the loop.
        game.updateKeyStates();
        game.keyReleased(keyCode);
        game.updateInput();
        game.updateKeyStates();
        long end = System.currentTimeMillis() + 10000;
        // Returns at once when no loader exists or it is done. Otherwise it waits up to 10 s for
        // progress 100.
        while (game.loader != null && game.loader.progress < 100 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /**
     * Presses keys one after another.
     */
    public static void press(int... keyCodes) {
        for (int key : keyCodes) {
            press(key);
        }
    }

    /**
     * Paints the canvas into an image of the screen's size.
     */
    public static Image paint() {
        Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        HG.game.paint(screen.getGraphics());
        return screen;
    }

    /**
     * Starts a new game in a mode from the main menu with the player's keys: the ready screen.
     */
    public static GameScreen newGame(int mode) throws Exception {
        GameScreen game = start();
        press(-5);                 // Play
        press(-5);                 // New game
        // Each DOWN (-2) moves one item past Easy, so mode 0, 1 or 2 picks the matching item.
        for (int i = 0; i < mode; i++) {
            press(-2);
        }
        press(-5);                 // Mode
        // One state update is needed after loading to reach the ready state, 8.
        game.updateState();        // Level loaded: ready
        return game;
    }

    /**
     * Moves the cursor, just above the bottom panel and going down, into the panel.
     */
    public static void bounce() {
        GameScreen game = HG.game;
        // With no obstacles, only the bottom panel can turn the cursor.
        game.obstacles = new int[0][4];
        // The cursor sits 9 right of the panel's left edge, so it lands on the panel, not beside
        // it.
        game.playerX = game.playerPanels[1][2] + 9;
        // The cursor is 16 high, as PlayTest checks, so 17 above the panel leaves a 1-pixel gap. A
        // dy of 2 closes that gap.
        game.playerY = game.playerPanels[1][3] - 17;
        game.moveDx = 1;
        game.moveDy = 2;
        game.moveAndCollide();
    }
}
