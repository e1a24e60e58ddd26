/*
 * Drives the game through Phone's harness: each test starts at the main menu, then either presses
 * keys as the loop would or sets GameScreen fields directly and calls one step such as
 * updateState, moveAndCollide, tickTimers or setState. The assertions then check state numbers,
 * lives, scores and level indexes. The same game object and HG's static fields carry over from
 * test to test, so every test relies on Phone.start's reset of the record store and counters. The
 * first tests follow a player through menus and rounds; later ones isolate collision, effects,
 * lives, time and saving.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Playing from HG's menu: the jobs a player runs, then the rules the round rests on.
 */
public class PlayTest {

    /**
     * The single game object from HG.game, set again by each Phone.start call.
     */
    GameScreen game;

    /**
     * Runs before every test, so each begins with an emptied store, zero lives and score, maxLevel
     * 49 and menu screen 12 shown.
     */
    @Before
    public void mainMenu() throws Exception {
        game = Phone.start();
    }

    /** Lets a second pass so the effect timers count down once. */
    void tick() {
        // Backdating by 2000 ms lets tickTimers see enough elapsed time without the test having to
        // sleep.
        game.lastTickTime = System.currentTimeMillis() - 2000;
        game.tickTimers();
    }

    /** Puts the cursor at the play area's top edge moving up, the top panel out of the way. */
    void cursorAtTopEdge() {
        // With moveDy -1, the next moveAndCollide call moves the cursor up from y 48; the tests
        // expect it back at 48, moving down, after an obstacle hit.
        game.playerPanels[0][2] = 16;
        game.playerX = 100;
        game.playerY = 48;
        game.moveDx = 1;
        game.moveDy = -1;
    }

    @Test
    public void newGameInEachModeStartsItsFirstPicture() throws Exception {
        // Level index of each mode's first picture; the wrap test later expects the same starting
        // indexes.
        int[] firstLevels = {50, 58, 64};
        for (int mode = 0; mode < 3; mode++) {
            Phone.newGame(mode);
            assertEquals(8, game.state);
            assertFalse(HG.menuActive);
            assertEquals(mode, game.currentMode);
            assertEquals(firstLevels[mode], game.levelIndex);
            assertEquals(1, game.levelNumber);
            assertEquals(0, game.totalScore);
            assertEquals(5, game.lives);
            // Panel 0's first entry grows by two per mode: 11, 13 and 15 for modes 0 to 2.
            assertEquals(10 + mode * 2 + 1, game.playerPanels[0][0]);
        }
        int[] cover = new int[2];
        // Reads the pixels at x 0, y 0 and y 1; masking with 0xFFFFFF drops the alpha byte that
        // getRGB returns, so the values compare with the RGB palette entries.
        game.frameImage.getRGB(cover, 0, 1, 0, 0, 1, 2);  // the picture covered: lines over the cover colour
        assertEquals(game.palette[6], cover[0] & 0xFFFFFF);
        assertEquals(game.palette[5], cover[1] & 0xFFFFFF);

        Phone.press(-5);                                  // fire plays
        assertEquals(7, game.state);
        int panelX = game.playerPanels[0][2];
        Phone.press(-3);                                  // LEFT moves the horizontal panels
        assertTrue(game.playerPanels[0][2] < panelX);
        // 56 is the key code of the digit 8.
        Phone.press(56);                                  // 8 moves the vertical panels down
        // Five steps let the moving cursor stamp some pixels, which also adds points.
        for (int i = 0; i < 5; i++) {
            game.updateState();
        }
        assertTrue(game.pixelsFilled > 0);
        assertTrue(game.totalScore > 0);
    }

