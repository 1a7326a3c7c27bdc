/*
 * Runs client phones against one game server shared by the whole class, covering the login server
 * step, registration, member cards, entering, seat actions in the lobby, scrolling, the lobby
 * menus, losing the server and the trial count. Each phone has its own copy of the program. Tests
 * act on it by pressing command labels, typing into form fields by index, tapping screen
 * coordinates and calling its Phone helper. They check results by waiting for screen text or by
 * reading the program's fields through dotted paths. Tests that stop the server start it again
 * before they end, so later tests find one running.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testing.Flows;
import testing.PhoneClient;

/** Login server, accounts and the lobby through the game server stand-in. */
public class LobbyTest {

    /**
     * The server starts once per class, so registered accounts persist between tests until a test
     * restarts the server.
     */
    @BeforeClass
    public static void server() throws Exception {
        Flows.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Flows.stopServer();
    }

    @Test
    public void trialReachesLoginFormThroughLoginServer() throws Exception {
        PhoneClient p = Flows.phone("login");
        Flows.toLoginForm(p);
        // The login server's reply fills a static list of game servers in the client's program,
        // and this test expects two entries.
        assertEquals(2, ((Object[]) p.get("app.ui.AppUtil.world.servers")).length);
        p.stop();
    }

    @Test
    public void unreachableLoginServerOffersTheStoredListAndANewerVersionPrompts() throws Exception {
        PhoneClient p = Flows.phone("version");
        // The server is stopped before 进入 so that the trial step cannot reach the login server and
        // falls back to the stored list.
        Flows.stopServer();
        try {
            p.press("进入");
            p.waitFor("试用");
            p.press("试用");
            p.waitFor("连接登录服务器失败");
            p.press("返    回");
            String list = p.waitFor("选择登录服务器");
            assertTrue(list, list.indexOf("星河大厅") >= 0);
            // This server listens on the same ports but reports 1.1.0, which is newer than the
            // client's 1.0.0 (the version MainMenuTest finds in the introduction), so the client
            // prompts about a newer version.
            Flows.server = new stubs.GameServer(2000, 2100, "1.1.0");
            Flows.server.start();
            p.press("确定");
            p.waitFor("已经有更新的游戏版本");
            p.press("确定");
            p.waitFor("保存用户名和密码");
        } finally {
            Flows.stopServer();
            Flows.startServer();
        }
        p.stop();
    }

    @Test
    public void registrationChecksThenRegistersAndRefusesATakenName() throws Exception {
        PhoneClient p = Flows.phone("register");
        Flows.toLoginForm(p);
        p.press("注册新用户");
        p.waitFor("密码确认:");
        // The form's checks are passed one at a time: first an empty name, then "abc" (three
        // characters, under the 5 to 15 range), then a password that differs from its
        // confirmation, and finally matching values.
        p.press("确定");
        p.waitFor("用户名必须填写");
        p.press("返    回");
        p.waitFor("密码确认:");
        p.type(0, "carol");
        p.type(2, "abc");
        p.type(3, "abc");
        p.press("确定");
        p.waitFor("密码的长度必须在5-15之间");
        p.press("返    回");
        p.waitFor("密码确认:");
        p.type(2, "secret");
        p.type(3, "secreT2");
        p.press("确定");
        p.waitFor("密码与密码确认不符");
        p.press("返    回");
        p.waitFor("密码确认:");
        p.type(3, "secret");
        p.press("确定");
        String done = p.waitFor("注册用户成功");
        assertTrue(done, done.indexOf("用户名:carol") >= 0);
        p.press("确定");
        String form = p.waitFor("保存用户名和密码");
        assertTrue(form, form.indexOf("carol") >= 0);
        // Pressing 确定 again without typing must draw the 已经被注册 refusal, because carol is now
        // registered.
        p.press("注册新用户");
        p.waitFor("密码确认:");
        p.press("确定");
        p.waitFor("已经被注册");
        p.stop();
    }

