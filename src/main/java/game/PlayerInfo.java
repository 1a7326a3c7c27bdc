/*
 * Holds one player's identity, status and game numbers. The constructor sets mode 1 with zero
 * score and moves. scoreText and moveCountText are cached strings that go stale until
 * refreshScoreText or refreshMoveText runs; moveCount 12, for example, gives "(12)".
 */
package game;

import room.PlayerRecord;

public class PlayerInfo {
	public byte[] userId;
	public byte[] nickBytes;
	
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
	public PlayerRecord record;
	public PlayerInfo() {
		this.userId = new byte[20];
		this.nickBytes = new byte[20];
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
		this.moveCountText = sb.toString();
	}
}
