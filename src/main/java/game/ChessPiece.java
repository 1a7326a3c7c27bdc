/*
 * A piece with a kind code, side, board cell and cached pixel spot, drawn only while visible.
 * canMoveTo checks a target cell against a [col][row] grid: wouldFaceGeneral first rejects moves
 * that leave the two kind-5 pieces facing on a column, then kind-specific geometry decides. Zone
 * checks such as the palace (cols 3-5, rows 7-9) and the row > 4 half use fixed rows. setPosition
 * must run before draw so the pixel spot is set.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessPiece {

  public int kind;
  public int col, row;
  public boolean visible = true;
  public int side;

  private Image image;
  private Canvas canvas;
  private int pixelX, pixelY;
  private int offsetX, offsetY;

  public void onSelect() {
  }

  public ChessPiece(Canvas c, int gX, int gY) {
    canvas = c;
    offsetX = gX;
    offsetY = gY;
  }

  public void setImage(Image img) {
    image = img;
  }

  /**
   * The pixel spot is offset 10 pixels up and left of the intersection, matching
   * Board.colToPixelX/rowToPixelY when the offsets equal gridX/gridY.
   */
  public void setPosition(int x, int y) {
    col = x;
    row = y;
    pixelX = x * 22 + offsetX - 10;
    pixelY = y * 22 + offsetY - 10;
  }

  public void draw(Graphics g) {
    if (visible) {
      g.drawImage(this.image, this.pixelX, this.pixelY, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * For a general, scans the target column for the other general and returns true if every cell
   * strictly between it and the target row is empty. For any other piece, it counts occupied cells
   * on this piece's column from the first general to the second, inclusive. Generals at rows 0 and
   * 9 with only this piece between give lineDepth 3, so moving to another column returns true.
   */
  private boolean wouldFaceGeneral(ChessPiece[][] grid, int col, int row) {
    int generalCount = 0;
    int lineDepth = 0;
    boolean generalsOnSameLine = false;
    boolean counted = false;
    if (kind == 5) { // is general
      for (int n = 0; n < 10; n++) {
        if (grid[col][n] != null && grid[col][n].kind == 5 && grid[col][n] != this) {
          int max = n > row ? n : row;
          int min = n > row ? row : n;
          for (int i = min + 1; i < max; i++) {
            if (grid[col][i] != null) return false;
          }
          return true;
        }
      }
      return false;
    } else {
      // count the pieces on this piece's column from the first general to the second
      for (int n = 0; n < 10; n++) {
        if (grid[this.col][n] != null) {
          if (grid[this.col][n].kind == 5) {
            generalCount++;
            generalsOnSameLine = true;
          }
          if (generalsOnSameLine) {
            lineDepth++;
            counted |= grid[this.col][n] == this;
          }
          if (generalCount == 2) {
            break;
          }
        }
      }
    }

    // only this piece stands between the generals and it would leave the column
    if (lineDepth == 3 && generalCount == 2 && counted && col != this.col) {
      return true;
    }
    return false;
  }

  /**
   * Kind 7 may step only to row-1 when the target row is above 4; otherwise it may step to row-1
   * or one column sideways.
   */
  public boolean canMoveTo(ChessPiece[][] grid, int col, int row) {
    if (wouldFaceGeneral(grid, col, row)) return false;

    switch (kind) {
      case 7:
        if (row > 4) { // south
          return isSameSpot(this.col, this.row - 1, col, row);
        } else {
          if (isSameSpot(this.col, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col - 1, this.row, col, row)) return true;
          if (isSameSpot(this.col + 1, this.row, col, row)) return true;
        }
        break;
      case 5: // general
        if (inPalace(col, row)) {
          if (isSameSpot(this.col, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col, this.row + 1, col, row)) return true;
          if (isSameSpot(this.col - 1, this.row, col, row)) return true;
          if (isSameSpot(this.col + 1, this.row, col, row)) return true;
        }
        break;
      case 4: // guard
        if (inPalace(col, row)) {
          if (isSameSpot(this.col - 1, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col + 1, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col - 1, this.row + 1, col, row)) return true;
          if (isSameSpot(this.col + 1, this.row + 1, col, row)) return true;
        }
        break;
      // Only targets with row > 4 are allowed, two diagonal steps away, and the midpoint must be
      // on the board and empty.
      case 3: // elephant
        if (row > 4) {
          if (!isOffBoard(this.col - 1, this.row - 1)
              && grid[this.col - 1][this.row - 1] == null
              && isSameSpot(this.col - 2, this.row - 2, col, row)) return true;
          if (!isOffBoard(this.col + 1, this.row - 1)
              && grid[this.col + 1][this.row - 1] == null
              && isSameSpot(this.col + 2, this.row - 2, col, row)) return true;
          if (!isOffBoard(this.col - 1, this.row + 1)
              && grid[this.col - 1][this.row + 1] == null
              && isSameSpot(this.col - 2, this.row + 2, col, row)) return true;
          if (!isOffBoard(this.col + 1, this.row + 1)
              && grid[this.col + 1][this.row + 1] == null
              && isSameSpot(this.col + 2, this.row + 2, col, row)) return true;
        }
        break;
      // A cannon needs 0 pieces between itself and an empty target, or exactly 1 when capturing; a
      // target of its own side is refused before counting.
      case 6: // cannon
        int veto = 0;
        if (grid[col][row] != null) {
          if (grid[col][row].side == this.side) {
            return false;
          } else {
            veto = 1;
          }
        }
        // countBetweenInRow counts cells along the shared column, and countBetweenInColumn counts
        // cells along the shared row.
        if (this.col == col && countBetweenInRow(grid, col, row) == veto) return true;
        if (this.row == row && countBetweenInColumn(grid, col, row) == veto) return true;
        break;
      // Each leg cell next to the horse must be on the board and empty before the two targets
      // beyond it are accepted.
      case 2: // horse
        if (!isOffBoard(this.col, this.row - 1) && grid[this.col][this.row - 1] == null) { // up
          if (isSameSpot(this.col - 1, this.row - 2, col, row)) return true;
          if (isSameSpot(this.col + 1, this.row - 2, col, row)) return true;
        }
        if (!isOffBoard(this.col + 1, this.row) && grid[this.col + 1][this.row] == null) { // right
          if (isSameSpot(this.col + 2, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col + 2, this.row + 1, col, row)) return true;
        }
        if (!isOffBoard(this.col, this.row + 1) && grid[this.col][this.row + 1] == null) { // down
          if (isSameSpot(this.col + 1, this.row + 2, col, row)) return true;
          if (isSameSpot(this.col - 1, this.row + 2, col, row)) return true;
        }
        if (!isOffBoard(this.col - 1, this.row) && grid[this.col - 1][this.row] == null) { // left
          if (isSameSpot(this.col - 2, this.row - 1, col, row)) return true;
          if (isSameSpot(this.col - 2, this.row + 1, col, row)) return true;
        }
        break;
      // Needs an empty straight line between the piece and the target.
      case 1: // car
        if (this.col == col && countBetweenInRow(grid, col, row) == 0) return true;
        if (this.row == row && countBetweenInColumn(grid, col, row) == 0) return true;
        break;
    }
    return false;
  }

  private boolean isOffBoard(int col, int row) {
    return col < 0 || col > 8 || row < 0 || row > 9;
  }

  private boolean inPalace(int col, int row) {
    return col >= 3 && col <= 5 && row >= 7 && row <= 9;
  }

  private boolean isSameSpot(int col1, int row1, int col2, int row2) {
    return col1 == col2 && row1 == row2;
  }

  /**
   * Counts occupied cells strictly between this.row and row in the given column, so adjacent cells
   * give 0.
   */
  private int countBetweenInRow(ChessPiece[][] grid, int col, int row) {
    int max = (this.row > row ? this.row : row);
    int min = (this.row > row ? row : this.row);
    int count = 0;
    for (int i = min + 1; i < max; i++) {
      if (grid[col][i] != null) {
        count++;
      }
    }
    return count;
  }

  /**
   * Counts occupied cells strictly between this.col and col in the given row.
   */
  private int countBetweenInColumn(ChessPiece[][] grid, int col, int row) {
    int max = (this.col > col ? this.col : col);
    int min = (this.col > col ? col : this.col);
    int count = 0;
    for (int i = min + 1; i < max; i++) {
      if (grid[i][row] != null) {
        count++;
      }
    }
    return count;
  }

}
