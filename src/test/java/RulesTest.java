/*
 * Checks GameEngine's move generator piece by piece on hand-built positions. place writes columns
 * and rows into GameEngine.cells and rebuilds the board with fillBoard. targets then asks
 * legalMoves for all moves of one side and keeps those of a single piece. Moves come packed as
 * piece << 8 | row * 9 + column, on a board 9 columns wide with red's general at row 9 and black's
 * at row 0. The board is static state shared by every test, so each test calls place before it
 * asks for moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
{
    // piece indices: 0 general, 1 advisor, 3 elephant, 5 horse, 7 chariot, 9 cannon, 11 soldier; +16 black
    static final int[] BUFFER = new int[128];

    /** Clears the board, then puts each {piece, column, row}. */
    static void place(int[][] pieces) {
        // Every one of the 32 pieces first gets column and row 15, outside the 9-by-10 grid the
        // tests use, so a piece left out of the list stays off the board.
        for (int i = 0; i < 32; i++) {
            GameEngine.cells[i][0] = 15;
            GameEngine.cells[i][1] = 15;
        }
        for (int i = 0; i < pieces.length; i++) {
            GameEngine.cells[pieces[i][0]][0] = pieces[i][1];
            GameEngine.cells[pieces[i][0]][1] = pieces[i][2];
        }
        GameEngine.fillBoard();
    }

    /** The legal targets of one piece, as "column,row" in move order. */
    static String targets(int piece) {
        // Indices below 16 generate for side 0 and the rest for side 1, covering that whole side;
        // the high byte then filters one piece, and the expected strings follow legalMoves' own
        // order.
        int n = GameEngine.legalMoves(piece < 16 ? 0 : 1, BUFFER);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (BUFFER[i] >> 8 == piece) {
                int sq = BUFFER[i] & 0xFF;
                // Square 43, for instance, prints as column 43 % 9 = 7 and row 43 / 9 = 4, giving
                // 7,4.
                out.append(sq % 9).append(',').append(sq / 9).append(' ');
            }
        }
        // Trimming drops the trailing space; a piece with no move yields the empty string, as
        // checked for the screening advisor.
        return out.toString().trim();
    }

    // both generals apart on other files, so only the piece under test matters
    static final int[] RED_GENERAL = {0, 3, 9};
    static final int[] BLACK_GENERAL = {16, 5, 0};

    @Test
    public void generalAndAdvisorStayInThePalace() {
        place(new int[][] {{0, 3, 7}, BLACK_GENERAL, {1, 5, 7}});
        assertEquals("4,7 3,8", targets(0));
        assertEquals("4,8", targets(1));
    }

    @Test
    public void elephantNeedsAFreeEyeAndStaysOnItsSide() {
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {3, 2, 5}, {11, 1, 6}});
        assertEquals("the eye at 1,6 is blocked and the river is ahead", "4,7", targets(3));
    }

    @Test
    public void horseIsBlockedAtTheLeg() {
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {5, 4, 5}, {11, 4, 4}, {17, 5, 5}});
        // The red soldier on 4,4 blocks the upward leg and the black piece on 5,5 the right leg,
        // so only the left and downward jumps remain.
        assertEquals("5,7 3,7 2,6 2,4", targets(5));
    }

    @Test
    public void chariotSlidesUntilBlockedAndCaptures() {
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {7, 0, 5}, {11, 0, 7}, {27, 2, 5}});
        assertEquals("1,5 2,5 0,6 0,4 0,3 0,2 0,1 0,0", targets(7));
    }

    @Test
    public void cannonCapturesOverExactlyOneScreen() {
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {9, 0, 5}, {11, 2, 5}, {27, 4, 5}, {28, 5, 5}, {23, 0, 2}, {24, 0, 1}});
        // Rightward the cannon slides to 1,5, jumps the screen on 2,5 and takes 4,5 but not 5,5
        // behind it; upward it slides to 0,4 and 0,3 and takes 0,1 over the screen on 0,2.
        assertEquals("1,5 4,5 0,6 0,7 0,8 0,9 0,4 0,3 0,1", targets(9));
    }

    @Test
    public void soldierGoesForwardAndSidewaysOnlyAcrossTheRiver() {
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {11, 2, 5}, {12, 6, 4}, {27, 0, 4}, {28, 8, 5}});
        assertEquals("2,4", targets(11));
        assertEquals("6,3 5,4 7,4", targets(12));
        assertEquals("black goes down the board", "0,5", targets(27));
        assertEquals("8,6 7,5", targets(28));
    }

    @Test
    public void noMoveMayLeaveTheGeneralInCheck() {
        // the chariot on 4,5 is pinned against its general by the black chariot
        place(new int[][] {{0, 4, 9}, BLACK_GENERAL, {7, 4, 5}, {23, 4, 2}});
        assertEquals("4,6 4,7 4,8 4,4 4,3 4,2", targets(7));
        // in check from the chariot on 3,2, the general must step aside
        place(new int[][] {{0, 3, 8}, BLACK_GENERAL, {23, 3, 2}});
        assertTrue(GameEngine.inCheck(0));
        assertEquals("4,8", targets(0));
    }

    @Test
    public void generalsMayNotFaceOnAnOpenFile() {
        place(new int[][] {{0, 4, 9}, {16, 3, 0}, {7, 4, 5}});
        assertFalse(GameEngine.inCheck(0));
        // 3,9 is missing because the file between it and the black general on 3,0 is empty.
        assertEquals("the general may not step onto the black general's file", "5,9 4,8", targets(0));
        place(new int[][] {{0, 4, 9}, {16, 4, 0}, {1, 4, 8}});
        assertEquals("the screening advisor may not leave the file", "", targets(1));
    }

    @Test
    public void checkmateAndStalemateLeaveNoLegalMove() {
        // The chariot on 8,0 checks along row 0 and the one on 0,1 holds row 1, so every step of
        // the black general stays attacked.
        place(new int[][] {{0, 3, 9}, {16, 4, 0}, {7, 0, 1}, {8, 8, 0}});
        assertTrue(GameEngine.inCheck(1));
        assertEquals(0, GameEngine.legalMoves(1, BUFFER));
        // stalemate: not in check, yet every step is covered
        place(new int[][] {{0, 3, 9}, {16, 4, 0}, {7, 0, 1}, {8, 8, 2}, {9, 5, 9}, {10, 5, 8}});
        // The black general's steps are all covered: 4,1 by the chariot on row 1, 3,0 by facing
        // the red general on file 3, 5,0 by the cannon on 5,9 firing over the one on 5,8.
        assertFalse(GameEngine.inCheck(1));
        assertEquals(0, GameEngine.legalMoves(1, BUFFER));
    }

    @Test
    public void computerTakesMateAndFreeMaterial() {
        place(new int[][] {{0, 4, 9}, {16, 3, 0}, {23, 0, 8}, {24, 8, 1}});
        int move = GameEngine.bestMove(2);
        // The high byte is the piece and the low byte the target square.
        GameEngine.makeMove(move >> 8, move & 0xFF);
        assertEquals("red is left without a move", 0, GameEngine.legalMoves(0, BUFFER));
        place(new int[][] {RED_GENERAL, BLACK_GENERAL, {7, 6, 6}, {23, 6, 2}, {11, 0, 6}});
        move = GameEngine.bestMove(1);
        // Piece 23, the black chariot on 6,2, goes to square 6 * 9 + 6 = 60, column 6 row 6,
        // taking the red chariot there.
        assertEquals(23 << 8 | 6 * 9 + 6, move);
    }
}
