package room;

import app.ui.AppUtil;

public class PlayerRecord {
	public byte[] userNameBytes = null;

	public byte[] passwordBytes = null;

	private String userNameCache = null;

	private String passwordCache = null;

	public int score = 0;

	public int points = 0;

	public int level = 0;

	public int wins = 0;

	public int losses = 0;

	public int draws = 0;

	public int coins = 0;

	public int gold = 0;

	short serverId = 0;

	String title = "";

	public byte status = 0;

	public byte role = 0;

	int codePage = 936;

	byte readyState = 0;

	public short tableIndex = -1;

	public byte seatIndex = -1;

	boolean inGame = false;

	boolean ready = false;

	byte flags = 0;

	public boolean admin = false;

	// The fields below are filled by RoomController.readField from the room's user records.
	/** 16 bytes, zero when the server sends none. */
	public byte[] sessionKey = AppUtil.newZeroBytes(16);

	/** Index of the level title in AppUtil's string table. */
	public int levelIndex = 0;

	public int rank = 0;

	public short extraFlags = 0;

	/** An even value shows the boy picture, an odd one the girl picture. */
	public byte gender = 0;

	/** The client type: 11 is a phone. */
	public byte clientType = 0;

	public int money = 0;

	public byte seatState = 0;

	/** Set when the user has pressed start at the table. */
	public boolean joined = false;

	public short latency = 0;

	public String nickName = "";

	/** The disconnect rate in hundredths of a percent. */
	public short rating = 0;

	/** True for the record of this client's own user. */
	public boolean isSelf = false;

	public PlayerRecord() {
		// Both fixed 20-byte buffers start zero-filled.
		userNameBytes = AppUtil.newZeroBytes(20);
		passwordBytes = AppUtil.newZeroBytes(20);
	}

	public String getUserName() {
		// Decoded once and cached. Later changes to userNameBytes are not reflected.
		if (userNameCache == null) {
			userNameCache = AppUtil.decodeString(userNameBytes);
		}
		return userNameCache;
	}

	public String getPassword() {
		if (passwordCache == null) {
			passwordCache = AppUtil.decodeString(passwordBytes);
		}
		return passwordCache;
	}

	public int totalGames() {
		return wins + losses + draws;
	}

	public int winRate() {
		int total = totalGames();
		// No games played reports 100 rather than dividing by zero.
		if (total == 0)
			return 100;
		// Integer division truncates, for example 2 wins out of 3 games gives 66.
		return (wins * 100) / total;
	}

	/**
	 * Clears seating and readiness only. Statistics and identity are kept.
	 */
	public void reset() {
		tableIndex = -1;
		seatIndex = -1;
		readyState = 0;
		ready = false;
	}
}
