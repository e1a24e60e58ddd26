/*
 * Drives HG's menus by sending key codes through Phone to the GameScreen from Phone.start, then
 * reads HG's static screen id, cursor and history. The tests cover skipping disabled items and
 * wrapping around, going back through the history, the soft keys on the help and in-game screens,
 * and wrapText.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/**
 * HG's menus as GameScreen drives them with the player's keys.
 */
public class MenuTest {

    GameScreen game;

    @Before
    public void mainMenu() throws Exception {
        game = Phone.start();
    }

    @Test
    public void highlightFollowsTheKeysPastDisabledItems() {
        Phone.press(-5);                                  // Play
        assertEquals(1, HG.screenId);
        assertEquals(-1, HG.menuItems[1][10]);            // Continue: no saved game yet
        // With Gallery enabled, Continue (item 2) is the only disabled item, whatever progress is
        // stored.
        HG.menuItems[1][14] = 102;                        // Gallery enabled

        // Cursor trace over the four items: it starts at 0; down gives 1; down skips 2 to reach 3;
        // down wraps (3+1+4)%4 to 0; up wraps to 3; up skips 2 to reach 1.
        Phone.press(-2);                                  // DOWN
        assertEquals(1, HG.cursor);
        Phone.press(-2);
        assertEquals(3, HG.cursor);                       // over Continue
        Phone.press(-2);
        assertEquals(0, HG.cursor);                       // around to the top
        Phone.press(-1);                                  // UP
        assertEquals(3, HG.cursor);
        Phone.press(-1);
        assertEquals(1, HG.cursor);
    }

    @Test
    public void selectOpensScreensAndRightSoftGoesBackThroughTheHistory() {
        Phone.press(-5);                                  // Play
        Phone.press(-2, -5);                              // High scores
        assertEquals(7, HG.screenId);
        // Right soft pops the history twice, from 7 to 1 and from 1 to 12, which leaves the
        // history empty.
        Phone.press(-7);
        assertEquals(1, HG.screenId);
        Phone.press(-7);
        assertEquals(12, HG.screenId);
        assertTrue(HG.history.isEmpty());
        Phone.press(-7);                                  // Exit
        assertEquals(19, HG.screenId);
        Phone.press(-2, -5);                              // No
        assertEquals(12, HG.screenId);
    }

    @Test
    public void softKeysRoutedByGameScreen() {
        // Main menu: left soft Help, whose pages lead on with fire
        Phone.press(-6);
        // Help screens have no items, so the cursor stays at -1 on them.
        assertEquals(18, HG.screenId);
        Phone.press(-5);
        assertEquals(16, HG.screenId);
        Phone.press(-5);
        assertEquals(14, HG.screenId);
        Phone.press(-7);                                  // High scores in place of the page
        assertEquals(7, HG.screenId);
        Phone.press(-5);                                  // no best score yet: stays
        assertEquals(7, HG.screenId);
        // Back lands on 16, so help page 14 was not kept in the history under the high score
        // screen.
        Phone.press(-7);
        assertEquals(16, HG.screenId);

        // In-game menu: right soft Quit, then main menu or exit
        HG.history.removeAllElements();
        HG.showScreen(6);
        Phone.press(-7);
        assertEquals(2, HG.screenId);
        Phone.press(-6);
        assertEquals(11, HG.screenId);
        Phone.press(-7, -7);
        assertEquals(20, HG.screenId);
        Phone.press(-7);
        assertEquals(2, HG.screenId);
    }

    @Test
    public void wrapTextFitsTheWidth() {
        Font font = game.fonts[1];
        String help = HG.text(34);
        String[] lines = HG.wrapText(help, font, 150, 0);

        assertTrue(lines.length > 2);
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 150);
            joined += (i > 0 ? " " : "") + lines[i];
        }
        assertEquals(help, joined);

        // The text has no spaces, so the cut branch grows each line by one character while it
        // still fits 40 pixels.
        String[] cut = HG.wrapText("Abcdefghijklmnopqrstuvwxyz", font, 40, 0);
        assertTrue(cut.length > 1);
        assertEquals("Abcdefghijklmnopqrstuvwxyz", String.join("", cut));
        assertArrayEquals(new String[]{""}, HG.wrapText("", font, 40, 0));
    }
}