    @Test
    public void roundsLeadOnToTheNextRoundOrTheMenu() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);

        // Target reached: completed, new best score, next round
        game.pixelsFilled = 20736;
        // A pixelsFilled of 20736 meets the target, so one step leads to state 11. Fire then goes
        // to 12, and fire plus a step gives state 8 at index 51, picture 2.
        game.updateState();
        assertEquals(11, game.state);
        Phone.press(-5);
        assertEquals(12, game.state);
        Phone.press(-5);
        game.updateState();
        assertEquals(8, game.state);
        assertEquals(51, game.levelIndex);
        assertEquals(2, game.levelNumber);

        // The last life lost: round over, game over, new best score, then screen 0
        Phone.press(-5);
        // With one life left, leaving from x 200 ends in state 10 with text 88, rather than in
        // state 8 as when lives remain.
        game.lives = 1;
        game.playerX = 200;
        game.moveAndCollide();
        assertEquals(10, game.state);
        assertEquals(HG.text(88), game.messageText);
        // Clearing mode 0's best score and setting scoreImproved forces the best-score step, so
        // fire leads to state 15 before the menu.
        game.bestScores[0] = 0;
        game.scoreImproved = true;
        Phone.press(-5);
        assertEquals(15, game.state);
        Phone.press(-5);
        assertTrue(HG.menuActive);
        assertEquals(0, HG.screenId);
        // From screen 0, two fires choose New game and the first mode; the step then loads index
        // 50 again.
        Phone.press(-5, -5);                              // New game, Easy
        game.updateState();
        assertEquals(8, game.state);
        assertEquals(50, game.levelIndex);
    }

    @Test
    public void continueResumesTheSavedGameAfterARestart() throws Exception {
        Phone.newGame(1);
        Phone.press(-5);
        game.pixelsFilled = 20736;
        game.updateState();                               // completed: saved at the next picture
        // Read after the step, so the score includes any points the completion added.
        int score = game.totalScore;

        // Closed and started again: the loading step reads the store
        game.totalScore = 0;
        game.lives = 0;
        game.levelIndex = 0;
        game.maxLevel = 49;
        game.loader = new ProgressTask(game, 1);
        game.loader.run();
        // After the loader has read the store, menu 1 holds 102 at entries 10 and 14; the Continue
        // path below goes through that menu.
        assertEquals(102, HG.menuItems[1][10]);
        assertEquals(102, HG.menuItems[1][14]);

        // Repeats Phone.start's menu setup without deleting the store.
        HG.history.removeAllElements();
        HG.showScreen(12);
        game.setState(3);
        HG.menuActive = true;
        // The two DOWN presses move the cursor onto Continue. The resumed game is mode 1 at index
        // 59, the picture after 58, with the stored score and 5 lives.
        Phone.press(-5, -2, -2, -5);                      // Play, Continue
        game.updateState();
        assertEquals(8, game.state);
        assertEquals(1, game.currentMode);
        assertEquals(59, game.levelIndex);
        assertEquals(score, game.totalScore);
        assertEquals(5, game.lives);
    }

    @Test
    public void highScoresShowEachModesBestScoreAndLevel() throws Exception {
        game.bestScores = new int[]{1200, 0, 34000};
        game.bestLevels = new int[]{2, 0, 7};
        HG.showScreen(7);
        String[] lines = HG.bodyLines(game.fonts[1], 160);
        assertEquals("Easy: 1200, Level 2", lines[0]);
        assertEquals("Hard: 34000, Level 7", lines[2]);
        Phone.press(-5);                                  // a best score exists: fire opens the main menu
        assertEquals(12, HG.screenId);
    }

    @Test
    public void galleryBrowsesThePicturesAndReturnsToTheMenu() throws Exception {
        // With maxLevel 50, the gallery opens at index 50 and index 51 is shown locked.
        game.maxLevel = 50;
        HG.showScreen(1);
        Phone.press(-2, -2, -5);                          // Gallery
        game.updateState();
        assertEquals(6, game.state);
        assertFalse(HG.menuActive);
        assertEquals(50, game.previewLevel);

        Phone.press(-4);                                  // RIGHT: picture 2, locked
        game.updateState();
        assertEquals(51, game.previewLevel);
        int[] pixel = new int[1];
        // Samples a pixel 50 above the screen centre; it may fall on either cover line, so either
        // palette colour 5 or colour 6 passes.
        Phone.paint().getRGB(pixel, 0, 1, GameScreen.screenWidth / 2, GameScreen.screenHeight / 2 - 50, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) == game.palette[5] || (pixel[0] & 0xFFFFFF) == game.palette[6]);
        Phone.press(-3);
        game.updateState();
        assertEquals(50, game.previewLevel);
        Phone.paint();                                    // as the loop does: the picture shown, keys taken again

        // -7 leaves the gallery and goes back to screen 1, where the test opened it.
        Phone.press(-7);
        assertTrue(HG.menuActive);
        assertEquals(1, HG.screenId);
    }

    @Test
    public void pauseAndTheInGameMenu() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        // 48 is the key code of the digit 0.
        Phone.press(48);                                  // 0 pauses
        assertTrue(game.paused);
        Phone.press(48);                                  // and resumes
        assertFalse(game.paused);

        // Kept so the check after Resume shows that the cursor stayed where it was while the menu
        // was open.
        int x = game.playerX;
        Phone.press(-7);                                  // in-game menu
        assertTrue(game.paused);
        assertEquals(6, HG.screenId);
        Phone.press(-5);                                  // Resume
        assertFalse(game.paused);
        assertFalse(HG.menuActive);
        assertEquals(7, game.state);
        assertEquals(x, game.playerX);

        // Key order matters: -7 twice reaches the quit prompt, -6 moves to Yes and -5 confirms,
        // which returns to state 3.
        Phone.press(-7, -7, -6, -5);                      // Quit, to the main menu, Yes
        assertFalse(game.paused);
        assertTrue(HG.menuActive);
        assertEquals(12, HG.screenId);
        assertEquals(3, game.state);
    }

    @Test
    public void cheatPanelChangesOptionsWithinLimitsAndAppliesOrAborts() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        Phone.press(48);
        // Keyed in after 48 has paused the game.
        Phone.press(52, 52, 55, 56, 55, 55, 50, 49);      // the code handleCheat() checks
        assertTrue(GameScreen.cheatActive);
        // The time value before editing; UP changes only option 0's copy, and -6 writes it back to
        // timers[0].
        int time = game.timers[0];

        Phone.press(-1);                                  // UP: time + 10
        assertEquals(time + 10, GameScreen.optionTable[0][2]);
        Phone.press(-6);                                  // apply
        assertFalse(GameScreen.cheatActive);
        assertEquals(time + 10, game.timers[0]);

        Phone.press(52, 52, 55, 56, 55, 55, 50, 49);
        // LEFT from option 0 wraps to index 5, the last option.
        Phone.press(-3);                                  // LEFT: around to the last option, unlocked levels
        assertEquals(5, GameScreen.optionIndex);
        // Twenty-five UP presses end at 20, so this option stops at 20 however often UP is
        // pressed.
        for (int i = 0; i < 25; i++) {
            Phone.press(-1);
        }
        assertEquals(20, GameScreen.optionTable[5][2]);
        // Abort discards the edit: maxLevel stays at the 49 that Phone.start set.
        Phone.press(-7);                                  // abort
        assertFalse(GameScreen.cheatActive);
        assertEquals(49, game.maxLevel);
    }

    @Test
    public void panelsAndObstaclesTurnTheCursor() throws Exception {
        Phone.newGame(0);
        Phone.bounce();                                   // the cursor above the bottom panel turns up
        assertTrue(game.moveDy < 0);
        // playerY + 16 at or above the panel's [1][3] entry shows that the cursor was turned back
        // before entering the panel.
        assertTrue(game.playerY + 16 <= game.playerPanels[1][3]);

        // Obstacle above the top edge: turns down
        cursorAtTopEdge();
        // Obstacle type 0 only turns the cursor: moveDy becomes 1, y stays 48, and no status text
        // is set, unlike types 1 to 4 below.
        game.obstacles = new int[][]{{0, 1, 92, 40}};
        game.moveAndCollide();
        assertEquals(1, game.moveDy);
        assertEquals(48, game.playerY);
        assertNull(game.statusText);
    }

    @Test
    public void obstacleEffectsLastTheirTime() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        // Status text id for types 1 to 4. Type t sets flags[t-1] and timers[t] to
        // obstacleTypes[t][2]; the flag stays set for that many ticks and is then cleared.
        int[] messages = {95, 98, 96, 94};
        for (int type = 1; type <= 4; type++) {
            cursorAtTopEdge();
            game.obstacles = new int[][]{{type, 1, 92, 40}};
            game.moveAndCollide();
            assertTrue(game.flags[type - 1]);
            assertEquals(HG.text(messages[type - 1]), game.statusText);
            assertEquals(game.obstacleTypes[type][2], game.timers[type]);
            for (int i = 0; i < game.obstacleTypes[type][2]; i++) {
                assertTrue(game.flags[type - 1]);
                tick();
            }
            assertFalse(game.flags[type - 1]);
        }

        // Frozen panels don't move
        game.flags[0] = true;
        int panelX = game.playerPanels[0][2];
        Phone.press(-3);
        assertEquals(panelX, game.playerPanels[0][2]);
        game.flags[0] = false;

        // Mirrored controls: LEFT moves the panels right; a second hit turns them back
        cursorAtTopEdge();
        // Starting the panel at 60 lets the test see it move right after the LEFT press.
        game.playerPanels[0][2] = 60;
        game.obstacles = new int[][]{{4, 1, 92, 40}};
        game.moveAndCollide();
        assertTrue(game.flags[3]);
        game.playerX = 140;
        Phone.press(-3);
        assertTrue(game.playerPanels[0][2] > 60);
        // A second type 4 hit while flags[3] is set clears the flag instead of renewing it.
        cursorAtTopEdge();
        game.moveAndCollide();
        assertFalse(game.flags[3]);

        // Speed up: the cursor moves one step further
        game.obstacles = new int[0][4];
        game.playerX = 80;
        game.playerY = 100;
        game.moveDx = 1;
        game.moveDy = 1;
        game.flags[1] = true;
        game.moveAndCollide();
        // From x 80 with dx 1, one call with flags[1] set ends at x 84.
        assertEquals(84, game.playerX);
    }

    @Test
    public void leavingTheScreenCostsALifeAndReadiesAtThatSide() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        // Setting the speed flag and some filled pixels first lets the test check that losing a
        // life clears the flag.
        game.flags[1] = true;
        game.pixelsFilled = 100;
        game.playerX = GameScreen.screenWidth + 5;
        game.moveDx = 1;
        game.moveAndCollide();
        assertEquals(4, game.lives);
        assertEquals(8, game.state);
        assertFalse(game.flags[1]);
        game.updateState();
        // The next step readies the cursor 17 left of panel 3's [3][2] entry, on the side the
        // cursor left from.
        assertEquals(game.playerPanels[3][2] - 17, game.playerX);
    }

    @Test
    public void everyHundredThousandPointsGiveAnExtraLife() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        // From 99990, one stamp at (80, 100) crosses 100000: lives go from 5 to 6 and status text
        // 21 is shown.
        game.totalScore = 99990;
        game.playerX = 80;
        game.playerY = 100;
        game.stampMask();
        assertTrue(game.totalScore > 100000);
        assertEquals(6, game.lives);
        assertEquals(HG.text(21), game.statusText);

        // scoreRound's points with 100 left on timers[0] carry 199000 past 200000, which gives a
        // seventh life.
        game.totalScore = 199000;
        game.timers[0] = 100;
        game.scoreRound();
        assertEquals(7, game.lives);
    }

    @Test
    public void timeUpCostsALifeAndRestartsThePicture() throws Exception {
        Phone.newGame(0);
        Phone.press(-5);
        game.updateState();
        // One second left; a single tick runs it out, giving state 10 with text 99, one life fewer
        // and the fill reset to 0. Fire then readies again with the timer at 127.
        game.timers[0] = 1;
        tick();
        assertEquals(10, game.state);
        assertEquals(HG.text(99), game.messageText);
        assertEquals(4, game.lives);
        assertEquals(0, game.pixelsFilled);
        Phone.press(-5);
        assertEquals(8, game.state);
        assertEquals(127, game.timers[0]);

        // The target reached in the last second: the picture is completed once
        Phone.press(-5);
        // Timer at 1, target met, and the tick due in the same step: it ends in state 11, advanced
        // once to index 51 rather than timing out.
        game.timers[0] = 1;
        game.pixelsFilled = 20736;
        game.lastTickTime = System.currentTimeMillis() - 2000;
        game.updateState();
        assertEquals(11, game.state);
        assertEquals(51, game.levelIndex);
        assertEquals(2, game.levelNumber);
    }

    @Test
    public void eachModeWrapsToItsFirstPictureAndKeepsItsBestScore() throws Exception {
        // The last index of each mode and the first index it wraps to.
        int[][] wraps = {{57, 50}, {63, 58}, {69, 64}};
        for (int mode = 0; mode < 3; mode++) {
            game.currentMode = mode;
            game.levelIndex = wraps[mode][0];
            game.levelNumber = 3;
            game.totalScore = 1000 * (mode + 1);
            game.bestScores[mode] = 0;
            game.pixelsFilled = 20736;
            game.timers[0] = 0;
            // State 9 with the target met wraps the index and records the score and level 3 in the
            // current mode's slot.
            game.setState(9);
            assertEquals(wraps[mode][1], game.levelIndex);
            assertEquals(1000 * (mode + 1), game.bestScores[mode]);
            assertEquals(3, game.bestLevels[mode]);
        }
        // Mode 1's 2000 survives mode 2's pass, so each mode keeps its own slot.
        assertEquals(2000, game.bestScores[1]);
    }

    @Test
    public void saveAndLoadRoundTrip() throws Exception {
        // Distinct values in every field, so a field read back into the wrong place would fail.
        game.bestScores = new int[]{1, 2, 3};
        game.bestLevels = new int[]{4, 5, 6};
        game.totalScore = 777;
        game.levelIndex = 61;
        game.maxLevel = 60;
        game.currentMode = 1;
        game.lives = 3;
        game.levelNumber = 9;
        game.saveGameState();

        game.bestScores = new int[3];
        game.bestLevels = new int[3];
        // Everything is zeroed before loading, so the values checked next can only have come from
        // record 1.
        game.totalScore = game.levelIndex = game.maxLevel = game.currentMode = game.lives = game.levelNumber = 0;
        assertTrue(HG.hasRecord(1));
        game.loadGameState();
        assertArrayEquals(new int[]{1, 2, 3}, game.bestScores);
        assertArrayEquals(new int[]{4, 5, 6}, game.bestLevels);
        assertEquals(777, game.totalScore);
        assertEquals(61, game.levelIndex);
        assertEquals(60, game.maxLevel);
        assertEquals(1, game.currentMode);
        assertEquals(3, game.lives);
        assertEquals(9, game.levelNumber);
    }
}
