package pub;

/**
 * Plain data holder; byte array fields start as zero-filled buffers.
 */
public class ServerEntry {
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
}
