/*
 * Holds a 9-column by 10-row grid of pieces, draws the board, and turns taps into selections and
 * move requests for the local side sides[0]. A cell (col,row) maps to pixels with a 22-pixel step
 * from gridX/gridY, which sit 12 pixels inside the board origin, and piece images are placed 10
 * pixels up and left of the intersection. handlePointer reads and updates the selection fields on
 * sides[0], sends moves through it and repaints the changed cells. paint layers background, grid,
 * both sides' pieces and their selections in a fixed order. movePiece edits the grid directly,
 * while pushHistory and undoMoves keep a Vector of Move records that undo walks from the end.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.AppUtil;

public class Board {
  private ChessCanvas canvas;

  private final int originX, originY;
  public final int gridX, gridY;
  private PlayerPanel[] sides = null;
  /**
   * Indexed [col][row] with cols 0..8 and rows 0..9; null marks an empty cell.
   */
  public ChessPiece[][] grid = new ChessPiece[9][10];
  /**
   * Move records in the order pushHistory adds them; undoMoves removes them from the end.
   */
  public Vector moveHistory = new Vector();

  public void clearGrid() {
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 10; j++) {
        grid[i][j] = null;
      }
    }
  }

  /**
   * The canvas must be a ChessCanvas or the cast throws ClassCastException; the image is loaded
   * before the grid origin is fixed 12 pixels inside the board origin.
   */
  public Board(Canvas c, int x, int y, PlayerPanel[] s) {
    loadImage();
    canvas = (ChessCanvas) c;
    originX = x;
    originY = y;
    gridX = originX + 12;
    gridY = originY + 12;
    sides = s;
    refresh();
  }

  /**
   * A captured piece is only hidden, not removed from its side, and the moved piece gets its new
   * cell and pixel spot; the source cell must hold a piece or setPosition throws
   * NullPointerException.
   */
  public void movePiece(int fromCol, int fromRow, int col, int row) {
    if (grid[col][row] != null)
      grid[col][row].visible = false;
    grid[col][row] = grid[fromCol][fromRow];
    grid[col][row].setPosition(col, row);
    grid[fromCol][fromRow] = null;
    repaintCells(fromCol, fromRow, col, row);
  }

  public int colToPixelX(int col) {
    // Gives the left edge of the 21-pixel cell box around an intersection, e.g. col 4 with gridX
    // 12 gives 4*22+12-10 = 90; ChessPiece.setPosition uses the same formula.
    return col * 22 + gridX - 10;
  }

  public int rowToPixelY(int row) {
    return row * 22 + gridY - 10;
  }

  private Image mImg = null;

  /**
   * On failure only a message is printed and mImg stays null.
   */
  private void loadImage() {
    try {
      mImg = Image.createImage("/mimg.png");
    } catch (Exception e) {
      System.out.println("Board load mImg error +" + e);
    }
  }

  public void refresh() {
  }

  /**
   * Taps outside the 201x223 board area return false so the caller can handle them; every tap
   * inside is consumed and returns true.
   */
  public boolean handlePointer(int x, int y) {
    if (x < originX || x > originX + 200 || y < originY || y > originY + 222)
      return false;

    // Input is taken only while sides[0].atStart is set and no reply is awaited. Sending a move
    // clears atStart.
    if (!sides[0].atStart) {
      return true;
    }

    if (canvas.waitingForReply) {
      return true;
    }
    AppUtil.playAlertSound();

    // The clamps matter at the far edges: a tap at x = originX+200 gives (200-2)/22 = 9, clamped
    // to col 8, and y = originY+222 gives 220/22 = 10, clamped to row 9.
    int col = (x - originX - 2) / 22;
    if (col < 0)
      col = 0;
    if (col > 8)
      col = 8;

    int row = (y - originY - 2) / 22;
    if (row < 0)
      row = 0;
    if (row > 9)
      row = 9;

    // First tap on an own piece marks it as the source; a later tap on another own piece moves the
    // old source into toCol/toRow and makes the new piece the source, with only the source
    // highlighted.
    if (grid[col][row] != null && sides[0].isOwnPiece(grid[col][row])) {
      canvas.pendingMove = true;
      grid[col][row].onSelect();

      if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0) {
        if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0) { // reselect another own piece
          sides[0].toCol = sides[0].fromCol;
          sides[0].toRow = sides[0].fromRow;
          sides[0].fromCol = col;
          sides[0].fromRow = row;
          sides[0].fromHighlighted = true;
          sides[0].toHighlighted = false;
        }
      } else { // first selection
        sides[0].fromCol = col;
        sides[0].fromRow = row;
        sides[0].fromHighlighted = true;
      }
    } else if (grid[col][row] == null) {
      // An empty target with a selected piece is sent as a move only if the piece's rules allow
      // it; clearing atStart makes later taps return early until atStart is set again.
      if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0) { // a piece is selected
        if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0
            && grid[sides[0].fromCol][sides[0].fromRow].canMoveTo(grid, col, row)) {
          sides[0].atStart = false;
          sides[0].sendMove(sides[0].fromCol, sides[0].fromRow, col, row);
          sides[0].toCol = col;
          sides[0].toRow = row;
          sides[0].toHighlighted = true;
          sides[0].moved = true;
        }
      }
    } else if (grid[col][row] != null && !sides[0].isOwnPiece(grid[col][row])) {
      // Same as the empty-cell case, but the target holds an opposing piece, so the sent move is a
      // capture.
      if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0) { // a piece is selected
        if (sides[0].fromCol >= 0 && sides[0].fromRow >= 0
            && grid[sides[0].fromCol][sides[0].fromRow].canMoveTo(grid, col, row)
            && grid[sides[0].fromCol][sides[0].fromRow].canMoveTo(grid, col, row)) {
          sides[0].atStart = false;
          sides[0].sendMove(sides[0].fromCol, sides[0].fromRow, col, row);
          sides[0].toCol = col;
          sides[0].toRow = row;
          sides[0].toHighlighted = true;
          sides[0].moved = true;
        }
      }
    }
    // Repaints the source and target area; repaintCells does nothing while no source is selected
    // (negative fromCol).
    repaintCells(sides[0].fromCol, sides[0].fromRow, sides[0].toCol, sides[0].toRow);
    System.out.println("(x-_x-2)/22 = " + col + " (y-_y-2)/22 = " + row);
    return true;
  }

  /**
   * A negative toRow repaints only the source cell's 21x21 box; otherwise the box spanning both
   * cells is repainted, e.g. cells (0,0) and (2,1) give a 65x43 rectangle.
   */
  public void repaintCells(int fromCol, int fromRow, int toCol, int toRow) {
    int x1 = colToPixelX(fromCol);
    int y1 = rowToPixelY(fromRow);
    int x2 = colToPixelX(toCol);
    int y2 = rowToPixelY(toRow);
    if (fromCol < 0)
      return;
    if (toRow < 0) {
      canvas.repaint(x1, y1, 21, 21);
    } else {
      canvas.repaint(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 21, Math.abs(y2 - y1) + 21);
    }
  }

  /**
   * Layering order matters: the fill and grid go under the pieces, the frame and selections over
   * them, and the inner palace ticks last. The caller's colour is restored at the end.
   */
  public void paint(Graphics g) {
    int baseColor = g.getColor();
    g.setColor(0xEFDB84);
    g.fillRect(originX, originY, 201, 223);

    drawGrid(g);
    sides[0].drawPieces(g);
    sides[1].drawPieces(g);

    g.setColor(0x9C7723);
    g.drawRect(originX, originY, 200, 222);
    g.setColor(0xf7f0cc);
    g.drawRect(originX + 1, originY + 1, 198, 220);
    g.setColor(0x006600);

    sides[0].drawSelection(g);
    sides[1].drawSelection(g);
    sides[0].drawCursor(g);

    g.setColor(0x0);
    drawPalaceInnerCross(g, 0);
    drawPalaceInnerCross(g, 7);

    g.setColor(baseColor);
  }

  private void drawGrid(Graphics g) {
    g.setColor(0x0);
    int step = 22;
    int width = step * 8, height = step * 9;

    int aLModOffset = 4, bLModOffset = 4;
    g.drawRect(gridX - aLModOffset, gridY - bLModOffset, width + 2 * aLModOffset, height + 2 * bLModOffset);
    g.drawRect(gridX - aLModOffset + 1, gridY - bLModOffset + 1, width + 2 * aLModOffset - 2,
        height + 2 * bLModOffset - 2);

    for (int i = 0; i < 10; i++) {
      g.drawLine(gridX, gridY + i * step, gridX + width, gridY + i * step);
      if (i < 9)
        g.drawLine(gridX + i * step, gridY, gridX + i * step, gridY + height);
    }
    g.drawImage(mImg, gridX + 1, gridY + step * 4 + 1, Graphics.LEFT | Graphics.TOP);
    drawPalaceCross(g, 0);
    drawPalaceCross(g, 7);

    drawPositionMarker(g, 1, 2, 0);
    drawPositionMarker(g, 1, 7, 0);
    drawPositionMarker(g, 7, 2, 0);
    drawPositionMarker(g, 7, 7, 0);
    // Markers go on cols 0,2,4,6,8 of rows 3 and 6; offSides 2 at col 0 keeps only the right half
    // and 1 at col 8 keeps only the left half, so no mark crosses the outer lines.
    for (int i = 0; i < 9; i += 2) {
      drawPositionMarker(g, i, 3, i == 0 ? 2 : i == 8 ? 1 : 0);
      drawPositionMarker(g, i, 6, i == 0 ? 2 : i == 8 ? 1 : 0);
    }
  }

  /**
   * Draws both diagonals of the square spanning cols 3 to 5 and rows row to row+2; paint and
   * drawGrid call it with rows 0 and 7.
   */
  private void drawPalaceCross(Graphics g, int row) {
    g.drawLine(gridX + 3 * 22, gridY + row * 22, gridX + 5 * 22, gridY + (row + 2) * 22);
    g.drawLine(gridX + 5 * 22, gridY + row * 22, gridX + 3 * 22, gridY + (row + 2) * 22);
  }

  /**
   * Draws four 6-pixel diagonal ticks, each starting 8 pixels in from a corner of the same square
   * that drawPalaceCross uses.
   */
  private void drawPalaceInnerCross(Graphics g, int row) {
    g.drawLine(gridX + 3 * 22 + 8, gridY + row * 22 + 8, gridX + 3 * 22 + 8 + 6, gridY + row * 22 + 8 + 6);
    g.drawLine(gridX + 5 * 22 - 8 - 6, gridY + (row + 2) * 22 - 8 - 6, gridX + 5 * 22 - 8,
        gridY + (row + 2) * 22 - 8);
    g.drawLine(gridX + 5 * 22 - 8, gridY + row * 22 + 8, gridX + 5 * 22 - 8 - 6, gridY + row * 22 + 8 + 6);
    g.drawLine(gridX + 3 * 22 + 8 + 6, gridY + (row + 2) * 22 - 8 - 6, gridX + 3 * 22 + 8, gridY + (row + 2) * 22 - 8);
  }

  /**
   * Each half draws two L-shaped corner marks with 4-pixel arms, 2 pixels away from the
   * intersection.
   */
  private void drawPositionMarker(Graphics g, int col, int row, int offSides) {
    final int crossLen = 4;
    final int crossBorder = 2;
    int x = col * 22 + gridX;
    int y = row * 22 + gridY;
    if (offSides != 2) {
      g.drawLine(x - crossBorder - crossLen - 1, y - crossBorder, x - crossBorder, y - crossBorder);
      g.drawLine(x - crossBorder, y - crossBorder, x - crossBorder, y - crossBorder - crossLen);
      g.drawLine(x - crossBorder, y + crossBorder, x - crossBorder - crossLen - 1, y + crossBorder);
      g.drawLine(x - crossBorder, y + crossBorder, x - crossBorder, y + crossBorder + crossLen);
    }
    if (offSides != 1) {
      g.drawLine(x + crossBorder, y - crossBorder, x + crossBorder + crossLen + 1, y - crossBorder);
      g.drawLine(x + crossBorder, y - crossBorder, x + crossBorder, y - crossBorder - crossLen);
      g.drawLine(x + crossBorder, y + crossBorder, x + crossBorder + crossLen + 1, y + crossBorder);
      g.drawLine(x + crossBorder, y + crossBorder, x + crossBorder, y + crossBorder + crossLen);
    }
  }

  /**
   * The argument order is col,row and then fromCol,fromRow, and these are stored as the Move's
   * col/row and prevCol/prevRow; a fromCol of -1 makes an unset record.
   */
  public void pushHistory(PlayerPanel side, ChessPiece piece, int col, int row, int fromCol, int fromRow) {
    Move move = new Move(side, piece, col, row, fromCol, fromRow);
    moveHistory.addElement(move);
  }

  /**
   * Walks back from the newest record. An unset record restores its hidden piece at col,row
   * without using up count. A normal record puts its piece back at col,row, clears prevCol/prevRow
   * and decrements count. The loop stops at the first normal record once count reaches 0. For
   * example, history [A, unset B, C] with count 1 undoes C and then B and stops at A. It returns
   * false only when count exceeds size+1, even if fewer moves were undone.
   */
  public boolean undoMoves(int count) {
    if (moveHistory.size() + 1 < count) {
      return false;
    }

    Move move = null;
    for (int i = moveHistory.size() - 1; i >= 0; i--) {
      move = (Move) moveHistory.elementAt(i);
      if (move.isUnset() || count >= 1) {
        if (move.isUnset()) { // reset move
          move.piece.visible = true;
          grid[move.col][move.row] = move.piece;
        } else { // restore move
          count--;
          grid[move.col][move.row] = move.piece;
          move.piece.setPosition(move.col, move.row);
          grid[move.prevCol][move.prevRow] = null;
        }
        moveHistory.removeElementAt(i);
        continue;
      }
      break;
    }
    return true;
  }
}
