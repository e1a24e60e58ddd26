/*
 * Starts the game through Phone.start and checks what the loading leaves at the main menu: the
 * menu screen and cursor, palette, fonts, texts and all preloaded images, then one painted pixel.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The program starts from HG and reaches the main menu.
 */
public class StartTest {

    @Test
    public void startReachesMainMenuWithResourcesInPlace() throws Exception {
        GameScreen game = Phone.start();

        assertSame(game, HG.game);
        assertTrue(HG.menuActive);
        assertEquals(12, HG.screenId);
        assertEquals(0, HG.cursor);
        assertTrue(game.palette.length >= 25);
        assertNotNull(game.fonts[1]);
        assertSame(game.fonts[1], game.headerFont);
        assertEquals("Loading", HG.text(92));
        assertEquals("Press fire to go on", game.footerText);
        for (int id : game.preloadIds) {
            assertNotNull("image " + id, game.images[id]);
        }
        assertEquals(94, game.images[2].getWidth());

        // The menu draws over the canvas
        int[] pixel = new int[1];
        // The sampled pixel (6, 62), masked to RGB, must be palette colour 12.
        Phone.paint().getRGB(pixel, 0, 1, 6, 62, 1, 1);
        assertEquals(game.palette[12], pixel[0] & 0xFFFFFF);
    }
}
