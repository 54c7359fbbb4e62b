/*
 * Drives the whole game through the Phone helper: keys and frame steps go through ChessCanvas,
 * then the tests read GameEngine and ChessCanvas statics and the stored save bytes. The helpers
 * start a game, wait for the game state and copy cells; mateInOne sets a position where one red
 * move mates, to force a win. The tests cover the opening layout, key moves with the computer's
 * legal reply, the in-game menu, save and reload, slot copy and delete, level unlocking and
 * campaign chapters.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GameTest
{
    static final int UP = ChessCanvas.KEY_UP, DOWN = ChessCanvas.KEY_DOWN, LEFT = ChessCanvas.KEY_LEFT,
            RIGHT = ChessCanvas.KEY_RIGHT, FIRE = ChessCanvas.KEY_FIRE;

    static void toGame() {
        assertTrue(Phone.until(ChessCanvas.STATE_GAME, 400));
    }

    /** A new free (0) or level (1, the first level) game in slot 0 of an empty store. */
    static void newGame(int mode) {
        Phone.start();
        Phone.toMainMenu();
        Phone.openSlot(mode, 0);
        Phone.nameAndGo();
        if (mode == 1) {
            Phone.key(FIRE);
        }
        toGame();
    }

    static int[][] board() {
        // Each pair is copied because makeMove changes cells' rows in place.
        int[][] copy = new int[32][];
        for (int i = 0; i < 32; i++) {
            copy[i] = new int[] {GameEngine.cells[i][0], GameEngine.cells[i][1]};
        }
        return copy;
    }

    @Test
    public void newGameTakesANameAndStartsAtTheOpeningPosition() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openSlot(0, 0);
        assertEquals(ChessCanvas.STATE_ITEM_GRID, ChessCanvas.currentState);
        Phone.keys(new int[] {FIRE, RIGHT, FIRE, ChessCanvas.KEY_CLEAR});
        assertEquals(1, ChessCanvas.selectedItems[0]);
        assertEquals(0, ChessCanvas.selectedItems[1]);
        Phone.key(ChessCanvas.KEY_SOFT_LEFT);
        toGame();
        // Checks the red general, red's left cannon, the mirrored computer general and the
        // computer's right cannon.
        assertArrayEquals(new int[] {4, 9}, GameEngine.cells[0]);
        assertArrayEquals(new int[] {1, 7}, GameEngine.cells[9]);
        assertArrayEquals(new int[] {4, 0}, GameEngine.cells[16]);
        assertArrayEquals(new int[] {7, 2}, GameEngine.cells[26]);
        assertEquals(4, GameEngine.cursorX);
        assertEquals(9, GameEngine.cursorY);
    }

    @Test
    public void levelModeRefusesALockedLevel() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openSlot(1, 0);
        Phone.nameAndGo();
        assertEquals(ChessCanvas.STATE_LEVEL_MENU, ChessCanvas.currentState);
        Phone.keys(new int[] {DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_LEVEL_MENU, ChessCanvas.currentState);
        Phone.keys(new int[] {UP, FIRE});
        assertEquals(ChessCanvas.STATE_LOADING, ChessCanvas.currentState);
        toGame();
    }

    @Test
    public void playerMovesByKeysAndTheComputerAnswersLegally() {
        newGame(0);
        // a picked piece that can't go there stays where it is
        Phone.keys(new int[] {UP, UP, LEFT, LEFT, LEFT, FIRE, DOWN, LEFT, FIRE});
        assertEquals(9, GameEngine.cursorRow);
        assertArrayEquals(new int[] {1, 7}, GameEngine.cells[9]);
        // From (0,8) the cursor goes up and right to (4,7); row 7 is empty between them, so the
        // cannon slides there.
        Phone.keys(new int[] {UP, RIGHT, RIGHT, RIGHT, RIGHT, FIRE});
        assertArrayEquals(new int[] {4, 7}, GameEngine.cells[9]);
        assertEquals(32, GameEngine.cursorRow);
        int[][] before = board();
        GameEngine.fillBoard();
        int[] legal = new int[128];
        // The computer's legal moves are captured before its reply, with board synced by
        // fillBoard.
        int n = GameEngine.legalMoves(1, legal);
        Phone.canvas.keyPressed(LEFT);
        assertEquals("no keys while the computer moves", 4, GameEngine.cursorX);
        // Three frames cover the computer's wait.
        Phone.frames(3);
        assertEquals(GameEngine.PHASE_PLAYER, GameEngine.phase);
        int moved = 0;
        // Exactly one computer piece must have made a move from that list.
        for (int i = 16; i < 32; i++) {
            if (GameEngine.cells[i][0] != before[i][0] || GameEngine.cells[i][1] != before[i][1]) {
                int move = i << 8 | GameEngine.cells[i][1] * 9 + GameEngine.cells[i][0];
                for (int j = 0; j < n; j++) {
                    moved += legal[j] == move ? 1 : 0;
                }
            }
        }
        assertEquals(1, moved);
        Phone.key(ChessCanvas.KEY_SOFT_RIGHT);
        assertEquals(4, GameEngine.cursorX);
        assertEquals(9, GameEngine.cursorY);
    }

    @Test
    public void inGameMenuContinuesSavesAndLeaves() {
        newGame(0);
        Phone.key(ChessCanvas.KEY_SOFT_LEFT);
        assertEquals(ChessCanvas.STATE_SUB_MENU, ChessCanvas.currentState);
        Phone.key(FIRE);
        assertEquals(ChessCanvas.STATE_GAME, ChessCanvas.currentState);
        Phone.keys(new int[] {ChessCanvas.KEY_SOFT_LEFT, DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_HELP, ChessCanvas.currentState);
        Phone.keys(new int[] {ChessCanvas.KEY_SOFT_RIGHT, DOWN, DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_SETTINGS, ChessCanvas.currentState);
        Phone.keys(new int[] {ChessCanvas.KEY_SOFT_RIGHT, DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_MAIN_MENU, ChessCanvas.currentState);
    }

    @Test
    public void savedGamesLoadBackAfterARestart() throws Exception {
        File dir = File.createTempFile("rms", "");
        dir.delete();
        dir.mkdirs();
        for (int mode = 0; mode < 2; mode++) {
            Phone.start(dir);
            Phone.toMainMenu();
            Phone.openSlot(mode, 1);
            Phone.nameAndGo();
            if (mode == 1) {
                Phone.key(FIRE);
            }
            toGame();
            // the chariot on column 8 moves up, and a captured piece is off the board
            Phone.keys(new int[] {RIGHT, RIGHT, RIGHT, RIGHT, FIRE, UP, FIRE});
            Phone.frames(3);
            // Computer soldier 31 is parked off the board, so the save has to carry a captured
            // piece.
            GameEngine.cells[31][0] = 15;
            GameEngine.cells[31][1] = 15;
            int[][] saved = board();
            Phone.keys(new int[] {ChessCanvas.KEY_SOFT_LEFT, DOWN, DOWN, FIRE});

            Phone.start(dir);
            Phone.toMainMenu();
            Phone.openSlot(mode, 1);
            // Opening a used slot goes straight to loading.
            assertEquals(ChessCanvas.STATE_LOADING, ChessCanvas.currentState);
            toGame();
            for (int i = 0; i < 32; i++) {
                assertArrayEquals("mode " + mode + " piece " + i, saved[i], GameEngine.cells[i]);
            }
            assertEquals(8, GameEngine.cells[8][0]);
        }
    }

    @Test
    public void copyAndDeleteSlots() {
        newGame(0);
        // save, main menu, start game, free game, then the file menu's copy
        Phone.keys(new int[] {ChessCanvas.KEY_SOFT_LEFT, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, DOWN, FIRE, FIRE, DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_SLOT_COPY, ChessCanvas.currentState);
        // slot 0 onto slot 2
        Phone.keys(new int[] {FIRE, DOWN, DOWN, FIRE, UP, FIRE});
        Phone.canvas.readStore();
        for (int i = 0; i < 45; i++) {
            // Slots are 45-byte records starting at byte 49; slot 2 must match slot 0. A nonzero
            // first byte marks a used slot, and delete zeroes it.
            assertEquals(Phone.canvas.saveData[49 + i], Phone.canvas.saveData[49 + 2 * 45 + i]);
        }
        assertTrue(Phone.canvas.saveData[49 + 2 * 45] > 0);
        // delete slot 2
        Phone.keys(new int[] {ChessCanvas.KEY_SOFT_RIGHT, DOWN, DOWN, FIRE});
        assertEquals(ChessCanvas.STATE_SLOT_DELETE, ChessCanvas.currentState);
        Phone.keys(new int[] {DOWN, DOWN, FIRE, UP, FIRE});
        Phone.canvas.readStore();
        assertEquals(0, Phone.canvas.saveData[49 + 2 * 45]);
        assertTrue(Phone.canvas.saveData[49] > 0);
    }

    /** Red to move: the chariot from 8,5 to 8,0 mates. */
    static void mateInOne() {
        // Pieces are given as {index, column, row}. Chariot 8 moving to (8,0) checks along row 0;
        // chariot 7 holds row 1 and column 3 faces the red general, so the computer has no move.
        RulesTest.place(new int[][] {{0, 3, 9}, {16, 4, 0}, {7, 0, 1}, {8, 8, 5}});
        GameEngine.cursorX = 3;
        GameEngine.cursorY = 9;
        // The cursor goes from (3,9) to (8,5), picks the chariot, then moves it to (8,0).
        Phone.keys(new int[] {RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP, FIRE, UP, UP, UP, UP, UP, FIRE});
        Phone.frames(3);
        assertEquals(GameEngine.PHASE_OVER, GameEngine.phase);
    }

    @Test
    public void winningTheHighestLevelUnlocksAndStoresTheNext() {
        newGame(1);
        mateInOne();
        // Level 0 was the highest unlocked, so level 1 is unlocked and stored in byte 0.
        assertEquals(1, ChessCanvas.unlockedLevel);
        Phone.canvas.readStore();
        assertEquals(1, Phone.canvas.saveData[0]);
        assertTrue(Phone.until(ChessCanvas.STATE_MODE_MENU, 200));
        // a win below the highest unlocked level unlocks nothing
        ChessCanvas.changeState(ChessCanvas.STATE_GAME);
        Phone.canvas.engine.updateEngine();
        mateInOne();
        assertEquals(1, ChessCanvas.unlockedLevel);
    }

    @Test
    public void campaignWinTellsTheNextChapterAndSavesIt() {
        Phone.start();
        Phone.toMainMenu();
        Phone.openSlot(2, 3);
        Phone.nameAndGo();
        assertTrue(Phone.until(ChessCanvas.STATE_STORY, 200));
        Phone.frames(25);
        assertTrue("the story is typed", ChessCanvas.messageActive);
        toGame();
        mateInOne();
        assertTrue(Phone.until(ChessCanvas.STATE_LOADING, 200));
        assertEquals(1, ChessCanvas.chapter);
        assertTrue(Phone.until(ChessCanvas.STATE_STORY, 200));
        Phone.canvas.readStore();
        // Slot 3's chapter is stored at byte 4 + 3 * 12 = 40.
        assertEquals(1, Phone.canvas.saveData[4 + 3 * 12]);
        Phone.frames(25);
        assertTrue(ChessCanvas.messageActive);
        toGame();
        // The campaign always lays out the opening, even after a load.
        assertArrayEquals(new int[] {4, 9}, GameEngine.cells[0]);
    }
}
