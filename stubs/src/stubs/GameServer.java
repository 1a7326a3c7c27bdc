package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppUtil;
import app.ui.PacketBuffer;

/**
 * STAND-IN for the game's server, which cannot be had. It speaks the client's own TCP protocol
 * (see GameClient and PacketBuffer) from the layouts in the client's read and write code, and keeps
 * everything in memory: accounts, the login server with its list of game servers, rooms, tables and
 * users in the lobby, the table games and their chat. It only listens on loopback addresses.
 *
 * Start: java -cp target/emulator/*:target/classes:target/stubs stubs.GameServer [loginPort [gamePort]]
 */
public class GameServer {

    static final int VERSION_RECORD = 10002;
    /** A game's main time in seconds, as the start record's time block gives it. */
    static final int MAIN_TIME = 1200;
    static final String[] ROOMS = {"新手房", "高手房"};
    static final int TABLES = 12;
    /** Level titles for the room's string table: "[first-last]template" expands to a range. */
    static final String LEVELS = "新手,[1-9]%d级棋士,大师";

    final int loginPort;
    final int gamePort;
    final String latestVersion;
    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, String> cards = new HashMap<String, String>();
    final List<Lobby> lobbies = new ArrayList<Lobby>();
    final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
    int nextGuest = 1;