    @Test
    public void autoRegisterButtonOnlyWithoutStoredNameRegistersFromImei() throws Exception {
        PhoneClient p = Flows.phone("auto");
        Flows.toLoginForm(p);
        // The 自动注册 button is offered while the store holds no user name.
        assertTrue(p.text().indexOf("自动注册") >= 0);
        p.press("自动注册");
        String done = p.waitFor("注册用户成功");
        // The generated name starts with "m".
        assertTrue(done, done.indexOf("用户名:m") >= 0);
        p.press("确定");
        p.waitFor("保存用户名和密码");
        p.stop();
        // stop and start keep the client's store, since only Flows.phone clears it, so after the
        // restart the saved name hides the button.
        p.start();
        p.waitForScreen("room.MenuCanvas");
        Flows.toLoginForm(p);
        assertTrue(p.text(), p.text().indexOf("自动注册") < 0);
        p.stop();
    }

    @Test
    public void memberRegistrationChecksAndServerRefusal() throws Exception {
        PhoneClient p = Flows.phone("member");
        Flows.toLoginForm(p);
        p.press("注册会员");
        p.waitFor("卡密码:");
        // The fields are 0 name, 1 password, 2 card number and 3 card password. Leaving each card
        // field empty in turn triggers its own message.
        p.type(0, "dave");
        p.type(1, "secret");
        p.press("注册");
        p.waitFor("会员卡号不能为空");
        p.press("返    回");
        p.waitFor("卡密码:");
        p.type(2, "88001234");
        p.press("注册");
        p.waitFor("会员卡密码不能为空");
        p.press("返    回");
        p.waitFor("卡密码:");
        p.type(3, "9999");
        p.press("注册");
        p.waitFor("注册会员成功");
        p.press("确定");
        p.waitFor("保存用户名和密码");
        p.press("注册会员");
        p.waitFor("卡密码:");
        // Only the name is changed, so the card typed before is sent again and the server reports
        // that it has already been used.
        p.type(0, "erin");
        p.press("注册");
        p.waitFor("已经使用过了");
        p.stop();
    }

    @Test
    public void enterChecksFormThenServerPasswordThenLobbyAndSavesChoice() throws Exception {
        PhoneClient p = Flows.phone("enter");
        Flows.toLoginForm(p);
        Flows.register(p, "frank", "secret");
        // register leaves the name filled in, so the name is cleared first to fail the form's own
        // check before anything reaches the server.
        p.type(0, "");
        p.press("进入");
        p.waitFor("用户名必须填写");
        p.press("返    回");
        p.waitFor("保存用户名和密码");
        p.type(0, "frank");
        p.type(1, "wrong1");
        p.press("进入");
        p.waitFor("用户名或密码输入错误");
        p.press("返    回");
        p.waitFor("保存用户名和密码");
        p.type(1, "secret");
        p.press("进入");
        p.waitForScreen("room.TableCanvas");
        // A path ending in "()" calls a method with no arguments, in this case the store's user
        // name getter.
        assertEquals("frank", p.get("app.ui.AppUtil.gameState.getUserName()"));
        p.stop();
        p.start();
        p.waitForScreen("room.MenuCanvas");
        Flows.toLoginForm(p);
        assertTrue(p.text(), p.text().indexOf("frank") >= 0);
        // This flips element 0 of form item 2. After the next restart the login form no longer
        // shows frank, so this choice controls whether the name and password are kept.
        p.call("toggleChoice", new Object[] {new Integer(2), new Integer(0)});
        p.press("进入");
        p.waitForScreen("room.TableCanvas");
        p.stop();
        p.start();
        p.waitForScreen("room.MenuCanvas");
        Flows.toLoginForm(p);
        assertTrue(p.text(), p.text().indexOf("frank") < 0);
        p.press("来宾进入");
        p.waitForScreen("room.TableCanvas");
        String guest = (String) p.get("app.ui.AppUtil.gameState.getUserName()");
        // A guest's name is made by the client and starts with #guest0000.
        assertTrue(guest, guest.startsWith("#guest0000"));
        p.stop();
    }

