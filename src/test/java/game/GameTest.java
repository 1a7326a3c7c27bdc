package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import testing.Flows;
import testing.PhoneClient;

/** The table game and its chat between two clients through the stand-in. */
public class GameTest {

    static final String GAME = "app.ui.AppUtil.world.loginTask.gameLauncher.";
    static int counter;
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
        red = Flows.inLobby("red" + counter);
        black = Flows.inLobby("black" + counter);
        Flows.tapSeat(red, counter, 0, Flows.CHAIR);
        Flows.waitUntil(red, "app.ui.AppUtil.world.loginTask.myPlayer.joined", Boolean.TRUE);
        Flows.tapSeat(black, counter, 1, Flows.CHAIR);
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
        p.tap(38 + 2 + col * 22 + 11, 9 + 2 + row * 22 + 11);
    }

    static void move(PhoneClient p, int fromCol, int fromRow, int toCol, int toRow) throws Exception {
        cell(p, fromCol, fromRow);
        cell(p, toCol, toRow);
    }

    @Test
    public void startOpensTheGameOnBothWithNamesAndClocksRedFirst() throws Exception {
        assertEquals("black" + counter, red.get(GAME + "sides[1].name"));
        assertEquals("red" + counter, black.get(GAME + "sides[1].name"));
        assertEquals(new Integer(1200), red.get(GAME + "sides[0].timeLeft"));
        assertEquals(Boolean.TRUE, red.get(GAME + "sides[0].atStart"));
        assertEquals(Boolean.FALSE, black.get(GAME + "sides[0].atStart"));
        assertEquals(new Integer(0), red.get(GAME + "sides[0].skinIndex"));
        assertEquals(new Integer(1), black.get(GAME + "sides[0].skinIndex"));
    }

    @Test
    public void legalMovesShowOnBothBoardsMirroredAndCapture() throws Exception {
        move(red, 1, 7, 4, 7);
        Flows.waitUntil(red, GAME + "panel.grid[4][7].kind", new Integer(6));
        Flows.waitUntil(black, GAME + "panel.grid[4][2].kind", new Integer(6));
        assertNull(black.get(GAME + "panel.grid[7][2]"));
        // Black may move now; red may not.
        assertEquals(Boolean.FALSE, red.get(GAME + "sides[0].atStart"));
        Flows.waitUntil(black, GAME + "sides[0].atStart", Boolean.TRUE);
        move(black, 1, 9, 2, 7);
        Flows.waitUntil(red, GAME + "panel.grid[6][2].kind", new Integer(2));
        // The cannon takes the centre soldier over the screen of the other soldier... here the
        // horse: red's cannon on (4,7) takes black's soldier on (4,3) with the soldier at (4,6)
        // as screen.
        move(red, 4, 7, 4, 3);
        Flows.waitUntil(black, GAME + "panel.grid[4][6].kind", new Integer(6));
        Flows.waitUntil(red, GAME + "panel.grid[4][3].side", new Integer(0));
    }
}
