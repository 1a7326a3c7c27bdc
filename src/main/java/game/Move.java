/*
 * Records a piece, its side and two cells; a prevCol of -1 marks an unset record, which apply
 * refuses. apply highlights col,row as the side's source and prevCol,prevRow as its target.
 */
package game;

public class Move {
  public final PlayerPanel side;
  public final ChessPiece piece;
  public final int col, row, prevCol, prevRow;

  public Move(PlayerPanel side, ChessPiece piece, int col, int row, int prevCol, int prevRow) {
    this.side = side;
    this.piece = piece;
    this.col = col;
    this.row = row;
    this.prevCol = prevCol;
    this.prevRow = prevRow;
  }

  public boolean apply() {
    if (isUnset()) return false;
    side.fromHighlighted = true;
    side.toHighlighted = true;
    side.fromCol = col;
    side.fromRow = row;
    side.toCol = prevCol;
    side.toRow = prevRow;
    return true;
  }

  public boolean isUnset() {
    return prevCol == -1;
  }
}
