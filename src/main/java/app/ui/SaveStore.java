/*
 * Keeps the user's settings, login details and server and room names in a 16-record RMS store, one
 * record per field, mirrored in fields of this class. openStore must run first: on an empty store
 * it creates every record with a default, otherwise it reads them all and keeps a second copy of
 * each value. save and saveRecord compare each field with that copy and write only the records
 * that differ; save then closes the store, so later writes return at once or fail quietly until
 * openStore runs again. tryCount and dialogShown have no copy; their setters write records 15 and
 * 16 directly.
 */
package app.ui;

import javax.microedition.rms.RecordStore;

/**
 * Persistent storage for user data using RMS (RecordStore).
 */
public class SaveStore {

    /**
     * Null while no store is open: openStore sets it and save clears it after closing, and
     * openStore, save and saveRecord test it before touching records.
     */
    private RecordStore store = null;

    // Record store name
    private static final String storeName = new String("glsave");

    // Record 1
    public static boolean soundEnabled = false;

    // Record 2: when false, records 3 and 4 are cleared on save
    public boolean savePassword = true;

    // Record 3
    private byte[] userNameData = null;

    // Record 4
    private byte[] passwordData = null;

    // Records 5, 6 and 7
    public byte[] loginServerName = null;
    public byte[] gameServerName = null;
    public byte[] roomName = null;

    // Records 8 to 12
    public boolean autoStart = true;
    public boolean optionB = false;
    public boolean chatEnabled = true;
    public int sessionToken = 0;
    public int loginServerCount = 0;
    // Record 13
    public byte[] loginServerList = null;
    // Record 14
    public boolean flagC = true;

    // Record 15
    public int tryCount = 0;

    // Record 16
    public boolean dialogShown = false;

    // Values as last read from or written to the store, used to detect changes
    private boolean savedSoundEnabled = false;
    private boolean savedSavePassword = true;
    private byte[] savedUserNameData = null;
    private byte[] savedPasswordData = null;
    private byte[] savedLoginServerName = null;
    private byte[] savedGameServerName = null;
    private byte[] savedRoomName = null;
    /**
     * savedAutoStart starts false, while record 8 is created as 0 and autoStart starts true, so on
     * a new store the first save finds a change and writes record 8 as 1.
     */
    private boolean savedAutoStart = false;
    private boolean savedOptionB = false;
    private boolean savedChatEnabled = true;
    private int savedSessionToken = 0;
    private int savedLoginServerCount = 0;
    private byte[] savedLoginServerList = null;
    private boolean savedFlagC = true;

    // Timing info for save
    public long saveStartTime;
    public long saveEndTime;
    /**
     * Set only when a save runs to its end without an exception: the milliseconds from
     * saveStartTime to saveEndTime.
     */
    public long saveDuration;

    // Cached strings (converted from byte arrays)
    private String cachedUserName = null;
    /**
     * Each cached string is decoded on the first get and dropped by the matching setter, so a
     * changed byte array is decoded again on the next get.
     */
    private String cachedPassword = null;