    /**
     * Prefix for the lobby controller's fields, which are read through PhoneClient.get.
     */
    private static final String LOBBY = "app.ui.AppUtil.world.roomController.";

    @Test
    public void sittingStartingStandingAndThePlayerMenuSeenByAnotherClient() throws Exception {
        PhoneClient a = Flows.inLobby("gina");
        PhoneClient b = Flows.inLobby("hank");
        a.press("设置");
        a.waitFor("坐下后自动开始");
        // Element 1 of the settings choice turns on auto-start, so sitting down leaves gina ready
        // at once.
        a.call("toggleChoice", new Object[] {new Integer(0), new Integer(1)});
        a.press("确定");
        a.waitForScreen("room.TableCanvas");
        Flows.tapSeat(a, 1, 0, Flows.CHAIR);
        Flows.waitUntil(a, LOBBY + "roomScreen.ready", Boolean.TRUE);
        Flows.waitUntil(a, LOBBY + "myPlayer.role", new Byte((byte) 1));
        // The nickname is GINA because Flows.register types the upper-cased name into the nickname
        // field.
        Flows.waitUntil(b, LOBBY + "tables[1].seats[0].nickName", "GINA");
        Flows.tapSeat(a, 1, 0, Flows.START);
        Flows.waitUntil(b, LOBBY + "tables[1].seats[0].joined", Boolean.TRUE);
        Flows.tapSeat(b, 1, 0, Flows.PLAYER);
        Flows.waitUntil(b, LOBBY + "roomScreen.menuMode", new Integer(2));
        // After menuMode reaches 2, this tap hits the menu entry that opens the seated player's
        // info.
        b.tap(60, 130);
        String info = b.waitFor("用户信息");
        assertTrue(info, info.indexOf("用户:gina") >= 0 && info.indexOf("昵称:GINA") >= 0);
        // a must show no pending action before it taps its own seat again.
        Flows.waitUntil(a, LOBBY + "actionPending", Boolean.FALSE);
        Flows.tapSeat(a, 1, 0, Flows.PLAYER);
        // Tapping one's own player leaves the table, so tableIndex returns to -1 and hank's copy
        // of that seat becomes null.
        Flows.waitUntil(a, LOBBY + "myPlayer.tableIndex", new Short((short) -1));
        Flows.waitUntil(b, LOBBY + "tables[1].seats[0]", null);
        a.stop();
        b.stop();
    }

    @Test
    public void guestPressingAChairIsAskedToRegister() throws Exception {
        PhoneClient p = Flows.phone("guest");
        Flows.toLoginForm(p);
        p.press("来宾进入");
        p.waitForScreen("room.TableCanvas");
        Flows.tapSeat(p, 0, 0, Flows.CHAIR);
        p.waitFor("您是用来宾身份进入的");
        p.press("是");
        p.waitFor("注册新用户");
        p.stop();
    }

