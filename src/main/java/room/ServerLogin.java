/*
 * Logs in to a login server in two request/reply rounds to learn the latest game version, refresh
 * the list of login servers and fetch the game servers. enterServer shows progress, records the
 * chosen entry in GLWorld.selectedServer and starts a CallbackThread whose onValue runs
 * performLogin. performLogin parses the first reply with parseLoginHeader, which caches the
 * login-server list in the shared game state, and the second with readGameServers, which fills
 * GLWorld.servers. On success it either shows an update prompt, answered through onChange, or goes
 * on to the loading screen. Failures go through showLoginError, which reloads the cached list and
 * shows the selection form under an alert.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.GameClient;
import app.ui.GameListener;
import app.ui.IntListener;
import app.ui.PacketBuffer;
import app.ui.PairListener;
import app.ui.RoomEntry;
import jaldaRo.ProgressCanvas;

// 用于进入服务器的登录验证
public class ServerLogin implements CommandListener, GameListener,
        IntListener, PairListener
{
    private GLWorld game;
    /**
     * Entries shown in the selection form and indexed by selectedIndex; replaced as a whole by
     * readServerList or loadServerList.
     */
    private RoomEntry loginServers[] = null; // 登录服务器列表
    private RoomEntry cachedServers[] = null;
    private int selectedIndex = 0; // 用户选择了哪个服务器，次变量保存其Index
    private Form serverForm = null;
    private Command exitCommand = null;
    private Command okCommand = null;
    private ChoiceGroup serverChoice = null;

    private GameClient connection = null;
    private short serverCount;
    /**
     * Must be set before readServerList runs, because that method sizes its array from it.
     */
    private short loginServerCount;

    /**
     * 服务器会话ID。
     */
    private int sessionId;
    /**
     * Taken from the first reply's login-server section and saved to the game state with the
     * cached list.
     */
    private int sessionToken = 0;
    /**
     * Stays 0 unless the first reply carries the matching version record, and 0 never triggers the
     * update prompt.
     */
    private int latestVersion = 0;  //最新的游戏版本号
    
    // Internal network message types
    private final int typeNone = 0x00;
    /**
     * Written as the first int of the first-stage request; typeLogin plays the same role in the
     * second stage.
     */
    private final int typeHeartbeat = 0x14;
    private final int typeLogin = 0x15;

    private final int typeServerList = 0x00;
    private final int typeVersion = 0x01;
    private final int typeGameList = 0x02;
    private final int typeAck = 0x03;

    public ServerLogin(GLWorld theGame)
    {
        game = theGame;
    }

    public void loadServerList()
    {
        // A positive count means an earlier login cached a server list. The list is rebuilt from
        // the stored bytes, starting at offset 0, and the previously used server is reselected by
        // comparing name bytes.
        if (AppUtil.gameState.loginServerCount > 0)
        {
            loginServerCount = (short) AppUtil.gameState.loginServerCount;
            sessionToken = AppUtil.gameState.sessionToken;

            PacketBuffer buffer = new PacketBuffer(0);

            buffer.setData(AppUtil.gameState.loginServerList);

            readServerList(buffer, 0, false);

            boolean matched = false;
            int i;
            for (i = 0; i < loginServers.length; ++i)
            {
                if (AppUtil.bytesEqual(AppUtil.gameState.loginServerName,
                        loginServers[i].nameBytes))
                {
                    matched = true;
                    break;
                }
            }

            // When nothing matches, the loop leaves i equal to the array length, so the index
            // falls back to 0 to stay in range.
            if (matched)
            {
                selectedIndex = i;
            }
            else
            {
                selectedIndex = 0;
            }
        }
        else
        {
            // With no cache there is a single default entry on port 2000, using the
            // GL-Login-Server application property as its address when present and a built-in
            // address otherwise.
            sessionToken = 0;
            loginServers = new RoomEntry[1];
            loginServers[0] = new RoomEntry();

            loginServers[0].port = 2000;
            loginServers[0].hostName = "mobile.portal.example";
            // The descriptor's GL-Login-Server setting names the login server.
            String loginServer = game.getAppProperty("GL-Login-Server");
            loginServers[0].address = loginServer != null ? loginServer : "203.0.113.10";
            loginServers[0].nameBytes = AppUtil.encodeString("星河大厅");

            selectedIndex = 0;
        }
    }

    // 显示服务器的选择列表，方便玩家选择其进入的服务器
    public void showServerSelect()
    {
        int i;
        // The form is built once; later calls empty the choice group and refill it from
        // loginServers.
        if (serverForm == null)
        {
            serverForm = new Form("选择登录服务器");

            exitCommand = new Command("退出", Command.BACK, 1);
            okCommand = new Command("确定", Command.OK, 2);

            serverForm.addCommand(exitCommand);
            serverForm.addCommand(okCommand);
            serverForm.setCommandListener(this);

            serverChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);

            serverForm.append(serverChoice);
        }
        else
        {
            // Deleting from the last item down keeps the indices of the remaining items valid
            // during the loop.
            for (i = serverChoice.size() - 1; i >= 0; --i)
            {
                serverChoice.delete(i);
            }
        }

        for (i = 0; i < loginServers.length; ++i)
        {
            serverChoice.append(loginServers[i].getDecodedName(), null);
        }

        // selectedIndex is always within range here, because loadServerList sets it to a match or
        // to 0.
        serverChoice.setSelectedIndex(selectedIndex, true);
    }

    // 用户按键后的行为
    public void commandAction(Command c, Displayable d)
    {
        // Any command other than OK is the exit command, which ends the game.
        if (c == okCommand)
        {
            selectedIndex = serverChoice.getSelectedIndex();
            enterServer();
        }
        else
        {
            // 退出游戏
            game.exitGame();
        }
    }

    public void enterServer()
    {
        new ProgressCanvas("正在进入服务器，请稍候...").show();

        // Recorded before the thread starts, so that performLogin and later AccountRegister
        // connect to this entry.
        game.selectedServer = loginServers[selectedIndex];

        // This may take a while, create another thread for that
        new CallbackThread(this, 0).start();
    }

    public void onValue(int callbackType)
    {
        // Only 0 continues; every other code has already shown an error and the server selection
        // form.
        if (performLogin() == 0)
        {
            int currentVer = AppUtil.getVersionCode(game);

            // A current version of 0 skips the comparison. Otherwise the prompt is answered
            // through onChange: key 1 continues to the loading screen and key 5 exits.
            if (currentVer != 0 && latestVersion > currentVer)
            {
                AppUtil
                        .showPrompt(
                                "已经有更新的游戏版本，要获得更强大更稳定的功能请先退出重新下载新版本游戏，按<确定>继续游戏。",
                                this, 0,
                                3);
            }
            else
            {
                // continue
                game.showLoadingScreen();
            }
        }
    }

    private void showLoginError(String errorText)
    {
        // 呈现上次正常获得服务器列表，让正常登录；
        loadServerList();

        showServerSelect();

        AppUtil.showAlert(null, errorText, 1, serverForm);
    }

    // 登录到登录服务器获取服务器列表等基本信息
    private int performLogin()
    {
        // The return codes are 0 for success, 1 for a refusal or bad reply, 2 for a failed
        // connection and 3 for a timeout.
        connection = new GameClient();

        connection.setListener(this);

        if (!connection.openAddress(game.selectedServer))
        {
            showLoginError("连接登录服务器失败，请检查网络是否连通或重新选择其他的服务器。");

            return 2;
        }

        connection.activate();

        // 第一阶段登录
        PacketBuffer buffer = new PacketBuffer(24);

        // The first request is 24 bytes: an 8-byte part holding the type and the body length of
        // 16, then the 16-byte body made of two shorts and three ints (8 + 16 = 24).
        buffer.writeInt(0, typeHeartbeat);
        buffer.writeInt(4, 16);
        buffer.writeShort(8, (short) 41);
        buffer.writeShort(10, (short) 0);

        buffer.writeInt(12, 0x810000FE);
        buffer.writeInt(16, 0x0);
        buffer.writeInt(20, 0x0);

        if (!connection.sendAndWait(buffer, 0x80000014))
        {
            showLoginError("接收消息超时");
            connection.closeStreams();
            connection = null;

            return 3;
        }

        boolean success = parseLoginHeader(connection.sendBuffer);

        connection.activate();

        // The parser that failed has already closed and cleared the connection through
        // showServerError.
        if (!success)
        {
            return 1;
        }

        // The server name is persisted only after the first stage succeeds, so loadServerList can
        // reselect it next time.
        AppUtil.gameState.loginServerName = game.selectedServer.nameBytes;

        AppUtil.gameState.saveRecord(1);

        // 第二阶段登录
        PacketBuffer sendBuffer = new PacketBuffer(16);

        // The second request is 16 bytes: type and a body length of 8, then an int and two shorts.
        sendBuffer.writeInt(0, typeLogin);
        sendBuffer.writeInt(4, 8);

        sendBuffer.writeInt(8, 0x80002712);

        sendBuffer.writeShort(12, (short) 41);
        sendBuffer.writeShort(14, (short) 0);

        if (!connection.sendAndWait(sendBuffer, 0x80000015))
        {
            showLoginError("接收消息超时");
            connection.closeStreams();
            connection = null;

            return 3;
        }

        // readGameServers closes the connection itself on every failure path, so this method
        // returns 1 without closing.
        success = readGameServers(connection.sendBuffer);

        connection.activate();

        if (!success)
        {
            return 1;
        }

        // Disconnect from the server
        connection.closeStreams();
        connection = null;

        return 0;
    }

    public boolean onPacket(int msgType, PacketBuffer readBuffer)
    {
        // Replies are consumed through sendAndWait, so unsolicited packets are not handled.
        return false;
    }

    public void onActivity(long milliseconds)
    {

    }

    // 连接中断
    public void onMessage(int errorCode, String errorMsg)
    {
        // Connection errors reported by the client go through the same recovery as login failures.
        showLoginError(errorMsg);
    }

    public void onDisconnect()
    {
        // 网络连接断开
        AppUtil.showMessage("与登录服务器失去联系，可能是网络连接断了");
    }

    private void showServerError(int errorCode)
    {
        // The error code comes from the reply. Codes 1 and 2 have specific messages, and any other
        // value, including -1 from the bounds check, gets the generic one.
        switch (errorCode)
        {
        case 1:
            showLoginError("服务器不支持您的手机类型。");
            break;

        case 2:
            showLoginError("没有找到该手机的相关信息，请换个服务器再试。");
            break;

        default:
            showLoginError("读取服务器信息失败。");
        }

        // Called only from the reply parsers while performLogin holds an open connection.
        connection.closeStreams();
        connection = null;
    }

    // 从数据包中读取登录服务器列表
    private void readServerList(PacketBuffer buffer, int offset,
            boolean isReading)
    {
        int tmpOffset = 0;
        // Each entry is a 4-byte IP, then a name string and a host string whose byte lengths
        // stringLength gives. The port is always 2000.
        RoomEntry tmpServers[] = new RoomEntry[loginServerCount];

        for (int i = 0; i < loginServerCount; i++)
        {
            tmpServers[i] = new RoomEntry();

            tmpServers[i].port = 2000;
            tmpServers[i].address = buffer.readIp(offset);
            offset += 4;

            int unit = buffer.stringLength(offset);

            tmpServers[i].nameBytes = new byte[unit];
            buffer.readBytes(offset, tmpServers[i].nameBytes, unit);
            offset += unit;

            unit = buffer.stringLength(offset);
            tmpServers[i].hostName = buffer.readGbkString(offset);
            offset += unit;
        }

        // The list is replaced only after every entry has been read.
        loginServers = tmpServers;
    }

    private boolean parseLoginHeader(PacketBuffer buffer)
    {
        // Both shorts are read before the flag is checked, because on failure the short at 16
        // holds the error code passed to showServerError.
        boolean result = (buffer.readInt(8) != 0);

        serverCount = buffer.readShort(16);
        loginServerCount = buffer.readShort(18);

        if (!result)
        {
            showServerError(serverCount);
            return false;
        }

        int offset = 20;

        // The section is a session id, then serverCount records, each 20 fixed bytes followed by
        // four strings. The record whose first int is 10002 supplies latestVersion from its int at
        // offset + 8.
        if (serverCount > 0)
        {
            sessionId = buffer.readInt(offset);

            offset += 4;

            // 这里读取版本号

            for (int i = 0; i < serverCount; ++i)
            {
                if (buffer.readInt(offset) == 10002)
                {
                    latestVersion = buffer.readInt(offset + 8);
                }

                offset += 20;
                offset += buffer.stringLength(offset);
                offset += buffer.stringLength(offset);
                offset += buffer.stringLength(offset);
                offset += buffer.stringLength(offset);
            }
        }

        // The section is a session token followed by the server entries. The raw bytes from offset
        // to the packet end are cached, so loadServerList can rebuild the list later with
        // readServerList(buffer, 0). For example, with a packet length of 120 and offset 40, 80
        // bytes are stored.
        if (loginServerCount > 0)
        {
            sessionToken = buffer.readInt(offset);

            offset += 4;

            // Reading Server Infomation
            readServerList(buffer, offset, true);

            AppUtil.gameState.sessionToken = sessionToken;
            AppUtil.gameState.loginServerCount = loginServerCount;
            AppUtil.gameState.loginServerList = new byte[buffer.packetLength()
                    - offset];
            System.arraycopy(buffer.getData(), offset,
                    AppUtil.gameState.loginServerList, 0, buffer.packetLength()
                            - offset);
        }

        return true;
    }

    private boolean readGameServers(PacketBuffer buffer)
    {
        // The flag is at 8 and the error code at 12; on success the shared port is at 16, the
        // count at 24 and the entries start at 28.
        boolean success = (buffer.readInt(8) != 0);
        int errorCode = buffer.readInt(12);

        if (!success)
        {
            showServerError(errorCode);
            return false;
        }

        int port = buffer.readInt(16);
        int portType = buffer.readInt(20);

        int gameServerCount = buffer.readInt(24);

        int offset = 28;
        int nameLength = 0;

        if (gameServerCount > 0)
        {
            // 每个服务器条目至少包含人数、房间号和IP共12字节
            if (gameServerCount > (buffer.packetLength() - offset) / 12)
            {
                showServerError(-1);
                return false;
            }

            // GLWorld.servers is replaced by a new array; every entry gets the port from the reply
            // header.
            game.servers = new RoomEntry[gameServerCount];
            for (int i = 0; i < gameServerCount; ++i)
            {
                game.servers[i] = new RoomEntry();

                game.servers[i].port = port;
                game.servers[i].playerCount = buffer.readInt(offset);
                offset += 4;
                game.servers[i].roomId = buffer.readInt(offset);
                offset += 4;
                game.servers[i].address = buffer.readIp(offset);
                offset += 4;

                nameLength = buffer.stringLength(offset);
                game.servers[i].nameBytes = new byte[nameLength];
                buffer.readBytes(offset, game.servers[i].nameBytes, nameLength);

                offset += nameLength;
                nameLength = buffer.stringLength(offset);

                game.servers[i].hostName = buffer.readGbkString(offset);

                offset += nameLength;
                // The high bit of the player count marks a full server and is then cleared. For
                // example, 0x80000005 gives full = true and 5 players.
                game.servers[i].full = ((game.servers[i].playerCount & 0x80000000) == 0x80000000);
                game.servers[i].playerCount &= 0x7fffffff;
            }

            return true; // OK
        }
        else
        {
            // Zero or a negative count means no game server is available.
            showLoginError("当前没有游戏服务器可用，请选择其他的登录服务器");

            connection.closeStreams();
            connection = null;

            return false;
        }

    }

    public void onChange(int key, int action)
    {
        // Answers the update prompt from onValue: 5 exits the game and 1 continues to the loading
        // screen.
        if (key == 5)
        {
            game.exitGame();
        }
        else if (key == 1)
        {
            game.showLoadingScreen();
        }
    }

}
