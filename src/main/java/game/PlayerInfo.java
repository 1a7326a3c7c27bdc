package game;

import room.PlayerRecord;

/**
 * Text fields are derived values; call refreshScoreText or refreshMoveText after changing score or
 * moveCount.
 */
public class PlayerInfo {
	public byte[] initialBoard;
	public byte[] currentBoard;
	
	public int score;
	public int mode;
	public int moveCount;
	public String nickname;
	public String phone;
	public String dreamPassword;
	public String sessionId;
	/**
	 * 用户状态
	 */
	public byte status;
	public int result;
	public String scoreText;
	public String moveCountText;
	public PlayerRecord room;
	public PlayerInfo() {
		this.initialBoard = new byte[20];
		this.currentBoard = new byte[20];
		mode = 1;
		score = 0;
		refreshScoreText();
		moveCount = 0;
		refreshMoveText();
	}
	public void refreshScoreText() {
		this.scoreText = Integer.toString(score);
	}
	public void refreshMoveText() {
		String move = Integer.toString(moveCount);
		StringBuffer sb = new StringBuffer();
		sb.append("(").append(move).append(")");
		// For example, moveCount 12 gives "(12)".
		this.moveCountText = sb.toString();
	}
}
