/*
 * Runs one two-player board game session over a GameClient connection. sendRequest opens the
 * connection and enters the game, and handleStart parses the entry packet (players, seats, time
 * limits) and starts the first turn; after that onPacket passes each incoming command to a handler
 * that updates the ChessCanvas sides, board and dialogs. Outgoing actions are fixed-layout
 * PacketBuffers (command id, body length, then int, short and 20-byte name fields) sent with
 * sendAndWait. Request flags are shared by the send and receive paths: a request that arrives
 * while game.localTurn is set is stored and shown later by onSyncState, and flushPending refuses
 * any that are still open. onActivity turns elapsed milliseconds into seconds for advanceTime,
 * which runs the active player's clock.
 */
package game;

import app.ui.AppUtil;
import app.ui.GameClient;
import app.ui.GameData;
import app.ui.GameListener;
import app.ui.PacketBuffer;

public class GameController implements GameListener {

    /**
     * Canvas holding the sides, board, dialogs and display; nearly every handler reads or writes
     * it.
     */
    private ChessCanvas game;
    /**
     * Created by sendRequest and set to null by disconnect; every sender dereferences it, so
     * sendRequest must have run first.
     */
    private GameClient connection;
    /**
     * Set by handleStart and cleared by resetState; until it is set, onPacket acknowledges most
     * game commands without handling them.
     */
    private boolean gameStarted = false;

    /**
     * Seven values parsed from the entry packet's time block, in seconds: index 1 seeds both
     * clocks and is the main time in sendJoin and sendMoveResult, index 2 is their extra time.
     */
    public int[] timeLimits = new int[7];
    private static final String[] choices = { "不同意", "同意" };
    private static final String[] okOption = { "确定" };

    /**
     * Last value read by onGameState; zero marks both sides ready, and onSyncState acts on
     * positive values and flips colors for odd ones.
     */
    private int gameState;
    /**
     * Readiness per side index; set by join info and accepted restart replies, and used by
     * onSyncState to find sides that still need a fresh turn.
     */
    public boolean[] sideReady = new boolean[2];
    /**
     * newGameRequested, colorSwapRequested, drawRequested and undoRequested record an opponent
     * request that arrived while game.localTurn was set; onSyncState opens the matching dialog
     * once that flag is cleared.
     */
    private boolean newGameRequested = false;
    private boolean colorSwapRequested = false;
    public boolean drawRequested = false;
    /**
     * True while this side's own draw request waits for an answer; onDrawRequest then answers a
     * crossing draw request with 1 instead of 2.
     */
    private boolean waitingForReply = false;

    private boolean undoRequested = false;
    /**
     * undoSent, newGameSent and drawSent are true while an opponent request dialog is open; the
     * matching send method clears each one, and flushPending refuses those still set.
     */
    private boolean undoSent = false;
    private boolean newGameSent = false;
    private boolean drawSent = false;
    /**
     * Set by setSelection so that the next accepted undo reply keeps the chosen activePlayer
     * instead of taking the side named in the reply.
     */
    private boolean selectionPending = false;

    /**
     * True from initTurn until endGame or a first join packet; undo, draw, new game and restart
     * handling need it, and advanceTime runs clocks only while it is set.
     */
    public boolean inGame = false;
    public boolean clockRunning = true;
    /**
     * Makes onClockSync call sendResult only once per session while game.localTurn is set; only
     * resetState clears it.
     */
    private boolean timeoutSent = false;
    /**
     * Set by the first received move and cleared by initTurn; onDrawRequest refuses draws until it
     * is true.
     */
    public boolean readyToStart = false;
    /**
     * Lets only the first first-join of a local game start the opponent's turn directly; later
     * first-joins show the start screen.
     */
    private boolean firstMoveAllowed = true;
    /**
     * Per side: whether that side's join info has been applied this round; onMove sets both, so
     * join packets after a move are ignored.
     */
    private boolean[] movedThisTurn = { false, false };

    /**
     * Counts applied join-info packets: the first clears the board and waits, the second starts
     * the game. onEndTurn, endGame and resetState reset it.
     */
    private int moveCount = 0;
    /**
     * Time of the last counted tick; starts at 0, so the first onActivity call usually sees a span
     * so large that advanceTime discards it, and that call only sets this base.
     */
    private long lastTickTime;
    private long tickRemainder = 0;
    /**
     * Seconds counted toward the next sendQuit call; advanceTime keeps it below 30 after each
     * send.
     */
    private int secondsAccum = 0;

    /**
     * Side whose clock advanceTime runs; null stops all clocks, as after sendMove or endGame.
     */
    PlayerPanel activePlayer = null;

    public GameController(ChessCanvas game) {
        this.game = game;
    }

