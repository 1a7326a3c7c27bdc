/*
 * Plays whole games between two PhoneClient instances at one table and checks each phone's state
 * through dotted field paths under GAME. The server runs once for the class; before each test both
 * players reach the lobby, red sits on seat 0 and black on seat 1 of a table picked from the test
 * counter, and the game screen opens on both. Moves are given as taps on board cells, so checks on
 * the other phone use the mirrored cell, column 8 - c and row 9 - r. Watchers are a third, guest
 * client made by watch.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import testing.Flows;
import testing.PhoneClient;

/** The table game and its chat between two clients through the stand-in. */
public class GameTest {

    /**
     * Path from the app root to the game screen; tests append a field, an array index or a call
     * such as chatView.usersList.size().
     */
    static final String GAME = "app.ui.AppUtil.world.roomController.gameScreen.";
    /**
     * Static, so it keeps counting across the new instance JUnit makes for each test; it gives
     * unique player names and, through (counter - 1) % 9, cycles the table: the tenth test uses
     * table 0 again.
     */
    static int counter;
    int table;
    PhoneClient red;
    PhoneClient black;

    @BeforeClass
    public static void server() throws Exception {
        Flows.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Flows.stopServer();
    }

    /**
     * Two players sit at a table (red on seat 0); 坐下后自动开始 is on in a new store, so both
     * are started and the game opens on both.
     */
    @Before
    public void sitAndStart() throws Exception {
        counter++;
        table = (counter - 1) % 9;
        red = Flows.inLobby("red" + counter);
        black = Flows.inLobby("black" + counter);
        Flows.tapSeat(red, table, 0, Flows.CHAIR);
        // Black sits only after red's seat is taken, so red holds seat 0 when the table fills and
        // the game starts.
        Flows.waitUntil(red, "app.ui.AppUtil.world.roomController.myPlayer.joined", Boolean.TRUE);
        Flows.tapSeat(black, table, 1, Flows.CHAIR);
        red.waitForScreen("game.ChessCanvas");
        black.waitForScreen("game.ChessCanvas");
    }

    @After
    public void leave() throws Exception {
        red.stop();
        black.stop();
    }

    /** Taps the board cell (col, row) as this player sees the board. */
    static void cell(PhoneClient p, int col, int row) throws Exception {
        // Aims at the centre of a 22-pixel cell: column 4, row 7 is tapped at x = 38 + 2 + 88 + 11
        // = 139, y = 9 + 2 + 154 + 11 = 176.
        p.tap(38 + 2 + col * 22 + 11, 9 + 2 + row * 22 + 11);
    }

    /**
     * The first tap picks the piece and the second its target; the tests expect an illegal target
     * to leave the board unchanged.
     */
    static void move(PhoneClient p, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        cell(p, fromCol, fromRow);
        cell(p, toCol, toRow);
    }

    @Test
    public void startOpensTheGameOnBothWithNamesAndClocksRedFirst() throws Exception {
        // sides[0] is the phone's own player and sides[1] the opponent, so each phone shows the
        // other player's name in sides[1].
        assertEquals("black" + counter, red.get(GAME + "sides[1].name"));
        assertEquals("red" + counter, black.get(GAME + "sides[1].name"));
        // Each clock starts at 1200 seconds; timeLeft may already be up to 100 seconds lower when
        // it is read.
        assertEquals(new Integer(1200), red.get(GAME + "sides[0].timeBase"));
        int left = ((Integer) red.get(GAME + "sides[0].timeLeft")).intValue();
        assertTrue(left <= 1200 && left > 1100);
        // Red, on skin 0, has atStart set and moves first.
        assertEquals(Boolean.TRUE, red.get(GAME + "sides[0].atStart"));
        assertEquals(Boolean.FALSE, black.get(GAME + "sides[0].atStart"));
        assertEquals(new Integer(0), red.get(GAME + "sides[0].skinIndex"));
        assertEquals(new Integer(1), black.get(GAME + "sides[0].skinIndex"));
    }

    /** 开始 on both phones after a game has ended; the next game runs on both. */
    void startBoth() throws Exception {
        // The next game starts only after both press; the waits on inGame hold until it runs on
        // each phone.
        red.press("开始");
        black.press("开始");
        Flows.waitUntil(red, GAME + "netHandler.inGame", Boolean.TRUE);
        Flows.waitUntil(black, GAME + "netHandler.inGame", Boolean.TRUE);
    }

