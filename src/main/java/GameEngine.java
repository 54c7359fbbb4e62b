/*
 * Runs one game of xiangqi between the player (red, pieces 0-15, moving up the board) and the
 * computer (pieces 16-31). handleKey takes the player's keys, updateLayout plays the computer's
 * turn and the end of a game frame by frame, and updateBoard queues the sprites for the board.
 * Positions live in cells, and board is a square-to-piece index that fillBoard rebuilds from
 * cells; it must run before any move generation or makeMove, since both read board. Moves are ints
 * packed as piece << 8 | square and are kept in the shared moveBuffers rows. The computer picks
 * its move with a depth-limited negamax over these lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.nokia.mid.sound.Sound;

public final class GameEngine
{
    // cells[i] = {column 0-8, row 0-9}; 0-15 are the player's (red, bottom), 16-31 the computer's.
    // Index order in each half: general, 2 advisors, 2 elephants, 2 horses, 2 chariots,
    // 2 cannons, 5 soldiers. A captured piece sits off the board at {15, 15}.
    static int[][] cells = new int[32][2];
    static byte cursorX, cursorY;
    // the picked piece, 32 for none
    static byte cursorRow = 32;
    /**
     * When true, updateEngine keeps cells as they are instead of laying out the opening, except in
     * the campaign (gameType 2), which always starts from the opening.
     */
    static boolean loadRequested = false;
    static Sound soundPlayer;

    static final int PHASE_PLAYER = 0;
    static final int PHASE_COMPUTER = 1;
    static final int PHASE_OVER = 2;
    /**
     * PHASE_NONE holds before any game and after the end-of-game pause; handleKey and updateLayout
     * do nothing in it.
     */
    static final int PHASE_NONE = 21;
    static int phase = PHASE_NONE;
    /**
     * Counts frames in the computer phase (the reply comes on the third) and after a game ends
     * (the exit comes after 20).
     */
    static int waitFrames = 0;
    static boolean playerWon;
    // the last moved piece, drawn from the second pair of piece sheets
    static int lastMoved = 32;

    /**
     * Kind by index within a half: 0 general, 1 advisor, 2 elephant, 3 horse, 4 chariot, 5 cannon,
     * 6 soldier. VALUE, NAMES, the sprite column and pseudoMoves are all indexed by it.
     */
    static final byte[] KIND = {0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6};
    /**
     * Column and row pairs for red. The computer's pieces reuse them mirrored to 9 - row, e.g.
     * piece 26 takes pair 10, (7,7), and becomes (7,2).
     */
    static final byte[] START = {4, 9, 3, 9, 5, 9, 2, 9, 6, 9, 1, 9, 7, 9, 0, 9, 8, 9, 1, 7, 7, 7, 0, 6, 2, 6, 4, 6, 6, 6, 8, 6};
    /**
     * The general is worth 0 because losing it is scored by search as a mate, not as material.
     */
    static final int[] VALUE = {0, 20, 20, 45, 90, 45, 10};
    static final String[][] NAMES = {
        {"\u5e05", "\u4ed5", "\u76f8", "\u9a6c", "\u8f66", "\u70ae", "\u5175"},
        {"\u5c06", "\u58eb", "\u8c61", "\u9a6c", "\u8f66", "\u70ae", "\u5352"}
    };
    /**
     * Far above any material total: one side's full set sums to 2*20 + 2*20 + 2*45 + 2*90 + 2*45 +
     * 5*10 = 490, or 540 with every soldier doubled.
     */
    static final int MATE = 10000;
    /**
     * Kind k's image starts at x = k * 22 in its sheet, e.g. a cannon (kind 5) at x 110.
     */
    static final int PIECE_SIZE = 22;

    // square (row * 9 + column) -> piece index, -1 for empty
    static byte[] board = new byte[90];
    /**
     * Rows 0-4 hold one list per search ply, row 5 legalMoves' pseudo moves, row 6 isLegal's list
     * and row 7 inCheck's list. Nested calls that shared a row would overwrite a list that is
     * still being read.
     */
    static int[][] moveBuffers = new int[8][128];

    public void setScreen(int phase) {
        GameEngine.phase = phase;
    }

    public void updateEngine() {
        if (!loadRequested || ChessCanvas.gameType == 2) {
            for (int i = 0; i < 32; i++) {
                cells[i][0] = START[i % 16 * 2];
                // Red rows come straight from START; computer rows are mirrored, so the computer
                // general lands on (4,0).
                cells[i][1] = i < 16 ? START[i * 2 + 1] : 9 - START[i % 16 * 2 + 1];
            }
        }
        loadRequested = false;
        cursorRow = 32;
        lastMoved = 32;
        // The cursor starts on the red general, piece 0.
        cursorX = (byte) cells[0][0];
        cursorY = (byte) cells[0][1];
        waitFrames = 0;
        phase = PHASE_PLAYER;
    }

    public void handleKey(int key) {
        if (phase != PHASE_PLAYER) {
            return;
        }
        switch (key) {
            case ChessCanvas.KEY_UP:
            case ChessCanvas.KEY_NUM2:
                if (cursorY > 0) cursorY--;
                break;
            case ChessCanvas.KEY_DOWN:
            case ChessCanvas.KEY_NUM8:
                if (cursorY < 9) cursorY++;
                break;
            case ChessCanvas.KEY_LEFT:
            case ChessCanvas.KEY_NUM4:
                if (cursorX > 0) cursorX--;
                break;
            case ChessCanvas.KEY_RIGHT:
            case ChessCanvas.KEY_NUM6:
                if (cursorX < 8) cursorX++;
                break;
            case ChessCanvas.KEY_FIRE:
            case ChessCanvas.KEY_NUM5: {
                // board must match cells before it is read here and before isLegal generates
                // moves.
                fillBoard();
                int target = cursorY * 9 + cursorX;
                int piece = board[target];
                // Fire on an own piece always picks it, even when another piece is already picked.
                // An empty or enemy square tries a move with the picked piece, and an illegal
                // target leaves the pick unchanged.
                if (piece >= 0 && piece < 16) {
                    cursorRow = (byte) piece;
                } else if (cursorRow < 32 && isLegal(cursorRow, target)) {
                    makeMove(cursorRow, target);
                    // cursorRow still names the moved piece here, so it must be read before being
                    // cleared.
                    lastMoved = cursorRow;
                    cursorRow = 32;
                    waitFrames = 0;
                    phase = PHASE_COMPUTER;
                }
                break;
            }
            default:
                break;
        }
    }

    public void updateLayout() {
        if (phase == PHASE_COMPUTER) {
            // The first two calls only count, so the computer replies on the third call after the
            // player's move.
            if (++waitFrames < 3) {
                return;
            }
            fillBoard();
            // Having no legal move ends the game as a player win, whether the computer is in check
            // or not.
            if (legalMoves(1, moveBuffers[0]) == 0) {
                endGame(true);
                return;
            }
            int move = bestMove(searchDepth());
            makeMove(move >> 8, move & 0xFF);
            lastMoved = move >> 8;
            phase = PHASE_PLAYER;
            // makeMove kept board in step with cells, so the player's moves can be counted without
            // a new fillBoard.
            if (legalMoves(0, moveBuffers[0]) == 0) {
                endGame(false);
            }
        } else if (phase == PHASE_OVER) {
            // The wait starts only once the message is gone and ends on the 21st frame after that.
            if (!ChessCanvas.messageActive && ++waitFrames > 20) {
                phase = PHASE_NONE;
                // A campaign win moves on to the next chapter only up to chapter 4. Any other
                // ending returns to the mode menu.
                if (playerWon && ChessCanvas.gameType == 2 && ChessCanvas.chapter < 4) {
                    ChessCanvas.chapter++;
                    ChessCanvas.changeState(ChessCanvas.STATE_LOADING);
                } else {
                    ChessCanvas.selectedIndex = 0;
                    ChessCanvas.changeState(ChessCanvas.STATE_MODE_MENU);
                }
            }
        }
    }

    private void endGame(boolean won) {
        playerWon = won;
        phase = PHASE_OVER;
        waitFrames = 0;
        ChessCanvas.setMessage(won ? "\u606d\u559c\uff0c\u4f60\u8d62\u5f97\u4e86\u8fd9\u4e00\u5c40\uff01" : "\u5f88\u9057\u61be\uff0c\u4f60\u8f93\u6389\u4e86\u8fd9\u4e00\u5c40\u3002");
        // Only a level-mode win at the highest unlocked level unlocks one more, up to 9. For
        // example, unlocked 0 and chosen 0 become unlocked 1, which is saved.
        if (won && ChessCanvas.gameType == 1 && ChessCanvas.chosenLevel == ChessCanvas.unlockedLevel
                && ChessCanvas.unlockedLevel < 9) {
            ChessCanvas.unlockedLevel++;
            ChessCanvas.instance.saveSetting(ChessCanvas.unlockedLevel);
        }
    }

    public void updateBoard() {
        SpriteManager.addSprite(SpriteManager.IMG_CHESSBOARD, 0, 20, SpriteManager.ANCHOR_LEFT_TOP, (byte) 0, 0);
        SpriteManager.addSprite(SpriteManager.IMG_CHOSSPOINT, screenX(cursorX), screenY(cursorY), 3, (byte) 0, 1);
        for (int i = 0; i < 32; i++) {
            // Captured pieces sit at column 15 and are not drawn.
            if (cells[i][0] > 8) {
                continue;
            }
            int x = screenX(cells[i][0]);
            int y = screenY(cells[i][1]);
            int side = i < 16 ? 0 : 1;
            // Red uses sheet IMG_CHESSMAN0 and the computer the next sheet; the last moved piece
            // takes the sheet two further on. The clip selects the piece's kind column.
            SpriteManager.addSpriteClipped(SpriteManager.IMG_CHESSMAN0 + side + (i == lastMoved ? 2 : 0), x, y,
                    KIND[i % 16] * PIECE_SIZE, 0, PIECE_SIZE, PIECE_SIZE, 3, (byte) 0, 2);
            SpriteManager.addText((byte) 4, NAMES[side][KIND[i % 16]], x, y - 7, SpriteManager.ANCHOR_HCENTER_TOP, 0xFFFFFF, 4);
        }
        if (cursorRow < 32) {
            // The 11-pixel offset is half of PIECE_SIZE, so the 22-pixel frame is centred on the
            // picked piece.
            SpriteManager.addSprite(SpriteManager.IMG_POINT1, screenX(cells[cursorRow][0]) - 11, screenY(cells[cursorRow][1]) - 11, SpriteManager.ANCHOR_LEFT_TOP, (byte) 0, 3);
            if (ChessCanvas.hintsOn) {
                fillBoard();
                // All of red's legal moves are generated, then filtered to those of the picked
                // piece.
                int n = legalMoves(0, moveBuffers[0]);
                for (int i = 0; i < n; i++) {
                    int move = moveBuffers[0][i];
                    if (move >> 8 == cursorRow) {
                        SpriteManager.addSprite(SpriteManager.IMG_POINT, screenX((move & 0xFF) % 9), screenY((move & 0xFF) / 9), 3, (byte) 0, 3);
                    }
                }
            }
        }
    }

    static int screenX(int column) {
        // Columns 0 to 8 map to x 24 to 216 and rows 0 to 9 to y 34 to 286 (screenY), so squares
        // are 24 by 28 pixels.
        return 24 + column * 24;
    }

    static int screenY(int row) {
        return 34 + row * 28;
    }

    public void resetBoard() {
        stopTrack();
    }

    public static void playTrack(int track) {
        // The current track is stopped first, so with music off nothing keeps playing.
        stopTrack();
        if (!ChessCanvas.musicOn) {
            return;
        }
        try {
            // The whole MIDI file is read into memory before the Sound is built. A missing
            // resource gives a null stream, whose exception is caught and leaves soundPlayer null.
            InputStream in = GameEngine.class.getResourceAsStream("/sound/" + track + ".mid");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                data.write(b);
            }
            in.close();
            soundPlayer = new Sound(data.toByteArray(), 0);
            soundPlayer.play(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopTrack() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    // ── Rules ────────────────────────────────────────────────────────────────

    static void fillBoard() {
        // Every square is cleared first, so captured pieces at (15,15) leave no trace on the
        // board.
        for (int i = 0; i < 90; i++) {
            board[i] = -1;
        }
        for (int i = 0; i < 32; i++) {
            if (cells[i][0] <= 8) {
                board[cells[i][1] * 9 + cells[i][0]] = (byte) i;
            }
        }
    }

    // moves a piece on board and cells; returns the captured piece or -1
    static int makeMove(int piece, int target) {
        // board must match cells. A captured piece is parked off the board at (15,15).
        int captured = board[target];
        if (captured >= 0) {
            cells[captured][0] = 15;
            cells[captured][1] = 15;
        }
        // The old square is read from cells before cells is updated, so these two steps can't be
        // swapped.
        board[cells[piece][1] * 9 + cells[piece][0]] = -1;
        board[target] = (byte) piece;
        cells[piece][0] = target % 9;
        cells[piece][1] = target / 9;
        return captured;
    }

    static void undoMove(int piece, int from, int target, int captured) {
        // When nothing was captured, captured is -1, which empties the target square again.
        board[target] = (byte) captured;
        board[from] = (byte) piece;
        cells[piece][0] = from % 9;
        cells[piece][1] = from / 9;
        if (captured >= 0) {
            cells[captured][0] = target % 9;
            cells[captured][1] = target / 9;
        }
    }

    private static boolean free(int column, int row) {
        return board[row * 9 + column] < 0;
    }

    private static int add(int piece, int column, int row, int[] moves, int n) {
        // Drops moves that leave the board or land on a piece of the mover's own side. For
        // example, piece 9 going to (4,7) is stored as 9 << 8 | 67 = 2371; squares stay below 90,
        // so & 0xFF decodes them.
        if (column < 0 || column > 8 || row < 0 || row > 9) {
            return n;
        }
        int other = board[row * 9 + column];
        if (other >= 0 && (other < 16) == (piece < 16)) {
            return n;
        }
        moves[n] = piece << 8 | row * 9 + column;
        return n + 1;
    }

    private static boolean inPalace(int piece, int column, int row) {
        // The palace is columns 3-5, in rows 7-9 for red and rows 0-2 for the computer.
        return column >= 3 && column <= 5 && (piece < 16 ? row >= 7 : row <= 2);
    }

    // appends the piece's moves, ignoring checks, as piece << 8 | target square
    static int pseudoMoves(int piece, int[] moves, int n) {
        int c = cells[piece][0];
        int r = cells[piece][1];
        if (c > 8) {
            return n;
        }
        // Red moves toward row 0, so its forward step is -1.
        int forward = piece < 16 ? -1 : 1;
        switch (KIND[piece % 16]) {
            case 0:
            case 1: {
                // For d = 0..3 the general steps (1,0), (-1,0), (0,1), (0,-1) and the advisor
                // steps (1,1), (1,-1), (-1,1), (-1,-1), all inside the palace.
                int step = KIND[piece % 16] == 0 ? 0 : 1;
                for (int d = 0; d < 4; d++) {
                    int dc = step == 0 ? (d == 0 ? 1 : d == 1 ? -1 : 0) : (d < 2 ? 1 : -1);
                    int dr = step == 0 ? (d == 2 ? 1 : d == 3 ? -1 : 0) : (d % 2 == 0 ? 1 : -1);
                    if (inPalace(piece, c + dc, r + dr)) {
                        n = add(piece, c + dc, r + dr, moves, n);
                    }
                }
                break;
            }
            case 2:
                for (int d = 0; d < 4; d++) {
                    int dc = d < 2 ? 2 : -2;
                    int dr = d % 2 == 0 ? 2 : -2;
                    int row = r + dr;
                    // Elephants may not cross the river: red stays in rows 5-9 and the computer in
                    // rows 0-4. The bounds check comes first, so the eye square read below is
                    // always on the board.
                    if (c + dc < 0 || c + dc > 8 || row < 0 || row > 9 || (piece < 16 ? row < 5 : row > 4)) {
                        continue;
                    }
                    if (free(c + dc / 2, r + dr / 2)) {
                        n = add(piece, c + dc, row, moves, n);
                    }
                }
                break;
            case 3:
                for (int d = 0; d < 8; d++) {
                    int dc = d < 4 ? (d < 2 ? 1 : -1) : (d < 6 ? 2 : -2);
                    int dr = d < 4 ? (d % 2 == 0 ? 2 : -2) : (d % 2 == 0 ? 1 : -1);
                    // The leg is the orthogonal neighbour toward the long side of the L, e.g.
                    // (0,1) for a (1,2) jump and (1,0) for a (2,1) jump. A blocked leg drops the
                    // move.
                    int legC = c + (dc / 2);
                    int legR = r + (dr / 2);
                    if (c + dc < 0 || c + dc > 8 || r + dr < 0 || r + dr > 9) {
                        continue;
                    }
                    if (free(legC, legR)) {
                        n = add(piece, c + dc, r + dr, moves, n);
                    }
                }
                break;
            case 4:
            case 5:
                for (int d = 0; d < 4; d++) {
                    int dc = d == 0 ? 1 : d == 1 ? -1 : 0;
                    int dr = d == 2 ? 1 : d == 3 ? -1 : 0;
                    boolean screened = false;
                    // A chariot adds each square up to and including the first occupied one, and
                    // add drops it if it is its own piece. A cannon adds empty squares until the
                    // first piece, which becomes its screen; past the screen it skips empty
                    // squares and adds only the next piece.
                    for (int col = c + dc, row = r + dr; col >= 0 && col <= 8 && row >= 0 && row <= 9; col += dc, row += dr) {
                        boolean empty = free(col, row);
                        if (KIND[piece % 16] == 4 || screened) {
                            if (!empty || KIND[piece % 16] == 4) {
                                n = add(piece, col, row, moves, n);
                            }
                            if (!empty) {
                                break;
                            }
                        } else if (empty) {
                            n = add(piece, col, row, moves, n);
                        } else {
                            screened = true;
                        }
                    }
                }
                break;
            case 6:
                n = add(piece, c, r + forward, moves, n);
                // A soldier gains sideways steps once across the river: red at rows 4 or less, the
                // computer at rows 5 or more.
                if (piece < 16 ? r <= 4 : r >= 5) {
                    n = add(piece, c - 1, r, moves, n);
                    n = add(piece, c + 1, r, moves, n);
                }
                break;
        }
        return n;
    }

    // true when the side's general is attacked or faces the other general on an open file
    static boolean inCheck(int side) {
        int own = side * 16;
        int enemy = 16 - own;
        int target = cells[own][1] * 9 + cells[own][0];
        // Generals on the same column: the walk stops at the enemy general or at the first
        // occupied square, and finding the enemy general there means an open file between them.
        if (cells[own][0] == cells[enemy][0]) {
            int step = cells[enemy][1] > cells[own][1] ? 9 : -9;
            int sq = target + step;
            while (sq != cells[enemy][1] * 9 + cells[enemy][0] && board[sq] < 0) {
                sq += step;
            }
            if (board[sq] == enemy) {
                return true;
            }
        }
        // Row 7 is used because legalMoves calls this while its row 5 list is still being read.
        int[] moves = moveBuffers[7];
        for (int i = enemy; i < enemy + 16; i++) {
            int n = pseudoMoves(i, moves, 0);
            for (int j = 0; j < n; j++) {
                if ((moves[j] & 0xFF) == target) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isLegal(int piece, int target) {
        int[] moves = moveBuffers[6];
        // The whole legal list for the piece's side is built and scanned for the exact packed
        // move.
        int n = legalMoves(piece < 16 ? 0 : 1, moves);
        for (int i = 0; i < n; i++) {
            if (moves[i] == (piece << 8 | target)) {
                return true;
            }
        }
        return false;
    }

    // fills moves with the side's legal moves and returns their count
    static int legalMoves(int side, int[] moves) {
        int[] pseudo = moveBuffers[5];
        int count = 0;
        for (int i = side * 16; i < side * 16 + 16; i++) {
            int n = pseudoMoves(i, pseudo, 0);
            // The origin is taken before any move is tried, because makeMove rewrites cells.
            int from = cells[i][1] * 9 + cells[i][0];
            for (int j = 0; j < n; j++) {
                int target = pseudo[j] & 0xFF;
                int captured = makeMove(i, target);
                // A pseudo move is kept only if it leaves the mover's own general unattacked; each
                // move is undone, so board and cells come back unchanged.
                if (!inCheck(side)) {
                    moves[count++] = pseudo[j];
                }
                undoMove(i, from, target, captured);
            }
        }
        return count;
    }

    // ── Computer player ──────────────────────────────────────────────────────

    static int searchDepth() {
        switch (ChessCanvas.gameType) {
            case 1:
                // In level mode, levels 0-2 search depth 1, 3-5 depth 2, 6-8 depth 3 and 9 depth
                // 4. Chapters 0 to 4 give 1, 1, 2, 3, 4. Depth 4 uses plies 0-4, which stays clear
                // of rows 5-7.
                return 1 + ChessCanvas.chosenLevel / 3;
            case 2:
                return 1 + ChessCanvas.chapter * 3 / 4;
            default:
                return 2;
        }
    }

    // material from the side to move's view
    static int evaluate(int side) {
        int score = 0;
        for (int i = 0; i < 32; i++) {
            if (cells[i][0] > 8) {
                continue;
            }
            int value = VALUE[KIND[i % 16]];
            // A soldier across the river counts double, 10 becoming 20.
            if (KIND[i % 16] == 6 && (i < 16 ? cells[i][1] <= 4 : cells[i][1] >= 5)) {
                value *= 2;
            }
            score += (i < 16) == (side == 0) ? value : -value;
        }
        return score;
    }

    // the best move search found at the root, piece << 8 | target
    static int rootMove;

    static int bestMove(int depth) {
        // The computer (side 1) searches from ply 0 with a window wider than any score, so the
        // root never cuts off and its first move always raises alpha and sets rootMove.
        search(1, depth, 0, -MATE - 1, MATE + 1);
        return rootMove;
    }

    // captures go to the front, so alpha-beta cuts sooner
    static void capturesFirst(int[] moves, int n) {
        int front = 0;
        for (int i = 0; i < n; i++) {
            // Reads board, so board must show the position being searched. Non-captures may change
            // order among themselves.
            if (board[moves[i] & 0xFF] >= 0) {
                int move = moves[i];
                moves[i] = moves[front];
                moves[front++] = move;
            }
        }
    }

    // negamax with alpha-beta; ply counts from the root for the buffers and mate distance
    static int search(int side, int depth, int ply, int alpha, int beta) {
        int[] moves = moveBuffers[ply];
        int n = legalMoves(side, moves);
        // No legal move scores as a loss, mate or stalemate alike. Adding ply makes a nearer mate
        // worth more to the winner: 9999 one ply deep against 9997 three plies deep.
        if (n == 0) {
            return -MATE + ply;
        }
        // The depth test comes after the mate test, so leaf positions still see mates.
        if (depth <= 0) {
            return evaluate(side);
        }
        capturesFirst(moves, n);
        for (int i = 0; i < n; i++) {
            int piece = moves[i] >> 8;
            int target = moves[i] & 0xFF;
            // The origin is saved before makeMove moves the piece, so undoMove can put it back.
            int from = cells[piece][1] * 9 + cells[piece][0];
            int captured = makeMove(piece, target);
            int score = -search(1 - side, depth - 1, ply + 1, -beta, -alpha);
            undoMove(piece, from, target, captured);
            if (score >= beta) {
                return score;
            }
            if (score > alpha) {
                alpha = score;
                // Only the root records its best move; deeper plies pass back scores alone.
                if (ply == 0) {
                    rootMove = moves[i];
                }
            }
        }
        return alpha;
    }
}
