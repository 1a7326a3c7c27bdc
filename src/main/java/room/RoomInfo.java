/*
 * Plain holder for one room's data; describe builds a display label from the full flag, the name
 * and the player count.
 */
package room;

/**
 * 房间的基本信息
 */
public class RoomInfo {
    String name = null;
    byte[] nameBytes = null;
    boolean locked = false;
    short maxPlayers = 0;
    short playerCount = 0; // 当前玩家数
    boolean full = false; // 人是否满了
    short state = 0; // 房间的状态

    String owner = null;
    int userCount = 0;
    int tableCount = 0;
    byte[] extraData = null;

    short level = 0;

    byte[] payload = null;

    public RoomInfo() {
        // The name byte buffer is allocated with a fixed 40 bytes.
        nameBytes = new byte[40];
    }

    public String describe() {
        // Example: a full room named A with 8 players gives "(满)A(8人)".
        return (full ? "(满)" : "") + name + "(" + playerCount + "人" +
               ")";
    }
}