    /** Presses a game command and answers its confirmation. */
    static void ask(PhoneClient p, String command, String question) throws Exception {
        // press opens the confirmation, waitFor blocks until its question shows, and 确定 accepts
        // it.
        p.press(command);
        p.waitFor(question);
        p.press("确定");
    }

    @Test
    public void legalMovesShowOnBothBoardsMirroredAndCapture() throws Exception {
        // Red's cannon goes from (1, 7) to (4, 7); on black's phone it leaves (7, 2) and lands on
        // (4, 2).
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        Flows.waitUntil(black, GAME + "board.grid[4][2].kind", new Integer(6));
        assertNull(black.get(GAME + "board.grid[7][2]"));
        assertEquals(Boolean.FALSE, red.get(GAME + "sides[0].atStart"));
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        // The clock runs for the side to move.
        Flows.waitUntil(red, GAME + "netHandler.activePlayer", red.get(GAME + "sides[1]"));
        // A blocked horse and a cannon without a screen are refused.
        move(black, 1, 9, 3, 8);
        move(black, 7, 7, 7, 0);
        assertNull(black.get(GAME + "board.grid[3][8]"));
        assertEquals(Boolean.TRUE, black.get(GAME + "sides[0].atStart"));
        // Black's soldier steps to its (4, 5), red's (4, 4); red's cannon takes it over red's own
        // soldier at (4, 6), the single screen, and black sees a piece of side 1 on its (4, 5).
        move(black, 4, 6, 4, 5);
        Flows.waitUntil(red, GAME + "board.grid[4][4].side", new Integer(1));
        move(red, 4, 7, 4, 4);
        Flows.waitUntil(black, GAME + "board.grid[4][5].kind", new Integer(6));
        Flows.waitUntil(black, GAME + "board.grid[4][5].side", new Integer(1));
    }

    @Test
    public void generalsSteppingBackAndForthFourteenTimesMoveOnBothBoards() throws Exception {
        // Each phone checks its own moves for a repetition; the fourteenth move repeats the
        // groups of four before it.
        for (int n = 0; n < 7; n++) {
            // n = 0 steps from row 9 to 8 and n = 1 back from 8 to 9, as to = 17 - from; the other
            // phone shows the general in row 9 - to.
            int from = n % 2 == 0 ? 9 : 8;
            int to = 17 - from;
            // Each move waits for both phones before the other side moves, so the moves strictly
            // alternate.
            move(red, 4, from, 4, to);
            Flows.waitUntil(red, GAME + "board.grid[4][" + to + "].kind", new Integer(5));
            Flows.waitUntil(black, GAME + "board.grid[4][" + (9 - to) + "].kind", new Integer(5));
            move(black, 4, from, 4, to);
            Flows.waitUntil(black, GAME + "board.grid[4][" + to + "].kind", new Integer(5));
            Flows.waitUntil(red, GAME + "board.grid[4][" + (9 - to) + "].kind", new Integer(5));
        }
    }

