import javax.microedition.lcdui.Image;

/**
 * Test harness: starts HG in MicroEmulator's headless host inside the test JVM, waits for
 * the main menu, stops the game loop and then lets a test drive the game as its loop would.
 */
public final class Phone {

    /**
     * The running game, at the main menu with its loop stopped.
     */
    public static GameScreen start() throws Exception {
        if (HG.game == null) {
            org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "HG"});
        }
        long end = System.currentTimeMillis() + 20000;
        while ((HG.game == null || HG.game.state != 2) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (HG.game == null || HG.game.state != 2) {
            throw new IllegalStateException("the main menu did not come up");
        }
        HG.game.running = false;
        HG.game.gameThread.join(2000);
        return HG.game;
    }

    /**
     * Presses and releases a key, one pass of the game loop's input in between.
     */
    public static void press(int keyCode) {
        GameScreen game = HG.game;
        game.keyPressed(keyCode);
        game.updateKeyStates();
        game.keyReleased(keyCode);
        game.updateInput();
        game.updateKeyStates();
        waitLoader();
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
     * Waits for the state's loading task, then runs the game loop's logic once.
     */
    public static void waitLoader() {
        GameScreen game = HG.game;
        long end = System.currentTimeMillis() + 10000;
        while (game.loader != null && game.loader.progress < 100 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        if (!game.paused) {
            game.updateState();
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
     * Starts a new game in a mode from the main menu, with the player's keys, and waits for the ready screen.
     */
    public static void newGame(int mode) {
        HG.history.removeAllElements();
        HG.showScreen(12);
        press(-5);                 // Play
        press(-5);                 // New game
        for (int i = 0; i < mode; i++) {
            press(-2);
        }
        press(-5);                 // Mode
        waitLoader();              // Level loaded: ready (8)
    }
}
