/*
 * Holds one side of a two-player board game: sixteen pieces, the clock, move highlights, a
 * keyboard cursor and the score, and paints that side's panel. makeMove mirrors coordinates for
 * side 1, records history on the shared Board and moves the piece, while undoMove rolls that
 * history back. update runs the clock and the host's selection timer. Only the side-0 panel sends
 * moves, results and give-ups through the canvas's net handler. Each panel finds the other through
 * screen.sides, indexed by side.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.ui.AppUtil;
import room.PlayerRecord;

public class PlayerPanel {

	//player panel related
	public int skinIndex;
	public final int side;
	public final ChessCanvas screen;
	public int skin;
	
	public boolean active;
	
	public String name;
	private final Canvas canvas;
	public int score;
	private final Image[][] pieceImageSets;
	private final ChessPiece[] pieces;
	public boolean moved;

	/**
	 * timeBase and timeBaseTicks are the starting allowance that resetClock copies into timeLeft
	 * and timeLeftTicks; base minus left is the used time that sendMove reports.
	 */
	public int timeBase;
	public int timeBaseTicks;
	public int timeLeftTicks;
	/**
	 * drawClock shows this as minutes and seconds, and update counts it down and holds it at 0
	 * once it runs out.
	 */
	public int timeLeft;
	public boolean gameOver;
	private final int clockY;
	private final int iconY;
	private final int textY;
	public boolean atStart;

	private final Image[] pieceImages;
	private final Image flagImage;

	public PlayerRecord record;
	/**
	 * Set from the start record; an even value marks the player as remote.
	 */
	public boolean remote;

	private final Image highlightImage;
	
	//board related
	private Board board;
	
	public int fromCol;
	public int fromRow;
	public int toCol;
	public int toRow;
	public boolean fromHighlighted;
	public boolean toHighlighted;
	/**
	 * keyboard cursor column
	 */
	private int cursorCol;
	/**
	 * keyboard cursor row
	 */
	private int cursorRow;
	
	public boolean selecting;
	/**
	 * Host-only countdown from 30 that ends keyboard selection when it drops below zero; makeMove
	 * and initTurn reset it.
	 */
	public int moveTimer;
	/**
	 * Raised by every makeMove and lowered by undoMove, which refuses to act once it is 0.
	 */
	public int pendingUndos;
	/**
	 * set instead of sending a give-up message when a general is captured on the local turn
	 */
	public boolean giveUpSent = false;
	/**
	 * count stored by ackGiveUp and decremented when the result is sent
	 */
	private int pendingGiveUps;
	private final Image[] indicatorImages;

	private final int left;
	private final int top;
	private int clockOffset;
	
	public PlayerPanel(int side, Canvas canvas, Board board,int left, int top,Image[] indicatorImages, Image[] pieceImages,Image[][] pieceImageSets, Image flagImage, Image highlightImage) {
		cursorCol = 0;
		cursorRow = 0;
		timeBase = 0;
		timeBaseTicks = 0;
		score = 0;
		timeLeft = 58;
		timeLeftTicks = 0;
		moveTimer = 30;
		pieces = new ChessPiece[16];
		
		this.side = side;
		// Layout depends on the side: with top T, the host puts its clock at T+50, icon at T+21
		// and score at T+14; the guest puts its clock at T+15, icon at T+56 and score at T+93.
		clockOffset = (isHost()) ? 29 + 52 : 0;
		this.clockY = (isHost()) ? top+52 - 2 : top + 20 - 5;
		this.iconY =(isHost()) ? top + 21 : clockY+ 43 - 2;
		this.textY = (isHost()) ? iconY - 3 - 4 : iconY+40 - 8 + 5;
		
		this.canvas = canvas;
		this.board = board;
		this.left = left;
		this.top = top;
		this.indicatorImages = indicatorImages;
		this.pieceImages = pieceImages;
		
		this.pieceImageSets = pieceImageSets;
		this.flagImage = flagImage;
		this.highlightImage = highlightImage;
		screen = (ChessCanvas) canvas;
		for (int i = 0; i < 16; i++) {
			pieces[i] = new ChessPiece(this.canvas, board.gridX, board.gridY);
		}
		// reset also puts the cursor on row 5, overriding the 0 set above.
		reset();
	}
	public void resetClock() {
		timeLeft = timeBase;
		timeLeftTicks = timeBaseTicks;
	}
	public void repaintCenter() {
		canvas.repaint(left + 16, clockY + 16, 16, 16);
	}
	/**
	 * The last history entry decides the count handed to board.undoMoves: 1 if this side made it,
	 * 2 otherwise. With 2, nothing is undone unless both sides have a pendingUndos left.
	 */
	public void undoMove() {
		if (board.moveHistory.isEmpty()) {
			return;
		}
		
		PlayerPanel mover = ((Move) board.moveHistory.lastElement()).side;
		int moverIndex;
		if (mover == this) {
			moverIndex = 1;
		} else {
			moverIndex = 2;
			if (opponent().pendingUndos == 0 || pendingUndos == 0) {
				return; 
			}
			// The opponent's count drops here, and this side's count drops below after its own
			// zero check.
			opponent().pendingUndos--;
		}
		if (pendingUndos == 0) {
			return;
		}
		
		pendingUndos--;
		board.undoMoves(moverIndex);
	}

	/**
	 * Sets the flag of all own pieces to the inverse of the given value.
	 */
	public void setPiecesEnabled(boolean enabled) {
		for (int i = 0; i < 16; i++) {
			pieces[i].visible = !enabled;
		}
	}

	public void setSkin(int skin) {
		this.skin = skin;
		this.skinIndex = skin;
		switchColor();
	}
	/**
	 * Lays the pieces out again in the colour skinIndex now holds; skin, the seat sent to the
	 * server, stays.
	 */
	public void switchColor() {
		atStart = (skinIndex == 0);
		resetBoard();
	}
	/**
	 * Readies this side for the next game: the clock starts again from its base, the broken-off
	 * flag and the timeout are cleared, and enable sets the side's indicator.
	 */
	public void initTurn(boolean enable) {
		active = enable;
		gameOver = false;
		timedOut = false;
		moveTimer = 30;
		resetClock();
	}
	/**
	 * Ends this side's turn: the indicator goes off and keyboard selection stops.
	 */
	public void endTurn() {
		active = false;
		selecting = false;
	}
	public void drawPieces(Graphics g) {
		for (int i = 0; i < 16; i++) {
			pieces[i].draw(g);
		}
	}
	public void reset() {
		score = 0;
		clearSelection(false);
		gameOver = false;
		selecting = false;
		cursorCol = 0;
		cursorRow = 5;
	}
	public boolean isOwnPiece(ChessPiece p) {
		return p.side == side;
	}
	public void resetBoard() {
		clearSelection(false);
		pendingUndos = 0;
		setupPieces();
		for (int i = 0; i < 16; i++) {
			pieces[i].visible = true;
			pieces[i].side = side;
			// Each piece registers at the cell setupPieces gave it on the shared grid and takes
			// this panel's side, so isOwnPiece matches.
			board.grid[pieces[i].col][pieces[i].row] = pieces[i];
		}
	}
	public void makeMove(int fromC, int fromR, int toC, int toR) {
		moved = false;
		if (!screen.localTurn) {
			AppUtil.playAlertSound();
		}
		if (isHost()) {
			selecting = false;
			moveTimer = 30;
		}
		
		// Side 1 sees the 9x10 grid rotated, so column c becomes 8-c and row r becomes 9-r; for
		// example, (0,0) becomes (8,9).
		if (0 != side) {
			fromC = 8 - fromC;
			fromR = 9 - fromR;
			toC = 8 - toC;
			toR = 9 - toR;
		}
		
		//check giveup
		checkGiveUp(toC, toR);
		
		this.fromCol = fromC;
		this.fromRow = fromR;
		this.toCol = toC;
		this.toRow = toR;
		fromHighlighted = true;
		toHighlighted = true;
		pendingUndos++;
		// A capture is recorded first, under the opponent, with -1,-1 in place of a destination,
		// and this side's move follows it.
		if (board.grid[toC][toR] != null) {
			board.pushHistory(opponent(), board.grid[toC][toR], toC, toR,-1, -1);
		}
		board.pushHistory(this, board.grid[fromC][fromR], fromC, fromR, toC, toR);
		// Checked after the new move is in history, and reported only by the host of a network
		// game.
		if (isHost() && !screen.isLocalGame() && this.detectRepetition()) {
			this.screen.netHandler.sendMoveFinished(this.skin);
		}
		board.movePiece(fromC, fromR, toC, toR);
	}
	public PlayerPanel opponent() {
		return screen.sides[(side == 0) ? 1 : 0];
	}
	public void checkGiveUp(int toC, int toR) {
		
		if (this.side == 1) {
			return;
		}
		
		// Kind 5 is the piece setupRow places at column 4 of the back row; only a move onto it
		// goes further.
		if (board.grid[toC][toR] == null || board.grid[toC][toR].kind != 5) {
			return;
		}
		
		if (!screen.localTurn) {
			if (screen.netHandler.sendMoveFinished(this.screen.sides[1].skin)) {
				System.out.println("sendGiveUp error.....");
			}
		} else {
			this.giveUpSent = true;
		}
		
	}
	/**
	 * Checks whether the last moves repeat in groups of four and every
	 * second move among them was made with a general.
	 */
	private boolean detectRepetition() {
		int i = board.moveHistory.size() - 1;
		// At least 16 entries are needed, because i is the last index.
		if (i < 15) {
			return false;
		}
		// p takes 0, 4 and 8, so each of the last three blocks of four is compared with the block
		// before it; with i=15, entries 15..12 are checked against 11..8, 11..8 against 7..4, and
		// 7..4 against 3..0.
		for (int p = 0; p < 11; p += 4) {
			for (int q = 0; q < 4; q++) {
				if (!sameMove((Move) board.moveHistory.elementAt(i- p - q), (Move) board.moveHistory.elementAt(i - p - 4 - q))) {
					return false;
				}
			}
		}
		return checkOpponentMoves(i);
	}
	private boolean checkOpponentMoves(int i) {
		// j takes 1, 3, 5, 7 and 9, so the alternate entries i-1 to i-9 must all have moved a kind
		// 5 piece.
		for (int j = 1; j < 11; j += 2) {
			if (((Move) board.moveHistory.elementAt(i - j)).piece.kind != 5) {
				return false;
			}
		}
		return true;
	}
	private static boolean sameMove(Move a, Move b) {
		// Unset moves match nothing. Otherwise the same piece must go from the same cell to the
		// same cell.
		return ((a.isUnset() == false) && (b.isUnset() == false) 
				&& (a.piece == b.piece) 
				&& (a.col == b.col) 
				&& (a.row == b.row) 
				&& (a.prevCol == b.prevCol) 
				&& (a.prevRow == b.prevRow));
	}
	/**
	 * send give up acknowledge to channel server
	 * @param x count used when the result is sent
	 */
	public void ackGiveUp(int x) {
		
		if (this.side == 1) {
			return;
		}
		
		if (!this.screen.netHandler.sendClockSync(this.skin)) {
			System.out.println("user sendAckGiveUp OK");
		}
		
		// Kept for sendResult, which decrements it before comparing.
		this.pendingGiveUps = x;
	}
	/**
	 * Send result and player information to channel server
	 */
	public void sendResult() {
		
		if (this.side == 1) {
			return;
		}
		
		// pendingGiveUps is decremented first, then compared with this side's seat: a stored 2
		// with seat 1 becomes 1, which matches, so 0 and then 1 are sent; with no match, 1 and
		// then 0 are sent. The last two values are the seconds each side used.
		if (!this.screen.netHandler.sendPlayerInfo(name.getBytes(),
				this.screen.sides[1].name.getBytes(),			
				--this.pendingGiveUps == this.skin ? 0 : 1,
				this.pendingGiveUps == this.skin ? 1 : 0, 
				timeBase - timeLeft, timeBase - this.screen.sides[1].timeLeft)) {
			System.out.println("user sendResult OK");
		}
	}
	/**
	 * Sends a move together with the used times of both players.
	 */
	public void sendMove(int fc, int fr, int tc, int tr) {
		if (this.side == 1) {
			return;
		}
		
		// Skipped when there is no net handler; sends the seat plus one, then each side's used
		// seconds and ticks.
		if (this.screen.netHandler != null && !this.screen.netHandler.sendMove(  
				fc, fr, 
				tc, tr,
				this.skin + 1, 
				this.timeBase - this.timeLeft, this.timeBaseTicks - this.timeLeftTicks,
				this.timeBase - this.screen.sides[1].timeLeft, this.timeBaseTicks - this.screen.sides[1].timeLeftTicks)) {
			System.out.println("send sendMove error...............");
		}
		
	}

	public void clearSelection(boolean repaint) {
		fromHighlighted = false;
		toHighlighted = false;
		if (repaint) {

			// Repainting needs the old cells, so it must run before they are reset to -1.
			board.repaintCells(fromCol, fromRow, toCol, toRow);
		}
		this.fromCol = -1;
		this.fromRow = -1;
		this.toCol = -1;
		this.toRow = -1;
	}
	public void drawSelection(Graphics g) {

		drawHighlightPlain(g, fromCol, fromRow, fromHighlighted);
		drawHighlight(g, toCol, toRow, toHighlighted, moved);
	}
	private void drawHighlightPlain(Graphics g, int col, int row, boolean active) {
		drawHighlight(g, col, row, active, false);
	}
	private void drawHighlight(Graphics g, int col, int row, boolean active, boolean activeAlt) {
		int x = board.colToPixelX(col);
		int y = board.rowToPixelY(row);
		
		if (x < 0 || y < 0) {
			return;
		}
		if (active) {
			if (activeAlt) {
				g.drawImage(highlightImage, x, y, Graphics.LEFT | Graphics.TOP);
			} else {
				// Two nested rectangles, 20 and 18 pixels wide, draw a two-pixel frame.
				g.drawRect(x, y, 20, 20);
				g.drawRect(x + 1, y + 1, 18, 18);
			}
			return;
		}
	}
	public void refreshCursor() {
		board.repaintCells(cursorCol, cursorRow, cursorCol, cursorRow);
	}
	public void drawCursor(Graphics g) {
		drawHighlightPlain(g, cursorCol, cursorRow, selecting);
	}
	
	// handle key
	public void handleKey(int key) {
		int oldCursorCol = cursorCol;
		int oldCursorRow = cursorRow;
		boolean updateCursor = true;
		switch (canvas.getGameAction(key)) {

		case Canvas.UP:
			cursorRow--;
			// Any step that would leave columns 0 to 8 or rows 0 to 9 is undone, so the cursor
			// stops at the edge.
			if (cursorRow < 0) {
				cursorRow = oldCursorRow;
			}
			break;
		case Canvas.DOWN:
			cursorRow++;
			if (cursorRow > 9) {
				cursorRow = oldCursorRow;
			}
			break;
		case Canvas.LEFT:
			cursorCol--;
			if (cursorCol < 0) {
				cursorCol = oldCursorCol;
			}
			break;
		case Canvas.RIGHT:
			cursorCol++;
			if (cursorCol > 8) {
				cursorCol = oldCursorCol;
			}
			break;

		case Canvas.FIRE:
			if (selecting) {
				// FIRE acts as a tap 3 pixels inside the cursor cell, only while selecting, and
				// leaves the cursor where it is.
				screen.pointerPressed(board.colToPixelX(oldCursorCol) + 3, board.rowToPixelY(oldCursorRow) + 3);
			}
			updateCursor = false;
			break;

		default:
			break;
		}
		if (oldCursorCol != cursorCol || oldCursorRow != cursorRow) {

			if (updateCursor) {
				board.repaintCells(oldCursorCol, oldCursorRow, cursorCol, cursorRow);
			}
		}
	}

	// setup piece
	private void setupPieces() {
		int c = 0;
		// soldiers
		for (int i = 0; i < 5; i++) {
			pieces[i].setImage(pieceImageSets[skinIndex][6]);
			// Pieces 0 to 4 take image 6 and kind 7 on columns 0, 2, 4, 6 and 8, on row 3 for side
			// 1 and row 6 otherwise.
			pieces[i].setPosition(i*2, side == 1 ? 3 : 6);
			pieces[i].kind = 7;
		}
		c += 5;
		// Pieces 5 and 6 take image 2 and kind 6 on columns 1 and 7.
		setupPieceRow(2, 1, side == 1 ? 2 : 7, c, 6);
		c += 2;
		setupRow(side == 1 ? 0 : 9, c);
	}
	private void setupRow(int row, int c) {
		for (int i = 0; i < 4; i++) {
			// Pairs fill from the edges inward: pieces 7 and 8 (image 0, kind 1) go on columns 0
			// and 8; 9 and 10 (image 1, kind 2) on 1 and 7; 11 and 12 (image 5, kind 3) on 2 and
			// 6; 13 and 14 (image 4, kind 4) on 3 and 5.
			setupPieceRow((i == 2) ? 5 : (i == 3) ? 4 : i, i, row, c + i * 2, i + 1);
		}
		pieces[c + 8].setImage(pieceImageSets[skinIndex][3]);
		pieces[c + 8].setPosition(4, row);
		pieces[c + 8].kind = 5;
	}
	private void setupPieceRow(int imageSet, int col, int row, int c, int kind) {
		for (int i = 0; i < 2; i++) {

			pieces[c + i].setImage(pieceImageSets[skinIndex][imageSet]);
			pieces[c + i].setPosition(i == 0 ? col : 8 - col, row);
			pieces[c + i].kind = kind;
		}
	}
	public boolean handlePointer(int x, int y) {
		// A tap strictly inside the 32-pixel square at the clock opens this player's info.
		if (x > left && x < left + 32 && y > clockY && y < clockY + 32) {

			AppUtil.showUserInfoOnly(record, screen.isLocalGame() ? false : isHost());
			return true;
		}
		return false;
	}
	public boolean isHost() {
		return side == 0;
	}
	public void draw(Graphics g) {
		
		drawClock(g);

		// Indicator image 0 marks the active side; image 1 marks the other.
		g.drawImage(indicatorImages[active ? 0 : 1], left + 2, clockY, Graphics.LEFT | Graphics.TOP);

		if (gameOver) {
			g.drawImage(flagImage, left + 16, clockY + 16,
					Graphics.LEFT | Graphics.TOP);
		}
		g.drawImage(pieceImages[skinIndex], left + 5 + 2, iconY,
				Graphics.LEFT | Graphics.TOP);

		g.drawString(Integer.toString(score), left + 5 + 2 + 10 - 2 + 3, textY,
				Graphics.BASELINE | Graphics.HCENTER);
	}
	public void setTime(int time) {
		timeBase = time;
		timeLeft = time;
	}
	
	public boolean timedOut;
	public void update(final long elapsed) {
		if (gameOver) {
			return;
		}
		// When the host's selection lapses, the cursor cell is repainted so its frame disappears.
		if (isHost() && selecting) {
			moveTimer -= elapsed;
			if (moveTimer < 0) {
				moveTimer = 30;
				selecting = false;
				refreshCursor();
			}
		}
		timeLeft -= (int) elapsed;
		if (timeLeft <= 0) {
			
			// report the timeout only once
			if (this.timedOut == false && !this.screen.isLocalGame() && this.isHost()) {
				this.timedOut = true;
				this.screen.netHandler.sendMoveFinished(this.skin);
			}
			timeLeft = 0;
		}
		repaintTimer();
	}
	private void repaintTimer() {
		canvas.repaint(left, top+clockOffset, 36, 18);
	}
	public void showStart() {
		if (side == 0) {
			board.repaintCells(0, 5, 8, 9);
		} else {
			board.repaintCells(0, 0, 8, 4);
		}
	}
	private void drawClock(Graphics g) {
		// Hours are dropped: 3725 % 3600 = 125, which gives min 2 and sec 5, shown as "02:05".
		int min = (timeLeft % 3600) / 60;
		clockChars[0] = (char) ('0' + (min / 10));
		clockChars[1] = (char) ('0' + (min % 10));
		int sec = (timeLeft % 3600) % 60;
		clockChars[3] = (char) ('0' + (sec / 10));
		clockChars[4] = (char) ('0' + (sec % 10));
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		g.setColor(0x000000);
		g.drawChars(clockChars, 0, 2, left, top+clockOffset, Graphics.LEFT | Graphics.TOP);
		g.drawChar(clockChars[2], left + 15 + 2, top+clockOffset - 1, Graphics.LEFT| Graphics.TOP);
		g.drawChars(clockChars, 3, 2, left + 18 + 3, top+clockOffset, Graphics.LEFT| Graphics.TOP);
	}

	/**
	 * drawClock rewrites indexes 0, 1, 3 and 4 on each call; index 2 keeps the colon.
	 */
	private char[] clockChars = { '0', '0', ':', '0', '0' };
}
