/*
 * Takes a lobby client from choosing a game server through to starting a table game. It connects
 * and logs in, reads the server's room list and enters a room, then mirrors that room's users and
 * two-seat tables from server packets while sending seat, ready, start and heartbeat packets. Long
 * steps are started as a CallbackThread given this controller and a code, and those codes are the
 * cases of onValue; prompt answers come through onChange and form commands through commandAction.
 * Incoming packets reach onPacket, which dispatches by type to handlers that update the shared
 * tables, usersByKey, myPlayer and pendingPlayer, then repaint TableCanvas. joinStage records
 * which entry step failed, so the retry forms and onValue choose matching actions.
 */
package room;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.GameClient;
import app.ui.GameData;
import app.ui.GameListener;
import app.ui.IntListener;
import app.ui.LayoutUtil;
import app.ui.PacketBuffer;
import app.ui.PairListener;
import app.ui.RoomEntry;
import game.ChessCanvas;
import jaldaRo.ProgressCanvas;

/**
 * The class registers itself as the listener of every GameClient it creates. Besides the packet,
 * disconnect and message callbacks, it receives CallbackThread codes through onValue, prompt
 * answers through onChange and form commands through commandAction.
 */
public class RoomController
        implements
        GameListener,
        CommandListener,
        IntListener,
        PairListener {

    /**
     * Supplies the display, the server list, the current gameServer and the login form. Screen
     * changes in this class go through its display.
     */
    private GLWorld world;
    /**
     * The link to the server the user is in. joinServer creates it when it is null, and each
     * failure path here closes it and sets it to null, so the next attempt builds a fresh client.
     */
    private GameClient connection;
    /**
     * The second link, used only by reenterServer. handleRoomEntry moves it into connection once
     * the new room accepts the user, so the old server stays in use until that point.
     */
    private GameClient altConnection;
    private RoomInfo[] rooms;//已经进入的服务器中的房间列表
    private RoomInfo[] otherRooms;//未进入的另一个服务器中的房间列表
    protected RoomInfo currentRoom;//当前已经进入的房间
    private RoomInfo pendingRoom;
    /**
     * The number and type codes of the fields in each user record of this room, as read from the
     * room entry reply. readUser reads the fields in this order, and readUserFields looks types up
     * in fieldTypes by index.
     */
    private byte fieldCount;
    private byte[] fieldTypes;
    /**
     * The users of the current room, keyed by AppUtil.hashString of their name bytes. A later user
     * with the same hash replaces the earlier entry in the Hashtable, and findUser scans all
     * entries when a hit's name differs.
     */
    private Hashtable usersByKey;
    protected PlayerRecord myPlayer;
    /**
     * A placeholder record that takeSeat puts into a seat while a seat request is waiting. Role 66
     * marks it as a placeholder, and tableIndex -1 means no request is waiting.
     */
    protected PlayerRecord pendingPlayer;
    /**
     * The tables of the current room, cleared or rebuilt on each room entry. Loops in this class
     * visit seats 0 and 1, and seats hold the same PlayerRecord objects that usersByKey holds.
     */
    protected SeatTable[] tables;
    /**
     * Set by onTimeSync from offset 8 of each ping packet. Its starting value is 1.
     */
    private short roomState;
    private TableCanvas roomScreen;
    private ChessCanvas gameScreen;
    /**
     * One object reused for every launch. launchGame fills it, and onValue case 1 passes it to the
     * game screen.
     */
    private GameData gameStartInfo;
    /**
     * Set by takeSeat and sendReady. It is cleared by the handlers that confirm or refuse those
     * requests, by onKickedFromSeat and onStandRequested, and before a reconnect.
     */
    public boolean actionPending;

    private Command enterCommand;
    private Command backCommand;
    private Command cancelCommand;
    private Command okCommand;
    private Command exitCommand;

    /**
     * A 20-byte scratch buffer for user names read from packets. Every handler reads into it
     * before calling findUser, so its content holds only until the next packet.
     */
    private byte[] userIdBuffer;
    private String pendingText;
    /**
     * A 40-byte buffer that handleRoomEntry fills with the room name from the entry reply.
     */
    private byte[] nameBuffer;

    /**
     * Each of these packets is built once on first use. Later sends rewrite only the fields that
     * change.
     */
    private PacketBuffer heartbeatPacket;
    private PacketBuffer seatMovePacket;
    private PacketBuffer readyPacket;
    private PacketBuffer startGamePacket;
    private long lastHeartbeatTime;
    /**
     * True from the moment the game screen is started until resumeScreen runs. While it is set, a
     * dropped lobby link clears the local seat instead of showing the disconnect form.
     */
    private boolean gameStarting;
    private String smsText;
    private String smsPort;
    /**
     * The outcome of the last login, as connectServer reads it. It is 0 after a failed open, a
     * full server or a refusal with no retry; -1 when handleLoginReply reports a busy or full
     * server worth trying elsewhere; and 1 after a name or password refusal that has already been
     * alerted.
     */
    private int errorCode;
    /**
     * The busy or full text from handleLoginReply. enterServerAndRoom puts it first in the
     * manual-choice prompt.
     */
    private String errorMessage;
    /**
     * The login menu form. An alert for a name or password refusal returns to this form.
     */
    private Displayable currentScreen;
    public int serverVersion;

    //变量joinStage 的取值
    /**已经进入过房间*/
    private final static int STAGE_ROOM = 0;
    /**未进入过服务器*/
    private final static int STAGE_SERVER = 1;
    /**未进入过房间*/
    private final static int STAGE_ROOM_ALT = 2;
    /**
     * Holds STAGE_SERVER after connectServer gave up and STAGE_ROOM_ALT after connectRoom gave up.
     * In those stages the switch forms offer 退出 instead of 返回, and onValue chooses a full
     * reconnect instead of a switch.
     */
    private int joinStage;

    /**
     * The text of the last login refusal. enterServerAndRoom puts it before the fixed request to
     * choose a server.
     */
    private String serverErrorText;

    private Form settingsForm;
    private ChoiceGroup settingsChoices;
    private Form switchRoomForm;
    private ChoiceGroup roomChoices;
    /**
     * The index of currentRoom in roomChoices. The selection is set back to this index when a room
     * switch fails.
     */
    private int currentRoomIndex;
    private Form switchServerForm;
    private ChoiceGroup serverChoices;
    /**
     * The server chosen in switchServer. reenterServer enters it, and joinRoom adds the room count
     * change to it when the second link is used.
     */
    private RoomEntry targetServer;

    private final int ROLE_NONE = 0;
    private final int ROLE_PLAYER = 1;
    private final int ROLE_WATCHER = 2;
    private final int ROLE_SEATED = 3;
    private final int ROLE_HOST = 4;
    private final int ROLE_KICKED = 5;

    /**
     * The high bit that marks a reply: a reply to command c arrives as type FLAG_REPLY | c. This
     * is why the cases in onPacket are negative, e.g. 0x80000000 | 261 = -2147483387.
     */
    private final int FLAG_REPLY = 0x80000000;
    private final int FLAG_NONE = 0;

    /**
     * CMD_ROOM_INFO and CMD_LOGIN are both 256, so the login reply is awaited as FLAG_REPLY |
     * CMD_ROOM_INFO. In every packet built here, the int at offset 4 is the packet size minus its
     * 8-byte header; for example, the 12-byte ready packet carries 4.
     */
    private final int CMD_ROOM_INFO = 256;
    private final int CMD_ENTER_ROOM = 270;
    private final int CMD_LOGIN = 256;
    private final int CMD_SEAT_INFO = 258;
    private final int CMD_SEND_DATA = 260;
    private final int CMD_RECEIVE_DATA = 261;
    private final int CMD_ROOM_STATUS = 262;
    private final int CMD_SEAT_MOVE = 263;
    private final int CMD_START_GAME = 264;
    private final int CMD_SYNC_TIME = 271;
    private final int CMD_SEAT_ACK = 265;
    private final int CMD_PING = 272;
    private final int CMD_LIST_SEATS = 273;
    private final int CMD_ROOM_USERS = 274;
    private final int CMD_GAME_STATUS = 275;
    private final int CMD_USER_LIST = 288;
    private final int CMD_ACCEPT = 267;
    private final int CMD_READY = 268;

    /**
     * Creates a new instance of RoomController
     */
    public RoomController(final GLWorld world) {
        this.connection = null;
        this.altConnection = null;
        this.rooms = null;
        this.otherRooms = null;
        this.currentRoom = null;
        this.pendingRoom = null;
        this.fieldCount = 0;
        this.fieldTypes = null;
        this.usersByKey = null;
        this.myPlayer = null;
        this.pendingPlayer = null;
        this.tables = null;
        this.roomState = 1;
        this.roomScreen = null;
        this.gameScreen = null;
        this.gameStartInfo = null;
        this.actionPending = false;

        this.userIdBuffer = null;
        this.pendingText = null;
        this.nameBuffer = null;

        this.heartbeatPacket = null;
        this.seatMovePacket = null;
        this.readyPacket = null;
        this.startGamePacket = null;
        this.gameStarting = false;
        this.errorCode = 0;
        this.errorMessage = null;
        this.serverErrorText = null;
        this.settingsForm = null;
        this.switchRoomForm = null;
        this.roomChoices = null;
        this.switchServerForm = null;
        this.serverChoices = null;

        this.world = world;
        this.userIdBuffer = new byte[20];
        // Starting the clock here means onActivity sends its first heartbeat about a minute after
        // construction, not on its first call.
        this.lastHeartbeatTime = System.currentTimeMillis();
        this.pendingPlayer = new PlayerRecord();
        // The placeholder carries role 66 from the start, so onUserUpdated's placeholder test also
        // holds for the very first seat request.
        this.pendingPlayer.role = 66;
        this.nameBuffer = new byte[40];

        // All forms share these commands, and commandAction tells the forms apart by its
        // Displayable argument.
        this.enterCommand = new Command("进入", Command.OK, 2);
        this.backCommand = new Command("返回", Command.CANCEL, 1);
        this.cancelCommand = new Command("取消", Command.CANCEL, 1);
        this.okCommand = new Command("确定", Command.OK, 2);
        this.exitCommand = new Command("退出", Command.OK, 1);
    }

    /**
     * Shows a progress screen, then starts CallbackThread with code 0 for a first entry or 5 to
     * reconnect to the current server and room; these are onValue's cases 0 and 5. When
     * AppUtil.ready is set, the text speaks of entering as a guest, which matches the guest name
     * handleLoginReply builds in that case.
     */
    public boolean startEntry(final boolean reconnect) {
        // Kept so that an alert for a name or password refusal during login returns to this menu
        // form.
        this.currentScreen = this.world.loginForm.menuForm;
        if (AppUtil.ready) {
            new ProgressCanvas("正在以来宾身份进入游戏房间...").show();
        } else {
            new ProgressCanvas("正在进入游戏房间...").show();
        }
        new CallbackThread(this, reconnect ? 5 : 0).start();
        return true;
    }

    private boolean connectAndEnter(final RoomEntry server,
            final RoomInfo room,
            final boolean retry) {
        // Every entry from here is the user's own (进入, 换服务器, 换房间): the lobby is shown at its end.
        return this.enterServerAndRoom(server, room, retry, true);
    }

    /**
     * Runs connectServer unless retry is set, in which case the open connection is reused, and
     * then runs connectRoom. A -1 result from either means the user has already been told and
     * nothing more happens. A -2 result sets joinStage and opens a prompt that leads to manual
     * server or room choice. On success, userInitiated decides whether an existing room screen is
     * brought forward again.
     */
    private boolean enterServerAndRoom(final RoomEntry server,
            final RoomInfo room,
            final boolean retry,
            final boolean userInitiated) {
        if (!retry) {
            final int connectResult = this.connectServer(server);
            if (-1 == connectResult) {
                return false;
            } else if (-2 == connectResult) {
                String errorText
                        = "进入游戏服务器失败，要手动选择游戏服务器，请按确定按钮。";

                String promptText;
                // The prompt stacks up to three parts: errorMessage from a busy or full server,
                // then serverErrorText from a login refusal, then the fixed request to choose a
                // server.
                if (this.serverErrorText == null) {
                    promptText = errorText;
                } else {
                    promptText = new StringBuffer()
                            .append(this.serverErrorText).append("\n").append(
                            errorText).toString();
                }

                // With this stage, showSwitchServer offers 退出, and onValue case 2 runs a full
                // connectAndEnter over connection instead of switching through altConnection.
                this.joinStage = STAGE_SERVER;

                if (this.errorMessage != null) {
                    promptText = new StringBuffer()
                            .append(this.errorMessage).append("\n").append(
                            promptText).toString();
                }
                // The 2 that showFatalError passes to showPrompt matches the onChange case that
                // opens showSwitchServer.
                this.showFatalError(promptText);
                return false;
            }
        }

        final int enterResult = this.connectRoom(room);

        if (-1 == enterResult) {
            return false;
        } else if (-2 == enterResult) {
            // connectRoom has already closed the connection in this case. This stage makes the
            // room form offer 退出 and makes onValue case 3 reconnect the server before entering the
            // chosen room. showNotice's 3 matches the onChange case that opens showSwitchRoom.
            this.joinStage = STAGE_ROOM_ALT;
            this.showNotice("进入游戏房间失败，要手动选择游戏房间，请按<确定>按钮。");
            return false;
        }

        this.world.serverSelector = null;
        // On a first entry, joinRoom has already created and shown the room screen, so normally
        // only the userInitiated branch matters here.
        if (this.roomScreen == null) {
            this.roomScreen = new TableCanvas(this.world, this);
            this.world.display.setCurrent(this.roomScreen);
            AppUtil.gameState.saveUserData();
        } else if (userInitiated) {
            this.world.display.setCurrent(this.roomScreen);
        }
        System.gc();
        return true;
    }

    /**
     * Connects and logs in. Returns 0 on success, -1 when the user has already been told to stop
     * (no server left, or a name or password refusal), and -2 when the server list should be
     * offered. With server null it picks a server itself: a busy or full login answer lets it try
     * one other server, so at most two are tried. A named server is tried only once.
     */
    private int connectServer(final RoomEntry server) {
        RoomEntry candidate = null;
        int count = 0;

        // Cleared on each call so that values from an earlier attempt cannot steer the retry
        // decision below.
        this.errorCode = 0;
        this.errorMessage = null;

        while (true) {
            if (null == server) {
                // The previous candidate is passed as the server to avoid, so the second try goes
                // to another server whenever pickServer finds one.
                candidate = this.pickServer(candidate);
                if (candidate == null) {
                    AppUtil.showAlert(null, "进入游戏服务失败，请先退游戏，稍后再进入。", 3);
                    return -1;
                }
            } else {
                candidate = server;
            }

            count++;

            if (this.joinServer(candidate, false, false)) {
                break;
            }

            // Any result other than a retryable busy or full answer ends the loop. errorCode 0
            // (failed open, full server or a refusal with no retry) gives -2; errorCode 1 (bad
            // name or password, already alerted) gives -1.
            if (this.errorCode != -1) {
                this.connection.closeStreams();
                this.connection = null;
                return (0 == this.errorCode) ? -2 : -1;
            }

            // Between tries the client object is kept, and joinServer calls openAddress on it
            // again with the next candidate.
            if ((count == 2) || (server != null)) {
                this.connection.closeStreams();
                this.connection = null;
                return -2;
            }
        }
        // The name is saved so that pickServer prefers the same server on the next start.
        AppUtil.gameState.gameServerName = this.world.gameServer.nameBytes;
        AppUtil.gameState.saveRecord(2);
        this.joinStage = STAGE_ROOM;

        return 0;
    }

    /**
     * 连接和进入房间。
     */
    private int connectRoom(final RoomInfo room) {
        // Returns 0 when a room was entered. Returns -1 when no room could be picked, after
        // closing the link and showing info. Returns -2 when entry failed, after closing the link.
        // At most two rooms are tried when it picks rooms itself, and one when a room is given.
        RoomInfo candidate = null;
        int count = 0;
        while (true) {
            if (null == room) {
                // The previous candidate is avoided, so a second try goes to another room where
                // pickRoom finds one.
                candidate = this.pickRoom(candidate, false);
                if (candidate == null) {
                    this.connection.closeStreams();
                    this.connection = null;
                    AppUtil.showInfo("", "进入游戏房间失败，请稍后再试。");
                    return -1;
                }
            } else {
                candidate = room;
                // After 重连 the room list is new: the room kept from before counts from its entry there.
                for (int i = 0; i < this.rooms.length; i++) {
                    if (0 == AppUtil.compareStrings(this.rooms[i].nameBytes, room.nameBytes)) {
                        candidate = this.rooms[i];
                    }
                }
            }

            count++;

            if (!this.joinRoom(candidate, false, false)) {
                if ((count == 2) || (room != null)) {

                    this.connection.closeStreams();
                    this.connection = null;
                    return -2;
                }
            } else {
                break;
            }
        }
        this.joinStage = STAGE_ROOM;

        return 0;
    }

    /**
     * Switches servers without dropping the current one first. It logs in and reads the room list
     * over altConnection, then picks a room from otherRooms. The old link is closed and the new
     * one made current only when handleRoomEntry accepts that room. Any failure leaves the user on
     * the old server and returns to the server form.
     */
    private void reenterServer() {
        this.joinStage = STAGE_ROOM;
        if (!this.joinServer(this.targetServer, true, true)) {
            AppUtil.showAlert(null, "进入服务器失败，请选择其他的服务器",
                    1, this.switchServerForm);
            this.altConnection.closeStreams();
            this.altConnection = null;
            return;
        }
        // With queryOtherServer true and no room to avoid, pickRoom ignores the saved room name
        // and starts from the first room of otherRooms.
        RoomInfo candidate = this.pickRoom(null, true);
        if (!this.joinRoom(candidate, true, true)) {
            AppUtil.showAlert(null, "进入服务器失败，请选择其他的服务器",
                    1, this.switchServerForm);
            // joinRoom closes the connection itself when the room refuses the entry.
            if (this.altConnection != null) this.altConnection.closeStreams();
            this.altConnection = null;
            return;
        }
        // From here, rooms refers to the list read over the new link, and the old server's list is
        // dropped.
        this.rooms = this.otherRooms;
        // The server left no longer counts this user.
        this.world.gameServer.playerCount--;
        this.world.gameServer = this.targetServer;
        AppUtil.gameState.gameServerName = this.world.gameServer.nameBytes;
        AppUtil.gameState.saveRecord(2);
        // connection now holds the former altConnection, which handleRoomEntry swapped in.
        this.connection.activate();
        if (this.roomScreen != null) {
            this.roomScreen.resetPaging();
        }
        this.world.display.setCurrent(this.roomScreen);
    }

    /**
     * Sends a heartbeat when more than 59 s have passed since the last one, using the time the
     * caller passes in. Example: with the last send at 1 000 000 ms, a call at 1 059 001 sends and
     * moves the mark; a call at 1 059 000 does not.
     */
    public void onActivity(final long timestamp) {
        if (timestamp - this.lastHeartbeatTime > 59000L) {
            this.lastHeartbeatTime = timestamp;
            this.sendHeartbeat();
        }
    }

    public void commandAction(final Command command,
            final Displayable displayable) {
        AppUtil.playAlertSound();

        if (command == this.enterCommand) {
            if (displayable == this.switchRoomForm) {
                this.switchRoom();
            } else if (displayable == this.switchServerForm) {
                this.switchServer(false);
            }
        } else if ((command == this.backCommand) || (command == this.cancelCommand)) {
            // After a failed room entry, backing out of the server form returns to the room list
            // form instead of the room screen.
            if ((STAGE_ROOM_ALT == this.joinStage) && (displayable
                    == this.switchServerForm)) {
                this.world.display.setCurrent(this.switchRoomForm);
            } else {
                this.world.display.setCurrent(this.roomScreen);
            }
        } else if (command == this.okCommand) {
            if (displayable == this.settingsForm) {
                // The order of the flags follows the choices built in showSettings: sound first,
                // automatic start second.
                final boolean[] newSettings = new boolean[2];
                this.settingsChoices.getSelectedFlags(newSettings);
                AppUtil.gameState.soundEnabled = newSettings[0];
                AppUtil.gameState.autoStart = newSettings[1];
                this.world.display.setCurrent(this.roomScreen);
            }
        } else if (command == this.exitCommand) {
            this.world.exitGame();
        }
    }

    /**
     * Handles prompt answers. oldValue 5 always exits. The newValue cases match the first values
     * this class passes to showPrompt: 2 opens the server list, 3 the room list, and 4 the SMS
     * payment. With newValue 1 the registration form opens only when oldValue is 3; otherwise the
     * room screen returns.
     */
    public void onChange(final int oldValue, final int newValue) {
        AppUtil.playAlertSound();
        if (oldValue == 5) {
            this.world.exitGame();
            return;
        }

        switch (newValue) {
            case 1:
                if (oldValue == 3) {
                    final AccountRegister reg = new AccountRegister(
                            this.world, null, this, this.roomScreen);
                    reg.showRegisterForm();
                } else {
                    this.world.display.setCurrent(this.roomScreen);
                }
                break;
            case 2:
                this.showSwitchServer();
                break;
            case 3:
                this.showSwitchRoom();
                break;
            case 4:
                this.startSmsPayment();
                break;
        }
    }

    /**
     * Does the work behind each CallbackThread code started in this class: 0 is a first entry
     * (startEntry), 1 a game start (launchGame), 2 a server switch (switchServer), 3 a room switch
     * (switchRoom), 4 an SMS send (startSmsPayment), and 5 a reconnect to the current server and
     * room (startEntry).
     */
    public void onValue(final int value) {
        switch (value) {
            case 3:
                // Kept so that its player count can be lowered once the new room has been entered.
                final RoomInfo left = this.currentRoom;
                if (STAGE_ROOM_ALT == this.joinStage) {
                    // The failed entry closed the connection: the server is entered again.
                    this.connectAndEnter(this.world.gameServer, this.rooms[this.roomChoices
                            .getSelectedIndex()],
                            false);
                } else if (this.joinRoom(this.rooms[this.roomChoices
                        .getSelectedIndex()],
                        false, true)) {
                    // The room left still counted this user; the server count took him in again.
                    left.playerCount--;
                    this.world.gameServer.playerCount--;
                    this.roomScreen.resetPaging();
                    this.world.display.setCurrent(this.roomScreen);
                } else {
                    // On failure, the list selection goes back to the room the user is still in.
                    this.roomChoices.setSelectedIndex(this.currentRoomIndex,
                            true);
                }
                break;
            case 5:
                // A request that was waiting when the link dropped gets no answer, so the flag is
                // cleared before reconnecting.
                this.actionPending = false;
                this.enterServerAndRoom(this.world.gameServer,
                        this.currentRoom, false, true);
                break;
            case 2:
                // In STAGE_SERVER no server is connected, so the chosen server is entered from
                // scratch over connection. Otherwise reenterServer switches through the second
                // link.
                if (STAGE_SERVER == this.joinStage) {
                    this.connectAndEnter(this.targetServer, null, false);
                } else {
                    this.reenterServer();
                }
                break;
            case 1:
                if (this.gameScreen == null) {
                    this.gameScreen = new ChessCanvas(this.world);
                    this.gameScreen.setRoom(this);
                }
                // Set before start, so that if the lobby link drops during the game,
                // clearSeatState handles it instead of the disconnect form.
                this.gameStarting = true;
                if (!this.gameScreen.start(this.gameStartInfo)) {
                    this.gameStarting = false;
                    AppUtil.showAlert(null, "启动游戏失败", 1,
                            this.roomScreen);
                }
                break;
            case 0:
                // tryCount grows only after a successful first entry. It is sent in the top byte
                // of the login packet's int at offset 48.
                if (this.connectAndEnter(null, null, false)) {
                    AppUtil.gameState.tryCount++;
                    AppUtil.gameState.setTryCount(AppUtil.gameState.tryCount);
                }
                break;
            case 4:
                this.sendSms();
                break;
        }
    }

    /**
     * Looks the name up by hash first. When the entry found has another name, every stored user is
     * scanned for an exact byte match. Returns null when the hash is absent or the scan finds no
     * match. usersByKey exists only after handleRoomEntry has run.
     */
    public PlayerRecord findUser(final byte[] userId) {
        final PlayerRecord record = (PlayerRecord) this.usersByKey.get(
                AppUtil.hashString(userId));

        if (record == null) {
            return null;
        }

        if (0 != AppUtil.compareStrings(userId, record.userNameBytes)) {
            final Enumeration e = this.usersByKey.elements();

            do {
                PlayerRecord next;
                try {
                    next = (PlayerRecord) e.nextElement();
                } catch (NoSuchElementException ex) {
                    return null;
                }
                if (AppUtil.compareStrings(userId, next.userNameBytes) == 0) {
                    return next;
                }
            } while (true);
        }
        return record;
    }

    /**
     * Picks a server to try. With no saved name (null, or at most one byte) it returns the first
     * server outright, even if that is avoid or full. Otherwise it starts from the saved server,
     * or from the first server when the name is not in the list, and keeps it unless it is full or
     * is avoid. In that case it takes the server with the most players among those neither full
     * nor avoid, and the earlier server wins a tie.
     */
    private RoomEntry pickServer(final RoomEntry avoid) {
        RoomEntry candidate;
        int i = 0;
        int j;
        RoomEntry fallback;

        if ((null == AppUtil.gameState.gameServerName) || (AppUtil.gameState.gameServerName.length
                <= 1)) {
            return this.world.servers[0];
        }

        boolean found = false;

        for (i = 0; i < this.world.servers.length; i++) {
            if (AppUtil.bytesEqual(this.world.servers[i].nameBytes,
                    AppUtil.gameState.gameServerName)) {
                found = true;
                break;
            }
        }

        if (found) {
            candidate = this.world.servers[i];
        } else {
            candidate = this.world.servers[0];
        }

        if (!candidate.full && (candidate != avoid)) {
            return candidate;
        }

        fallback = null;

        // Example: saved server A is full, B has 12 players and C has 30, with avoid null: C is
        // chosen. If every server is full or avoided, the first choice is returned anyway.
        for (j = 0; j < this.world.servers.length; j++) {
            if (!this.world.servers[j].full
                    && (this.world.servers[j] != avoid)) {
                if (fallback != null) {
                    if (this.world.servers[j].playerCount
                            > fallback.playerCount) {
                        fallback = this.world.servers[j];
                    }
                } else {
                    fallback = this.world.servers[j];
                }
            }
        }

        if (fallback != null) {
            candidate = fallback;
        }

        return candidate;
    }

    /**
     * Makes the same kind of choice as pickServer, over rooms or, when queryOtherServer is set,
     * over otherRooms. The saved room name is looked up when it is longer than one byte and the
     * main list is used, or whenever avoid is given; otherwise the first room is the start. A full
     * or avoided start gives way to the fullest room that is neither full nor avoided.
     */
    private RoomInfo pickRoom(final RoomInfo avoid, final boolean queryOtherServer) {
        final RoomInfo[] rooms = queryOtherServer ? this.otherRooms : this.rooms;
        RoomInfo candidate;
        int i;

        if (((null != AppUtil.gameState.roomName)
                && (AppUtil.gameState.roomName.length > 1)
                && !queryOtherServer) || (avoid != null)) {
            boolean found = false;

            for (i = 0; i < rooms.length; i++) {
                if (0
                        == AppUtil.compareStrings(rooms[i].nameBytes,
                        AppUtil.gameState.roomName)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                candidate = rooms[i];
            } else {
                candidate = rooms[0];
            }
        } else {
            candidate = rooms[0];
        }

        if (candidate.full || (candidate == avoid)) {
            RoomInfo fallback = null;

            for (i = 0; i < rooms.length; i++) {
                if (!rooms[i].full && (rooms[i] != avoid)) {
                    if (fallback != null) {
                        if (rooms[i].playerCount > fallback.playerCount) {
                            fallback = rooms[i];
                        }
                    } else {
                        fallback = rooms[i];
                    }
                }
            }

            if (fallback != null) {
                candidate = fallback;
            } else {
                // When every room is full or avoided, the room with the fewest players is taken,
                // and it may be avoid itself. Example: full rooms with 50, 48 and 60 players,
                // starting at the first, end on the 48-player room.
                for (i = 0; i < rooms.length; i++) {
                    if (rooms[i].playerCount < candidate.playerCount) {
                        candidate = rooms[i];
                    }
                }
            }
        }

        return candidate;
    }

    /**
     * 设置连接，向服务器报告身份并选择大厅，最后更新房间列表，如果不成功立即返回。
     */
    private boolean joinServer(final RoomEntry server,
            final boolean useAltConnection,
            final boolean showErrorsToUser) {
        // Returns true once the server has accepted the login and its room list shows it is not
        // full. There are three exchanges in order: an opening packet sent with -1 as the reply
        // type, a login whose reply goes to handleLoginReply, and a room list request whose reply
        // goes to readUserList. On the main link, success also makes this server world.gameServer.
        GameClient target = useAltConnection ? this.altConnection
                : this.connection;

        // A failed earlier attempt leaves the field null, so a fresh client is made here and
        // registered with this controller as its listener.
        if (target == null) {
            target = new GameClient();
            target.setListener(this);
            if (useAltConnection) {
                this.altConnection = target;
            } else {
                this.connection = target;
            }
        }

        // A failed open leaves errorCode at the 0 that connectServer set, and connectServer turns
        // that into the manual server choice.
        if (!target.openAddress(server)) {
            if (showErrorsToUser) {
                AppUtil.showMessage("连接游戏服务器失败请稍后再试...");
            }
            return false;
        }

        final String injected = this.world.getAppProperty("MJS-User-ID");

        final int mode = injected != null ? 1 : 0;

        byte[] injectedBytes = null;

        if (mode != 0) {
            injectedBytes = AppUtil.encodeString(injected);
        }

        int payloadLen = 32;

        final byte[] extraField = new byte[LayoutUtil.hint.length()
                + LayoutUtil.label.length() + 2];

        // The switch is on the literal 2, so only the third case runs. extraField holds
        // LayoutUtil.hint, a zero byte, LayoutUtil.label and a zero byte, with each char stored as
        // its low 8 bits. Example: a 5-char hint and a 3-char label give 10 bytes, so payloadLen
        // is 42.
        switch (2) {
            case 0:
                payloadLen = 32;
                break;
            case 1:
                payloadLen = 32 + injectedBytes.length;
                break;
            case 2:
                int writeOffset = 0;
                for (writeOffset = 0; writeOffset < LayoutUtil.hint.length();
                        writeOffset++) {
                    extraField[writeOffset] = (byte) LayoutUtil.hint.charAt(
                            writeOffset);
                }
                extraField[writeOffset++] = 0;
                int count2 = 0;
                for (count2 = 0; count2 < LayoutUtil.label.length(); count2++) {
                    extraField[writeOffset + count2] = (byte) LayoutUtil.label
                            .charAt(count2);
                }

                extraField[writeOffset + count2] = 0;
                payloadLen = 32 + extraField.length;
                break;
        }

        final PacketBuffer p0 = new PacketBuffer(payloadLen);
        p0.writeInt(0, CMD_ENTER_ROOM); // type

        // The value is payloadLen - 8, the size minus the 8-byte header; with payloadLen 42 it is
        // 34.
        p0.writeInt(4, 24 + payloadLen - 32); // length of data
        p0.writeInt(8, 0x10000FE);
        p0.writeShort(12, (short) 936);
        p0.writeShort(14, (short) 41);
        p0.writeInt(16, 0);
        p0.writeInt(20, 0x1000000);
        p0.writeInt(24, 0);
        p0.writeShort(28, (short) 2);
        p0.writeByte(29, (byte) (payloadLen - 32));
        p0.writeShort(30, (short) 0);
        p0.writeBytes(32, extraField, extraField.length);
        target.sendAndWait(p0, -1);

        // The login packet holds the user name bytes from offset 12 and the password bytes from
        // 32. At 48 is an int with tryCount in the top byte and 215 in the low byte; for example,
        // tryCount 3 gives 0x030000D7.
        final PacketBuffer p1 = new PacketBuffer(100);
        p1.writeInt(0, CMD_LOGIN); // type
        p1.writeInt(4, 52); // length of data
        p1.writeInt(8, 10002);// version
        p1.writeBytes(12, AppUtil.gameState.getUserNameData(),
                AppUtil.gameState.getUserNameData().length);
        p1.writeBytes(32, AppUtil.gameState.getPasswordData(),
                AppUtil.gameState.getPasswordData().length);

        p1.writeInt(48, (AppUtil.gameState.tryCount << 24) | 215);

        // When the phone.imei system property is present, it is parsed as a decimal long and
        // written as two ints: the low half at 52, the high half at 56. It is then repeated as
        // text between zero bytes from offset 60, and the length field is rewritten. A 15-digit
        // value ends at 77 and sets the length to 69; without the property the length stays 52,
        // covering offsets 8 to 59.
        String imei = System.getProperty("phone.imei");

        final long imeiLong = imei == null ? 0L : Long.parseLong(imei);

        p1.writeInt(52, (int) (imeiLong & -1L));
        p1.writeInt(56, (int) (imeiLong >> 32L));

        if (imei != null) {
            int pos = 60;
            p1.writeByte(pos, (byte) 0);
            pos++;
            final byte[] asciiIMEI = AppUtil.encodeString(imei);
            p1.writeBytes(pos, asciiIMEI, asciiIMEI.length);
            pos += asciiIMEI.length;
            p1.writeByte(pos, (byte) 0);
            pos++;
            p1.writeInt(4, pos - 8);
        }

        if (!target.sendAndWait(p1, FLAG_REPLY | CMD_ROOM_INFO)) {
            if (showErrorsToUser) {
                AppUtil.showMessage("向连接游戏服务器发送消息失败请稍后再试...");
            }
            return false;
        }

        // The login reply is parsed from sendBuffer before activate() is called, and activate()
        // runs even when the login was refused.
        final boolean loginOk = this.handleLoginReply(target.sendBuffer);
        target.activate();

        if (!loginOk) {
            return false;
        }

        final PacketBuffer p2 = new PacketBuffer(12);
        p2.writeInt(0, CMD_SEAT_INFO); // type
        p2.writeInt(4, 4); // length of data
        p2.writeInt(8, 10002);// version

        if (!target.sendAndWait(p2, FLAG_REPLY | CMD_SEAT_INFO)) {
            if (showErrorsToUser) {
                AppUtil.showMessage("向连接游戏服务器发送消息失败请稍后再试...");
            }
            return false;
        }

        // readUserList stores the room list in rooms or otherRooms. It returns the player total
        // with bit 31 set when the server reports itself full.
        server.playerCount = this.readUserList(target.sendBuffer,
                useAltConnection);

        target.activate();

        // A full server leaves errorCode at 0, so connectServer stops its own picking and offers
        // the server list. The count is stored without the flag bit.
        if ((server.playerCount & 0x80000000) == 0x80000000) {
            if (showErrorsToUser) {
                if (useAltConnection) {
                    AppUtil.showAlert(null, "服务器满，请选择其他的服务器",
                            1, this.switchServerForm);
                } else {
                    AppUtil.showAlert(null, "服务器人满，请退出游戏稍后再进入。",
                            3);
                }
            }

            server.full = true;
            server.playerCount &= 0x7FFFFFFF;
            return false;
        }

        server.full = false;

        if (!useAltConnection) {
            this.world.gameServer = server;
        }

        return true;
    }

    /**
     * Asks the server to let the user into room. When handleRoomEntry accepts the reply, it adds
     * the room's player count change to the server's count, sends two heartbeats, saves the room
     * name and creates the room screen on first entry. Returns false on a send failure or a
     * refused entry; a refused entry over altConnection also closes that link.
     */
    private boolean joinRoom(final RoomInfo room,
            final boolean useAltConnection,
            final boolean showErrorsToUser) {
        final GameClient target = useAltConnection ? this.altConnection
                : this.connection;

        final PacketBuffer p3 = new PacketBuffer(100);
        // The packet holds the user name from offset 8, the password from 28 and the room name
        // from 44. The reply is awaited as FLAG_REPLY | CMD_SEND_DATA, i.e. 0x80000000 | 260 =
        // -2147483388.
        p3.writeInt(0, CMD_SEND_DATA); // type
        p3.writeInt(4, 92); // length of data
        p3.writeBytes(8, AppUtil.gameState.getUserNameData(),
                AppUtil.gameState.getUserNameData().length);
        p3.writeBytes(28, AppUtil.gameState.getPasswordData(),
                AppUtil.gameState.getPasswordData().length);
        p3.writeBytes(44, room.nameBytes, room.nameBytes.length);

        if (!target.sendAndWait(p3, -2147483388)) {
            if (showErrorsToUser) {
                AppUtil.showMessage("向服务器发送数据失败，请稍后再试。");
            }
            return false;
        }

        // Example: the list showed 10 players and the entry reply says 11, so the server count
        // grows by 1 below.
        final short oldPlayerCount = room.playerCount;

        if (!this.handleRoomEntry(target.sendBuffer, room, useAltConnection)) {
            if (useAltConnection) {
                target.closeStreams();
                this.altConnection = null;
            }
            return false;
        }

        (useAltConnection ? this.targetServer : this.world.gameServer).playerCount += room.playerCount
                - oldPlayerCount;

        // sendHeartbeat reads myPlayer.latency, so these calls need readUser to have matched the
        // stored user name in the room's user list.
        this.sendHeartbeat();
        this.sendHeartbeat();

        // currentRoom is the room that handleRoomEntry stored, which can differ from room when the
        // reply names another room. That room's name is the one saved.
        AppUtil.gameState.roomName = this.currentRoom.nameBytes;
        AppUtil.gameState.saveRecord(3);
        if (this.roomScreen == null) {
            this.roomScreen = new TableCanvas(this.world, this);
            this.world.display.setCurrent(this.roomScreen);
            AppUtil.gameState.saveUserData();
        }

        target.activate();

        return true;
    }

    /**
     * Reuses one 32-byte packet with the action at offset 8, the table at 10 and the seat at 12.
     * takeSeat sends action 0 with -1, -1 to leave a seat and action 1 with a table and seat to
     * take one. The send result is not checked; the seat is confirmed when onUserUpdated sees a
     * user at the pending seat.
     */
    public void sendSeatMove(
            final short action, final short tableIndex, final short seatIndex) {
        if (this.seatMovePacket == null) {
            this.seatMovePacket = new PacketBuffer(32);
            this.seatMovePacket.writeInt(0, CMD_SEAT_MOVE);
            this.seatMovePacket.writeInt(4, 24);
            this.seatMovePacket.writeByte(16, (byte) 0);
        }
        this.seatMovePacket.writeShort(8, action);
        this.seatMovePacket.writeShort(10, tableIndex);
        this.seatMovePacket.writeShort(12, seatIndex);
        this.connection.sendAndWait(this.seatMovePacket, -1);
    }

    /**
     * While gameStarting is set, a dropped lobby link only clears the local seat; otherwise the
     * app's disconnect form is shown.
     */
    public void onDisconnect() {
        if (!this.gameStarting) {
            this.world.showDisconnectForm();
        } else {
            this.clearSeatState();
        }
    }

    /**
     * Shows the room screen and clears gameStarting, so later disconnects show the disconnect form
     * again.
     */
    public void resumeScreen() {
        this.world.display.setCurrent(this.roomScreen);
        this.gameStarting = false;
    }

    /**
     * Dispatches an incoming packet by type and returns the handler's result, which is false for
     * an unhandled type. Around the dispatch, roomScreen.text gets the type in hex and the packet
     * size, then the handling time, before the room screen refreshes.
     */
    public boolean onPacket(final int type, final PacketBuffer packet) {
        if (this.roomScreen != null) {
            int packetLength = packet.readInt(4);
            // Replies have a 12-byte header and other packets an 8-byte one; a reply whose length
            // field is 40 is shown as 52 bytes.
            packetLength = (type & FLAG_REPLY) == FLAG_REPLY ? packetLength + 12 : packetLength + 8;
            this.roomScreen.text = new StringBuffer()
                    .append(AppUtil.toHex8(type)).append(" ").append(packetLength)
                    .toString();
        }

        final long start = System.currentTimeMillis();
        boolean result = false;
        // Each negative case is FLAG_REPLY combined with a command code: 261, 262, 263, 264
        // (start), 265, 268 (ready), 271 (start after reconnect), 273 and 274 in order. 267, 272,
        // 275, 288 and 549 arrive without the flag.
        switch (type) {
            case -2147483387:
                result = this.onUserJoined(packet);
                break;
            case -2147483386:
                result = this.onUserLeft(packet);
                break;
            case -2147483385:
                result = this.onUserUpdated(packet);
                break;
            case -2147483384:
                result = this.launchGame(packet, 0);
                break;
            case -2147483383:
                result = this.onSeatsUpdated(packet);
                break;
            case -2147483380:
                result = this.onReadyChanged(packet);
                break;
            case -2147483377:
                result = this.launchGame(packet, 1);
                break;
            case -2147483375:
                result = this.onKickedFromSeat(packet);
                break;
            case -2147483374:
                result = this.onStandRequested(packet);
                break;
            case CMD_ACCEPT:
                result = this.ignoreMessage(packet);
                break;
            case CMD_PING:
                result = this.onTimeSync(packet);
                break;
            case CMD_GAME_STATUS:
                result = this.showGameStateMessage(packet);
                break;
            case CMD_USER_LIST:
                result = this.readUserFields(packet);
                break;
            case 549:
                result = this.handleNotice(packet);
                break;
        }
        final long elapsed = System.currentTimeMillis() - start;

        if (this.roomScreen != null) {
            this.roomScreen.text = new StringBuffer().append(
                    this.roomScreen.text).append("by ").append(elapsed).
                    append("ms").
                    toString();
            this.roomScreen.onRefresh();
        }

        return result;
    }

    /**
     * Code 11 is dropped while no room screen exists; every other message is shown as an alert.
     */
    public void onMessage(final int code, final String errorText) {
        if ((11 == code) && (null == this.roomScreen)) {
            return;
        }
        AppUtil.showAlert(null, errorText, 3);
    }

    /**
     * Reads the result at offset 8, where 1 means accepted. Any other result returns false after
     * setting what connectServer and enterServerAndRoom read. Results 2 and 64 and unknown codes
     * set errorCode -1 and errorMessage. Results 8 and 32 set errorCode 1 and alert back to
     * currentScreen. The fixed refusals alert and set serverErrorText. Result 5 hands the packet
     * to handleRoomMessage and leaves errorCode at 0.
     */
    private boolean handleLoginReply(final PacketBuffer packet) {
        this.serverErrorText = null;
        boolean hasFatalError = false;
        int result = packet.readInt(8);

        if (result != 1) {
            this.errorMessage = null;
            String loginMessage = null;
            String fatalMessage = null;

            switch (result) {
                case 2:
                    this.errorMessage = "服务器繁忙，请稍后再进入。";
                    this.errorCode = -1;
                    break;
                case 16:
                    // hasFatalError is set here, but loginMessage stays null, so this case takes
                    // the alert path and leaves errorCode at 0.
                    fatalMessage = "已有一个相同名字的在服务器中存在，您不能进入。";
                    hasFatalError = true;
                    break;
                case 64:
                    this.errorMessage = "服务器人满，请稍候再进入。";
                    this.errorCode = -1;
                    break;
                case 256:
                case 512:
                    fatalMessage = "服务器不支持您手机上的游戏。";
                    break;
                case 4097:
                    fatalMessage = "您的大厅版本太高了服务器不支持。";
                    break;
                case 128:
                    fatalMessage = "服务器不支持您的游戏大厅版本，请下载新的版本。";
                    break;
                case 3:
                    fatalMessage = "您的游戏版本太旧了，请下载新的版本。";
                    break;
                case 4098:
                    fatalMessage = "您的游戏版本太高了服务器不支持。";
                    break;
                case 5: {
                    this.handleRoomMessage(packet);
                    return false;
                }
                case 6:
                    // The refusal text comes from the server at offset 36.
                    fatalMessage = packet.readGbkString(36);
                    break;
                case 4:
                    fatalMessage = "您的软件已经超过免费使用期，请交费后再进入。";
                    break;
                case 8:
                    loginMessage = "您输入的用户名没有在示例平台注册过，请注册后再进入。";
                    hasFatalError = true;
                    break;
                case 32:
                    loginMessage = "用户名或密码输入错误，请输入正确的用户名和密码。";
                    hasFatalError = true;
                    break;
                case 9:
                    fatalMessage = "您使用的是未经示例平台授权的oem版软件，不能进入，请与你的设备提供商联系。";
                    break;
                default:
                    this.errorMessage = "服务器忙，请稍后再进入。";
                    this.errorCode = -1;
                    break;
            }

            // Only cases 8 and 32 set loginMessage. That branch sets errorCode 1, so connectServer
            // returns -1 and no server list is offered.
            if (loginMessage == null) {
                if (fatalMessage != null) {
                    this.serverErrorText = fatalMessage;
                    AppUtil.showAlert(null, fatalMessage, 3);
                }
            } else {
                this.serverErrorText = loginMessage;
                if (hasFatalError) {
                    this.errorCode = 1;
                    AppUtil.showAlert(null, loginMessage, 1,
                            this.currentScreen);
                } else {
                    AppUtil.showMessage(loginMessage);
                }
            }
            return false;
        }
        // When AppUtil.ready is set and no real name is stored (null, or at most 7 bytes), a name
        // is built from "#guest" and toHex8 of the int at offset 16, lowercased. It is stored and
        // used by the packets that follow.
        if (AppUtil.ready) {
            final byte[] userName = AppUtil.gameState.getUserNameData();
            if ((null == userName) || (userName.length <= 7)) {
                final String userNameString = new StringBuffer().append(
                        "#guest").
                        append((AppUtil.toHex8(packet.readInt(16)))).
                        toString().toLowerCase();
                AppUtil.gameState.setUserNameData(
                        AppUtil.encodeString(userNameString));
            }
        }
        // The int at offset 12 of an accepted login reply.
        this.serverVersion = packet.readInt(12);

        return true;
    }

    /**
     * Parses the room list reply: flags at offset 8 and the room count at 12. From 16 there is one
     * 48-byte record per room, with a 40-byte name, then shorts for locked, max players, player
     * count (bit 15 means full) and state. After the records comes one owner string per room, each
     * behind an int giving its byte length. With 3 rooms, the first owner length is at 16 + 3*48 =
     * 160.
     */
    private int readUserList(final PacketBuffer packet,
            final boolean altConnection) {
        int totalPlayers = 0;
        int flags = 0;
        int roomCount = 0;

        flags = packet.readInt(8);
        roomCount = packet.readShort(12);

        final RoomInfo[] roomList = new RoomInfo[roomCount];

        int nameOffset = 16;

        for (int i = 0; i < roomCount; i++) {
            roomList[i] = new RoomInfo();
            packet.readBytes(nameOffset, roomList[i].nameBytes, 40);
            roomList[i].name = AppUtil.decodeString(roomList[i].nameBytes);
            nameOffset += 40;
            roomList[i].locked = (packet.readShort(nameOffset) != 0);
            nameOffset += 2;
            roomList[i].maxPlayers = packet.readShort(nameOffset);
            nameOffset += 2;
            roomList[i].playerCount = packet.readShort(nameOffset);
            // A raw count of 0x8005 means the room is full with 5 players.
            roomList[i].full = (roomList[i].playerCount & 0x8000) == 32768;
            roomList[i].playerCount &= 32767;

            totalPlayers += roomList[i].playerCount;
            nameOffset += 2;
            roomList[i].state = packet.readShort(nameOffset);
            nameOffset += 2;
        }

        for (int i = 0; i < roomCount; i++) {
            final int length = packet.readInt(nameOffset);
            nameOffset += 4;
            roomList[i].owner = packet.readGbkString(nameOffset);
            nameOffset += length;
        }
        // Bit 1 of flags marks the whole server full. It is passed back as bit 31 of the total,
        // which joinServer tests and strips.
        if ((flags & 2) == 2) {
            totalPlayers |= 0x80000000;
        }
        if (altConnection) {
            this.otherRooms = roomList;
        } else {
            this.rooms = roomList;
        }

        return totalPlayers;
    }

    /**
     * Parses the room entry reply and rebuilds all room state from it: the room's fields, the user
     * field layout, the tables, usersByKey and every user. At the end it checks that parsing
     * stopped exactly at the packet's end. currentRoom changes only if everything parsed. A
     * failure shows a message and returns false, possibly after the tables and users were already
     * replaced.
     */
    private boolean handleRoomEntry(
            final PacketBuffer packet,
            RoomInfo expectedRoom,
            final boolean altConnection) {
        final int result = packet.readInt(8);
        String message;

        if (result != 1) {
            switch (result) {
                case 8:
                    message = "您进的房间已经不存在。";
                    break;
                case 2:
                    message = "不能进入密码房间。";
                    break;
                case 4:
                    message = "房间已人满，不能进入。";
                    break;
                case 256:
                    message = "服务器不支持您的游戏版本";
                    break;
                case 128:
                    message = "服务器不支持您的大厅版本。";
                    break;
                default:
                    message = "进入房间失败。";
                    break;
            }
            AppUtil.showMessage(message);

            return false;
        }

        // Only now, with the new room accepted, is the old server link closed and the second link
        // made current.
        if (altConnection) {
            this.connection.closeStreams();
            this.connection = this.altConnection;
            this.altConnection = null;
        }
        int nameOffset = 12;
        packet.readBytes(nameOffset, this.nameBuffer, this.nameBuffer.length);

        // When the server names a different room, the entry of rooms with that name is used
        // instead, so the list and currentRoom share one object, and nameBuffer takes that entry's
        // bytes.
        if (0 != AppUtil.compareStrings(expectedRoom.nameBytes, this.nameBuffer)) {
            for (int i = 0; i < this.rooms.length; i++) {
                if (0
                        == AppUtil.compareStrings(this.rooms[i].nameBytes,
                        this.nameBuffer)) {
                    expectedRoom = this.rooms[i];
                    System.arraycopy(expectedRoom.nameBytes, 0, this.nameBuffer, 0,
                            expectedRoom.nameBytes.length);
                    break;
                }
            }
        }
        // After the name come: locked at offset 52, max players at 54, player count at 56, state
        // at 58, table count at 60, user count at 62, 40 bytes of extra data from 64 and level at
        // 104. The next 42 bytes are skipped, so the following string starts at 148.
        nameOffset += 40;
        expectedRoom.locked = (packet.readShort(nameOffset) != 0);
        nameOffset += 2;
        expectedRoom.maxPlayers = packet.readShort(nameOffset);
        nameOffset += 2;
        expectedRoom.playerCount = packet.readShort(nameOffset);
        nameOffset += 2;
        expectedRoom.state = packet.readShort(nameOffset);
        nameOffset += 2;
        expectedRoom.tableCount = packet.readShort(nameOffset);
        nameOffset += 2;
        expectedRoom.userCount = packet.readShort(nameOffset);
        nameOffset += 2;
        expectedRoom.extraData = new byte[40];
        packet.readBytes(nameOffset, expectedRoom.extraData, 40);
        nameOffset += 40;
        expectedRoom.level = packet.readShort(nameOffset);
        nameOffset += 2;
        nameOffset += 40;
        nameOffset += 2;

        // This string is copied into AppUtil.stringTable only when stringTable is still null and
        // stringLength reports more than 1. Later entries keep the first copy.
        final int headerLen = packet.stringLength(nameOffset);

        if (headerLen > 1) {
            if (AppUtil.stringTable == null) {
                AppUtil.stringTable = new byte[headerLen];
                packet.readBytes(nameOffset, AppUtil.stringTable, headerLen);
            }
        }

        nameOffset += headerLen;
        // fieldCount type bytes follow. Each type without bit 0x40 is followed, after all the type
        // bytes, by a string that is skipped, so after the loop the offset is at the first user
        // record.
        this.fieldCount = packet.readByte(nameOffset);
        nameOffset++;
        // A count byte above 127 reads as negative and ends the parse, as does a negative table
        // count.
        if ((this.fieldCount < 0) || (expectedRoom.tableCount < 0)) {
            AppUtil.showMessage("读取房间内用户信息失败。");
            return false;
        }
        this.fieldTypes = new byte[this.fieldCount];
        packet.readBytes(nameOffset, this.fieldTypes, this.fieldCount);
        nameOffset += this.fieldCount;

        for (int i = 0; i < this.fieldCount; i++) {
            if ((this.fieldTypes[i] & 0x40) != 64) {
                final int fieldLen = packet.stringLength(nameOffset);

                nameOffset += fieldLen;
            }
        }

        // The tables are cleared in place when the new room has the same table count and replaced
        // otherwise.
        if (this.tables == null) {
            this.tables = new SeatTable[expectedRoom.tableCount];
            for (int i = 0; i < expectedRoom.tableCount; i++) {
                this.tables[i] = new SeatTable();
            }
        } else {
            if (this.tables.length == expectedRoom.tableCount) {
                for (int i = 0; i < expectedRoom.tableCount; i++) {
                    this.tables[i].clear();
                }
            } else {
                this.tables = new SeatTable[expectedRoom.tableCount];
                for (int i = 0; i < expectedRoom.tableCount; i++) {
                    this.tables[i] = new SeatTable();
                }
            }
        }

        // An existing map is cleared and reused when it held at least 15 more users than the new
        // room's user count; otherwise a new one sized 15 above that count is made. Example: with
        // 40 entries and 20 users, 20 <= 25, so the map is reused.
        if ((this.usersByKey != null)
                && (expectedRoom.userCount <= this.usersByKey.size() - 15)) {
            this.usersByKey.clear();
        } else {
            this.usersByKey = new Hashtable(15 + expectedRoom.userCount);
        }

        // Both refer to the previous room. readUser finds myPlayer again, and the pending seat
        // request is dropped.
        this.myPlayer = null;
        this.pendingPlayer.tableIndex = -1;
        this.pendingPlayer.seatIndex = -1;

        // Reads one record per player counted in the reply. readUser returns -1 for a bad field or
        // seat.
        for (int i = 0; i < expectedRoom.playerCount; i++) {
            nameOffset = this.readUser(packet, nameOffset, false);
            if (nameOffset == -1) {
                AppUtil.showMessage("读取房间内用户信息失败。");
                return false;
            }
        }

        int count = 0;

        // A table whose seats 0 and 1 both hold role 2 is marked state 2, the same state
        // launchGame gives a started table.
        for (int i = 0; i < this.tables.length; i++) {
            for (int j = 0; j < 2; j++) {
                if ((this.tables[i].seats[j] != null)
                        && (this.tables[i].seats[j].role == 2)) {
                    count++;
                }
            }
            if (count == 2) {
                this.tables[i].state = 2;
            }
            count = 0;
        }

        final int endOffset = packet.readInt(4);

        // Replies have 12 header bytes beyond their length field, so a complete parse ends at
        // length + 12.
        if (nameOffset != endOffset + 12) {
            AppUtil.showMessage("读取房间内用户信息出错。");
            return false;
        }
        this.currentRoom = expectedRoom;
        return true;
    }

    /**
     * Adds the user record at offset 12 and repaints its table. The room and server counts each
     * grow by one.
     */
    private boolean onUserJoined(final PacketBuffer packet) {
        this.readUser(packet, 12, true);
        this.currentRoom.playerCount++;
        this.world.gameServer.playerCount++;
        return true;
    }

    /**
     * Removes the user by name hash. The counts drop only when an entry was actually removed, so a
     * repeated leave for the same name changes nothing.
     */
    private boolean onUserLeft(final PacketBuffer packet) {
        packet.readCStringInto(12, this.userIdBuffer);

        if (this.usersByKey.remove(AppUtil.hashString(this.userIdBuffer)) == null) {
            return true;
        }

        this.currentRoom.playerCount--;
        this.world.gameServer.playerCount--;

        return true;
    }

    /**
     * Used when the link drops during a game. It frees the local seat if the record has role 2,
     * clears the table's full flag and resets myPlayer. Any exception from the table lookup is
     * swallowed, so the reset still runs.
     */
    private void clearSeatState() {
        try {
            if ((this.myPlayer.tableIndex != -1)
                    && (this.myPlayer.seatIndex != -1)) {
                if (this.myPlayer.role == 2) {
                    this.tables[this.myPlayer.tableIndex].seats[this.myPlayer.seatIndex]
                            = null;
                }
                this.tables[this.myPlayer.tableIndex].full = false;
            }
        } catch (Exception e) {
        }
        this.myPlayer.reset();
    }

    /**
     * Applies a user's new role, table, seat and ready flag from offsets 32, 34, 36 and 40, then
     * brings the tables in line. It confirms a pending seat request, handles the local user
     * leaving or changing tables, and places or removes other users' seat records. An update that
     * names a table with an invalid seat is ignored.
     */
    private boolean onUserUpdated(final PacketBuffer packet) {
        packet.readCStringInto(12, this.userIdBuffer);

        PlayerRecord player = this.findUser(this.userIdBuffer);

        if (player == null) {
            return true;
        }

        short previousTable = player.tableIndex;
        byte previousSeat = player.seatIndex;
        byte previousRole = player.role;

        final short newRole = packet.readShort(32);
        final short newTable = packet.readShort(34);
        final byte newSeat = (byte) packet.readShort(36);

        if ((newTable >= 0) && !this.isValidSeat(newTable, newSeat)) {
            return true;
        }

        player.role = (byte) newRole;
        player.tableIndex = newTable;
        player.seatIndex = newSeat;
        player.ready = (packet.readShort(40) != 0);

        // When the update puts someone in the pending seat, the request is over. A placeholder
        // still marked 66 is removed first, so the local-user branch below finds the seat empty
        // and can put myPlayer there.
        if (this.pendingPlayer.tableIndex >= 0) {
            if ((player.tableIndex == this.pendingPlayer.tableIndex)
                    && (player.seatIndex == this.pendingPlayer.seatIndex)) {
                this.actionPending = false;
                if (this.pendingPlayer.role == 66) {
                    this.tables[this.pendingPlayer.tableIndex].seats[this.pendingPlayer.seatIndex]
                            = null;
                }
                this.roomScreen.onPlayerChanged(this.pendingPlayer);
                this.pendingPlayer.tableIndex = -1;
            }
        }

        // Any update for a local user who already sat at a table ends a pending action.
        if ((player == this.myPlayer)
                && (previousTable > -1)
                && (previousSeat > -1)) {
            this.actionPending = false;
        }

        if ((previousTable == player.tableIndex)
                && (previousSeat == player.seatIndex)
                && (previousRole == player.role)) {
            return true;
        }

        if (player == this.myPlayer) {
            // Bit 15 of the new role resets the local record.
            if ((newRole & 0x8000) == 32768) {
                this.myPlayer.reset();
                return true;
            }
            // 自己离开了桌子
            if ((previousTable >= 0) && (player.tableIndex < 0)) {
                this.myPlayer.joined = false;
                // In this class the table's full flag is set only for the local user's table, so
                // leaving clears it.
                this.tables[previousTable].full = false;
                if (previousRole == 1) {
                    this.tables[previousTable].seats[previousSeat]
                            = null;
                }
                this.roomScreen.repaintDeskAndLog(previousTable);
                this.roomScreen.repaintSeat(previousTable, previousSeat);
                return true;
            }
            // 自己换到了另一张桌子
            if ((player.tableIndex >= 0) && (previousTable != player.tableIndex)) {
                // Only a role 1 local user takes the seat here. With automatic start on, a ready
                // packet follows at once.
                if ((this.myPlayer.role == 1)
                        && (this.tables[this.myPlayer.tableIndex].seats[this.myPlayer.seatIndex]
                        == null)) {
                    this.tables[this.myPlayer.tableIndex].seats[this.myPlayer.seatIndex]
                            = this.myPlayer;
                    this.roomScreen.ready = true;
                    if (AppUtil.gameState.autoStart) {
                        this.sendReady();
                    }
                }
                if (!this.tables[this.myPlayer.tableIndex].full) {
                    this.tables[this.myPlayer.tableIndex].full = true;
                    this.roomScreen.repaintDeskAndLog(this.myPlayer.tableIndex);
                }

                this.roomScreen.onPlayerChanged(this.myPlayer);

                return true;
            }
            return true;
        }

        // The latency is read from offset 8 and stored only for other users.
        player.latency = (short) packet.readInt(8);
        if (player.tableIndex >= 0) {
            // A role 3 user never replaces a seat record; a role 1 user fills an empty seat.
            if ((this.tables[player.tableIndex].seats[player.seatIndex]
                    != null) && (player.role == 3)) {
                return true;
            }
            if ((this.tables[player.tableIndex].seats[player.seatIndex]
                    == null) && (player.role == 1)) {
                this.tables[player.tableIndex].seats[player.seatIndex] = player;
                this.roomScreen.onPlayerChanged(player);
                return true;
            }
            return true;
        }
        // When another user has left a table, the seat is emptied only if it still holds that
        // user's record.
        if ((previousTable >= 0)
                && this.isValidSeat(previousTable, previousSeat)
                && (this.tables[previousTable].seats[previousSeat] == player)) {
            player.joined = false;
            this.tables[previousTable].seats[previousSeat] = null;
            this.roomScreen.repaintSeat(previousTable, previousSeat);
            return true;
        }
        if ((previousTable >= 0) && (previousRole == 3)) {
            return true;
        }

        return true;
    }

    /**
     * Reads one user field of the given type at offset into player and returns the offset after
     * it, or -1 for an unknown type or an oversize session key. The low 6 bits select the field.
     * With bit 0x80 set, the value is skipped using its own width table rather than the read
     * widths: code 3 is skipped as 2 bytes but read as a 4-byte int.
     */
    private int readField(PacketBuffer value, PlayerRecord player, int offset, byte field) {
        int len = 0;
        // 带 0x80 标记的字段只跳过，不读取
        if ((field & 0x80) == 0x80) {
            switch ((byte) (field & 0x3f)) {
                case 1:
                    offset += 1;
                    break;
                case 2:
                    offset += 1;
                    break;
                case 3:
                    offset += 2;
                    break;
                case 4:
                    offset += 2;
                    break;
                case 5:
                    offset += 4;
                    break;
                case 6:
                    offset += 4;
                    break;
                case 7:
                    offset += 4;
                    break;
                case 8:
                    offset += value.stringLength(offset);
                    break;
                case 9:
                    offset += 2;
                    break;
                default:
                    return -1;
            }
        } else {
            switch ((byte) (field & 0x3f)) {
                case 0:
                    len = value.stringLength(offset);
                    value.readCStringInto(offset, player.userNameBytes);
                    offset += len;
                    break;
                case 1:
                    len = value.stringLength(offset);
                    // stringLength gives the number of bytes copied. A value longer than
                    // player.sessionKey fails the whole record.
                    if ((len < 0) || (len > player.sessionKey.length)) {
                        return -1;
                    }
                    System.arraycopy(value.getData(), offset, player.sessionKey, 0, len);
                    offset += len;
                    break;
                case 2:
                    player.levelIndex = value.readByte(offset);
                    offset += 1;
                    break;
                case 3:
                    player.score = value.readInt(offset);
                    offset += 4;
                    break;
                case 4:
                    player.wins = value.readInt(offset);
                    offset += 4;
                    break;
                case 5:
                    player.losses = value.readInt(offset);
                    offset += 4;
                    break;
                case 6:
                    player.draws = value.readInt(offset);
                    offset += 4;
                    break;
                case 7:
                    player.rank = value.readShort(offset);
                    offset += 2;
                    break;
                case 8:
                    player.extraFlags = value.readShort(offset);
                    offset += 2;
                    break;
                case 9:
                    player.gender = value.readByte(offset);
                    offset += 1;
                    break;
                case 10:
                    player.clientType = value.readByte(offset);
                    offset += 1;
                    break;
                case 11:
                    player.money = value.readInt(offset);
                    offset += 4;
                    break;
                case 12:
                    player.role = value.readByte(offset);
                    offset += 1;
                    break;
                case 13:
                    player.tableIndex = value.readShort(offset);
                    offset += 2;
                    break;
                case 14:
                    player.seatIndex = value.readByte(offset);
                    offset += 1;
                    break;
                case 15:
                    byte state = value.readByte(offset);
                    player.ready = state != 0;
                    offset += 1;
                    break;
                case 16:
                    player.joined = (value.readByte(offset) & 127) != 0;
                    offset += 1;
                    break;
                case 17:
                    player.seatState = value.readByte(offset);
                    offset += 1;
                    break;
                case 18:
                    player.latency = value.readShort(offset);
                    offset += 2;
                    break;
                case 19:
                    len = value.stringLength(offset);
                    player.nickName = value.readGbkString(offset);
                    offset += len;
                    break;
                case 20:
                    player.rating = value.readShort(offset);
                    offset += 2;
                    break;
                default:
                    return -1;
            }
        }

        return offset;
    }

    /**
     * Builds a new record from fieldCount fields in fieldTypes order. It rejects the record (-1)
     * when the table index is past the end or when a role 1 or 2 user has no valid seat. It then
     * stores the record by name hash and puts role 1 and 2 users into their seat. The first record
     * that matches the stored user name becomes myPlayer and marks its table full.
     */
    private int readUser(PacketBuffer value, int offset, boolean isNewUser) {
        PlayerRecord player = new PlayerRecord();
        for (int i = 0; i < fieldCount; i++) {
            offset = readField(value, player, offset, fieldTypes[i]);
            if (offset == -1){
                return offset;
            }
        }

        // A negative table index passes this check, so users at no table are kept; only roles 1
        // and 2 need a valid seat.
        if ((player.tableIndex >= this.tables.length)
                || (((player.role == 2) || (player.role == 1))
                && !this.isValidSeat(player.tableIndex, player.seatIndex))) {
            return -1;
        }

        usersByKey.put(AppUtil.hashString(player.userNameBytes), player);

        if ((this.myPlayer == null)
                && (0
                == AppUtil.compareStrings(AppUtil.gameState.getUserNameData(),
                player.userNameBytes))) {
            player.isSelf = true;
            this.myPlayer = player;
            if (this.myPlayer.tableIndex >= 0) {
                this.tables[player.tableIndex].full = true;
            }
        }
        if ((player.role == 2) || (player.role == 1)) {
            this.tables[player.tableIndex].seats[player.seatIndex] = player;
            if (isNewUser) {
                this.roomScreen.repaintDesk(player.tableIndex);
            }
        }

        return offset;
    }

    /**
     * Handles a table result list: the table at offset 12, the record count at 16, then 32-byte
     * records from 20, each starting with a seat id int. The table is cleared. Role 2 users whose
     * seat matches a record get score, wins, losses, draws, level and rank from it, and then every
     * user at that table is reset. With count 2, the records are at 20 and 52.
     */
    private boolean onSeatsUpdated(final PacketBuffer packet) {
        final short tableId = packet.readShort(12);
        final int count = packet.readInt(16);
        // (length - 20) / 32 is the most records the buffer can hold; a 100-byte buffer allows 2.
        // Larger counts and out-of-range tables are ignored.
        if ((tableId < 0) || (tableId >= this.tables.length) || (count < 0)
                || (count > (packet.getData().length - 20) / 32)) {
            return true;
        }
        this.tables[tableId].clear();
        this.roomScreen.repaintDesk(tableId);
        final short[] offsets = new short[count];
        final byte[] ids = new byte[count];
        int offset = 20;
        for (int i = 0; i < count; i++) {
            offsets[i] = (short) offset;
            ids[i] = (byte) packet.readInt(offset);
            offset += 32;
        }
        // A result for the local user's table ends any pending action.
        if (tableId == this.myPlayer.tableIndex) {
            this.actionPending = false;
        }
        final Enumeration enu = this.usersByKey.elements();
        while (true) {
            PlayerRecord player = null;
            try {
                player = (PlayerRecord) enu.nextElement();
            } catch (NoSuchElementException e) {
                break;
            }
            if (player.tableIndex != tableId) {
                continue;
            }
            for (int j = 0; j < count; j++) {
                if ((player.seatIndex == ids[j]) && (player.role == 2)) {
                    final short readOff = offsets[j];
                    player.score = packet.readInt(4 + readOff);
                    player.wins = packet.readInt(8 + readOff);
                    player.losses = packet.readInt(12 + readOff);
                    player.draws = packet.readInt(16 + readOff);
                    player.levelIndex = packet.readInt(20 + readOff);
                    player.rank = packet.readInt(28 + readOff);
                }
            }
            player.reset();
        }
        return true;
    }

    /**
     * Acts only when the local user has role 1. It shows a message chosen by the reason at offset
     * 32, naming the other user from offset 12 where the text needs it. It then resets the local
     * record and the pending request, and frees the seat and the table flag.
     */
    private boolean onKickedFromSeat(final PacketBuffer packet) {
        final String hostName = packet.readGbkString(12);
        if (this.myPlayer.role != 1) {
            return true;
        }
        String alertText;
        final int kickReason = packet.readInt(32);
        switch (kickReason) {
            case 32:
                alertText = "您的程序版本于系统要求不符，不能坐下参加游戏。";
                break;
            case 16:
                alertText = "管理员让您从座位上站起。";
                break;
            case 1:
                alertText = "您的断线率太高[" + hostName + "]不愿意同您一起游戏，请您选择其它游戏桌。";
                break;
            default:
                alertText = "[" + hostName + "]不愿意同您一起游戏，请您选择其它游戏桌。";
                break;
        }
        AppUtil.showMessage(alertText);
        this.myPlayer.role = 0;
        // Table and seat are read before the reset, so the seat freed below is the one held when
        // the message arrived.
        final short tableIdx = this.myPlayer.tableIndex;
        final byte seatIdx = this.myPlayer.seatIndex;
        this.myPlayer.reset();
        this.pendingPlayer.tableIndex = -1;
        this.pendingPlayer.seatIndex = -1;
        this.actionPending = false;
        this.tables[tableIdx].seats[seatIdx] = null;
        this.tables[tableIdx].full = false;
        this.roomScreen.repaintSeat(tableIdx, seatIdx);
        this.roomScreen.repaintDeskAndLog(tableIdx);
        return true;
    }

    /**
     * Frees the placeholder seat held by pendingPlayer, not a seat of myPlayer, since the refused
     * request is the one takeSeat made. The position is saved before pendingPlayer is cleared.
     */
    private boolean onStandRequested(final PacketBuffer packet) {
        AppUtil.showMessage("已经坐下的用户不愿意与您一起游戏，请您站起。");
        this.myPlayer.role = 0;
        final short tableIndex = this.pendingPlayer.tableIndex;
        final byte seatIndex = this.pendingPlayer.seatIndex;
        this.actionPending = false;
        this.pendingPlayer.tableIndex = -1;
        this.pendingPlayer.seatIndex = -1;
        this.tables[tableIndex].seats[seatIndex] = null;
        this.roomScreen.repaintSeat(tableIndex, seatIndex);

        return true;
    }

    /**
     * For a role 1 user, stores the flag at offset 32 in joined and repaints. When both seats of
     * that table hold joined users and one of them is the local user, this client sends the start
     * request. Example: local user joined on seat 0 and opponent joined on seat 1 gives count 1,
     * so sendStartGame runs; if seat 1 is empty, nothing is sent.
     */
    private boolean onReadyChanged(final PacketBuffer packet) {
        packet.readCStringInto(12, this.userIdBuffer);
        final PlayerRecord player = this.findUser(this.userIdBuffer);
        if (player == null) {
            return true;
        }
        if (player.role != 1) {
            return true;
        }
        player.joined = packet.readInt(32) != 0;
        if (player == this.myPlayer) {
            this.roomScreen.ready = false;
            this.actionPending = false;
            this.roomScreen.onPlayerChanged(this.myPlayer);
        } else {
            this.roomScreen.repaintSeatIcon(player.tableIndex,
                    player.seatIndex);
        }
        int count = 0;
        for (int i = 0; i < 2; i++) {
            if (this.tables[player.tableIndex].seats[i] == null) {
                return true;
            }
            if (!this.tables[player.tableIndex].seats[i].joined) {
                return true;
            }
            if (this.tables[player.tableIndex].seats[i] == this.myPlayer) {
                count++;
            }
        }
        if (count != 0) {
            this.sendStartGame();
        }
        return true;
    }

    /**
     * Applies partial user updates. The user count is at offset 8. For each user there is a field
     * count byte, a name string, then that many pairs of a field index byte and a value whose type
     * comes from fieldTypes. Returns false on an index outside fieldTypes or an unreadable value,
     * leaving the rest unread.
     */
    private boolean readUserFields(final PacketBuffer packet) {
        final int playerCount = packet.readInt(8);

        int nameOffset = 12;

        PlayerRecord temp = null;

        for (int i = 0; i < playerCount; i++) {
            final byte fieldCount = packet.readByte(nameOffset);
            nameOffset++;

            final int nameLen = packet.stringLength(nameOffset);

            packet.readCStringInto(nameOffset, this.userIdBuffer);
            nameOffset += nameLen;

            PlayerRecord player = this.findUser(this.userIdBuffer);

            if (player == null) {
                // Values for users not in usersByKey go into one scratch record, so the offset
                // stays in step with the packet.
                if (temp == null) {
                    temp = new PlayerRecord();
                }
                player = temp;
            }

            for (int j = 0; j < fieldCount; j++) {
                final int fieldIndex = packet.readByte(nameOffset);
                if ((fieldIndex < 0) || (fieldIndex >= this.fieldTypes.length)) {
                    return false;
                }
                final byte fieldType = this.fieldTypes[fieldIndex];
                nameOffset++;

                nameOffset = this.readField(packet, player, nameOffset, fieldType);

                if (nameOffset == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 从服务器获得游戏大厅的时间,已经客户端的延时。
     */
    private boolean onTimeSync(final PacketBuffer packet) {
        this.roomState = (short) packet.readInt(8);
        // Latency is kept in units of 10 ms, from the int time at offset 12. sendHeartbeat writes
        // the same truncated clock at offset 12 of its own ping packet. Example: 1 000 at offset
        // 12 and 1 250 now give 25.
        this.myPlayer.latency
                = (short) (((int) System.currentTimeMillis() - packet.readInt(12)) / 10);
        return true;
    }

    private boolean ignoreMessage(final PacketBuffer packet) {
        return true;
    }

    /**
     * 查找相应的消息提示并显示出来。
     */
    private boolean showGameStateMessage(final PacketBuffer packet) {
        // Code 0 carries its own text at offset 12; an unknown code shows nothing.
        String message;
        switch (packet.readInt(8)) {
            case 0:
                message = packet.readGbkString(12);
                break;
            case 2:
                message = "服务器数据已经改变，请先退出，再重新进入！";
                break;
            case 11:
                message = "请选择标有您自己名字的位置就坐！";
                break;
            case 14:
                message = "已经过了保留时间，现在不能再开始比赛了！";
                break;
            case 3:
                message = "比赛时间未到！";
                break;
            case 13:
                message = "比赛现在开始，请各位选手就坐！";
                break;
            case 5:
                message = "您不是本轮比赛的选手，但您可以在这里旁观。";
                break;
            case 6:
                message = "这一轮比赛您轮空，您可以在这里看看其他选手的比赛情况！";
                break;
            case 10:
                message = "您的座位不在这间比赛游戏室内！";
                break;
            case 8:
                message = "本轮比赛采用自由对手选择制，在进入游戏室后请随便找没有完成本轮比赛的选手进行比赛。";
                break;
            case 12:
                message = "对不起，您不能坐到这张椅子上！";
                break;
            case 1:
                message = "您在这个游戏室只能旁观，不能游戏！";
                break;
            case 7:
                message = "本轮比赛您已经结束了，现在您可以旁观其他选手的比赛情况。";
                break;
            case 4:
                message = "比赛已经结束！";
                break;
            default:
                message = null;
        }
        if (message != null) {
            AppUtil.showMessage(message);
        }
        return true;
    }

    /**
     * 解析notice消息包，并根据其中的内容进行进一步的操作。
     */
    private boolean handleNotice(final PacketBuffer packet) {
        // Type 0 shows the text at offset 36. When the int at 28 is nonzero it is shown as a modal
        // alert and the method returns at once, so the close check below is skipped in that case.
        // Otherwise, a nonzero int at 24 closes the connection.
        final int messageType = packet.readInt(8);

        if (messageType == 0) {
            if (packet.readInt(28) != 0) {
                AppUtil.showAlert(null, packet.readGbkString(36), 3,
                        null);
                return true;
            }

            final String message = packet.readGbkString(36);
            AppUtil.showMessage(message);
        }

        if (packet.readInt(24) != 0) {
            this.connection.closeStreams();
        }

        return true;
    }

    /**
     * Reuses one 16-byte ping packet that carries myPlayer's latency at offset 8 and the low 32
     * bits of the current time at 12. Returns the result of sendAndWait and repaints the status
     * bar when the room screen is shown.
     */
    public boolean sendHeartbeat() {
        if (this.heartbeatPacket == null) {
            this.heartbeatPacket = new PacketBuffer(16);
            this.heartbeatPacket.writeInt(0, CMD_PING);
            this.heartbeatPacket.writeInt(4, 8);
        }
        this.heartbeatPacket.writeInt(8, this.myPlayer.latency);
        this.heartbeatPacket.writeInt(12, (int) System.currentTimeMillis());
        final boolean result = this.connection.sendAndWait(
                this.heartbeatPacket, -1);
        if ((this.roomScreen != null) && this.roomScreen.isShown()) {
            this.roomScreen.repaintStatusBar();
        }
        System.gc();
        return result;
    }

    /**
     * Marks a request as pending and clears roomScreen.ready before sending the ready packet,
     * which has value 1 at offset 8. onReadyChanged clears the pending flag when the server
     * reports on the local user.
     */
    public void sendReady() {
        this.actionPending = true;
        this.roomScreen.ready = false;
        this.roomScreen.repaintSeat(this.myPlayer.tableIndex,
                this.myPlayer.seatIndex);
        if (this.readyPacket == null) {
            this.readyPacket = new PacketBuffer(12);
            this.readyPacket.writeInt(0, CMD_READY);
            this.readyPacket.writeInt(4, 4);
            this.readyPacket.writeInt(8, 1);
        }
        this.connection.sendAndWait(this.readyPacket, -1);
    }

    /**
     * Puts the placeholder pendingPlayer (role 66) into the chosen seat at once, so the screen
     * shows it. If the local user already sits with role 1, a leave is sent before the take.
     * onUserUpdated or onStandRequested later ends the request.
     */
    public void takeSeat(final int tableIndex, final int seatIndex) {
        this.actionPending = true;
        this.pendingPlayer.role = 66;
        this.pendingPlayer.tableIndex = (short) tableIndex;
        this.pendingPlayer.seatIndex = (byte) seatIndex;
        this.tables[tableIndex].seats[seatIndex] = this.pendingPlayer;
        this.roomScreen.repaintSeat(tableIndex, seatIndex);
        if ((this.myPlayer.tableIndex >= 0) && (this.myPlayer.role == 1)) {
            this.sendSeatMove((short) 0, (short) -1, (short) -1);
        }
        this.sendSeatMove((short) 1, (short) tableIndex, (short) seatIndex);
    }

    /**
     * The packet is built once with the fixed ints 2 and 0 at offsets 12 and 16; only the table
     * short at 8 changes per send.
     */
    private void sendStartGame() {
        if (this.startGamePacket == null) {
            this.startGamePacket = new PacketBuffer(20);
            this.startGamePacket.writeInt(0, CMD_START_GAME);
            this.startGamePacket.writeInt(4, 12);
            this.startGamePacket.writeInt(12, 2);
            this.startGamePacket.writeInt(16, 0);
        }
        this.startGamePacket.writeShort(8, this.myPlayer.tableIndex);
        this.connection.sendAndWait(this.startGamePacket, -1);
    }

    /**
     * Handles a start for the table at offset 12 (gameState 0) or a restart after reconnecting
     * (gameState 1). Both seats become role 2 and the table gets state 2 on every client. Only
     * when it is the local user's table is gameStartInfo filled and CallbackThread code 1 started,
     * which onValue turns into starting the game screen.
     */
    private boolean launchGame(final PacketBuffer packet,
            final int gameState) {
        final short tableIndex = packet.readShort(12);
        if ((tableIndex < 0) || (tableIndex >= this.tables.length)) {
            return true;
        }
        // Both seats must hold a record when this packet arrives.
        for (int i = 0; i < 2; i++) {
            this.tables[tableIndex].seats[i].role = 2;
        }
        this.tables[tableIndex].state = 2;
        if (this.roomScreen != null) {
            this.roomScreen.repaintDesk(tableIndex);
        }
        if (this.myPlayer.tableIndex != tableIndex) {
            return true;
        }
        if (this.gameStartInfo == null) {
            this.gameStartInfo = new GameData();
        }
        this.gameStartInfo.seatIndex = this.myPlayer.seatIndex;
        // A role 3 user, who gets viewOnly below, is given seat index + 4; watching from seat 1
        // gives 5.
        if (this.myPlayer.role == 3) {
            this.gameStartInfo.seatIndex += 4;
        }
        this.gameStartInfo.tableIndex = tableIndex;
        System.arraycopy(this.myPlayer.userNameBytes, 0,
                this.gameStartInfo.userId, 0, this.myPlayer.userNameBytes.length);
        System.arraycopy(this.myPlayer.sessionKey, 0, this.gameStartInfo.sessionKey, 0, this.myPlayer.sessionKey.length);
        System.arraycopy(AppUtil.gameState.getPasswordData(), 0, this.gameStartInfo.passwordBytes, 0, AppUtil.gameState.getPasswordData().length);
        System.arraycopy(this.currentRoom.nameBytes, 0,
                this.gameStartInfo.roomBuffer, 0,
                this.currentRoom.nameBytes.length);
        // 40 bytes from offset 16 of the start packet are copied into roomHeader unchanged.
        System.arraycopy(packet.getData(), 16, this.gameStartInfo.roomHeader, 0, 40);
        final String nick = AppUtil.getTableString(this.myPlayer.levelIndex);
        if (nick != null) {
            final byte[] nickBytes = AppUtil.encodeString(nick);
            System.arraycopy(nickBytes, 0, this.gameStartInfo.nickBytes, 0, nickBytes.length);
        }
        this.gameStartInfo.server = this.world.gameServer;
        this.gameStartInfo.host = AppUtil.encodeString(this.world.gameServer.address);
        this.gameStartInfo.port = (short) this.world.gameServer.port;
        this.gameStartInfo.viewOnly = this.myPlayer.role == 3;
        // extendedProtocol is true when the first byte of the session key is nonzero.
        this.gameStartInfo.extendedProtocol = this.myPlayer.sessionKey[0] != 0;
        System.arraycopy(this.currentRoom.extraData, 0,
                this.gameStartInfo.roomExtra, 0, this.currentRoom.extraData.length);
        this.gameStartInfo.level = this.currentRoom.level;
        this.gameStartInfo.score = this.myPlayer.score;
        this.gameStartInfo.money = this.myPlayer.money;
        this.gameStartInfo.status = gameState;

        if (gameState > 0) {
            new ProgressCanvas("您刚断线回来，重启游戏...").show();
        } else {
            new ProgressCanvas("正在启动游戏请稍候...").show();
        }
        this.roomScreen.menuMode = 0;
        new CallbackThread(this, 1).start();
        return true;
    }

    /**
     * The form is built on first use. Each time it opens, the boxes are set from the saved flags,
     * which commandAction writes back on 确定.
     */
    protected void showSettings() {
        if (this.settingsForm == null) {
            this.settingsForm = new Form("设置");
            final String[] choices = {"声音提示开　　", "坐下后自动开始"};
            this.settingsChoices = new ChoiceGroup(null, Choice.MULTIPLE,
                    choices, null);
            this.settingsForm.append(this.settingsChoices);
            this.okCommand = new Command("确定", Command.OK, 2);
            this.settingsForm.addCommand(this.okCommand);
            this.settingsForm.addCommand(this.cancelCommand);
            this.settingsForm.setCommandListener(this);
        }
        this.settingsChoices.setSelectedIndex(0, AppUtil.gameState.soundEnabled);
        this.settingsChoices.setSelectedIndex(1, AppUtil.gameState.autoStart);
        this.world.display.setCurrent(this.settingsForm);
    }

    /**
     * False for an index outside tables or outside that table's seats, and false when no tables
     * exist yet.
     */
    private boolean isValidSeat(final int tableIndex, final int seatIndex) {
        return (this.tables != null)
                && (tableIndex >= 0) && (tableIndex < this.tables.length)
                && (seatIndex >= 0)
                && (seatIndex < this.tables[tableIndex].seats.length);
    }

    /**
     * True when seat 0 or seat 1 of the table holds a user whose ready flag is set.
     */
    protected boolean hasReadyPlayer(final int tableIndex) {
        for (int i = 0; i < 2; i++) {
            if ((this.tables[tableIndex].seats[i] != null)
                    && this.tables[tableIndex].seats[i].ready) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the room list each time from rooms, selects currentRoom and remembers its index.
     * When there is more than one server, the last item is 换服务器, and switchRoom recognises it by
     * its position. In STAGE_ROOM_ALT the form offers 退出 instead of 返回.
     */
    protected void showSwitchRoom() {
        if (this.switchRoomForm == null) {
            this.switchRoomForm = new Form("换游戏房间或服务器");
            this.roomChoices = new ChoiceGroup(null, Choice.EXCLUSIVE);
            this.switchRoomForm.addCommand(this.enterCommand);
            this.switchRoomForm.addCommand(this.backCommand);
            this.switchRoomForm.setCommandListener(this);
            this.switchRoomForm.append(this.roomChoices);
        }
        // Both commands are removed before one is added, so repeated openings leave only one of
        // them on the form.
        this.switchRoomForm.removeCommand(this.backCommand);
        this.switchRoomForm.removeCommand(this.exitCommand);

        this.switchRoomForm.addCommand(
                ((STAGE_ROOM_ALT == this.joinStage) ? this.exitCommand
                : this.backCommand));

        for (int i = this.roomChoices.size() - 1; i >= 0; i--) {
            this.roomChoices.delete(i);
        }
        for (int i = 0; i < this.rooms.length; i++) {
            this.roomChoices.append(this.rooms[i].describe(), null);
            if (this.rooms[i] == this.currentRoom) {
                this.roomChoices.setSelectedIndex(i, true);
                this.currentRoomIndex = i;
            }
        }
        if (this.world.servers.length > 1) {
            this.roomChoices.append("换服务器", null);
        }
        this.world.display.setCurrent(this.switchRoomForm);
    }

    /**
     * Refuses while the local user sits or has a pending seat, unless the last entry failed. The
     * last list item opens the server list; choosing the current room returns to the lobby. Any
     * other choice starts CallbackThread code 3, which onValue handles.
     */
    private void switchRoom() {
        if ((STAGE_ROOM_ALT != this.joinStage)
                && ((this.myPlayer.tableIndex >= 0)
                || (this.pendingPlayer.tableIndex >= 0))) {
            AppUtil.showAlert(null, "您坐在凳子上或旁观时不可以换房间!",
                    1, this.roomScreen);
        } else if ((this.roomChoices.getSelectedIndex()
                == this.roomChoices.size() - 1) && (this.world.servers.length > 1)) {
            this.showSwitchServer();
        } else if ((STAGE_ROOM_ALT != this.joinStage)
                && (this.currentRoom == this.rooms[this.roomChoices
                .getSelectedIndex()])) {
            this.world.display.setCurrent(this.roomScreen);
        } else {
            new ProgressCanvas("正在进入房间...").show();
            new CallbackThread(this, 3).start();
        }
    }

    /**
     * The server names are listed only when the form is first built. Later openings only swap 退出
     * and 返回 by joinStage and select world.gameServer.
     */
    private void showSwitchServer() {
        if (this.switchServerForm == null) {
            this.switchServerForm = new Form("换游戏服务器");
            this.switchServerForm.addCommand(this.enterCommand);
            this.switchServerForm.addCommand(this.backCommand);
            this.switchServerForm.setCommandListener(this);
            this.serverChoices = new ChoiceGroup(null, Choice.EXCLUSIVE);
            this.switchServerForm.append(this.serverChoices);
            for (int i = 0; i < this.world.servers.length; i++) {
                this.serverChoices.append(this.world.servers[i].getDisplayName(),
                        null);
            }
        }
        this.switchServerForm.removeCommand(this.backCommand);
        this.switchServerForm.removeCommand(this.exitCommand);
        this.switchServerForm.addCommand(((STAGE_SERVER == this.joinStage)
                ? this.exitCommand
                : this.backCommand));
        for (int i = 0; i < this.world.servers.length; i++) {
            if (this.world.servers[i] == this.world.gameServer) {
                this.serverChoices.setSelectedIndex(i, true);
            }
        }
        this.world.display.setCurrent(this.switchServerForm);
    }

    /**
     * With isRecover set, the current server is entered again; the progress text speaks of a newly
     * registered name. Otherwise the selected server is used, and choosing the current one while
     * connected just returns to the lobby. CallbackThread code 2 reaches onValue, which chooses
     * between a full entry and reenterServer.
     */
    protected void switchServer(final boolean isRecover) {
        if (isRecover) {
            this.targetServer = this.world.gameServer;
            new ProgressCanvas("正在用您刚注册的用户名重新进入服务器，请稍候...").show();
        } else {
            this.targetServer
                    = this.world.servers[this.serverChoices.getSelectedIndex()];
            if (this.targetServer == this.world.gameServer
                    && STAGE_SERVER != this.joinStage) {
                if (this.roomScreen != null) {
                    this.world.display.setCurrent(this.roomScreen);
                }

                return;
            }

            new ProgressCanvas("正在进入服务器，请稍候...").show();
        }
        new CallbackThread(this, 2).start();
    }

    /**
     * Passes 1 and 2 to showPrompt; onChange's case 1 is the one that can open the registration
     * form.
     */
    public void askRegister() {
        AppUtil.showPrompt(
                "您是用来宾身份进入的，只能旁观别人游戏，如果您要参加游戏必须注册一个用户名，您现在就要注册新用户名吗?",
                this, 1, 2);
    }

    private void showFatalError(final String question) {
        AppUtil.showPrompt(question, this, 2, 3);
    }

    private void showNotice(final String notice) {
        AppUtil.showPrompt(notice, this, 3, 3);
    }

    /**
     * Reads a GBK title at offset 36 and a type byte right after it. Type 1 shows the title as an
     * alert. Type 2 reads two more strings, the SMS text and the port, and asks with value 4,
     * which onChange turns into startSmsPayment; an empty title is replaced by the trial-expired
     * question.
     */
    private void handleRoomMessage(final PacketBuffer packet) {
        final int offset = 36;
        String title = packet.readGbkString(offset);
        final int promptLen = packet.stringLength(offset);
        final int promptType = offset + promptLen;
        final byte promptValue = packet.readByte(promptType);
        if (1 == promptValue) {
            AppUtil.showAlert(null, title, 3);
        } else if (2 == promptValue) {
            if (title.length() == 0) {
                title = "试用版已到期，您需要重新下载缴费版或缴费后继续使用。您要现在就缴费吗?";
            }
            final int smsLen = packet.stringLength(promptType + 1);
            this.smsText = packet.readGbkString(promptType + 1);
            this.smsPort = packet.readGbkString(promptType + 1 + smsLen);
            AppUtil.showPrompt(title, this, 4, 3);
        }
    }

    /**
     * Shows a progress alert and starts CallbackThread code 4, which onValue turns into sendSms.
     */
    private void startSmsPayment() {
        AppUtil.showAlert(null, "正在进行短信缴费...", 3);
        new CallbackThread(this, 4).start();
    }

    private boolean sendSms() {
        final int sendResult = LayoutUtil.unsupportedCode(
                new StringBuffer().append("sms://").append(this.smsText).toString(), this.smsPort);

        switch (sendResult) {
            case -1:
                AppUtil.showPrompt("短信发送失败，您要重新发送吗?", this, 4, 3);
                break;
            case -2:
                AppUtil.showAlert(null, "您的手机不支持短信缴费功能，请重新下载缴费版程序!", 3);
                break;
            case 0:
                AppUtil.showAlert(null, "短信已经成功发送!", 3);
        }
        return 0 == sendResult;
    }

}
