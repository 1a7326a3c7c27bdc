package game;

public class Move {
  public final PlayerPanel state;
  public final ChessPiece piece;
  public final int col, row, prevCol, prevRow;

  public Move(PlayerPanel state, ChessPiece piece, int col, int row, int prevCol, int prevRow) {
    this.state = state;
    this.piece = piece;
    this.col = col;
    this.row = row;
    this.prevCol = prevCol;
    this.prevRow = prevRow;
  }

  /**
   * Highlights this entry on its side, with from set to col,row and to set to prevCol,prevRow;
   * returns false for unset entries.
   */
  public boolean apply() {
    if (isUnset()) return false;
    state.fromHighlighted = true;
    state.toHighlighted = true;
    state.fromCol = col;
    state.fromRow = row;
    state.toCol = prevCol;
    state.toRow = prevRow;
    return true;
  }

  /**
   * An entry whose prevCol is -1 has no previous square; undoMoves treats it as a captured piece
   * to put back.
   */
  public boolean isUnset() {
    return prevCol == -1;
  }
}