    @Test
    public void scrollingByKeysAndBar() throws Exception {
        PhoneClient p = Flows.inLobby("ivan");
        assertEquals(new Integer(0), p.get(LOBBY + "roomScreen.firstDesk"));
        // One DOWN press moves by 3 desks, one row of the three-per-row layout that Flows.tapSeat
        // assumes.
        p.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.DOWN)});
        assertEquals(new Integer(3), p.get(LOBBY + "roomScreen.firstDesk"));
        // At x 230 the tap is on the scroll bar: y 10 goes back to the top, and y 200 goes down
        // one row.
        p.tap(230, 10);
        assertEquals(new Integer(0), p.get(LOBBY + "roomScreen.firstDesk"));
        p.tap(230, 200);
        assertEquals(new Integer(3), p.get(LOBBY + "roomScreen.firstDesk"));
        p.tap(230, 10);
        // Dragging the bar from y 30 to y 215 after returning to the top moves the offset to its
        // maximum, scrollRange.
        p.call("drag", new Object[] {new Integer(230), new Integer(30), new Integer(215)});
        assertEquals(p.get(LOBBY + "roomScreen.scrollRange"), p.get(LOBBY + "roomScreen.scrollOffset"));
        p.stop();
    }

    @Test
    public void roomSwitchSettingsHelpMyInfoAndExitPrompt() throws Exception {
        PhoneClient p = Flows.inLobby("judy");
        p.press("我的信息");
        String info = p.waitFor("用户信息");
        assertTrue(info, info.indexOf("房间:新手房") >= 0 && info.indexOf("服务器:星河一区") >= 0);
        p.press("返    回");
        // The info came from the host's menu list, which comes back once (host behaviour).
        p.press("Back");
        p.waitForScreen("room.TableCanvas");
        p.press("换房间");
        String rooms = p.waitFor("换游戏房间或服务器");
        assertTrue(rooms, rooms.indexOf("高手房") >= 0 && rooms.indexOf("换服务器") >= 0);
        // Index 1 of the list is the second room, 高手房.
        p.call("select", new Object[] {new Integer(1)});
        p.press("进入");
        Flows.waitUntil(p, LOBBY + "currentRoom.name", "高手房");
        p.waitForScreen("room.TableCanvas");
        p.press("设置");
        p.waitFor("坐下后自动开始");
        // The value is read before toggling, so the assertion holds whichever setting the store
        // had before.
        Object autoStart = p.get("app.ui.AppUtil.gameState.autoStart");
        p.call("toggleChoice", new Object[] {new Integer(0), new Integer(1)});
        p.press("确定");
        assertEquals(Boolean.valueOf(!((Boolean) autoStart).booleanValue()),
                p.get("app.ui.AppUtil.gameState.autoStart"));
        p.waitForScreen("room.TableCanvas");
        p.press("帮助");
        p.waitFor("游戏大厅帮助");
        p.press("返    回");
        p.press("Back");
        p.waitForScreen("room.TableCanvas");
        p.press("退出");
        p.waitFor("您确定要退出吗?");
        p.press("否");
        p.waitForScreen("room.TableCanvas");
        p.stop();
    }


    /** The stand-in drops the connections; the next heartbeats find the server lost. */
    private static void loseServer(PhoneClient p) throws Exception {
        // A heartbeat on a dropped connection is what makes the client show 连接中断. Up to three
        // heartbeats are sent 300 ms apart, stopping early once the text appears, and waitFor
        // still allows 15 s.
        Flows.dropConnections();
        for (int i = 0; i < 3 && p.text().indexOf("连接中断") < 0; i++) {
            p.get(LOBBY + "sendHeartbeat()");
            Thread.sleep(300);
        }
        p.waitFor("连接中断");
    }

    @Test
    public void losingTheServerOffersReconnect() throws Exception {
        PhoneClient p = Flows.inLobby("liam");
        loseServer(p);
        p.press("重连");
        p.waitForScreen("room.TableCanvas");
        Flows.tapSeat(p, 0, 0, Flows.CHAIR);
        // role 1 after tapping a chair shows the reconnected session works with the server.
        Flows.waitUntil(p, LOBBY + "myPlayer.role", new Byte((byte) 1));
        p.stop();
    }

    @Test
    public void anEntryAfterAFailedReconnectShowsTheLobby() throws Exception {
        PhoneClient p = Flows.inLobby("olga");
        // A restarted server has forgotten olga, so the reconnect ends with the not-registered
        // message and she has to register again.
        Flows.stopServer();
        Flows.startServer();
        loseServer(p);
        p.press("重连");
        p.waitFor("没有在示例平台注册过");
        p.press("返    回");
        p.waitFor("保存用户名和密码");
        Flows.register(p, "olga", "secret");
        p.press("进入");
        p.waitForScreen("room.TableCanvas");
        p.stop();
    }

    @Test
    public void enteringTheCurrentServerAfterAFailedReconnectConnectsAgain() throws Exception {
        PhoneClient p = Flows.inLobby("uma");
        // The server stays down through the reconnect, which then fails to enter the game server
        // and falls back to the server list.
        Flows.stopServer();
        loseServer(p);
        p.press("重连");
        p.waitFor("进入游戏服务器失败");
        p.press("确定");
        p.waitFor("换游戏服务器");
        // The stand-in is back and knows the user again (registered from another phone).
        Flows.startServer();
        PhoneClient other = Flows.phone("uma2");
        Flows.toLoginForm(other);
        Flows.register(other, "uma", "secret");
        other.stop();
        p.press("进入");
        p.waitForScreen("room.TableCanvas");
        Flows.tapSeat(p, 0, 0, Flows.CHAIR);
        Flows.waitUntil(p, LOBBY + "myPlayer.role", new Byte((byte) 1));
        p.stop();
    }

    @Test
    public void reconnectingPastTheFreeTriesIsRefusedByTheServer() throws Exception {
        PhoneClient p = Flows.inLobby("pete");
        // The menu offers 15 free tries and each entry uses one, so a count of 15 leaves none and
        // the reconnect is refused.
        p.call("setTryCount", new Object[] {new Integer(15)});
        loseServer(p);
        p.press("重连");
        p.waitFor("您的软件已经超过免费使用期，请交费后再进入。");
        p.stop();
    }

    /** The server's count and the counts of the first two rooms, as 换房间 and 换服务器 show them. */
    private static String counts(PhoneClient p) throws Exception {
        // Example: "1 1 0" means one player on the server, one in the first room and none in the
        // second.
        return p.get("app.ui.AppUtil.world.gameServer.playerCount") + " " + p.get(LOBBY + "rooms[0].playerCount")
                + " " + p.get(LOBBY + "rooms[1].playerCount");
    }

    /** Also the switch to the second game server. */
    @Test
    public void countsFollowAReconnectARoomMoveAndAServerMove() throws Exception {
        PhoneClient p = Flows.inLobby("rosa");
        PhoneClient other = Flows.inLobby("sam");
        // Waits until both clients are counted in the room before the drop.
        Flows.waitUntil(p, LOBBY + "currentRoom.playerCount", new Short((short) 2));
        loseServer(p);
        p.press("重连");
        p.waitForScreen("room.TableCanvas");
        // dropConnections also cuts sam, and only rosa reconnects, so every count holds just her.
        assertEquals("1 1 0", counts(p));
        p.press("换房间");
        p.waitFor("换游戏房间或服务器");
        p.call("select", new Object[] {new Integer(1)});
        p.press("进入");
        Flows.waitUntil(p, LOBBY + "currentRoom.name", "高手房");
        p.waitForScreen("room.TableCanvas");
        assertEquals("1 0 1", counts(p));
        p.press("换房间");
        p.waitFor("换游戏房间或服务器");
        // Index 2 of the room list is the 换服务器 entry, and index 1 of the server list that follows
        // is the second game server.
        p.call("select", new Object[] {new Integer(2)});
        p.press("进入");
        p.waitFor("换游戏服务器");
        p.call("select", new Object[] {new Integer(1)});
        p.press("进入");
        Flows.waitUntil(p, "app.ui.AppUtil.world.gameServer.hostName", "127.0.0.2");
        p.waitForScreen("room.TableCanvas");
        assertEquals(new Integer(1), p.get("app.ui.AppUtil.world.gameServer.playerCount"));
        // The first server's count drops to 0 once rosa has moved off it.
        assertEquals(new Integer(0), p.get("app.ui.AppUtil.world.servers[0].playerCount"));
        p.stop();
        other.stop();
    }

    @Test
    public void eachEntryCountsOneTry() throws Exception {
        PhoneClient p = Flows.inLobby("mona");
        // Entering the lobby counts one try, so after the restart the menu reports 14 tries left
        // instead of 15.
        Flows.waitUntil(p, "app.ui.AppUtil.gameState.tryCount", new Integer(1));
        p.stop();
        p.start();
        p.waitForScreen("room.MenuCanvas");
        p.press("进入");
        p.waitFor("您还可以免费试用14次！");
        p.stop();
    }
}
