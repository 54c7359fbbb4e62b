/*
 * Checks the menus through the simulated phone: each test starts a fresh phone, then presses keys,
 * steps frames and reads ChessCanvas's state, selection and page fields, GameEngine's music player
 * and screen pixels. It covers the intro and title, main-menu wrap-around and entries, help
 * paging, the credits, music and hint settings, the mode and file menus, exit, and pausing and
 * hiding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest
{
    @Before
    public void start() {
        Phone.start();
    }

    @Test
    public void startShowsCanvasIntroOpeningAndMainMenuWithMusic() {
        // Steps frames up to 50 times until the canvas becomes the current display.
        for (int i = 0; i < 50 && Display.getDisplay(Phone.midlet).getCurrent() != Phone.canvas; i++) {
            Phone.frames(0);
        }
        assertTrue(Display.getDisplay(Phone.midlet).getCurrent() == Phone.canvas);
        Phone.frames(50);
        assertEquals(ChessCanvas.STATE_OPENING, ChessCanvas.currentState);
        Phone.key(ChessCanvas.KEY_FIRE);
        assertEquals("a key during the opening is ignored", ChessCanvas.STATE_OPENING, ChessCanvas.currentState);
        assertNotNull(GameEngine.soundPlayer);
        Phone.frames(65);
        // the title's blinking prompt shows below y 208 on some frame
        boolean prompt = false;
        for (int i = 0; i < 4; i++) {
            Phone.frames(1);
            // The prompt counts as shown when the two pixels on row 296 differ on any of four
            // frames in a row.
            prompt |= Phone.rgb(120, 296) != Phone.rgb(4, 296);
        }
        assertTrue(prompt);
        Phone.key(ChessCanvas.KEY_FIRE);
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() {
        Phone.toMainMenu();
        // The main menu has entries 0-4, so up from 0 wraps to 4 and down wraps back to 0.
        Phone.key(ChessCanvas.KEY_UP);
        assertEquals(4, ChessCanvas.selectedIndex);
        Phone.key(ChessCanvas.KEY_DOWN);
        assertEquals(0, ChessCanvas.selectedIndex);
        // Entries 0-3 open these screens; entry 4 exits and is tested separately.
        byte[] opens = {ChessCanvas.STATE_MODE_MENU, ChessCanvas.STATE_HELP, ChessCanvas.STATE_ABOUT, ChessCanvas.STATE_SETTINGS};
        for (int i = 0; i < opens.length; i++) {
            ChessCanvas.changeState(ChessCanvas.STATE_MAIN_MENU);
            ChessCanvas.selectedIndex = i;
            Phone.key(ChessCanvas.KEY_FIRE);
            Phone.frames(1);
            assertEquals(opens[i], ChessCanvas.currentState);
        }
    }

    @Test
    public void helpPagesTurnAndReturn() {
        Phone.toMainMenu();
        Phone.keys(new int[] {ChessCanvas.KEY_DOWN, ChessCanvas.KEY_FIRE});
        assertEquals(ChessCanvas.STATE_HELP, ChessCanvas.currentState);
        Phone.key(ChessCanvas.KEY_LEFT);
        assertEquals("no page before the first", 0, ChessCanvas.animFrame);
        Phone.keys(new int[] {ChessCanvas.KEY_RIGHT, ChessCanvas.KEY_RIGHT, ChessCanvas.KEY_RIGHT});
        // Seventeen lines at seven a page make pages 0, 1 and 2, so the third right stays on page
        // 2.
        assertEquals("17 lines make three pages of seven", 2, ChessCanvas.animFrame);
        Phone.key(ChessCanvas.KEY_LEFT);
        assertEquals(1, ChessCanvas.animFrame);
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    @Test
    public void pagedListWrapsAPageOutOfRange() {
        ChessCanvas.changeState(ChessCanvas.STATE_HELP);
        // Out-of-range pages wrap over the three pages: 4 becomes 1 and -1 becomes 2.
        ChessCanvas.animFrame = 4;
        Phone.frames(1);
        assertEquals(1, ChessCanvas.animFrame);
        ChessCanvas.animFrame = -1;
        Phone.frames(1);
        assertEquals(2, ChessCanvas.animFrame);
    }

    @Test
    public void aboutShowsCreditsAndReturns() {
        Phone.toMainMenu();
        Phone.keys(new int[] {ChessCanvas.KEY_DOWN, ChessCanvas.KEY_DOWN, ChessCanvas.KEY_FIRE});
        assertEquals(ChessCanvas.STATE_ABOUT, ChessCanvas.currentState);
        assertTrue("white credit text on black", hasWhite(45, 200));
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    /**
     * Scans rows y0 to y1 - 1 in columns 20 to 219 for an exact white pixel.
     */
    private static boolean hasWhite(int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 20; x < 220; x++) {
                if (Phone.rgb(x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void settingsApplyHintsAndSwitchMusic() {
        Phone.toMainMenu();
        // Up from 0 wraps to 4 and then reaches 3, the settings entry.
        Phone.keys(new int[] {ChessCanvas.KEY_UP, ChessCanvas.KEY_UP, ChessCanvas.KEY_FIRE});
        assertEquals(ChessCanvas.STATE_SETTINGS, ChessCanvas.currentState);
        // music row, off
        Phone.keys(new int[] {ChessCanvas.KEY_DOWN, ChessCanvas.KEY_RIGHT});
        assertTrue("moving the choice alone applies nothing", ChessCanvas.musicOn);
        Phone.key(ChessCanvas.KEY_FIRE);
        assertFalse(ChessCanvas.musicOn);
        // Switching music off releases the player and leaves none.
        assertNull(GameEngine.soundPlayer);
        Phone.key(ChessCanvas.KEY_LEFT);
        Phone.key(ChessCanvas.KEY_FIRE);
        assertNotNull(GameEngine.soundPlayer);
        // hints row, off
        Phone.keys(new int[] {ChessCanvas.KEY_DOWN, ChessCanvas.KEY_RIGHT, ChessCanvas.KEY_FIRE});
        assertFalse(ChessCanvas.hintsOn);
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    @Test
    public void gameModeAndFileMenuOpenAndGoBack() {
        Phone.toMainMenu();
        Phone.key(ChessCanvas.KEY_FIRE);
        Phone.frames(1);
        assertEquals(ChessCanvas.STATE_MODE_MENU, ChessCanvas.currentState);
        Phone.keys(new int[] {ChessCanvas.KEY_DOWN, ChessCanvas.KEY_DOWN, ChessCanvas.KEY_FIRE});
        // The third mode entry selects the campaign type 2 and opens the file menu.
        assertEquals(2, ChessCanvas.gameType);
        assertEquals(ChessCanvas.STATE_SLOT_MENU, ChessCanvas.currentState);
        byte[] opens = {ChessCanvas.STATE_SLOT_LOAD, ChessCanvas.STATE_SLOT_COPY, ChessCanvas.STATE_SLOT_DELETE};
        for (int i = 0; i < opens.length; i++) {
            // Pressing down i times from the top reaches entry i.
            for (int j = 0; j < i; j++) {
                Phone.key(ChessCanvas.KEY_DOWN);
            }
            Phone.key(ChessCanvas.KEY_FIRE);
            assertEquals(opens[i], ChessCanvas.currentState);
            Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
            assertEquals(ChessCanvas.STATE_SLOT_MENU, ChessCanvas.currentState);
        }
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(ChessCanvas.STATE_MODE_MENU, ChessCanvas.currentState);
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.key(ChessCanvas.KEY_UP);
        // The key is sent as a separate press and release.
        Phone.canvas.keyPressed(ChessCanvas.KEY_FIRE);
        Phone.canvas.keyReleased(ChessCanvas.KEY_FIRE);
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void pausedIgnoresKeysAndHidingSwitchesMusic() throws Exception {
        Phone.toMainMenu();
        // Pausing through the emulator sets the paused flag, so the down key is ignored.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Phone.key(ChessCanvas.KEY_DOWN);
        assertEquals(0, ChessCanvas.selectedIndex);
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        Phone.key(ChessCanvas.KEY_DOWN);
        assertEquals(1, ChessCanvas.selectedIndex);
        Object menuMusic = GameEngine.soundPlayer;
        // Hiding and showing the canvas each replace the music player, and showing leaves a player
        // in place.
        Phone.canvas.hideNotify();
        assertTrue(GameEngine.soundPlayer != menuMusic);
        Object hidden = GameEngine.soundPlayer;
        Phone.canvas.showNotify();
        assertTrue(GameEngine.soundPlayer != hidden && GameEngine.soundPlayer != null);
    }
}
