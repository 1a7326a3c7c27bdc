package app.ui;

/**
 * Plain data holder; byte array fields start as zero-filled buffers. RoomController.launchGame
 * fills it when a table starts, and the game (GameClient.enterGame, ChessCanvas, GameController)
 * and its chat (ChatSession) read it.
 */
public class GameData {
    public int id;
    /** 20 bytes */
    public byte[] token = AppUtil.newZeroBytes(20);
    /** 40 bytes */
    public byte[] name = AppUtil.newZeroBytes(40);
    /** 40 bytes */
    public byte[] address = AppUtil.newZeroBytes(40);
    public short port;
    /** 40 bytes */
    public byte[] host = AppUtil.newZeroBytes(40);
    public RoomEntry room;
    /** 40 bytes */
    public byte[] notice = AppUtil.newZeroBytes(40);
    public short flags;
    /** 16 bytes */
    public byte[] key = AppUtil.newZeroBytes(16);
    public int level;
    public int score;
    public int count;
    /** 16 bytes */
    public byte[] salt = AppUtil.newZeroBytes(16);
    public boolean active;
    public boolean paused;

    /** The own seat, plus 4 for a watcher; GameController lowers it by 2 for the watcher's view. */
    public int seatIndex;
    public short tableIndex;
    /** The launch state: 1 when the game restarts after a drop. */
    public int status;
    public byte[] userId = AppUtil.newZeroBytes(20);
    /** 16 bytes: the user's session key from the room, empty when the server gives none. */
    public byte[] sessionKey = AppUtil.newZeroBytes(16);
    public byte[] passwordBytes = AppUtil.newZeroBytes(16);
    public byte[] roomBuffer = AppUtil.newZeroBytes(40);
    /** The 40 bytes after the table index in the launch packet. */
    public byte[] roomHeader = AppUtil.newZeroBytes(40);
    public byte[] nickBytes = AppUtil.newZeroBytes(40);
    public byte[] roomExtra = AppUtil.newZeroBytes(40);
    public RoomEntry server;
    public int money;
    public boolean extendedProtocol;
    public boolean viewOnly;
    public boolean chatEnabled;
    public boolean chatActive;
}
