/*
 * Tests ChessPiece.canMoveTo piece by piece, and Board's move history, on a bare grid indexed
 * [column][row]. put creates a piece of a given kind and side, sets its position and stores it in
 * the grid, so each test builds only the position it needs. Side 0 is the own side, with its
 * pieces near row 9.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pieces' moves and the board's history, on a grid seen from the own side (rows 5 to 9). */
public class ChessRulesTest {

    /**
     * Columns 0 to 8 and rows 0 to 9; cells left null are empty squares.
     */
    private final ChessPiece[][] grid = new ChessPiece[9][10];

    private ChessPiece put(int kind, int side, int col, int row) {
        ChessPiece p = new ChessPiece(null, 0, 0);
        p.kind = kind;
        p.side = side;
        p.setPosition(col, row);
        grid[col][row] = p;
        return p;
    }

    @Test
    public void horseIsBlockedByTheNeighbourOnItsWay() {
        ChessPiece horse = put(2, 0, 1, 9);
        // From (1, 9) the move to (2, 7) passes (1, 8) and the move to (3, 8) passes (2, 9), so a
        // piece on (1, 8) blocks the first and (0, 7) but not the third.
        assertTrue(horse.canMoveTo(grid, 2, 7));
        assertTrue(horse.canMoveTo(grid, 3, 8));
        put(7, 0, 1, 8);
        assertFalse(horse.canMoveTo(grid, 2, 7));
        assertFalse(horse.canMoveTo(grid, 0, 7));
        assertTrue(horse.canMoveTo(grid, 3, 8));
    }

    @Test
    public void elephantStaysHomeAndNeedsAnEmptyEye() {
        ChessPiece elephant = put(3, 0, 2, 5);
        // (4, 3) lies across the river in rows 0 to 4; the move to (4, 7) passes the eye at (3,
        // 6).
        assertFalse(elephant.canMoveTo(grid, 4, 3));
        assertTrue(elephant.canMoveTo(grid, 4, 7));
        put(7, 0, 3, 6);
        assertFalse(elephant.canMoveTo(grid, 4, 7));
    }

    @Test
    public void generalAndGuardsKeepToThePalace() {
        ChessPiece general = put(5, 0, 4, 8);
        assertTrue(general.canMoveTo(grid, 4, 7));
        general.setPosition(4, 7);
        // From (4, 7), row 6 is outside the palace rows 7 to 9; for the guard, column 2 is outside
        // the palace columns 3 to 5.
        assertFalse(general.canMoveTo(grid, 4, 6));
        ChessPiece guard = put(4, 0, 3, 9);
        assertTrue(guard.canMoveTo(grid, 4, 8));
        assertFalse(guard.canMoveTo(grid, 2, 8));
    }

    @Test
    public void cannonMovesFreelyButCapturesOnlyOverOneScreen() {
        ChessPiece cannon = put(6, 0, 1, 7);
        put(6, 1, 1, 2);
        assertTrue(cannon.canMoveTo(grid, 1, 3));
        // (1, 3) is reached over empty cells, but taking the opposing cannon at (1, 2) needs one
        // piece in between; once a horse stands at (1, 0), that cannon becomes the screen.
        assertFalse(cannon.canMoveTo(grid, 1, 2));
        ChessPiece horse = put(2, 1, 1, 0);
        assertTrue(cannon.canMoveTo(grid, 1, 0));
        put(7, 0, 1, 5);
        // A second piece at (1, 5) makes two screens for the capture and also blocks the plain
        // move to (1, 4).
        assertFalse(cannon.canMoveTo(grid, 1, 0));
        assertFalse(cannon.canMoveTo(grid, 1, 4));
        horse.side = 0;
        grid[1][5] = null;
        // With a single screen again but the horse now on the own side, the capture is refused.
        assertFalse(cannon.canMoveTo(grid, 1, 0));
    }

    @Test
    public void soldierGoesSidewaysOnlyPastTheRiver() {
        ChessPiece soldier = put(7, 0, 4, 6);
        // Before the river, in row 6, only the step forward to row 5 is allowed; once at row 4 the
        // soldier may also go sideways.
        assertTrue(soldier.canMoveTo(grid, 4, 5));
        assertFalse(soldier.canMoveTo(grid, 3, 6));
        assertFalse(soldier.canMoveTo(grid, 4, 7));
        soldier.setPosition(4, 4);
        assertTrue(soldier.canMoveTo(grid, 3, 4));
    }

    @Test
    public void generalsMayNotFaceEachOther() {
        put(5, 1, 4, 0);
        ChessPiece general = put(5, 0, 3, 9);
        // Moving to (4, 9) would leave column 4 empty between the two generals.
        assertFalse(general.canMoveTo(grid, 4, 9));
        ChessPiece screen = put(1, 0, 4, 5);
        put(5, 0, 4, 9);
        grid[3][9] = null;
        // The car at (4, 5) is the only piece between the generals: stepping sideways would leave
        // them facing, while moving along the column keeps it between them.
        assertFalse(screen.canMoveTo(grid, 3, 5));
        assertTrue(screen.canMoveTo(grid, 4, 6));
        // A piece behind its own general is not between the generals.
        grid[4][9] = null;
        put(5, 0, 4, 8);
        ChessPiece behind = put(1, 0, 4, 9);
        assertTrue(behind.canMoveTo(grid, 2, 9));
    }

    @Test
    public void historyUndoesAMoveAndPutsACapturedPieceBack() {
        Board board = new Board(null, 0, 0, new PlayerPanel[2]);
        ChessPiece car = put(1, 0, 0, 9);
        ChessPiece taken = put(7, 1, 0, 3);
        board.grid = grid;
        // The captured piece's entry, with -1 as its target, goes in before the mover's. The test
        // expects one undo to take back both entries, make the captured piece visible again and
        // empty the history, and a further undo to return false.
        board.pushHistory(null, taken, 0, 3, -1, -1);
        board.pushHistory(null, car, 0, 9, 0, 3);
        grid[0][3] = car;
        car.setPosition(0, 3);
        grid[0][9] = null;
        taken.visible = false;
        assertTrue(board.undoMoves(1));
        assertSame(car, grid[0][9]);
        assertSame(taken, grid[0][3]);
        assertTrue(taken.visible);
        assertEquals(0, board.moveHistory.size());
        assertFalse(board.undoMoves(2));
    }
}
