/*
 * Checks that options survive a flush and a reload through the record store, and that the game
 * obeys them. Effects and music are checked through HG.soundId, and vibration through an emulator
 * device proxy that records vibrate calls. Tests set HG.settings and call applySettings directly
 * to pick each case.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Options: kept through the record store and obeyed by the game.
 */
public class OptionsTest {

    GameScreen game;

    @Before
    public void mainMenu() throws Exception {
        game = Phone.start();
    }

    @Test
    public void settingsAreKeptThroughTheStore() {
        Phone.press(-2, -5);                              // Options
        assertEquals(3, HG.screenId);
        // Sound goes from (0+1)%4 to 1, which applySettings turns into music flag 0 and effects
        // flag 1. Vibration then goes from (1+1)%2 to 0.
        Phone.press(-5);                                  // Sound: effects only
        Phone.press(-2, -5);                              // Vibration: off
        assertEquals("Sound: Effects only", HG.itemLabel(0));
        assertEquals("Vibration: Off", HG.itemLabel(1));
        assertEquals(0, HG.soundFlags[1]);
        assertEquals(1, HG.soundFlags[2]);
        assertEquals(0, HG.soundFlags[HG.FLAG_BACK]);
        assertTrue(HG.flushPending);
        HG.flush();                                       // as the game loop does

        // Started again
        HG.settings = new int[]{0, 1};
        // Reads the two ints that flush wrote to record 2 and derives the flags again.
        HG.loadSettings();
        assertArrayEquals(new int[]{1, 0}, HG.settings);
        assertEquals(0, HG.soundFlags[1]);
        assertEquals(1, HG.soundFlags[2]);
        Phone.press(-7, -6);                              // Back, then Help from the main menu's left soft
        assertEquals(18, HG.screenId);
    }

    @Test
    public void soundEffectsFollowTheSetting() throws Exception {
        Phone.newGame(0);
        // Setting 2 turns both flags off, so the bounce plays nothing.
        HG.settings[0] = 2;                               // off
        HG.applySettings();
        Phone.bounce();
        assertEquals(-1, HG.soundId);

        HG.settings[0] = 1;                               // effects only
        HG.applySettings();
        // With effects only, the bounce plays sound 7. playSound keeps that id even where no
        // player can be created.
        Phone.bounce();
        assertEquals(7, HG.soundId);
    }

    @Test
    public void musicPlaysAtPauseOnlyWhenOn() throws Exception {
        Phone.newGame(0);
        // Setting 0 has music on, so the first press of 48 plays the title music and the second
        // stops it.
        Phone.press(-5);
        Phone.press(48);
        assertEquals(1, HG.soundId);
        Phone.press(48);
        assertEquals(-1, HG.soundId);

        HG.settings[0] = 1;                               // effects only
        HG.applySettings();
        // With music off, playSound(1) returns before it sets soundId, even though the game is
        // paused.
        Phone.press(48);
        assertTrue(game.paused);
        assertEquals(-1, HG.soundId);
    }

    @Test
    public void vibratesOnALifeLostOnlyWhenOn() throws Exception {
        // A device that can vibrate and records it
        final Device device = DeviceFactory.getDevice();
        final List<Object> vibrations = new ArrayList<Object>();
        // Every call except vibrate goes to the real device. Vibrate is recorded and returns true,
        // so loadSettings sets vibrateLevel to 2.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[]{Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                        return true;
                    }
                    return method.invoke(device, args);
                }));
        try {
            HG.loadSettings();
            assertEquals(2, HG.vibrateLevel);
            for (int on = 1; on >= 0; on--) {
                Phone.newGame(0);
                Phone.press(-5);
                HG.settings[1] = on;
                HG.applySettings();
                vibrations.clear();
                // Puts the player past the right edge while moving right. The assertion below
                // shows the player left with 4 lives.
                game.pixelsFilled = 100;
                game.playerX = GameScreen.screenWidth + 5;
                game.moveDx = 1;
                game.moveAndCollide();
                assertEquals(4, game.lives);
                assertEquals(on == 1 ? 1 : 0, vibrations.size());
            }
        } finally {
            // Restores the real device for later tests.
            DeviceFactory.setDevice(device);
        }
    }
}
