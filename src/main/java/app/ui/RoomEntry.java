/*
 * Holds one listed room's connection and occupancy data, and builds its display label from a name
 * that is decoded once from nameBytes and cached.
 */
package app.ui;

public class RoomEntry {

    public String address = null;
    public int port = 0;
    public String hostName = null;
    public byte[] nameBytes = null;
    private String cachedName = null;
    public boolean full = false;
    public int playerCount = 0;
    public int roomId = 0;

    public RoomEntry() {
    }

    /**
     * get the room name, decoded lazily from nameBytes
     *
     * @return String decoded from nameBytes
     */
    public String getDecodedName() {
        // Decoded only on the first call; later changes to nameBytes do not refresh the cached
        // name.
        if (cachedName == null) {
            cachedName = AppUtil.decodeString(nameBytes);
        }
        return cachedName;
    }

    public String getDisplayName() {
        return (full ? "(满)" : "") + getDecodedName() + "(" + playerCount + "人" + ")";
    }
}