    @Test
    public void keypadMovesWithCursorAndFire() throws Exception {
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.FIRE)});
        assertEquals(Boolean.TRUE, red.get(GAME + "sides[0].selecting"));
        // The cursor starts at (0, 5): down to the soldier at (0, 6) and fire to pick it; the
        // pick ends selection, so a key turns it on again; then up one and fire to move there.
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.DOWN)});
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.FIRE)});
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.UP)});
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.UP)});
        red.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.FIRE)});
        Flows.waitUntil(red, GAME + "board.grid[0][5].kind", new Integer(7));
        // Black sees red's soldier at (8, 4), the mirror of (0, 5).
        Flows.waitUntil(black, GAME + "board.grid[8][4].kind", new Integer(7));
    }

    @Test
    public void undoAgreedTakesTheMoveBackOnBothThenARefusalIsReported() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "board.grid[4][2].kind", new Integer(6));
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        ask(red, "悔棋", "您要悔棋吗?");
        black.waitFor("对方请求悔棋!");
        black.press("同意");
        // After the agreed undo red's cannon is back at (1, 7) on red's board and (7, 2) on
        // black's.
        Flows.waitUntil(black, GAME + "board.grid[7][2].kind", new Integer(6));
        Flows.waitUntil(red, GAME + "board.grid[1][7].kind", new Integer(6));
        assertNull(red.get(GAME + "board.grid[4][7]"));
        red.waitFor("对方同意悔棋!");
        red.press("确定");
        red.waitForScreen("game.ChessCanvas");
        // The same move is made again so that black, now to move, can move its horse and then ask
        // for an undo.
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        move(black, 1, 9, 2, 7);
        Flows.waitUntil(red, GAME + "board.grid[6][2].kind", new Integer(2));
        Flows.waitUntil(black, GAME + "board.grid[2][7].kind", new Integer(2));
        ask(black, "悔棋", "您要悔棋吗?");
        red.waitFor("对方请求悔棋!");
        red.press("不同意");
        black.waitFor("对方不同意悔棋!");
        // Red refused, so black's horse stays at (2, 7).
        assertEquals(new Integer(2), black.get(GAME + "board.grid[2][7].kind"));
    }

    @Test
    public void agreedDrawEndsTheGameAndSwapsColours() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        ask(red, "和棋", "您要和棋吗?");
        black.waitFor("对方请求和棋!您同意吗?");
        black.press("同意");
        red.waitFor("对方同意和棋!");
        Flows.waitUntil(red, GAME + "netHandler.inGame", Boolean.FALSE);
        // The draw swaps the colours: red's player now has skin 1 and black's skin 0.
        assertEquals(new Integer(1), red.get(GAME + "sides[0].skinIndex"));
        assertEquals(new Integer(0), black.get(GAME + "sides[0].skinIndex"));
        // 开始 on both phones starts the next game on both boards, black now moving first.
        red.press("确定");
        red.waitForScreen("game.ChessCanvas");
        startBoth();
        // The new game starts from the opening position, with red's cannon back at (1, 7) and the
        // colours still swapped.
        assertEquals(new Integer(6), red.get(GAME + "board.grid[1][7].kind"));
        assertNull(red.get(GAME + "board.grid[4][7]"));
        assertEquals(Boolean.TRUE, black.get(GAME + "sides[0].atStart"));
        assertEquals(new Integer(1), red.get(GAME + "sides[0].skinIndex"));
    }

    @Test
    public void resigningEndsTheGameWithResultAndScores() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        ask(red, "认输", "您真的认输了?");
        // The loser's dialog lists black's player with a score of 1, and black's dialog names
        // red's player as the loser.
        String result = red.waitFor("您输了!");
        assertTrue(result, result.indexOf("黑方[black" + counter + "]: 1") >= 0);
        String other = black.waitFor("输了!");
        assertTrue(other, other.indexOf("红方[red" + counter + "]输了!") >= 0);
        Flows.waitUntil(black, GAME + "netHandler.inGame", Boolean.FALSE);
    }

    @Test
    public void takingTheGeneralEndsTheGame() throws Exception {
        // Red's cannon goes to the centre; black's soldier advances to red's (4, 4) and is taken;
        // black's cannon moves to its (4, 7), red's (4, 2); red's cannon then jumps it as the
        // single screen onto (4, 0), the black general, which ends the game.
        move(red, 1, 7, 4, 7);
        // Each move waits until the mover's phone shows atStart, so it is made only on that side's
        // turn.
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        move(black, 4, 6, 4, 5);
        Flows.waitUntil(red, GAME + "sides[0].atStart", Boolean.TRUE);
        move(red, 4, 7, 4, 4);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        move(black, 7, 7, 4, 7);
        Flows.waitUntil(red, GAME + "sides[0].atStart", Boolean.TRUE);
        move(red, 4, 4, 4, 0);
        String result = black.waitFor("您输了!");
        assertTrue(result, result.indexOf("红方[red" + counter + "]: 1") >= 0);
        red.waitFor("黑方[black" + counter + "]输了!");
    }

    @Test
    public void swappingColoursBeforeTheFirstMove() throws Exception {
        // A swap agreed before the first move gives red's player skin 1 and black's player skin 0.
        ask(red, "交换", "您要交换颜色吗?");
        black.waitFor("对方请求交换颜色!您同意吗?");
        black.press("同意");
        red.waitFor("对方同意交换颜色!");
        Flows.waitUntil(red, GAME + "sides[0].skinIndex", new Integer(1));
        assertEquals(new Integer(0), black.get(GAME + "sides[0].skinIndex"));
        // The clock of the new red side runs on both phones; after its move both show its time.
        assertEquals(black.get(GAME + "sides[0]"), black.get(GAME + "netHandler.activePlayer"));
        assertEquals(red.get(GAME + "sides[1]"), red.get(GAME + "netHandler.activePlayer"));
        // The pause lets black's clock run about three seconds before its move, so its time falls
        // below 1198.
        Thread.sleep(3000);
        move(black, 1, 7, 4, 7);
        Flows.waitUntil(red, GAME + "board.grid[4][2].kind", new Integer(6));
        // Black's own clock and red's view of it must agree within one second, and likewise for
        // red's clock.
        int own = ((Integer) black.get(GAME + "sides[0].timeLeft")).intValue();
        int seen = ((Integer) red.get(GAME + "sides[1].timeLeft")).intValue();
        assertTrue(own + " " + seen, own < 1198 && Math.abs(own - seen) <= 1);
        own = ((Integer) red.get(GAME + "sides[0].timeLeft")).intValue();
        seen = ((Integer) black.get(GAME + "sides[1].timeLeft")).intValue();
        assertTrue(own + " " + seen, Math.abs(own - seen) <= 1);
        // A watcher who comes in now sees each in his new colour, each move on its own side.
        PhoneClient watcher = watch();
        Flows.waitUntil(watcher, GAME + "board.grid[4][2].kind", new Integer(6));
        watcherAgrees(watcher, black, "black" + counter);
        watcherAgrees(watcher, red, "red" + counter);
        // Red closes the agreement notice and then moves for its new side; the watcher sees red's
        // cannon at (4, 7) with black's still at (4, 2).
        red.press("确定");
        red.waitForScreen("game.ChessCanvas");
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(watcher, GAME + "board.grid[4][7].kind", new Integer(6));
        assertEquals(new Integer(6), watcher.get(GAME + "board.grid[4][2].kind"));
        watcher.stop();
    }

    @Test
    public void startDuringAGameAsksForANewOneAndBothBoardsStartAgain() throws Exception {
        PhoneClient watcher = watch();
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "board.grid[4][2].kind", new Integer(6));
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        // The first request is refused: only red sees the refusal, and neither black nor the
        // watcher shows its text.
        ask(red, "开始", "您要重新开始一盘棋?");
        black.waitFor("对方请求开始新棋局!您同意吗?");
        black.press("不同意");
        red.waitFor("对方不同意重新开始本盘游戏!");
        assertTrue(black.text(), black.text().indexOf("不同意重新开始") < 0);
        assertTrue(watcher.text(), watcher.text().indexOf("不同意重新开始") < 0);
        red.press("返    回");
        red.waitForScreen("game.ChessCanvas");
        ask(red, "开始", "您要重新开始一盘棋?");
        black.waitFor("对方请求开始新棋局!您同意吗?");
        black.press("同意");
        // After the agreed restart both boards are back at the opening position, red's cannon at
        // (1, 7) again.
        Flows.waitUntil(red, GAME + "board.grid[1][7].kind", new Integer(6));
        Flows.waitUntil(black, GAME + "board.grid[7][2].kind", new Integer(6));
        assertNull(red.get(GAME + "board.grid[4][7]"));
        // A watcher who comes in now sees the clocks of the new game.
        watcher.waitFor("双方重新开始本盘游戏!");
        // The watcher closes the notice, leaves the game for the room list and then watches the
        // same table again.
        watcher.press("返    回");
        watcher.waitForScreen("game.ChessCanvas");
        watcher.press("返回");
        watcher.waitForScreen("room.TableCanvas");
        watchAgain(watcher);
        Flows.waitUntil(watcher, GAME + "board.grid[1][7].kind", new Integer(6));
        watcherAgrees(watcher, red, "red" + counter);
        watcherAgrees(watcher, black, "black" + counter);
        watcher.stop();
    }

    @Test
    public void leavingWithMovesWarnsThenReturnsToTheLobby() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        Flows.waitUntil(red, GAME + "board.grid[4][7].kind", new Integer(6));
        // Leaving after a move needs confirmation; red returns to the room list, and black is
        // told, confirms and is back in the lobby with role 0.
        ask(red, "返回", "你愿意逃跑并被扣分吗?");
        red.waitForScreen("room.TableCanvas");
        black.waitFor("已经退出该游戏");
        black.press("确定");
        black.waitForScreen("room.TableCanvas");
        Flows.waitUntil(black, "app.ui.AppUtil.world.roomController.myPlayer.role", new Byte((byte) 0));
    }

    @Test
    public void settingsHelpAndAPlayersDetails() throws Exception {
        red.press("设置");
        red.waitFor("禁用聊天室");
        // The call toggles a choice in the settings form, and after confirming the test expects
        // chat to be disabled in AppUtil.gameState.
        red.call("toggleChoice", new Object[] {new Integer(0), new Integer(1)});
        red.press("确定");
        assertEquals(Boolean.FALSE, red.get("app.ui.AppUtil.gameState.chatEnabled"));
        red.waitForScreen("game.ChessCanvas");
        red.press("帮助");
        red.waitFor("游戏规则");
        red.press("返    回");
        // The help came from the host's menu list, which comes back once (host behaviour).
        red.press("Back");
        red.waitForScreen("game.ChessCanvas");
        // The tap at (15, 40) opens the opponent's details, which name black's player.
        red.tap(15, 40);
        String info = red.waitFor("用户信息");
        assertTrue(info, info.indexOf("用户:black" + counter) >= 0);
    }

    @Test
    public void aThirdClientWatchesWithTheWatchersCommandsAndAGuestMayNotSpeak() throws Exception {
        PhoneClient watcher = watch();
        // A watcher gets these three commands only, none of the game commands.
        assertEquals("返回|设置|帮助|", watcher.commands());
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(watcher, GAME + "board.grid[4][7].kind", new Integer(6));
        // The tap at (15, 228) opens the chat; a guest's message is refused with a notice.
        watcher.tap(15, 228);
        watcher.waitFor("聊天室- 聊天记录");
        watcher.press("说话");
        watcher.waitFor("输入聊天语:");
        watcher.call("setText", new Object[] {"hi"});
        watcher.press("发送");
        watcher.waitFor("您是用来宾身份登录的");
        watcher.stop();
    }

    /** A guest who watches this table's game. */
    PhoneClient watch() throws Exception {
        // Logs in as a guest, waits for the room list and then watches this test's table.
        PhoneClient watcher = Flows.phone("watch" + counter);
        Flows.toLoginForm(watcher);
        watcher.press("来宾进入");
        watcher.waitForScreen("room.TableCanvas");
        return watchAgain(watcher);
    }

    /** A watcher in the lobby watches this table's game. */
    PhoneClient watchAgain(PhoneClient watcher) throws Exception {
        // Waits until the client is not seated, taps the player on seat 0 of the table, waits for
        // menuMode 1 and taps the menu entry at (60, 160), which opens the game.
        Flows.waitUntil(watcher, "app.ui.AppUtil.world.roomController.myPlayer.role", new Byte((byte) 0));
        Flows.tapSeat(watcher, table, 0, Flows.PLAYER);
        Flows.waitUntil(watcher, "app.ui.AppUtil.world.roomController.roomScreen.menuMode", new Integer(1));
        watcher.tap(60, 160);
        watcher.waitForScreen("game.ChessCanvas");
        return watcher;
    }

    /** Seconds left, score and colour of the named player, as this phone shows them. */
    static int[] shown(PhoneClient p, String name) throws Exception {
        // Uses sides[0] when the name is this phone's own player, otherwise sides[1]; returns
        // seconds left, score and skin index.
        String side = GAME + "sides[" + (name.equals(p.get(GAME + "sides[0].name")) ? 0 : 1) + "].";
        return new int[] {((Integer) p.get(side + "timeLeft")).intValue(),
            ((Integer) p.get(side + "score")).intValue(), ((Integer) p.get(side + "skinIndex")).intValue()};
    }

    /** The watcher shows the player as the player's own phone does, the clock within two seconds. */
    static void watcherAgrees(PhoneClient watcher, PhoneClient player, String name) throws Exception {
        int[] own = shown(player, name);
        int[] seen = shown(watcher, name);
        String both = Arrays.toString(own) + " " + Arrays.toString(seen);
        // The clocks may differ by up to two seconds; score and colour must match exactly.
        assertTrue(both, Math.abs(own[0] - seen[0]) <= 2 && own[1] == seen[1] && own[2] == seen[2]);
    }

    @Test
    public void aWatcherFollowsThePlayersClocksAndScores() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        // Red resigns the first game, giving black's player a score of 1; the next game starts
        // with the colours swapped, so black's player moves first.
        ask(red, "认输", "您真的认输了?");
        red.waitFor("您输了!");
        black.waitFor("输了!");
        red.press("返    回");
        black.press("返    回");
        red.waitForScreen("game.ChessCanvas");
        black.waitForScreen("game.ChessCanvas");
        startBoth();
        // Two and a half seconds pass on the clock of black's player before his first move, and
        // again on red's player's clock before his.
        Thread.sleep(2500);
        move(black, 1, 7, 4, 7);
        Flows.waitUntil(red, GAME + "sides[0].atStart", Boolean.TRUE);
        PhoneClient watcher = watch();
        String b = "black" + counter;
        String r = "red" + counter;
        // The watcher sees the board as red's player, who now plays black; his clock runs since
        // black's move.
        Flows.waitUntil(watcher, GAME + "board.grid[4][2].kind", new Integer(6));
        watcherAgrees(watcher, black, b);
        watcherAgrees(watcher, red, r);
        Thread.sleep(2500);
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        Flows.waitUntil(watcher, GAME + "board.grid[4][7].kind", new Integer(6));
        watcherAgrees(watcher, red, r);
        watcherAgrees(watcher, black, b);
        // Black's player keeps the point won by red's resignation.
        assertEquals(1, shown(watcher, b)[1]);
        watcher.stop();
    }

    @Test
    public void aWatcherWhoLeavesIsGoneFromTheChatAndFreeInTheLobby() throws Exception {
        // Each player's chat user list starts with both players, grows to three when the watcher
        // joins and drops back to two after he leaves.
        Flows.waitUntil(red, GAME + "chatView.usersList.size()", new Integer(2));
        PhoneClient watcher = watch();
        Flows.waitUntil(red, GAME + "chatView.usersList.size()", new Integer(3));
        watcher.press("返回");
        watcher.waitForScreen("room.TableCanvas");
        Flows.waitUntil(red, GAME + "chatView.usersList.size()", new Integer(2));
        Flows.waitUntil(watcher, "app.ui.AppUtil.world.roomController.myPlayer.role", new Byte((byte) 0));
        // After leaving, the watcher is free again and can open the menu of a seat on the same
        // table.
        Flows.tapSeat(watcher, table, 1, Flows.PLAYER);
        Flows.waitUntil(watcher, "app.ui.AppUtil.world.roomController.roomScreen.menuMode", new Integer(1));
        watcher.stop();
    }

    @Test
    public void chatBetweenThePlayers() throws Exception {
        red.tap(15, 228);
        red.waitFor("聊天室- 聊天记录");
        Flows.waitUntil(red, GAME + "chatView.usersList.size()", new Integer(2));
        red.press("说话");
        red.waitFor("输入聊天语:");
        red.call("setText", new Object[] {"你好!"});
        red.press("发送");
        // Black's message count reaches 1 before black opens the chat, where red's line shows
        // under red's name.
        Flows.waitUntil(black, GAME + "chatView.messageCount", new Integer(1));
        black.tap(15, 228);
        String lines = black.waitFor("聊天室- 聊天记录");
        assertTrue(lines, lines.indexOf("red" + counter + ":你好!") >= 0);
        // Each chat page opens in turn, and 返回 brings back the chat log.
        black.press("常用语");
        black.waitFor("聊天室- 常用语");
        black.press("返回");
        black.waitFor("聊天室- 聊天记录");
        black.press("说过的话");
        black.waitFor("聊天室- 说过的话");
        black.press("返回");
        black.waitFor("聊天室- 聊天记录");
        black.press("聊天对象");
        black.waitFor("所有人");
        black.press("返回");
        black.waitFor("聊天室- 聊天记录");
        black.press("用户列表");
        black.waitFor("聊天室- 用户列表");
        // Selects the second entry of the user list, which the test expects to be red's player.
        black.call("select", new Object[] {new Integer(1)});
        black.press("查看");
        String info = black.waitFor("用户信息");
        assertTrue(info, info.indexOf("red" + counter) >= 0);
        black.press("返    回");
        black.waitFor("聊天室- 用户列表");
        black.press("返回");
        black.waitFor("聊天室- 聊天记录");
        black.press("帮助");
        black.waitFor("聊天室帮助");
        // Stopping red's client drops black's chat user list to one.
        red.stop();
        Flows.waitUntil(black, GAME + "chatView.usersList.size()", new Integer(1));
    }
}