    /**
     * Check if the RecordStore exists.
     */
    public static boolean storeExists() {
        try {
            // Opening with create set to false throws when no store of that name exists; the store
            // is closed again at once, so the check leaves nothing open.
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Open the record store. Creates all 16 records if the store is empty.
     * @return true if successful
     */
    public boolean openStore() {
        // A second call while the store is open rereads nothing, so fields changed since the first
        // call keep their unsaved values.
        if (store != null) {
            return true;
        }

        // Starts true, so an exception in openRecordStore itself, before the record count is
        // known, shows the creation message.
        boolean isFirstTime = true;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // In a newly created store RMS assigns record IDs from 1 upward in the order records
            // are added, so the sixteen addRecord calls below make IDs 1 to 16, the numbers every
            // getRecord and setRecord here uses.
            isFirstTime = (store.getNumRecords() == 0);

            if (isFirstTime) {
                // Create all records with default values
                byte[] buffer = new byte[4];
                byte[] empty = new byte[1];

                buffer[0] = 0; buffer[1] = 0; buffer[2] = 0; buffer[3] = 0;
                buffer[0] = 0;
                store.addRecord(buffer, 0, 1); // 1: soundEnabled
                buffer[0] = 1;
                store.addRecord(buffer, 0, 1); // 2: savePassword
                buffer[0] = 0;
                store.addRecord(buffer, 0, 1); // 3: userNameData
                store.addRecord(buffer, 0, 1); // 4: passwordData
                store.addRecord(buffer, 0, 1); // 5: loginServerName
                store.addRecord(buffer, 0, 1); // 6: gameServerName
                store.addRecord(buffer, 0, 1); // 7: roomName
                store.addRecord(buffer, 0, 1); // 8: autoStart
                store.addRecord(buffer, 0, 1); // 9: optionB
                buffer[0] = 1;
                store.addRecord(buffer, 0, 1); // 10: chatEnabled
                buffer[0] = 0;
                // Records 11, 12 and 15 are four bytes long, the size readInt and writeInt use;
                // all other records start as one byte.
                store.addRecord(buffer, 0, 4); // 11: sessionToken
                store.addRecord(buffer, 0, 4); // 12: loginServerCount
                store.addRecord(buffer, 0, 1); // 13: loginServerList
                buffer[0] = 1;
                store.addRecord(buffer, 0, 1); // 14: flagC
                buffer[0] = 0;
                store.addRecord(buffer, 0, 4); // 15: tryCount
                store.addRecord(buffer, 0, 1); // 16: dialogShown

                // Byte array records start as a single zero byte
                empty[0] = 0;
                // One single-byte array serves as both the current and the saved value of all six
                // byte-array fields; setUserNameData and setPasswordData replace the array instead
                // of writing into it, so the saved copies keep the zero byte.
                savedUserNameData = empty;
                userNameData = empty;
                savedPasswordData = empty;
                passwordData = empty;
                savedLoginServerName = empty;
                loginServerName = empty;
                savedGameServerName = empty;
                gameServerName = empty;
                savedRoomName = empty;
                roomName = empty;
                savedLoginServerList = empty;
                loginServerList = empty;

            } else {
                // Read all records
                byte[] buffer = new byte[4];

                // The chained assignment gives a field and its saved copy the same value, so save
                // sees no change until the field is set to something else. soundEnabled is static,
                // so this read sets it for every instance.
                soundEnabled = savedSoundEnabled = readFlag(1, buffer);
                savePassword = savedSavePassword = readFlag(2, buffer);

                userNameData = store.getRecord(3);
                // The saved copy is a separate array, so writing into the field's array later
                // still shows up as a change in save.
                savedUserNameData = copyBytes(userNameData);

                passwordData = store.getRecord(4);
                savedPasswordData = copyBytes(passwordData);

                loginServerName = store.getRecord(5);
                savedLoginServerName = copyBytes(loginServerName);

                gameServerName = store.getRecord(6);
                savedGameServerName = copyBytes(gameServerName);

                roomName = store.getRecord(7);
                savedRoomName = copyBytes(roomName);

                autoStart = savedAutoStart = readFlag(8, buffer);
                optionB = savedOptionB = readFlag(9, buffer);
                chatEnabled = savedChatEnabled = readFlag(10, buffer);
                sessionToken = savedSessionToken = readInt(11, buffer);
                loginServerCount = savedLoginServerCount = readInt(12, buffer);

                loginServerList = store.getRecord(13);
                savedLoginServerList = copyBytes(loginServerList);

                flagC = savedFlagC = readFlag(14, buffer);
                // These two are read but never compared or written by save; setTryCount and
                // setDialogShown write their records directly.
                tryCount = readInt(15, buffer);
                dialogShown = readFlag(16, buffer);
                System.out.println("Try count:"+tryCount);
            }

        } catch (Exception e) {
            // An exception before the record count is known gives the message about opening the
            // store, one while reading existing records the message about reading it; either way
            // openStore returns false.
            if (isFirstTime) {
                AppUtil.showDialog(null, "打开记录文件失败，没有记录文件我们的程序也能正常运行，只是不能保存信息，为了更好的使用请保证你的手机有至少2k的剩余存储空间。");
            } else {
                AppUtil.showDialog(null, "读取记录文件失败，程序能正常运行，只是您保存的信息(如:用户名密码)不能用了。");
            }
            return false;
        }
        return true;
    }

    // --- Read/Write primitive helpers ---

    private boolean readFlag(int index, byte[] buffer) {
        try {
            // Copies the record into the caller's four-byte buffer; only the first byte decides
            // the flag, and any read failure gives false.
            store.getRecord(index, buffer, 0);
        } catch (Exception e) {
            return false;
        }
        return buffer[0] != 0;
    }

    // Little-endian 32-bit integer
    private int readInt(int index, byte[] buffer) {
        try {
            store.getRecord(index, buffer, 0);
        } catch (Exception e) {
            return 0;
        }
        // Byte 0 is the lowest: bytes 0x2C, 0x01, 0x00, 0x00 give 0x012C, which is 300; a failed
        // read gives 0.
        return  (buffer[0] & 0xff)
              | (buffer[1] & 0xff) << 8
              | (buffer[2] & 0xff) << 16
              | (buffer[3] & 0xff) << 24;
    }

    private byte[] copyBytes(byte[] source) {
        byte[] copy = new byte[source.length];
        System.arraycopy(source, 0, copy, 0, source.length);
        return copy;
    }

    /**
     * Writes the flag as a single byte, 1 or 0; any exception, including the one from having no
     * open store, is swallowed.
     */
    private void writeFlag(int index, boolean value) {
        try {
            byte[] buf = new byte[1];
            buf[0] = value ? (byte) 1 : (byte) 0;
            store.setRecord(index, buf, 0, 1);
        } catch (Exception e) {
        }
    }

    private void writeInt(int index, int value) {
        byte[] buf = new byte[4];
        // The lowest byte goes first, the order readInt expects: 300 is stored as 0x2C, 0x01,
        // 0x00, 0x00.
        buf[3] = (byte) (0xff & (value >> 24));
        buf[2] = (byte) (0xff & (value >> 16));
        buf[1] = (byte) (0xff & (value >> 8));
        buf[0] = (byte) (0xff & value);
        try {
            store.setRecord(index, buf, 0, 4);
        } catch (Exception e) {
        }
    }

    /**
     * Save all changed fields back to the record store and close it.
     */
    public void save() {
        // With no open store there is nothing to write and nothing to close.
        if (store == null) return;

        try {
            saveStartTime = System.currentTimeMillis();

            // Save each field only if changed
            if (soundEnabled != savedSoundEnabled) {
                writeFlag(1, soundEnabled);
            }

            // Records 2 to 4 go through saveUserData, which catches its own exceptions, so a
            // failure there does not stop the records after it.
            saveUserData();

            // The saved copies are not updated after writing; the store is closed below, and
            // openStore rereads every record.
            if (!AppUtil.bytesEqual(loginServerName, savedLoginServerName))
                store.setRecord(5, loginServerName, 0, loginServerName.length);

            if (!AppUtil.bytesEqual(gameServerName, savedGameServerName))
                store.setRecord(6, gameServerName, 0, gameServerName.length);

            if (!AppUtil.bytesEqual(roomName, savedRoomName))
                store.setRecord(7, roomName, 0, roomName.length);

            if (autoStart != savedAutoStart)
                writeFlag(8, autoStart);

            if (optionB != savedOptionB)
                writeFlag(9, optionB);

            if (chatEnabled != savedChatEnabled)
                writeFlag(10, chatEnabled);

            if (sessionToken != savedSessionToken)
                writeInt(11, sessionToken);

            if (loginServerCount != savedLoginServerCount)
                writeInt(12, loginServerCount);

            if (!AppUtil.bytesEqual(loginServerList, savedLoginServerList))
                store.setRecord(13, loginServerList, 0, loginServerList.length);

            if (flagC != savedFlagC)
                writeFlag(14, flagC);

            // Clearing the field makes a later save or saveRecord return at once until openStore
            // runs again.
            store.closeRecordStore();
            store = null;

            saveEndTime = System.currentTimeMillis();
            saveDuration = saveEndTime - saveStartTime;

        } catch (Exception e) {
            // An exception from setRecord or closeRecordStore skips the remaining steps, including
            // the close, so store stays set and the timing fields keep their old values.
            AppUtil.showDialog(null, "写记录文件失败，程序能正常运行，只是不能保存您的常用信息。");
        }
    }

    public String getUserName() {
        // Decodes the stored bytes once and caches the result; with no data the empty string is
        // cached.
        if (cachedUserName == null) {
            if (userNameData != null) {
                cachedUserName = AppUtil.decodeString(userNameData);
            } else {
                cachedUserName = "";
            }
        }
        return cachedUserName;
    }

    public String getPassword() {
        if (cachedPassword == null) {
            if (passwordData != null) {
                cachedPassword = AppUtil.decodeString(passwordData);
            } else {
                cachedPassword = "";
            }
        }
        return cachedPassword;
    }

    public void setUserNameData(byte[] name) {
        // An equal value keeps both the array and the cached string. Otherwise the input is
        // copied, so later changes to the caller's array do not reach the stored data, and the
        // cache is dropped.
        if (userNameData != null && AppUtil.bytesEqual(userNameData, name)) {
            return;
        }
        userNameData = new byte[name.length];
        System.arraycopy(name, 0, userNameData, 0, name.length);
        cachedUserName = null;
    }

    public void setPasswordData(byte[] password) {
        if (passwordData != null && AppUtil.bytesEqual(passwordData, password)) {
            return;
        }
        passwordData = new byte[password.length];
        System.arraycopy(password, 0, passwordData, 0, password.length);
        cachedPassword = null;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getUserNameData() {
        return userNameData;
    }

    public byte[] getPasswordData() {
        return passwordData;
    }

    /**
     * Writes record 15 at once but leaves the tryCount field unchanged; with no open store the
     * exception is caught and nothing is written.
     */
    public void setTryCount(int count) {
        writeInt(15, count);
    }

    public void setDialogShown(boolean shown) {
        writeFlag(16, shown);
    }

    // 1, 2 and 3 select records 5, 6 and 7
    public void saveRecord(int index) {
        // Writes one byte-array record without closing the store; any index other than 1, 2 or 3
        // does nothing.
        if (null == store) return;
        try {
            switch (index) {
                case 1:
                    if (!AppUtil.bytesEqual(loginServerName, savedLoginServerName))
                        store.setRecord(5, loginServerName, 0, loginServerName.length);
                    break;
                case 2:
                    if (!AppUtil.bytesEqual(gameServerName, savedGameServerName))
                        store.setRecord(6, gameServerName, 0, gameServerName.length);
                    break;
                case 3:
                    if (!AppUtil.bytesEqual(roomName, savedRoomName))
                        store.setRecord(7, roomName, 0, roomName.length);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * save calls this with the store open; called with no open store, the exception is caught and
     * nothing is written.
     */
    public void saveUserData() {
        try {
            // Records 2 to 4 are left untouched while AppUtil.ready is true.
            if (!AppUtil.ready) {
                if (savePassword != savedSavePassword) {
                    writeFlag(2, savePassword);
                }

                // Only records that differ from their saved copies are written.
                if (savePassword) {
                    if (!AppUtil.bytesEqual(userNameData, savedUserNameData))
                        store.setRecord(3, userNameData, 0, userNameData.length);
                    if (!AppUtil.bytesEqual(passwordData, savedPasswordData))
                        store.setRecord(4, passwordData, 0, passwordData.length);
                } else {
                    // The name and password records go back to a single zero byte, the content a
                    // new store starts with, only on the save where savePassword has just changed
                    // to false; later saves with it still false write nothing.
                    if (savePassword != savedSavePassword) {
                        byte[] empty = new byte[1];
                        empty[0] = 0;
                        store.setRecord(3, empty, 0, 1);
                        store.setRecord(4, empty, 0, 1);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