    /**
     * Closes the streams and drops the connection; an exception from the first close is swallowed,
     * and the finally block repeats the close and the reset.
     */
    public void disconnect() {
        try {
            if (connection != null) {
                connection.closeStreams();
            }
            connection = null;
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.closeStreams();
            }

            connection = null;
        }
    }

    /**
     * Clears session flags, opens a new GameClient with this as its listener, enters the game with
     * data and parses the entry reply through handleStart; the connection is activated again
     * afterwards whatever handleStart returned.
     */
    public boolean sendRequest(GameData data) {
        resetState();
        connection = new GameClient();
        if (connection == null) {
            return false;
        } else {
            connection.setListener(this);
            int offset = 0;
            // Local games enter with seatIndex lowered by 2. This changes the caller's GameData
            // object.
            if (game.isLocalGame()) {
                data.seatIndex -= 2;
            }

            // enterGame must answer before handleStart reads it; handleStart itself calls activate
            // first.
            boolean result = handleStart(connection.enterGame(data));
            connection.activate();
            return result;
        }
    }

    /**
     * Clears every request flag and counter so a new session starts clean; inGame, readyToStart,
     * activePlayer and timeLimits are left as they were.
     */
    private void resetState() {
        sideReady[0] = false;
        sideReady[1] = false;
        movedThisTurn[0] = false;
        movedThisTurn[1] = false;
        undoRequested = false;
        drawRequested = false;
        colorSwapRequested = false;
        selectionPending = false;
        newGameRequested = false;
        moveCount = 0;
        firstMoveAllowed = true;
        gameStarted = false;
        waitingForReply = false;
        timeoutSent = false;
        undoSent = false;
        newGameSent = false;
        drawSent = false;
    }

    /**
     * Entry packet layout: short record count at 12, short chat id at 14, then 48-byte records
     * from 16, each an int side flag, 20-byte name, 20 more bytes, and an int whose parity sets
     * remote; an int time-block length and the block follow. Example with two records: records at
     * 16 and 64, length at 112, block from 116. Returns false for more than two records or a flag
     * outside 0..1.
     */
    private boolean handleStart(PacketBuffer packet) {
        gameStarted = true;
        connection.activate();
        // Only a local game or seat 1 saves the current display as the one to go back to.
        if (game.isLocalGame() || game.session.seatIndex == 1) {
            game.previousDisplay = game.display.getCurrent();
        }

        int offset = 12;
        short count = packet.readShort(offset);
        if (count > 2) {
            return false;
        } else {
            offset += 2;
            game.chatId = packet.readShort(offset);
            offset += 2;
            Object unused = null;
            byte[] nameBytes = new byte[20];
            // The first pass uses its own cursor to assign names; the second pass walks the same
            // records again from offset for skins, user records and the remote flag.
            int cursor = offset;

            PlayerPanel player;
            for (int i = 0; i < count; i++) {
                int sideFlag = packet.readInt(cursor);
                // A bad flag rejects the whole packet, but names already assigned in this pass
                // stay assigned.
                if (sideFlag < 0 || sideFlag > 1) {
                    return false;
                }
                player = game.getSideFor(sideFlag);
                cursor += 4;
                player.name = packet.readString(cursor, 20);
                // Skips the rest of the 48-byte record: 20 name bytes, 20 more bytes and the
                // trailing int.
                cursor += 44;
            }

            for (int i = 0; i < count; i++) {
                int flag = packet.readInt(offset);
                if (flag < 0 || flag > 1) {
                    return false;
                }
                player = game.getSideFor(flag);
                if (flag == 0) {
                    activePlayer = player;
                }

                player.setSkin(flag);
                offset += 4;
                packet.readBytes(offset, nameBytes, 20);
                player.record = game.findUser(nameBytes);
                offset += 20;
                offset += 20;
                // An even value marks the player as remote: 0 or 2 give true, 1 gives false.
                player.remote = packet.readInt(offset) % 2 == 0;
                offset += 4;
            }

            int timeBlockLen = packet.readInt(offset);
            offset += 4;
            // A zero-length block skips parsing, so timeLimits keep the values from an earlier
            // session.
            if (0 != timeBlockLen) {
                parseTimes(packet.getData(), offset, timeBlockLen);
            }

            // Both clocks start from the same main time, timeLimits[1].
            game.getSideFor(0).setTime(timeLimits[1]);
            game.getSideFor(1).setTime(timeLimits[1]);
            int end = offset + timeBlockLen;
            // sides[0] starts the turn only when its skinIndex is 0, the same rule initTurn and
            // switchSides apply.
            game.sides[0].atStart = game.sides[0].skinIndex == 0;
            game.onShown();
            // beginGame runs initTurn, which replaces activePlayer with sides[activeIndex()] and
            // clears the move history.
            beginGame();
            return true;
        }
    }

    // Reads seven space-separated numbers into timeLimits.
    private void parseTimes(byte[] data, int offset, int blockLen) {
        Object unused = null;

        for (int i = 0; i < 7; i++) {
            int start;
            // Skips leading spaces, counting at most blockLen bytes from where this field starts
            // rather than from the block start.
            for (start = offset; offset < start + blockLen && 32 == data[offset]; ++offset) {
            }

            // A field ends at a space or a zero byte; readField does not stop at the block end, so
            // the block must contain such a byte.
            String value = readField(data, offset, (byte) 32, (byte) 0);
            if (null != value) {
                offset += value.length();
            }

            // Once a field is empty the offset stops moving, so every later entry is 0 too;
            // non-numeric text makes Integer.parseInt throw NumberFormatException out of
            // handleStart.
            timeLimits[i] = null == value ? 0 : Integer.parseInt(value);
        }
    }

    /**
     * Returns the bytes from offset up to the first terminator or altTerminator, decoded with the
     * platform default charset, or null when the field is empty; the terminator is not consumed.
     */
    private String readField(byte[] data, int offset, byte terminator, byte altTerminator) {
        int start = offset;

        while (data[offset] != terminator && data[offset] != altTerminator) {
            ++offset;
        }

        if (offset - start == 0) {
            return null;
        } else {
            String value = new String(data, start, offset - start);
            return value;
        }
    }

    // Game commands are ignored until the session has started.
    public boolean onPacket(int commandId, PacketBuffer packet) {
        // Returns the handler's result; commands without a handler are cleared and reported as
        // handled with true, and game over and result notices leave result false.
        boolean result = false;
        switch(commandId) {
            case -2147483132:
                result = onGameState(packet);
                break;
            case -2147483111:
                onGameOver(packet);
                break;
            case -2147483093:
                result = onSyncState(packet);
                break;
            case -2147467264: {
                if (!gameStarted) return true;
                result = onColorSwapReply(packet);
                break;
            }
            case -2147467261:
                if (!gameStarted) {
                    return true;
                }
                result = onUndoReply(packet);
                break;
            case -2147467260: {
                if (!gameStarted) return true;
                result = onDrawReply(packet);
                break;
            }
            case -2147467259: {
                if (!gameStarted) return true;
                result = onClockSync(packet);
                break;
            }
            case -2147467258: {
                if (!gameStarted) return true;
                result = onMoveResult(packet);
                break;
            }
            case -2147467255: {
                if (!gameStarted) return true;
                result = onBoardSetup(packet);
                break;
            }
            case 549:
                onResultNotice(packet);
                break;
            case 553:
                result = applyPlayerFlag(packet, true);
                break;
            case 554:
                result = applyPlayerFlag(packet, false);
                break;
            case 16384: {
                if (!gameStarted) return true;
                result = onColorSwapRequest(packet);
                break;
            }
            case 16385: {
                if (!gameStarted) return true;
                result = onPlayerJoinInfo(packet);
                break;
            }
            case 16386: {
                if (!gameStarted) return true;
                result = onMove(packet);
                break;
            }
            case 16387: {
                if (!gameStarted) return true;
                result = onUndoRequest(packet);
                break;
            }
            case 16388: {
                if (!gameStarted) return true;
                result = onDrawRequest(packet);
                break;
            }
            case 16389: {
                if (!gameStarted) return true;
                result = onEndTurn(packet);
                break;
            }
            case 16390: {
                if (!gameStarted) return true;
                result = onNewGameRequest(packet);
                break;
            }
            case 16392: {
                if (!gameStarted) return true;
                result = replyTime(packet);
                break;
            }
            case 16396: {
                if (!gameStarted) return true;
                result = readNameInfo(packet);
                break;
            }
            case 16397: {
                if (!gameStarted) return true;
                result = readHello(packet);
                break;
            }
            default:
                packet.clear();
                result = true;
        }

        return result;
    }

    /**
     * Stores the int at 8 as gameState; state 0 marks both sides ready, so onSyncState leaves both
     * untouched.
     */
    private boolean onGameState(PacketBuffer packet) {
        gameState = packet.readInt(8);
        if (gameState == 0) {
            sideReady[0] = true;
            sideReady[1] = true;
        }

        return true;
    }

    /**
     * Layout: int flag at 12, record count at 16, then 24-byte records of a 20-byte name and an
     * int status, where status 4 marks that side as game over. Afterwards game.localTurn is
     * cleared and any request stored in the meantime is shown as a dialog.
     */
    private boolean onSyncState(PacketBuffer packet) {
        int offset = 12;
        int flagSet = packet.readInt(offset) != 0 ? 1 : 0;
        offset += 4;
        int count = packet.readInt(offset);
        offset += 4;
        Object unused = null;

        for (int i = 0; i < count; i++) {
            PlayerPanel player = game.findSideByName(packet.readString(offset, 20));
            offset += 20;
            // Names that match no side are skipped, but the offset still advances past their
            // status.
            if (player != null) {
                player.gameOver = packet.readInt(offset) == 4;
            }
            offset += 4;
        }

        // Only online, with a positive state and no moves made yet, does every side that is not
        // ready get a fresh turn.
        if (!game.isLocalGame() && gameState > 0 && game.board.moveHistory.size() == 0) {
            for (int i = 0; i < 2; i++) {
                if (!sideReady[i]) {
                    game.sides[i].initTurn(true);
                    // Odd states flip the unready side's color, for example state 3 turns
                    // skinIndex 0 into 1.
                    if (gameState % 2 == 1) {
                        game.sides[i].skinIndex = 1 - game.sides[i].skinIndex;
                    }
                }
            }

            if (!sideReady[0] || !sideReady[1]) {
                inGame = false;
            }
        }

        game.localTurn = false;
        // A finished game is only shown; stored request flags stay set.
        if (game.gameOver) {
            game.show();
            return true;
        } else {
            if (game.canRestart) {
                game.show();
            }

            if (undoRequested) {
                // Stored requests are always shown as coming from sides[1].
                game.createDialog(101, "对方请求悔棋!", choices, game.sides[1].skin, -1);
            }

            if (drawRequested) {
                game.createDialog(103, "对方请求和棋!您同意吗?", choices, game.sides[1].skin, -1);
            }

            if (colorSwapRequested) {
                game.createDialog(107, "对方请求交换颜色!您同意吗?", choices, game.sides[1].skin, -1);
            }

            if (newGameRequested) {
                game.createDialog(109, "对方请求开始新棋局!您同意吗?", choices, game.sides[1].skin, -1);
            }

            return true;
        }
    }

    private void onGameOver(PacketBuffer packet) {
        // The int at 4 is a length; above 4 the GBK text at 16 is shown, otherwise a fixed closing
        // message.
        int length = packet.readInt(4);
        game.createDialog(100, length > 4 ? packet.readGbkString(16) : "本局比赛结束，请退出游戏。", okOption, -1, -1);
    }

    /**
     * Ints from 8 to 32 are read; only the result code at 8 and the dialog flag at 28 are used,
     * and text starts at 36. Only code 0 shows the text, as a dialog when the flag is positive and
     * as a plain message otherwise.
     */
    private void onResultNotice(PacketBuffer packet) {
        int offset = 8;
        int resultCode = packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        int extraFlag = packet.readInt(offset) > 0 ? 1 : 0;
        offset += 4;
        int showDialog = packet.readInt(offset) > 0 ? 1 : 0;
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        if (resultCode == 0) {
            if (showDialog != 0) {
                game.createDialog(100, packet.readGbkString(offset), okOption, -1, -1);
            } else {
                AppUtil.showMessage(packet.readGbkString(offset));
            }
        }
    }

    /**
     * Loads a move list: the int at 8 must be 1 or nothing happens; then 64 bytes are skipped, the
     * first color is the int at 76 minus 1, a short step count sits at 80, and 8-byte moves of
     * four shorts start at 88.
     */
    private boolean onBoardSetup(PacketBuffer packet) {
        int offset = 8;
        int setupFlag = packet.readInt(offset);
        if (setupFlag != 1) {
            return true;
        }
        offset += 4;
        game.board.clearGrid();
        game.sides[0].resetBoard();
        game.sides[0].clearSelection(false);
        game.sides[1].resetBoard();
        game.sides[1].clearSelection(false);
        offset += 64;
        int firstColor = packet.readInt(offset) - 1;
        offset += 4;
        short steps = packet.readShort(offset);
        offset += 2;
        offset += 2;
        packet.readShort(offset);
        offset += 2;
        offset += 2;
        int firstIndex = game.activeIndex();
        int firstSkin = game.getSideFor(firstIndex).skinIndex;
        // The coordinates are mirrored when the first side's color differs from firstColor; the
        // setting alternates every step.
        boolean flipped = firstSkin != firstColor;
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        int step = 0;

        while (step < steps) {
            int fromX = packet.readShort(offset);
            offset += 2;
            int fromY = packet.readShort(offset);
            offset += 2;
            int toX = packet.readShort(offset);
            offset += 2;
            int toY = packet.readShort(offset);
            offset += 2;
            // A square off the board stops the load with false, leaving the moves before it
            // applied.
            if (!isOnBoard(fromX, fromY) || !isOnBoard(toX, toY)) {
                return false;
            }
            if (flipped) {
                // Mirroring maps the 9 by 10 grid onto itself, for example (0,0) to (8,9) and
                // (3,2) to (5,7).
                fromX = 8 - fromX;
                fromY = 9 - fromY;
                toX = 8 - toX;
                toY = 9 - toY;
            }

            flipped = !flipped;
            // Even steps belong to the first side and odd steps to the other one.
            int side = step % 2 == 0 ? firstIndex : 1 - firstIndex;
            applyMove(side, fromX, fromY, toX, toY);
            ++step;
        }

        if (!game.localTurn) {
            game.onMessage("双方装入棋谱!", 2);
        }

        return true;
    }

    /**
     * Online only: answers with a 16-byte packet whose last int is 2 minus the request's int at
     * 12, so 1 gives 1 and 2 gives 0.
     */
    private boolean replyTime(PacketBuffer packet) {
        if (game.isLocalGame()) {
            return true;
        } else {
            int offset = 0;
            PacketBuffer reply = new PacketBuffer(16);
            reply.writeInt(offset, -2147467256);
            offset += 4;
            reply.writeInt(offset, 4);
            offset += 4;
            reply.writeInt(offset, 2);
            offset += 4;
            reply.writeInt(offset, 2 - packet.readInt(12));
            offset += 4;
            return connection.sendAndWait(reply, -1);
        }
    }

    /**
     * Finds the side named by the 20 bytes at 8 and sets its game-over flag (command 553 sets it,
     * 554 clears it); an unknown name returns false.
     */
    private boolean applyPlayerFlag(PacketBuffer packet, boolean flag) {
        byte[] nameBytes = new byte[20];
        packet.readBytes(8, nameBytes, 20);
        PlayerPanel player = game.sideOfBytes(nameBytes);
        if (null == player) {
            return false;
        } else {
            player.gameOver = flag;
            player.repaintCenter();
            return true;
        }
    }

    /**
     * Refuses with a message while the connection is inactive; otherwise sends command 515 when
     * force is set and 514 when not.
     */
    public boolean quitGame(boolean force) {
        if (!connection.isActive()) {
            AppUtil.showMessage("您还没有玩够比赛的盘数，现在不能退出。");
            return false;
        } else {
            int offset = 0;
            PacketBuffer request = new PacketBuffer(12);
            request.writeInt(offset, 512 | (force ? 3 : 2));
            offset += 4;
            request.writeInt(offset, 0);
            offset += 4;
            return connection.sendAndWait(request, -1);
        }
    }

    /**
     * Seat values are 1-based colors: pendingMove is true when the seat is not sides[0].skin + 1.
     * Outside a game, or while hasPendingOpponentRequest holds, the request is refused through
     * game.sendMove(2).
     */
    private boolean onNewGameRequest(PacketBuffer packet) {
        if (!inGame) {
            game.sendMove(2);
            return true;
        } else {
            int seat = packet.readInt(8);
            game.pendingMove = game.sides[0].skin != seat - 1;
            if (hasPendingOpponentRequest()) {
                game.sendMove(2);
                return true;
            } else {
                // Online only: without game.localTurn the dialog opens at once; with it, the
                // opponent's seat stores the request and this side's own seat marks
                // game.waitingForReply. Example: sides[1].skin of 1 means seat 2 is the opponent.
                if (!game.isLocalGame()) {
                    if (!game.localTurn) {
                        game.createDialog(109, "对方请求开始新棋局!您同意吗?", choices, seat - 1, -1);
                        newGameSent = true;
                    } else if (seat == game.sides[1].skin + 1) {
                        newGameRequested = true;
                    } else if (seat == game.sides[0].skin + 1) {
                        game.waitingForReply = true;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Sends the same command id that onNewGameRequest receives, with the seat as the only field.
     */
    public boolean sendNewGameRequest(int seat) {
        game.pendingMove = false;
        int offset = 0;
        PacketBuffer request = new PacketBuffer(12);
        request.writeInt(offset, 16390);
        offset += 4;
        request.writeInt(offset, 4);
        offset += 4;
        request.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(request, -1);
    }

    /**
     * Restart reply: accepted at 8, color at 12, a 20-byte name at 16, main hours, minutes,
     * seconds and extra hours, minutes, seconds as ints from 36 to 56, then two short scores at 60
     * and 62, the layout sendMoveResult writes.
     */
    private boolean onMoveResult(PacketBuffer packet) {
        if (!inGame) {
            return true;
            } else {
                game.waitingForReply = false;
                int offset = 8;
                int accepted = packet.readInt(offset);
                offset += 4;
                int color = packet.readInt(offset);
                offset += 4;
                String name = packet.readString(offset, 20);
                PlayerPanel player = game.findSideByName(name);
                // A reply naming a side other than sides[1], online while game.localTurn is set,
                // clears a stored new game request.
                if (!game.isLocalGame() && game.sides[1] != player && game.localTurn) {
                    newGameRequested = false;
                }

                if (accepted != 1) {
                    game.onMessage("对方不同意重新开始本盘游戏!", 2);
                    return true;
                } else if (player == null) {
                    return false;
                } else {
                    offset += 20;
                    int mainHours = packet.readInt(offset);
                    offset += 4;
                    int mainMinutes = packet.readInt(offset);
                    offset += 4;
                    int mainSeconds = packet.readInt(offset);
                    offset += 4;
                    int extraHours = packet.readInt(offset);
                    offset += 4;
                    int extraMinutes = packet.readInt(offset);
                    offset += 4;
                    int extraSeconds = packet.readInt(offset);
                    offset += 4;
                    short activeScore = packet.readShort(offset);
                    offset += 2;
                    short otherScore = packet.readShort(offset);
                    offset += 2;
                    sideReady[0] = true;
                    sideReady[1] = true;
                    // Color 1 gives this player skinIndex 0 and the opponent 1; color 2 gives 1
                    // and 0.
                    player.skinIndex = color - 1;
                    player.opponent().skinIndex = 2 - color;
                    game.sides[game.activeIndex()].score = activeScore;
                    game.sides[game.otherIndex()].score = otherScore;
                    game.board.clearGrid();
                    game.sides[0].resetBoard();
                    // Both sides get the same clocks, for example 0 h 10 min 30 s gives 630
                    // seconds.
                    game.sides[0].timeLeft = mainHours * 3600 + mainMinutes * 60 + mainSeconds;
                    game.sides[0].timeLeftTicks = extraHours * 3600 + extraMinutes * 60 + extraSeconds;
                    game.sides[0].clearSelection(false);
                    game.sides[1].resetBoard();
                    game.sides[1].timeLeft = mainHours * 3600 + mainMinutes * 60 + mainSeconds;
                    game.sides[1].timeLeftTicks = extraHours * 3600 + extraMinutes * 60 + extraSeconds;
                    game.sides[1].clearSelection(false);
                    // With game.localTurn the turn is pending when the named player is side 0;
                    // otherwise game.pendingMove is kept.
                    initTurn(game.localTurn ? player.side == 0 : game.pendingMove);
                    if (!game.localTurn) {
                        game.onMessage("双方重新开始本盘游戏!", 2);
                    }

                    return true;
                }
        }
    }

    /**
     * Answers a restart request with the current timeLimits split into hours, minutes and seconds,
     * for example 5400 as 1, 30, 0. playerName must be at most 20 bytes, because the next field
     * starts 20 bytes later.
     */
    public boolean sendMoveResult(int accepted, int color, byte[] playerName, int reservedA, int reservedB, int activeScore, int otherScore) {
        newGameSent = false;
        int mainTime = timeLimits[1];
        int extraTime = timeLimits[2];
        int offset = 0;
        PacketBuffer reply = new PacketBuffer(64);
        reply.writeInt(offset, -2147467258);
        offset += 4;
        reply.writeInt(offset, 52);
        offset += 4;
        reply.writeInt(offset, accepted);
        offset += 4;
        reply.writeInt(offset, color);
        offset += 4;
        reply.writeBytes(offset, playerName, playerName.length);
        offset += 20;
        reply.writeInt(offset, mainTime / 3600);
        offset += 4;
        reply.writeInt(offset, mainTime % 3600 / 60);
        offset += 4;
        reply.writeInt(offset, mainTime % 60);
        offset += 4;
        reply.writeInt(offset, extraTime / 3600);
        offset += 4;
        reply.writeInt(offset, extraTime % 3600 / 60);
        offset += 4;
        reply.writeInt(offset, extraTime % 60);
        offset += 4;
        reply.writeShort(offset, (short) activeScore);
        offset += 2;
        reply.writeShort(offset, (short) otherScore);
        offset += 2;
        return connection.sendAndWait(reply, -1);
    }

    /**
     * Same three-way handling as a new game request, but with no inGame or pending-request check;
     * a local game ignores it.
     */
    private boolean onColorSwapRequest(PacketBuffer packet) {
        int seat = packet.readInt(8);
        if (!game.isLocalGame()) {
            if (!game.localTurn) {
                game.createDialog(107, "对方请求交换颜色!您同意吗?", choices, seat - 1, -1);
            } else if (seat == game.sides[1].skin + 1) {
                colorSwapRequested = true;
            } else if (seat == game.sides[0].skin + 1) {
                game.waitingForReply = true;
            }
        }

        return true;
    }

    public boolean sendColorSwapRequest(int seat) {
        int offset = 0;
        PacketBuffer request = new PacketBuffer(12);
        request.writeInt(offset, 16384);
        offset += 4;
        request.writeInt(offset, 4);
        offset += 4;
        request.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(request, -1);
    }

    /**
     * Reads accepted at 8 and seat at 12. An accepted swap ends both turns and hands activePlayer
     * to the opponent before any dialog check.
     */
    private boolean onColorSwapReply(PacketBuffer packet) {
        int offset = 8;
        int accepted = packet.readInt(offset);
        offset += 4;
        int seat = packet.readInt(offset);
        if (accepted == 1) {
            game.sides[0].endTurn();
            game.sides[1].endTurn();
        }

        if (activePlayer != null) {
            if (accepted == 1) {
                activePlayer = activePlayer.opponent();
            }
        }

        if (!game.isLocalGame() && game.localTurn) {
            colorSwapRequested = false;
        }

        // Without game.localTurn, an online side that was not waiting for this reply returns here,
        // before the board and clocks are reset below.
        if (!game.localTurn) {
            if (!game.isLocalGame() && !game.waitingForReply) {
                return true;
            }
            game.createDialog(108, game.isLocalGame() ? "双方同意交换颜色!" : (accepted == 1 ? "对方同意交换颜色!" : "对方不同意交换颜色!"), okOption, seat - 1, accepted);
        }

        game.waitingForReply = false;
        if (accepted == 1) {
            game.board.clearGrid();
            // switchSides(false) flips both colors without enabling a turn; endTurn and resetClock
            // then run for both sides.
            switchSides(false);
            game.sides[0].resetBoard();
            game.sides[1].resetBoard();
            game.sides[0].endTurn();
            game.sides[1].endTurn();
            // Both clocks start again, as on the phone that agreed.
            game.sides[0].resetClock();
            game.sides[1].resetClock();
        }

        return true;
    }

    /**
     * The answer precedes the seat, the order onColorSwapReply reads them in.
     */
    public boolean sendColorSwapReply(int seat, int answer) {
        int offset = 0;
        PacketBuffer reply = new PacketBuffer(16);
        reply.writeInt(offset, -2147467264);
        offset += 4;
        reply.writeInt(offset, 4);
        offset += 4;
        reply.writeInt(offset, answer);
        offset += 4;
        reply.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(reply, -1);
    }

    /**
     * Outside a game, or before any move was received, the request is refused with 2 to the
     * opponent's seat; canDraw is set when the seat is not this side's.
     */
    private boolean onDrawRequest(PacketBuffer packet) {
        if (!inGame) {
            int opponentSeat = game.sides[1].skin + 1;
            sendDrawReply(opponentSeat, 2);
            return true;
        } else {
            int offset = 8;
            int seat = packet.readInt(offset);
            game.canDraw = game.sides[0].skin != seat - 1;
            if (!readyToStart) {
                int opponentSeat = game.sides[1].skin + 1;
                sendDrawReply(opponentSeat, 2);
                return true;
            } else if (hasPendingOpponentRequest()) {
                int opponentSeat = game.sides[1].skin + 1;
                // If this side also asked for a draw, the crossing request gets answer 1,
                // otherwise 2.
                sendDrawReply(opponentSeat, waitingForReply ? 1 : 2);
                return true;
            } else {
                if (!game.isLocalGame()) {
                    if (!game.localTurn) {
                        game.createDialog(103, "对方请求和棋!您同意吗?", choices, seat - 1, -1);
                        drawSent = true;
                    } else if (seat == game.sides[1].skin + 1) {
                        drawRequested = true;
                    } else if (seat == game.sides[0].skin + 1) {
                        game.waitingForReply = true;
                    }
                }

                offset += 4;
                return false;
            }
        }
    }

    /**
     * Marks this side as waiting so a crossing draw request is accepted, and disables the draw
     * option until initTurn.
     */
    public boolean sendDrawRequest(int seat) {
        waitingForReply = true;
        game.canDraw = false;
        int offset = 0;
        PacketBuffer request = new PacketBuffer(12);
        request.writeInt(offset, 16388);
        offset += 4;
        request.writeInt(offset, 4);
        offset += 4;
        request.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(request, -1);
    }

    /**
     * Reads accepted at 8 and seat at 12. An accepted draw online reports both names and each
     * side's used time, timeBase minus timeLeft, for example 600 minus 450 gives 150.
     */
    private boolean onDrawReply(PacketBuffer packet) {
        int offset = 8;
        int accepted = packet.readInt(offset);
        offset += 4;
        int seat = packet.readInt(offset);
        waitingForReply = false;
        offset += 4;
        if (!game.isLocalGame()) {
            if (accepted == 1) {
                sendPlayerInfo(game.sides[0].name.getBytes(), game.sides[1].name.getBytes(), 0, 0, game.sides[0].timeBase - game.sides[0].timeLeft, game.sides[1].timeBase - game.sides[1].timeLeft);
            }
        }

        if (!inGame) {
            return true;
        } else {
            if (game.localTurn && !game.isLocalGame()) {
                drawRequested = false;
            }

            if (!game.localTurn) {
                game.createDialog(104, game.isLocalGame() ? "双方同意和棋!" : (accepted == 1 ? "对方同意和棋!" : "对方不同意和棋!"), okOption, seat - 1, accepted);
            }

            game.waitingForReply = false;
            if (accepted == 1) {
                // An accepted draw swaps colors for the next game and ends this one.
                switchSides(true);
                endGame();
            }

            return true;
        }
    }

    /**
     * Clears drawSent so flushPending will not answer this request again.
     */
    public boolean sendDrawReply(int seat, int answer) {
        drawSent = false;
        int offset = 0;
        PacketBuffer reply = new PacketBuffer(16);
        reply.writeInt(offset, -2147467260);
        offset += 4;
        reply.writeInt(offset, 4);
        offset += 4;
        reply.writeInt(offset, answer);
        offset += 4;
        reply.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(reply, -1);
    }

    // Refuses every opponent request that is still unanswered.
    public void flushPending() {
        // The undo refusal takes its color from skinIndex + 1, while the draw refusal takes its
        // seat from skin + 1.
        if (undoSent) {
            int opponentColor = game.sides[1].skinIndex + 1;
            sendUndoReply(opponentColor, 2);
        }

        if (newGameSent) {
            game.sendMove(2);
        }

        if (drawSent) {
            int opponentSeat = game.sides[1].skin + 1;
            sendDrawReply(opponentSeat, 2);
        }
    }

    /**
     * The int at 8 is skipped and the seat is read at 12; canUndo is set when the seat is not this
     * side's. While hasPendingOpponentRequest holds, the request is refused with that side's
     * skinIndex + 1.
     */
    private boolean onUndoRequest(PacketBuffer packet) {
        if (!inGame) {
            return true;
        } else {
            int offset = 8;
            packet.readInt(offset);
            offset += 4;
            int seat = packet.readInt(offset);
            game.canUndo = game.sides[0].skin != seat - 1;
            if (hasPendingOpponentRequest()) {
                int color = game.getSideFor(seat - 1).skinIndex + 1;
                sendUndoReply(color, 2);
                return true;
            } else {
                if (!game.isLocalGame()) {
                    if (!game.localTurn) {
                        game.createDialog(101, "对方请求悔棋!", choices, seat - 1, -1);
                        undoSent = true;
                    } else if (seat == game.sides[1].skin + 1) {
                        undoRequested = true;
                    } else if (seat == game.sides[0].skin + 1) {
                        game.waitingForReply = true;
                    }
                }

                return true;
            }
        }
    }

    /**
     * True only online, outside game.localTurn, while game.waitingForReply is set; handlers then
     * refuse incoming requests without a dialog.
     */
    private boolean hasPendingOpponentRequest() {
        return game.waitingForReply && !game.isLocalGame() && !game.localTurn;
    }

    /**
     * Disables the undo option until initTurn and sends mode and seat as two ints.
     */
    public boolean sendUndoRequest(int mode, int seat) {
        game.canUndo = false;
        int offset = 0;
        PacketBuffer request = new PacketBuffer(16);
        request.writeInt(offset, 16387);
        offset += 4;
        request.writeInt(offset, 8);
        offset += 4;
        request.writeInt(offset, mode);
        offset += 4;
        request.writeInt(offset, seat);
        offset += 4;
        return connection.sendAndWait(request, -1);
    }

    /**
     * The selection survives only the next accepted undo reply, which clears selectionPending.
     */
    public void setSelection(PlayerPanel player) {
        selectionPending = true;
        activePlayer = player;
    }

    /**
     * Reads accepted at 8 and color at 12. An accepted undo makes the reply's side active unless
     * setSelection chose one first.
     */
    private boolean onUndoReply(PacketBuffer packet) {
        if (!inGame) {
            return true;
        } else {
            int offset = 8;
            int accepted = packet.readInt(offset);
            offset += 4;
            int color = packet.readInt(offset);
            if (accepted == 1) {
                if (selectionPending) {
                    selectionPending = false;
                } else {
                    activePlayer = game.sideByFlag(color - 1);
                }
            }

            // Online, when the color is not the first side's, game.localTurn clears the stored
            // request; without it, only answer 2 goes on to the dialog.
            if (!game.isLocalGame() && game.getFirstSide().skinIndex + 1 != color) {
                if (game.localTurn) {
                    undoRequested = false;
                } else if (accepted != 2) {
                    return true;
                }
            }

            if (!game.localTurn) {
                game.createDialog(102, game.isLocalGame() ? "双方同意悔棋!" : (accepted == 1 ? "对方同意悔棋!" : "对方不同意悔棋!"), okOption, color - 1, accepted);
            }

            game.waitingForReply = false;
            if (accepted == 1) {
                game.sideByFlag(color - 1).undoMove();
                // sides[0] starts the turn again when the undone color is its own.
                game.sides[0].atStart = color - 1 == game.sides[0].skinIndex;
                game.sides[0].clearSelection(false);
                game.sides[1].clearSelection(false);
            }

            // game.undoLastMove runs for every reply that gets this far, accepted or not.
            game.undoLastMove();
            return true;
        }
    }

    public boolean sendUndoReply(int color, int answer) {
        undoSent = false;
        int offset = 0;
        PacketBuffer reply = new PacketBuffer(16);
        reply.writeInt(offset, -2147467261);
        offset += 4;
        reply.writeInt(offset, 4);
        offset += 4;
        reply.writeInt(offset, answer);
        offset += 4;
        reply.writeInt(offset, color);
        offset += 4;
        return connection.sendAndWait(reply, -1);
    }

    /**
     * Online only; the 0-based seat is sent 1-based, so seat 0 goes out as 1.
     */
    public boolean sendMoveFinished(int seat) {
        if (game.isLocalGame()) {
            return false;
        } else {
            int offset = 0;
            PacketBuffer request = new PacketBuffer(12);
            request.writeInt(offset, 16389);
            offset += 4;
            request.writeInt(offset, 4);
            offset += 4;
            request.writeInt(offset, seat + 1);
            offset += 4;
            return connection.sendAndWait(request, -1);
        }
    }

    /**
     * The int at 8 is the 1-based loser, given as is to ackGiveUp and then made 0-based, so 2
     * becomes 1, before the result is shown and the game ends.
     */
    private boolean onEndTurn(PacketBuffer packet) {
        if (game.localTurn) {
            game.sides[0].giveUpSent = false;
        }

        int loser = packet.readInt(8);
        game.getFirstSide().ackGiveUp(loser);
        moveCount = 0;
        loser -= 1;
        announceResult(loser);
        endGame();
        return true;
    }

    private void announceResult(int loser) {
        PlayerPanel firstSide = game.getFirstSide();
        // A local game names the losing side; online, a loss by the first side reads as this
        // player's loss, otherwise the opponent is named.
        String msg = game.isLocalGame() ? loserText(firstSide.skin == loser ? firstSide : firstSide.opponent()) :
                (firstSide.skin == loser ? "您输了!\n" : loserText(firstSide.opponent()));
        // A timeout on sides[0] replaces the text with the timeout message.
        if (game.sides[0].timedOut) {
            msg = "由于超时,您输了!\n";
        }

        // The side with skinIndex 0 is listed first with its score, then the other side.
        PlayerPanel redSide = game.sides[game.sides[0].skinIndex == 0 ? 0 : 1];
        addPenalty(redSide, loser);
        msg = msg + "红方[" + redSide.name + "]: " + redSide.score + "\n";
        PlayerPanel blackSide = game.sides[game.sides[0].skinIndex == 0 ? 1 : 0];
        addPenalty(blackSide, loser);
        msg = msg + "黑方[" + blackSide.name + "]: " + blackSide.score;
        game.onMessage(msg, 1);
        // Colors swap after every result, so the next game starts with them reversed.
        switchSides(true);
        game.paused = false;
    }

    private String loserText(PlayerPanel player) {
        return (player.skinIndex == 0 ? "红方" : "黑方") + "[" + player.name + "]" + "输了!\n";
    }

    private void addPenalty(PlayerPanel player, int loser) {
        // The side whose skin is not the loser gains one point; with loser 0, the side of skin 1
        // scores.
        player.score += player.skin == loser ? 0 : 1;
    }

    /**
     * Flips each side's skinIndex (1 becomes 0, any other value 1), starts its turn state with
     * enable and clears its selection, then recomputes which side starts.
     */
    public void switchSides(boolean enable) {
        Object unused = null;

        for (int i = 0; i < 2; i++) {
            PlayerPanel side = game.sides[i];
            side.skinIndex = side.skinIndex == 1 ? 0 : 1;
            side.initTurn(enable);
            side.clearSelection(false);
        }

        game.sides[0].atStart = game.sides[0].skinIndex == 0;
    }

    private void beginGame() {
        initTurn(false);
    }

    /**
     * Resets all per-game flags and options, marks the game running, makes sides[activeIndex()]
     * the clock owner and empties the move history; pending becomes game.pendingMove.
     */
    private void initTurn(boolean pending) {
        game.moveReceived = false;
        inGame = true;
        readyToStart = false;
        clockRunning = true;
        movedThisTurn[0] = false;
        movedThisTurn[1] = false;
        waitingForReply = false;
        game.canUndo = true;
        game.canDraw = true;
        game.pendingMove = pending;
        game.paused = false;
        undoSent = false;
        newGameSent = false;
        drawSent = false;
        game.sides[0].timedOut = false;
        activePlayer = game.sides[game.activeIndex()];
        game.sides[0].atStart = game.sides[0].skinIndex == 0;
        game.board.moveHistory.removeAllElements();
    }

    /**
     * Stops the clock: advanceTime skips updates when inGame is false or activePlayer is null.
     * The joins of the next game are counted afresh.
     */
    public void endGame() {
        inGame = false;
        activePlayer = null;
        moveCount = 0;
        movedThisTurn[0] = false;
        movedThisTurn[1] = false;
        // An empty history lets a later onSyncState with a positive state reset the sides that are
        // not ready.
        game.board.moveHistory.removeAllElements();
        game.paused = false;
    }

    /**
     * Online only; sends flags + 1 with a zero body length.
     */
    public boolean sendClockSync(int flags) {
        if (game.isLocalGame()) {
            return false;
        } else {
            int offset = 0;
            PacketBuffer request = new PacketBuffer(12);
            request.writeInt(offset, -2147467259);
            offset += 4;
            request.writeInt(offset, 0);
            offset += 4;
            request.writeInt(offset, flags + 1);
            offset += 4;
            return connection.sendAndWait(request, -1);
        }
    }

    /**
     * With game.localTurn the first side's result is sent once per session; otherwise every sync
     * packet sends it. The packet contents are not read.
     */
    private boolean onClockSync(PacketBuffer packet) {
        int offset = 12;
        if (game.localTurn) {
            if (!timeoutSent) {
                game.getFirstSide().sendResult();
                timeoutSent = true;
            }
        } else {
            game.getFirstSide().sendResult();
        }

        offset += 4;
        return true;
    }

    /**
     * Online only: two 20-byte names at 8 and 28, then four ints from 48 to 60; each name must fit
     * in 20 bytes.
     */
    public boolean sendPlayerInfo(byte[] nameA, byte[] nameB, int valueA, int valueB, int timeA, int timeB) {
        if (game.isLocalGame()) {
            return false;
        } else {
            int offset = 0;
            PacketBuffer request = new PacketBuffer(64);
            request.writeInt(offset, 16396);
            offset += 4;
            request.writeInt(offset, 56);
            offset += 4;
            request.writeBytes(offset, nameA, nameA.length);
            offset += 20;
            request.writeBytes(offset, nameB, nameB.length);
            offset += 20;
            request.writeInt(offset, valueA);
            offset += 4;
            request.writeInt(offset, valueB);
            offset += 4;
            request.writeInt(offset, timeA);
            offset += 4;
            request.writeInt(offset, timeB);
            offset += 4;
            return connection.sendAndWait(request, -1);
        }
    }

    /**
     * Reads four ints and two 20-byte names and discards them; no state changes.
     */
    public boolean readHello(PacketBuffer packet) {
        int offset = 8;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readString(offset, 20);
        offset += 20;
        packet.readString(offset, 20);
        offset += 20;
        return true;
    }

    /**
     * Reads two names and four ints and discards them; no state changes.
     */
    public boolean readNameInfo(PacketBuffer packet) {
        int offset = 8;
        packet.readString(offset, 20);
        offset += 20;
        packet.readString(offset, 20);
        offset += 20;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        packet.readInt(offset);
        offset += 4;
        return true;
    }

    /**
     * Clearing activePlayer stops the local clock until a move or reply sets it again. Layout:
     * four shorts at 8 to 14, then side, used time, used ticks and two reserved ints from 16 to
     * 32.
     */
    public boolean sendMove(int fromX, int fromY, int toX, int toY, int side, int usedTime, int usedTicks, int reservedA, int reservedB) {
        activePlayer = null;
        int offset = 0;
        PacketBuffer request = new PacketBuffer(40);
        request.writeInt(offset, 16386);
        offset += 4;
        request.writeInt(offset, 28);
        offset += 4;
        request.writeShort(offset, (short) fromX);
        offset += 2;
        request.writeShort(offset, (short) fromY);
        offset += 2;
        request.writeShort(offset, (short) toX);
        offset += 2;
        request.writeShort(offset, (short) toY);
        offset += 2;
        request.writeInt(offset, side);
        offset += 4;
        request.writeInt(offset, usedTime);
        offset += 4;
        request.writeInt(offset, usedTicks);
        offset += 4;
        request.writeInt(offset, reservedA);
        offset += 4;
        request.writeInt(offset, reservedB);
        offset += 4;
        return connection.sendAndWait(request, -1);
    }

    public boolean onMove(PacketBuffer packet) {
        // Marks both sides joined so later join info is ignored, and sets readyToStart so draw
        // requests are accepted.
        movedThisTurn[0] = true;
        movedThisTurn[1] = true;
        readyToStart = true;
        game.moveReceived = true;
        int offset = 8;
        offset += 2;
        offset += 2;
        offset += 2;
        offset += 2;
        int side = packet.readInt(offset);
        offset += 4;
        // The side must be 1 or 2 and both squares on the board; otherwise nothing is applied and
        // false is returned.
        if ((side != 1 && side != 2)
                || !isOnBoard(packet.readShort(8), packet.readShort(10))
                || !isOnBoard(packet.readShort(12), packet.readShort(14))) {
            return false;
        }
        applyMove(side - 1, packet.readShort(8), packet.readShort(10), packet.readShort(12), packet.readShort(14));
        game.getSideFor(2 - side);
        PlayerPanel mover = game.getSideFor(side - 1);
        // Online outside game.localTurn the used time is taken as is; otherwise it is in
        // milliseconds, so 45000 takes 45 seconds off timeBase.
        mover.timeLeft = mover.timeBase - packet.readInt(offset) / (!game.isLocalGame() && !game.localTurn ? 1 : 1000);
        offset += 4;
        mover.timeLeftTicks = mover.timeBaseTicks - packet.readInt(offset) / (!game.isLocalGame() && !game.localTurn ? 1 : 1000);
        offset += 4;
        offset += 4;
        offset += 4;
        return true;
    }

    /**
     * The board has 9 columns, 0 to 8, and 10 rows, 0 to 9.
     */
    private static boolean isOnBoard(int x, int y) {
        return x >= 0 && x <= 8 && y >= 0 && y <= 9;
    }

    /**
     * The side that did not move gets its selection cleared, becomes the one to move and owns the
     * clock; the mover then plays from-square to to-square.
     */
    private void applyMove(int side, int fromX, int fromY, int toX, int toY) {
        PlayerPanel other = game.getSideFor(1 - side);
        other.clearSelection(true);
        other.atStart = true;
        activePlayer = other;
        PlayerPanel mover = game.getSideFor(side);
        mover.makeMove(fromX, fromY, toX, toY);
        mover.atStart = false;
    }

    /**
     * Same layout as sendMoveResult without the accepted field: color at 8, 20-byte name at 12,
     * six time ints from 32 and two short scores at 56 and 58.
     */
    public boolean sendJoin(int color, byte[] playerName, int reservedA, int reservedB, int activeScore, int otherScore) {
        int mainTime = timeLimits[1];
        int extraTime = timeLimits[2];
        int offset = 0;
        PacketBuffer request = new PacketBuffer(60);
        request.writeInt(offset, 16385);
        offset += 4;
        request.writeInt(offset, 52);
        offset += 4;
        request.writeInt(offset, color);
        offset += 4;
        request.writeBytes(offset, playerName, playerName.length);
        offset += 20;
        request.writeInt(offset, mainTime / 3600);
        offset += 4;
        request.writeInt(offset, mainTime % 3600 / 60);
        offset += 4;
        request.writeInt(offset, mainTime % 60);
        offset += 4;
        request.writeInt(offset, extraTime / 3600);
        offset += 4;
        request.writeInt(offset, extraTime % 3600 / 60);
        offset += 4;
        request.writeInt(offset, extraTime % 60);
        offset += 4;
        request.writeShort(offset, (short) activeScore);
        offset += 2;
        request.writeShort(offset, (short) otherScore);
        offset += 2;
        return connection.sendAndWait(request, -1);
    }

    /**
     * Applies a side's join info once per round: color at 8, name at 12, six time ints from 32 to
     * 52, scores at 56 and 58. The first join clears the board and stops the game; the second
     * begins it. Example: two joins in a row give moveCount 1, then 2.
     */
    public boolean onPlayerJoinInfo(PacketBuffer packet) {
        int offset = 8;
        int color = packet.readInt(offset);
        offset += 4;
        String name = packet.readString(offset, 20);
        PlayerPanel player = game.findSideByName(name);
        if (player == null) {
            return false;
        }
        if (movedThisTurn[player.side]) {
            return true;
        } else {
            movedThisTurn[player.side] = true;
            sideReady[player.side] = true;
            // Color 1 gives skinIndex 0 and the opponent 1.
            player.skinIndex = color - 1;
            player.opponent().skinIndex = 2 - color;
            offset += 20;
            int mainHours = packet.readInt(offset);
            offset += 4;
            int mainMinutes = packet.readInt(offset);
            offset += 4;
            int mainSeconds = packet.readInt(offset);
            offset += 4;
            int extraHours = packet.readInt(offset);
            offset += 4;
            int extraMinutes = packet.readInt(offset);
            offset += 4;
            int extraSeconds = packet.readInt(offset);
            offset += 4;
            short score = packet.readShort(offset);
            game.sides[game.activeIndex()].score = score;
            offset += 2;
            score = packet.readShort(offset);
            game.sides[game.otherIndex()].score = score;
            offset += 2;
            if (player == null && !game.isLocalGame()) {
                return false;
            } else {
                ++moveCount;
                if (moveCount == 1) {
                    game.board.clearGrid();
                }

                player.skinIndex = color - 1;
                player.resetBoard();
                player.timeLeft = mainHours * 3600 + mainMinutes * 60 + mainSeconds;
                player.timeLeftTicks = extraHours * 3600 + extraMinutes * 60 + extraSeconds;
                if (moveCount == 1) {
                    inGame = false;
                    // Only the first first-join of a local session starts the opponent's turn
                    // right away; every other first-join shows the start screen.
                    if (firstMoveAllowed && game.isLocalGame()) {
                        firstMoveAllowed = false;
                        player.opponent().initTurn(true);
                        game.repaint();
                    } else {
                        player.showStart();
                    }
                } else {
                    // The second join clears the per-side flags so the next round accepts join
                    // info again.
                    movedThisTurn[0] = false;
                    movedThisTurn[1] = false;
                    game.repaint();
                }

                if (moveCount > 1) {
                    beginGame();
                }

                return true;
            }
        }
    }

    public void onMessage(int code, String message) {
        // Every message opens the same dialog 100, whatever its code.
        game.createDialog(100, message, okOption, -1, -1);
    }

    public void onDisconnect() {
        game.createDialog(100, "网络连接已经断开，请点击确定进入大厅。", okOption, -1, -1);
    }

    // Converts elapsed milliseconds into whole seconds, keeping the remainder for the next call.
    public void onActivity(long time) {
        try {
            // Only a span of more than 1000 ms is counted: with lastTickTime 1000, remainder 300
            // and time 2900, the total is 2200 ms, so 2 seconds go to advanceTime and 200 ms carry
            // over.
            if (time - lastTickTime + tickRemainder > 1000L) {
                advanceTime((time - lastTickTime + tickRemainder) / 1000L);
                tickRemainder = (time - lastTickTime + tickRemainder) % 1000L;
                // If advanceTime throws, the exception is swallowed before these updates, so the
                // same span is counted again on the next call.
                lastTickTime = time;
            }
        } catch (Exception ignored) {
        }
    }

    public void advanceTime(long seconds) {
        // Spans over 100000 seconds are dropped entirely, as on the first call when lastTickTime
        // is still 0.
        if (seconds > 100000L) {
            return;
        }

        secondsAccum = (int) (secondsAccum + seconds);
        // sendQuit runs at most once per call even for 60 or more seconds, and the rest is kept:
        // 28 plus 5 gives 33, so one call and 3 remain.
        if (secondsAccum / 30 > 0) {
            connection.sendQuit();
            secondsAccum %= 30;
        }

        // Only the side to move loses time, and only while a game is running.
        if (activePlayer != null && inGame) {
            activePlayer.update(seconds);
        }

    }
}
