package room;

/**
 * A table seating some players.
 */
public class SeatTable  {
	/**
	 * A table always has exactly two seats. Empty seats are null.
	 */
	PlayerRecord[] seats = new PlayerRecord[2]; 
	byte count = 0;
	boolean full = false;
	/** 2 while a game is played at the table. */
	byte state = 0;

	public void clear() {
		for (int i = 0; i < seats.length; i++) {
			seats[i] = null;
		}
		count = 0;
		full = false;
		state = 0;
	}
}
