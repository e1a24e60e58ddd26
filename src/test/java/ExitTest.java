/*
 * Confirms an exit from the main menu, then checks that the exit state stops the game loop and
 * that the emulator no longer runs HG as its current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet.
 */
public class ExitTest {

    @Test
    public void confirmedExitEndsTheMidlet() throws Exception {
        GameScreen game = Phone.start();
        assertSame(HG.midletInstance, MIDletBridge.getCurrentMIDlet());

        Phone.press(-7);                                  // Exit
        Phone.press(-5);                                  // Yes
        assertEquals(5, game.state);
        // Set to true first, so the next assertion proves that updateState itself cleared it.
        game.running = true;
        game.updateState();

        assertFalse(game.running);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == HG.midletInstance && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotSame(HG.midletInstance, MIDletBridge.getCurrentMIDlet());
    }
}
