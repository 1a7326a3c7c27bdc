package testing;

import stubs.GameServer;

/**
 * Test helper: the stand-in game server for a test class, and the steps a user takes from the
 * program's start to the login form and into the lobby.
 */
public class Flows {

    public static GameServer server;

    public static void startServer() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = new GameServer(2000, 2100, "1.0.0");
        server.start();
    }

    public static void stopServer() {
        server.stop();
    }

    /** Drops every connection as a lost server would. */
    public static void dropConnections() throws Exception {
        server.dropConnections();
    }

    /** A new client on a fresh store, at the main menu. */
    public static PhoneClient phone(String name) throws Exception {
        PhoneClient p = new PhoneClient(name);
        p.clearStore();
        p.start();
        p.waitFor("不同意");
        p.press("同意");
        p.waitForScreen("room.MenuCanvas");
        return p;
    }

    /** 进入 and 试用 from the main menu up to the login form. */
    public static void toLoginForm(PhoneClient p) throws Exception {
        p.press("进入");
        p.waitFor("试用");
        p.press("试用");
        p.waitFor("保存用户名和密码");
    }

    /** Registers name through 注册新用户 on the login form; the login form comes back filled. */
    public static void register(PhoneClient p, String name, String password) throws Exception {
        p.press("注册新用户");
        p.waitFor("密码确认:");
        p.type(0, name);
        p.type(1, name.toUpperCase());
        p.type(2, password);
        p.type(3, password);
        p.press("确定");
        p.waitFor("注册用户成功");
        p.press("确定");
        p.waitFor("保存用户名和密码");
    }

    /** A new client registered as name and entered into the lobby. */
    public static PhoneClient inLobby(String name) throws Exception {
        PhoneClient p = phone(name);
        toLoginForm(p);
        register(p, name, "secret");
        p.press("进入");
        p.waitForScreen("room.TableCanvas");
        return p;
    }

    public static final int CHAIR = 0;
    public static final int START = 1;
    public static final int PLAYER = 2;

    /**
     * Taps a part of a seat (0 lower left, 1 upper right) of a table on the lobby's first page: the
     * empty chair, the start button on one's own seat, or the player sitting there.
     */
    public static void tapSeat(PhoneClient p, int table, int seat, int part) throws Exception {
        int[][] spots = {{10, 60, 50, 25}, {10, 55, 50, 25}, {10, 40, 50, 36}};
        int x = 5 + (table % 3) * 73 + spots[part][seat * 2];
        int y = (table / 3) * 78 + spots[part][seat * 2 + 1];
        p.tap(x, y);
    }

    public static void waitUntil(PhoneClient p, String path, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Object v = null;
        while (System.currentTimeMillis() < end) {
            v = p.get(path);
            if (value == null ? v == null : value.equals(v)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(path + " is " + v + ", not " + value);
    }
}