    public GameServer(int loginPort, int gamePort, String latestVersion) {
        this.loginPort = loginPort;
        this.gamePort = gamePort;
        this.latestVersion = latestVersion;
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 2000,
                args.length > 1 ? Integer.parseInt(args[1]) : 2100,
                System.getProperty("stubs.latestVersion", "1.0.0"));
        server.start();
        System.out.println("game server stand-in: login 127.0.0.1:" + server.loginPort
                + ", game servers 127.0.0.1 and 127.0.0.2 on " + server.gamePort);
    }

    /** Opens the login server and the two game servers, each on its own accept thread. */
    public void start() throws IOException {
        listen("127.0.0.1", loginPort, null);
        lobbies.add(new Lobby(this, "星河一区", "127.0.0.1"));
        lobbies.add(new Lobby(this, "星河二区", "127.0.0.2"));
        for (Lobby lobby : lobbies) {
            listen(lobby.address, gamePort, lobby);
        }
    }

    public void stop() {
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
        sockets.clear();
        dropConnections();
    }

    /** Closes every lobby connection, as a server that is lost would. */
    public void dropConnections() {
        for (Lobby lobby : lobbies) {
            lobby.closeAll();
        }
    }

    private void listen(String address, int port, final Lobby lobby) throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        // A socket closed while its accept thread waits is released a moment later: try again.
        for (int attempt = 0;; attempt++) {
            try {
                ss.bind(new java.net.InetSocketAddress(InetAddress.getByName(address), port), 50);
                break;
            } catch (java.net.BindException e) {
                if (attempt == 20) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        sockets.add(ss);
        Thread t = new Thread("accept " + address + ":" + port) {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        new Thread("connection " + s.getRemoteSocketAddress()) {
                            public void run() {
                                new Connection(GameServer.this, lobby, s).serve();
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        t.start();
    }

    /** "1.2.4" packed as AppUtil.getVersionCode does: one byte per part from the top. */
    static int versionCode(String version) {
        String[] parts = version.split("\\.");
        int code = 0;
        for (int i = 0; i < parts.length && i < 4; i++) {
            code |= (Integer.parseInt(parts[i]) & 0xff) << (24 - 8 * i);
        }
        return code;
    }

    /** A registered user. */
    static class Account {
        String name;
        String password;
        String nick;
        int gender;
        int score;
        int wins;
        int losses;
        int draws;
    }

    synchronized Account register(String name, String nick, String password, int gender) {
        if (accounts.containsKey(name)) {
            return null;
        }
        Account a = new Account();
        a.name = name;
        a.nick = nick;
        a.password = password;
        a.gender = gender;
        accounts.put(name, a);
        return a;
    }

    synchronized Account account(String name) {
        return accounts.get(name);
    }

    synchronized int newGuestId() {
        return nextGuest++;
    }

    // ---- packets ----

    /** One packet read from a stream: the whole packet, header included, as the client lays it. */
    static PacketBuffer read(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        PacketBuffer h = new PacketBuffer(8);
        h.setData(head);
        int id = h.readInt(0);
        int headerLen = id < 0 ? 12 : 8;
        int len = h.readInt(4);
        if (len < 0 || len > 1 << 20) {
            throw new IOException("bad length " + len);
        }
        byte[] all = new byte[headerLen + len];
        System.arraycopy(head, 0, all, 0, 8);
        in.readFully(all, 8, all.length - 8);
        PacketBuffer p = new PacketBuffer(0);
        p.setData(all);
        return p;
    }

    /** Decodes a zero-terminated string of the client's two-byte encoding. */
    static String text(PacketBuffer p, int offset) {
        String s = p.readGbkString(offset);
        return s == null ? "" : s;
    }

    /**
     * Builds a packet with fields at the offsets the client reads; the length field is filled in
     * from what was written, after the 8-byte header or the 12-byte header of a reply.
     */
    static class Out {
        byte[] data = new byte[256];
        int size = 8;
        final int id;

        /** Fields start at offset 8 also in a reply, whose 12-byte header the client reads from 8. */
        Out(int id) {
            this.id = id;
        }

        private void room(int n) {
            if (size + n > data.length) {
                byte[] d = new byte[Math.max(data.length * 2, size + n)];
                System.arraycopy(data, 0, d, 0, size);
                data = d;
            }
        }

        /** Moves to an absolute offset, zero-filling up to it. */
        Out at(int offset) {
            room(Math.max(0, offset - size));
            size = Math.max(size, offset);
            return this;
        }

        Out i32(int v) {
            return i16(v).i16(v >> 16);
        }

        Out i16(int v) {
            room(2);
            data[size++] = (byte) v;
            data[size++] = (byte) (v >> 8);
            return this;
        }

        Out i8(int v) {
            room(1);
            data[size++] = (byte) v;
            return this;
        }

        /** Copies b into a field of n bytes, cut or zero-padded. */
        Out bytes(byte[] b, int n) {
            room(n);
            System.arraycopy(b, 0, data, size, Math.min(n, b.length));
            size += n;
            return this;
        }

        /** A zero-terminated string in the client's two-byte encoding. */
        Out str(String s) {
            byte[] b = AppUtil.encodeString(s);
            return bytes(b, b.length);
        }

        /** A string in a fixed field of n bytes, always terminated. */
        Out str(String s, int n) {
            byte[] b = AppUtil.encodeString(s);
            if (b.length > n) {
                byte[] c = new byte[n];
                System.arraycopy(b, 0, c, 0, n - 1);
                b = c;
            }
            return bytes(b, n);
        }

        byte[] done() {
            int headerLen = id < 0 ? 12 : 8;
            at(headerLen);
            PacketBuffer p = new PacketBuffer(0);
            p.setData(data);
            p.writeInt(0, id);
            p.writeInt(4, size - headerLen);
            byte[] b = new byte[size];
            System.arraycopy(data, 0, b, 0, size);
            return b;
        }
    }

    /** One client connection: the first packet decides whether it is login, lobby, game or chat. */
    static class Connection {
        final GameServer server;
        final Lobby lobby;
        final Socket socket;
        OutputStream out;
        User user;
        /** For a game or chat connection: its table and room, the seat (-1 for a watcher). */
        Table table;
        Room room;
        int seat = -1;
        ChatMember chat;

        Connection(GameServer server, Lobby lobby, Socket socket) {
            this.server = server;
            this.lobby = lobby;
            this.socket = socket;
        }

        boolean send(Out packet) {
            return sendRaw(packet.done());
        }

        synchronized boolean sendRaw(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        void serve() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    PacketBuffer p = read(in);
                    int id = p.readInt(0);
                    if (lobby == null) {
                        server.login(this, id, p);
                    } else {
                        lobby.handle(this, id, p);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                if (lobby != null) {
                    lobby.closed(this);
                }
                close();
            }
        }
    }

    // ---- login server: server lists and registration ----

    void login(Connection c, int id, PacketBuffer p) {
        switch (id) {
            case 0x14: {
                // Version records, then the login servers that the client stores.
                Out o = new Out(0x80000014).i32(1).i32(0).i16(1).i16(1);
                o.i32(1);
                o.at(o.size).i32(VERSION_RECORD).i32(0).i32(versionCode(latestVersion)).i32(0).i32(0);
                o.str("象棋").str(latestVersion).str("").str("");
                o.i32(1);
                o.bytes(new byte[] {127, 0, 0, 1}, 4).str("星河登录服务器").str("127.0.0.1");
                c.send(o);
                break;
            }
            case 0x15: {
                Out o = new Out(0x80000015).i32(1).i32(0).i32(gamePort).i32(0).i32(lobbies.size());
                for (int i = 0; i < lobbies.size(); i++) {
                    Lobby l = lobbies.get(i);
                    String[] ip = l.address.split("\\.");
                    byte[] addr = new byte[4];
                    for (int j = 0; j < 4; j++) {
                        addr[j] = (byte) Integer.parseInt(ip[j]);
                    }
                    o.i32(l.userCount()).i32(i).bytes(addr, 4).str(l.name).str(l.address);
                }
                c.send(o);
                break;
            }
            case 22:
                registerUser(c, p);
                break;
            case 0x45:
                registerMember(c, p);
                break;
            default:
                break;
        }
    }

    /** AccountRegister: manual (type 0) with name, nickname and password, or automatic from the IMEI. */
    void registerUser(Connection c, PacketBuffer p) {
        int type = p.readShort(16);
        int gender = p.readShort(18);
        String name;
        String nick;
        String password;
        if (type == 2) {
            String imei = text(p, 20);
            if (imei.length() == 0) {
                c.send(new Out(0x80000016).i32(0).str("无法读取手机串号，不能自动注册。"));
                return;
            }
            String tail = imei.length() > 10 ? imei.substring(imei.length() - 10) : imei;
            name = "m" + tail;
            nick = "手机" + tail.substring(Math.max(0, tail.length() - 4));
            password = Integer.toString(100000 + (int) (Math.random() * 900000));
            Account existing = account(name);
            if (existing != null) {
                reply(c, existing);
                return;
            }
        } else {
            name = text(p, 20).toLowerCase();
            nick = text(p, 40);
            password = text(p, 60).toLowerCase();
            if (AppUtil.checkUserName(name, true) != null || AppUtil.checkPassword(password, true) != null) {
                c.send(new Out(0x80000016).i32(0).str("用户名或密码不合要求，请重新输入。"));
                return;
            }
            if (nick.length() == 0) {
                nick = name;
            }
        }
        Account a = register(name, nick, password, gender == 1 ? 0 : 1);
        if (a == null) {
            c.send(new Out(0x80000016).i32(0).str("用户名[" + name + "]已经被注册，请换一个用户名。"));
            return;
        }
        reply(c, a);
    }

    private void reply(Connection c, Account a) {
        c.send(new Out(0x80000016).i32(1).str(a.name, 20).str(a.nick, 20).str(a.password, 20));
    }

    /** MemberRegisterForm: a member card opens an account; each card once. */
    void registerMember(Connection c, PacketBuffer p) {
        String name = text(p, 16).toLowerCase();
        String password = text(p, 36).toLowerCase();
        String card = text(p, 52);
        String cardPassword = text(p, 92);
        String refusal = null;
        synchronized (this) {
            if (cards.containsKey(card)) {
                refusal = "会员卡[" + card + "]已经使用过了。";
            } else if (card.length() < 6 || cardPassword.length() < 4) {
                refusal = "会员卡号或卡密码不正确。";
            } else if (register(name, name, password, 0) == null) {
                refusal = "用户名[" + name + "]已经被注册，请换一个用户名。";
            } else {
                cards.put(card, name);
            }
        }
        Out o = new Out(0x80000045).i32(refusal == null ? 1 : 0).at(20);
        c.send(refusal == null ? o : o.str(refusal));
    }

    // ---- game servers: the lobby ----

    /** A user in a lobby: the account (or guest), where the user is and the connection. */
    static class User {
        String name;
        String nick;
        Account account;
        Connection lobbyConnection;
        Room room;
        int role;
        int table = -1;
        int seat = -1;
        boolean joined;
    }

    /** A table: who sits there, and while it plays, its game and chat connections. */
    static class Table {
        final User[] seats = new User[2];
        boolean playing;
        final int chatId;
        final Connection[] players = new Connection[2];
        final List<Connection> watchers = new ArrayList<Connection>();
        final List<ChatMember> chat = new ArrayList<ChatMember>();
        /** The moves of the running game, each {fromX, fromY, toX, toY} as red sees the board. */
        final List<int[]> moves = new ArrayList<int[]>();
        int lastMover = -1;
        int redSeat;
        /** Each seat's last start (join) record, and its used seconds as the last move gave them. */
        final byte[][] joins = new byte[2][];
        final int[] used = new int[2];
        /** When the side to move took the clock (a start, a move or a restart); 0 once the game is over. */
        long since;

        /** A launched game: seat 0 plays red, and each seat's start record has no score yet. */
        void launch() {
            redSeat = 0;
            for (int i = 0; i < 2; i++) {
                joins[i] = new Out(16385).i32(i + 1).str(seats[i].name, 20).i32(0).i32(MAIN_TIME / 60).i32(0)
                        .i32(0).i32(1).i32(0).i32(0).done();
            }
            restart();
        }

        /** The clocks start again: a start (join), a new game or a colour swap. */
        void restart() {
            moves.clear();
            used[0] = 0;
            used[1] = 0;
            since = System.currentTimeMillis();
        }

        Table(int chatId) {
            this.chatId = chatId;
        }

        List<Connection> seated() {
            List<Connection> all = new ArrayList<Connection>();
            for (Connection c : players) {
                if (c != null) {
                    all.add(c);
                }
            }
            return all;
        }

        List<Connection> game() {
            List<Connection> all = seated();
            all.addAll(watchers);
            return all;
        }
    }

    /** A user in a table's chat room, as the join packet describes him. */
    static class ChatMember {
        Connection connection;
        String nick;
        String phone;
        String score;
    }

    static class Room {
        final String name;
        final Table[] tables = new Table[TABLES];
        final List<User> users = new ArrayList<User>();

        Room(String name, int chatBase) {
            this.name = name;
            for (int i = 0; i < TABLES; i++) {
                tables[i] = new Table(chatBase + i);
            }
        }
    }

    /** One game server: its rooms and the users in them. */
    static class Lobby {
        final GameServer server;
        final String name;
        final String address;
        final Room[] rooms = new Room[ROOMS.length];

        Lobby(GameServer server, String name, String address) {
            this.server = server;
            this.name = name;
            this.address = address;
            for (int i = 0; i < ROOMS.length; i++) {
                rooms[i] = new Room(ROOMS[i], 100 * (i + 1));
            }
        }

        synchronized int userCount() {
            int n = 0;
            for (Room r : rooms) {
                n += r.users.size();
            }
            return n;
        }

        synchronized void closeAll() {
            for (Room r : rooms) {
                for (User u : new ArrayList<User>(r.users)) {
                    u.lobbyConnection.close();
                }
            }
        }

        synchronized User online(String name) {
            for (Room r : rooms) {
                for (User u : r.users) {
                    if (u.name.equals(name)) {
                        return u;
                    }
                }
            }
            return null;
        }

        synchronized void handle(Connection c, int id, PacketBuffer p) {
            switch (id) {
                case 256:
                    login(c, p);
                    break;
                case 258:
                    roomList(c);
                    break;
                case 260:
                    enterRoom(c, p);
                    break;
                case 263:
                    seatMove(c, p.readShort(8), p.readShort(10), p.readShort(12));
                    break;
                case 268:
                    start(c);
                    break;
                case 272:
                    c.send(new Out(272).i32(0).i32(p.readInt(12)));
                    break;
                case 0x200:
                    enterGame(c, p);
                    break;
                case 514:
                case 515:
                    quitGame(c);
                    break;
                case 773:
                    joinChat(c, p);
                    break;
                case 0x80000308:
                    relayChat(c, p);
                    break;
                default:
                    if ((id & 0x7fffffff) >= 16384 && (id & 0x7fffffff) <= 16397) {
                        relayGame(c, id, p);
                    }
                    // 270 (the client's hello) and 264 (both ready, launch already sent) need no answer.
                    break;
            }
        }

        /** 256: the account and password; an empty name enters as a guest with a new id. */
        void login(Connection c, PacketBuffer p) {
            String name = text(p, 12).toLowerCase();
            String password = text(p, 32).toLowerCase();
            int result = 1;
            int guestId = 0;
            User u = new User();
            u.lobbyConnection = c;
            if (name.length() <= 6 && name.startsWith("#guest") || name.length() == 0) {
                guestId = server.newGuestId();
                u.name = "#guest" + AppUtil.toHex8(guestId).toLowerCase();
                u.nick = "来宾" + guestId;
            } else if (name.startsWith("#guest")) {
                u.name = name;
                u.nick = "来宾";
            } else {
                Account a = server.account(name);
                if (a == null) {
                    result = 8;
                } else if (!a.password.equals(password)) {
                    result = 32;
                } else if (online(name) != null) {
                    result = 16;
                } else {
                    u.name = name;
                    u.nick = a.nick;
                    u.account = a;
                }
            }
            // The top byte at 48 is the client's count of used free tries: the first 15 entries send 0..14.
            if (result == 1 && (p.readInt(48) >>> 24) > 14) {
                result = 4;
            }
            if (result == 1) {
                c.user = u;
            }
            c.send(new Out(0x80000100).i32(result).i32(VERSION_RECORD).i32(guestId));
        }

        void roomList(Connection c) {
            Out o = new Out(0x80000102).i32(0).i16(rooms.length).i16(0);
            for (Room r : rooms) {
                o.str(r.name, 40).i16(0).i16(TABLES * 2 + 20).i16(r.users.size()).i16(0);
            }
            for (Room r : rooms) {
                byte[] owner = AppUtil.encodeString(address);
                o.i32(owner.length).bytes(owner, owner.length);
            }
            c.send(o);
        }

        /** The user record in the field layout that the room's entry packet announces. */
        static final int[] FIELDS = {0, 19, 3, 4, 5, 6, 2, 9, 10, 12, 13, 14, 15, 16, 20};

        void user(Out o, User u) {
            Account a = u.account;
            int score = a == null ? 0 : a.score;
            for (int f : FIELDS) {
                switch (f) {
                    case 0: o.str(u.name); break;
                    case 19: o.str(u.nick); break;
                    case 3: o.i32(score); break;
                    case 4: o.i32(a == null ? 0 : a.wins); break;
                    case 5: o.i32(a == null ? 0 : a.losses); break;
                    case 6: o.i32(a == null ? 0 : a.draws); break;
                    case 2: o.i8(Math.min(score / 10, 9)); break;
                    case 9: o.i8(a == null ? 0 : a.gender); break;
                    case 10: o.i8(11); break;
                    case 12: o.i8(u.role); break;
                    case 13: o.i16(u.table); break;
                    case 14: o.i8(u.seat); break;
                    case 15: o.i8(0); break;
                    case 16: o.i8(u.joined ? 1 : 0); break;
                    case 20: o.i16(0); break;
                    default: break;
                }
            }
        }

        Room findRoom(byte[] nameBuffer) {
            String wanted = AppUtil.decodeString(nameBuffer);
            for (Room r : rooms) {
                if (r.name.equals(wanted)) {
                    return r;
                }
            }
            return null;
        }

        /** 260: the room, its tables and its users, in the layout handleRoomEntry reads. */
        void enterRoom(Connection c, PacketBuffer p) {
            User u = c.user;
            byte[] buffer = new byte[40];
            p.readBytes(44, buffer, 40);
            Room room = findRoom(buffer);
            if (u == null || room == null) {
                c.send(new Out(0x80000104).i32(u == null ? 0 : 8));
                return;
            }
            if (u.room != null) {
                leaveRoom(u);
            }
            u.room = room;
            u.role = 0;
            u.table = -1;
            u.seat = -1;
            u.joined = false;
            room.users.add(u);
            Out o = new Out(0x80000104).i32(1).str(room.name, 40).i16(0).i16(TABLES * 2 + 20)
                    .i16(room.users.size()).i16(0).i16(TABLES).i16(room.users.size())
                    .bytes(new byte[40], 40).i16(0).bytes(new byte[42], 42);
            o.str(LEVELS);
            o.i8(FIELDS.length);
            for (int f : FIELDS) {
                o.i8(f);
            }
            for (int f : FIELDS) {
                o.str("f" + f);
            }
            for (User other : room.users) {
                user(o, other);
            }
            c.send(o);
            Out joined = new Out(0x80000105).i32(0);
            user(joined, u);
            others(room, u, joined);
        }

        void others(Room room, User except, Out packet) {
            for (User u : room.users) {
                if (u != except) {
                    u.lobbyConnection.send(packet);
                }
            }
        }

        void everyone(Room room, Out packet) {
            others(room, null, packet);
        }

        /** 0x80000107: where a user now is, to everybody in the room. */
        void update(User u) {
            everyone(u.room, new Out(0x80000107).i32(0).str(u.name, 20).i16(u.role).i16(u.table)
                    .i16(u.seat).i16(0).i16(0));
        }

        /** 263: action 1 sits down, 0 stands up, 3 watches the given seat's game. */
        void seatMove(Connection c, int action, int table, int seat) {
            User u = c.user;
            if (u == null || u.room == null) {
                return;
            }
            Room room = u.room;
            if (action == 0) {
                standUp(u);
                return;
            }
            if (table < 0 || table >= TABLES || seat < 0 || seat > 1) {
                return;
            }
            Table t = room.tables[table];
            if (action == 1) {
                if (t.seats[seat] != null || u.role == 2) {
                    update(t.seats[seat] != null ? t.seats[seat] : u);
                    return;
                }
                standUp(u);
                t.seats[seat] = u;
                u.role = 1;
                u.table = table;
                u.seat = seat;
                u.joined = false;
                update(u);
            } else if (action == 3 && t.playing) {
                standUp(u);
                u.role = 3;
                u.table = table;
                u.seat = seat;
                update(u);
                launch(c, table);
            }
        }

        void standUp(User u) {
            if (u.table >= 0 && (u.role == 1 || u.role == 2)) {
                Table t = u.room.tables[u.table];
                if (t.seats[u.seat] == u) {
                    t.seats[u.seat] = null;
                }
            }
            if (u.table >= 0) {
                u.role = 0;
                u.table = -1;
                u.seat = -1;
                u.joined = false;
                update(u);
            }
        }

        /** 268: the user is ready; when both players are, the table starts. */
        void start(Connection c) {
            User u = c.user;
            if (u == null || u.role != 1) {
                return;
            }
            u.joined = true;
            everyone(u.room, new Out(0x8000010C).i32(0).str(u.name, 20).i32(1));
            Table t = u.room.tables[u.table];
            if (t.seats[0] != null && t.seats[1] != null && t.seats[0].joined && t.seats[1].joined
                    && !t.playing) {
                t.playing = true;
                t.launch();
                t.seats[0].role = 2;
                t.seats[1].role = 2;
                for (User other : u.room.users) {
                    launch(other.lobbyConnection, u.table);
                }
            }
        }

        /** The launch packet: the table and the 40-byte ticket the client enters the game with. */
        void launch(Connection c, int table) {
            c.send(new Out(0x80000108).i32(0).i16(table).i16(0).str(c.user.room.name + "#" + table, 40));
        }

        void leaveRoom(User u) {
            standUp(u);
            u.room.users.remove(u);
            others(u.room, u, new Out(0x80000106).i32(0).str(u.name, 20));
            u.room = null;
        }

        synchronized void closed(Connection c) {
            if (c.table != null) {
                if (c.chat != null) {
                    leaveChat(c);
                } else {
                    quitGame(c);
                }
            } else if (c.user != null && c.user.room != null && c.user.lobbyConnection == c) {
                leaveRoom(c.user);
            }
        }

        // ---- the table game ----

        /** 0x200: a player (seat 0 or 1) or a watcher (seat 2 or 3) enters a table's game. */
        void enterGame(Connection c, PacketBuffer p) {
            User u = online(text(p, 8));
            int table = p.readShort(108);
            int seat = p.readShort(110);
            if (u == null || u.room == null || table < 0 || table >= TABLES || !u.room.tables[table].playing) {
                c.send(new Out(0x80000200).i32(2));
                return;
            }
            Table t = u.room.tables[table];
            c.user = u;
            c.table = t;
            c.room = u.room;
            if (seat < 2 && t.seats[seat] == u) {
                c.seat = seat;
                t.players[seat] = c;
            } else {
                c.seat = -1;
                t.watchers.add(c);
            }
            Out o = new Out(0x80000200).i32(1).i16(2).i16(t.chatId);
            for (int i = 0; i < 2; i++) {
                o.i32(i).str(t.seats[i].name, 20).bytes(new byte[20], 20).i32(1);
            }
            byte[] times = ("0 " + MAIN_TIME + " 60 0 0 0 0\0").getBytes();
            o.i32(times.length).bytes(times, times.length);
            c.send(o);
            // A watcher gets each player's start record with his colour now, the time left (the side
            // to move's running since his clock started) and the scores.
            int toMove = t.moves.size() % 2 == 0 ? t.redSeat : 1 - t.redSeat;
            for (int i = 0; c.seat < 0 && i < 2; i++) {
                int running = i == toMove && t.since > 0 ? (int) ((System.currentTimeMillis() - t.since) / 1000) : 0;
                int left = MAIN_TIME - t.used[i] - running;
                byte[] join = withInts(t.joins[i], 8, new int[] {i == t.redSeat ? 1 : 2});
                c.sendRaw(withInts(join, 32, new int[] {left / 3600, left % 3600 / 60, left % 60}));
            }
            if (c.seat < 0 && !t.moves.isEmpty()) {
                Out b = new Out(0x80004009).i32(1).bytes(new byte[64], 64).i32(1).i16(t.moves.size())
                        .i16(0).i16(0).i16(0);
                for (int[] m : t.moves) {
                    b.i16(m[0]).i16(m[1]).i16(m[2]).i16(m[3]);
                }
                c.send(b);
            }
            if (c.seat < 0) {
                // The state sync that brings a watcher's board up: no player is marked.
                c.send(new Out(0x8000022B).i32(0).i32(0).i32(0));
            }
        }

        /** A copy of the packet with the given ints written one after another from offset on. */
        static byte[] withInts(byte[] packet, int offset, int[] values) {
            byte[] copy = packet.clone();
            PacketBuffer w = new PacketBuffer(0);
            w.setData(copy);
            for (int i = 0; i < values.length; i++) {
                w.writeInt(offset + 4 * i, values[i]);
            }
            return copy;
        }

        void toAll(List<Connection> to, Connection except, byte[] packet) {
            for (Connection c : to) {
                if (c != except) {
                    c.sendRaw(packet);
                }
            }
        }

        /**
         * The game's requests and answers (16384..16397 and their replies). Moves, start (join)
         * records, give-ups and new-game answers go to everybody at the table, the sender too;
         * other requests and answers go to the others. A give-up's acknowledgement is answered.
         */
        void relayGame(Connection c, int id, PacketBuffer p) {
            Table t = c.table;
            if (t == null) {
                return;
            }
            byte[] packet = p.getData();
            switch (id) {
                case 16385:
                    if (c.seat >= 0) {
                        t.redSeat = p.readInt(8) == 1 ? c.seat : 1 - c.seat;
                        t.joins[c.seat] = packet;
                        t.restart();
                    }
                    toAll(t.game(), null, packet);
                    break;
                case 16386: {
                    int[] m = {p.readShort(8), p.readShort(10), p.readShort(12), p.readShort(14)};
                    if (c.seat != t.redSeat) {
                        for (int i = 0; i < 4; i++) {
                            m[i] = (i % 2 == 0 ? 8 : 9) - m[i];
                        }
                    }
                    t.moves.add(m);
                    t.lastMover = c.seat;
                    t.used[c.seat] = p.readInt(20);
                    t.used[1 - c.seat] = p.readInt(28);
                    t.since = System.currentTimeMillis();
                    toAll(t.seated(), null, packet);
                    // A watcher's board reads the used times in milliseconds.
                    toAll(t.watchers, null, withInts(packet, 20, new int[] {p.readInt(20) * 1000, p.readInt(24) * 1000}));
                    break;
                }
                case 16389:
                    toAll(t.game(), null, packet);
                    break;
                case 0x80004006:
                    // An accepted new game restarts the board of its sender too; a refusal is for the asker.
                    if (p.readInt(8) == 1) {
                        t.restart();
                        toAll(t.game(), null, packet);
                    } else {
                        toAll(t.seated(), c, packet);
                    }
                    break;
                case 0x80004005:
                    // The acknowledgement of a give-up: answered, the client sends its result.
                    c.send(new Out(0x80004005).i32(0));
                    break;
                case 16396:
                    t.since = 0;
                    result(c, p);
                    break;
                case 0x80004000:
                    if (p.readInt(8) == 1) {
                        t.redSeat = 1 - t.redSeat;
                        t.restart();
                    }
                    toAll(t.game(), c, packet);
                    break;
                case 0x80004003:
                    if (p.readInt(8) == 1 && !t.moves.isEmpty()) {
                        int requester = p.readInt(12) == 1 ? t.redSeat : 1 - t.redSeat;
                        int undo = t.lastMover == requester ? 1 : 2;
                        for (int i = 0; i < undo && !t.moves.isEmpty(); i++) {
                            t.moves.remove(t.moves.size() - 1);
                        }
                        t.lastMover = -1;
                    }
                    toAll(t.game(), c, packet);
                    break;
                default:
                    toAll(t.game(), c, packet);
                    break;
            }
        }

        /** 16396: the sender's result; two zero values are an agreed draw for both. */
        void result(Connection c, PacketBuffer p) {
            Account a = server.account(p.readString(8, 20));
            Account b = server.account(p.readString(28, 20));
            int valueA = p.readInt(48);
            int valueB = p.readInt(52);
            synchronized (server) {
                if (valueA == 0 && valueB == 0) {
                    if (a != null) {
                        a.draws++;
                    }
                    if (b != null) {
                        b.draws++;
                    }
                } else if (a != null) {
                    if (valueA == 1) {
                        a.wins++;
                        a.score += 10;
                    } else {
                        a.losses++;
                    }
                }
            }
        }

        /**
         * 514/515, or a dropped game connection: a watcher just leaves; a player ends the table.
         * The other side hears who left; in the lobby the table is cleared and everybody there
         * stands up.
         */
        void quitGame(Connection c) {
            Table t = c.table;
            if (t == null) {
                return;
            }
            c.table = null;
            if (c.seat < 0) {
                t.watchers.remove(c);
                // Back in the lobby: everybody in the room, the watcher too, hears it.
                if (c.user.room != null && c.user.role == 3) {
                    standUp(c.user);
                }
                return;
            }
            t.players[c.seat] = null;
            byte[] exit = new Out(0x80000202).i32(0).str(c.user.name, 20).done();
            toAll(t.game(), c, exit);
            for (Connection other : t.game()) {
                other.table = null;
            }
            t.players[0] = null;
            t.players[1] = null;
            t.watchers.clear();
            t.moves.clear();
            if (!t.playing) {
                return;
            }
            t.playing = false;
            Room room = c.room;
            int table = -1;
            for (int i = 0; i < TABLES; i++) {
                if (room.tables[i] == t) {
                    table = i;
                }
            }
            Out seats = new Out(0x80000109).i32(0).i16(table).i16(0).i32(2);
            for (int i = 0; i < 2; i++) {
                Account a = t.seats[i] == null ? null : t.seats[i].account;
                seats.i32(i).i32(a == null ? 0 : a.score).i32(a == null ? 0 : a.wins)
                        .i32(a == null ? 0 : a.losses).i32(a == null ? 0 : a.draws)
                        .i32(a == null ? 0 : Math.min(a.score / 10, 9)).i32(0).i32(0);
            }
            everyone(room, seats);
            t.seats[0] = null;
            t.seats[1] = null;
            for (User u : new ArrayList<User>(room.users)) {
                if (u.table == table) {
                    standUp(u);
                }
            }
        }

        // ---- the table's chat room ----

        void chatUser(Out o, ChatMember m) {
            o.str("").str("").str(m.nick).str(m.phone).str(m.score).i16(0).i8(0).i32(0).str("").str("");
        }

        /** 773: joins the chat of the table whose chat id the start record gave. */
        void joinChat(Connection c, PacketBuffer p) {
            int chatId = p.readInt(8);
            Table t = null;
            for (Room r : rooms) {
                for (Table candidate : r.tables) {
                    if (candidate.chatId == chatId) {
                        t = candidate;
                    }
                }
            }
            int strings = p.readInt(652);
            int at = 656 + 4 * strings;
            ChatMember m = new ChatMember();
            m.connection = c;
            m.nick = text(p, at);
            m.phone = text(p, at + 20);
            m.score = text(p, at + 40);
            if (t == null) {
                c.send(new Out(0x8000033A).i32(0));
                return;
            }
            Out o = new Out(0x8000033A).i32(1).i32(t.chat.size()).i32(3);
            for (ChatMember other : t.chat) {
                chatUser(o, other);
            }
            c.send(o);
            Out added = new Out(0x8000033B).i32(0).i32(3);
            chatUser(added, m);
            for (ChatMember other : t.chat) {
                other.connection.send(added);
            }
            c.table = t;
            c.chat = m;
            t.chat.add(m);
        }

        /** A chat line goes to the others in the same chat room, as it came. */
        void relayChat(Connection c, PacketBuffer p) {
            if (c.chat == null) {
                return;
            }
            for (ChatMember other : c.table.chat) {
                if (other != c.chat) {
                    other.connection.sendRaw(p.getData());
                }
            }
        }

        void leaveChat(Connection c) {
            Table t = c.table;
            t.chat.remove(c.chat);
            Out removed = new Out(0x80000334).i32(0).str(c.chat.nick);
            for (ChatMember other : t.chat) {
                other.connection.send(removed);
            }
            c.table = null;
        }
    }
}
