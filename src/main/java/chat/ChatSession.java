package chat;

import game.PlayerInfo;

import java.util.Vector;

import app.ui.AppUtil;
import app.ui.GameClient;
import app.ui.GameData;
import app.ui.GameListener;
import app.ui.PacketBuffer;

public class ChatSession implements GameListener {

        public Vector users;            // Our logged on users.
        public PlayerInfo self;         // Myself.
        private ChatView view;          // Our parent displayer of results.
        private GameClient connection;  // The actual socket connection.
        private long lastActive;        // The time of the last activity.
        private boolean extendedProtocol;
        private boolean viewOnly;

        // A list of predefined speech.
        public static final String PHRASES[] = {
		":-)",
                ":-(",
                "你好!",
                "大家好!",
                "快点，快点!",
                "你玩得真好!",
                "你水平太臭了!",
                "果然是高手，佩服!",
                "别理我，烦着呢!",
                "好的，我知道了!",
                "我先走了，再见!"
        };

        // ChatSession constructor.
	public ChatSession (ChatView caller) {
		view = caller;
                users = new Vector(3);
                self = new PlayerInfo();
                connection = null;
        }

        // Starts a session to the game server.  The server address comes
        // from the connect parameters.  Returns false if session
        // initialization fails.
	public boolean connect (GameData gameData, int sessionId,
                                byte[] dreamPassword) {
                boolean status;
                // Set some miscellaneous flags: the protocol version and
                // the game (view) mode.
                extendedProtocol = gameData.extendedProtocol;
                viewOnly = gameData.viewOnly;
                // Construct and save a PlayerInfo object about myself.
                fillSelf(gameData, dreamPassword, self);
                lastActive = System.currentTimeMillis();
                // Initialize the protocol listener.
                if (connection != null) connection.closeStreams();
                connection = new GameClient();
                connection.setListener(this);
                // Connects to the server and sends client login data.
                status = openSocket(gameData);
                if (!status) return(false);
                status = sendHello();
                if (!status) return(false);
                status = sendJoin(gameData, sessionId, dreamPassword);
                if (!status) return(false);
                return status;
	}

        // Opens a connection to the server.
        // Returns true if successful.
        private boolean openSocket (GameData gameData) {
            String url = "socket://";
            // Connect to the specified server and port.
            String port;
            port = Integer.toString(gameData.port);
                url = new StringBuffer().append(url).append(AppUtil.decodeString(gameData.host)).
                                append(":").append(port).toString();
                // Now finally try to open the socket connection to the server.
                return(connection.open(url));
        }

        // Sends the 'SESSION_HELLO' packet at start of session to let the
        // server know which client protocol we use.
        private boolean sendHello() {
            PacketBuffer pb = new PacketBuffer(20);
            // Construct SESSION_HELLO packet and send to server.
                pb.writeInt(0, 777);
                pb.writeInt(4, 12);
                pb.writeInt(8, SESSION_HELLO);
                pb.writeInt(12, 0);
                pb.writeShort(16, (short)936);
                pb.writeShort(18, (short)11);
                return(connection.write(pb.getData(),0,20));
        }

        // Sends the SESSION_JOIN packet.
        private boolean sendJoin (GameData gameData, int sessionId,
                                  byte[] dreamPassword) {
            byte scoreBytes[];
                int t, offset = 0;
                boolean status = false;
                int count = 748;
                // The extended protocol adds 20 bytes.
                if (extendedProtocol) count += 20;
                // In view mode the packet is 24 bytes shorter.
                if (viewOnly) {
                    count -= 24;
                }
                // Construct SESSION_JOIN packet and send it to the server.
                PacketBuffer pb = new PacketBuffer(count);
                PacketBuffer sb;
                pb.writeInt(0, SESSION_JOIN);
                pb.writeInt(4, count-8);
                pb.writeInt(8, sessionId);
                pb.writeBytes(12, gameData.roomHeader, 40);
                pb.writeBytes(116, gameData.passwordBytes, 16);
                offset = 648;
                // Write the length of the rest of this SESSION_JOIN packet.
                t = 100;
                if (extendedProtocol) t += 20;
                if (viewOnly) t -= 24;
                pb.writeInt(offset, t);
                offset += 4;
                // Write the number of strings, which depends on the protocol
                // version and the view mode.
                if (!viewOnly && extendedProtocol) t = 5;
                else if (viewOnly && !extendedProtocol) t = 3;
                else t = 4;
                pb.writeInt(offset, t);
                offset += 4;
                // Now write the string lengths.
                pb.writeInt(offset, 20);
                offset += 4;
                pb.writeInt(offset, 20);
                if (extendedProtocol) {
                    offset += 4;
                    pb.writeInt(offset, 16);
                }
                offset += 4;
                pb.writeInt(offset, 16);
                offset += 4;
                if (!viewOnly) {
                    pb.writeInt(offset, 20);
                    offset += 4;
                }
                // Write this player's nickname into the packet.
                pb.writeBytes(offset, gameData.userId, 20);
                offset += 20;
                // Write this player's phone number into the packet.
                pb.writeBytes(offset, gameData.nickBytes, 20);
                offset += 20;
                // If extended protocol, write the extra 16 byte key.
                if (extendedProtocol) {
                    pb.writeBytes(offset, gameData.sessionKey, 16);
                    offset += 16;
                }
                // Write this player's score into the packet.
                scoreBytes = AppUtil.encodeString(Integer.toString(gameData.score));
                pb.writeBytes(offset, scoreBytes, scoreBytes.length);
                // Write this player's dreamPassword into the packet if given
                // and not in view mode.
                if (!viewOnly && (null != dreamPassword)) {
                    pb.writeBytes(offset+16, dreamPassword, dreamPassword.length);
                }
                // Now send it the packet.
                if (!connection.sendAndWait(pb, SESSION_JOIN_RESP)) return(false);
                sb = connection.sendBuffer;
                t = 32;
                if (null != sb) t = sb.readInt(8);
                switch (t & 0xff) {
                case CHAT_USER_LIST:
                    status = handleUserList(sb);
                    break;
                default:
                    break;
                }
                connection.activate();
                return status;
        }

        // Kills this session and all associated threads and objects.
        public void disconnect() {
                if (connection != null) {
                    connection.closeStreams();
                    connection = null;
                }
        }

        // Handle a packet from the game server.
        public boolean onPacket (int type, PacketBuffer pb) {
                boolean status = false;
                // Decode packets to helper functions that do heavy lifting.
                switch (type) {
                case CHAT_ID:
                    status = handleChatMessage(pb);
                    break;
                case CHAT_USER_ADD:
                    status = handleUserAdd(pb);
                    break;
                case CHAT_USER_REMOVE:
                    status = handleUserRemove(pb);
                    break;
                default:
                    break;
                }
                return status;
        }

        // Called by the GameClient when a String object is received from the
        // game server.  Nothing to do here.
        public void onMessage (int msgId, String msg) {
        }

        // Called when the game connection has gone offline.
        public void onDisconnect() {
            // Start a thread that will continue trying to reconnect
            // the chat session.
            view.startRefresh();
        }

	// Called by the game client thread with the current time.
	public void onActivity (long t) {
		// If the time of the last activity has been more than 59
		// seconds ago, then notify the server so that the server's
		// connection to us won't time out because we haven't sent
		// anything for a while.
                if ((t - lastActive) > 59000) {
			if (connection != null) connection.sendQuit();
			lastActive = t;
		}
	}

        // Handles incoming chat messages from the server.
        private boolean handleChatMessage (PacketBuffer data) {
            byte speech [];
            boolean status = false;
                int count, offset = 52;
                int target [] = new int[3];
                String speaker;
                String msg = null;
                // Read the header fields.
                target[0] = data.readInt(offset+0);
                target[1] = data.readInt(offset+4);
                count = data.readInt(offset+8);
                target[2] = data.readInt(offset+12);
                // The speech must fit inside the received packet.
                if ((count < 0) ||
                    (count > data.getData().length - (offset+16))) return status;
                // Read the speaker.
                speaker = data.readGbkString(12);
                if ((null != speaker) && (0 != speaker.length()))
                    speaker = new StringBuffer().append(speaker).append(":").toString();
                // Read the speech.
                speech = new byte[count];
                data.readBytes(offset+16, speech, count);
                msg = AppUtil.decodeString(speech);
                // Finally, put this string into the view.
                msg = new StringBuffer().append(speaker).append(msg).toString();
                msg = new StringBuffer().append(msg).append("\n").toString();
                view.appendMessage(msg);
                view.gameScreen.handleMenuEvent(2);
                return status;
        }

        // Sends my speech to others.
        // Returns true if data was sent successfully.
        public boolean sendChat (String msg) {
            byte speech [];
                int count = 0;
                int target [] = new int[3];
                int i = 0;
                // Build up the chat packet header fields.
                target[0] = 0;
                target[1] = 1;
                target[2] = 0;
                // Now construct the encoded message buffer to be sent
                // to the server.
                speech = AppUtil.encodeString(msg);
                count = speech.length;
                int size = 12+56+count;
                PacketBuffer pb = new PacketBuffer(size);
                pb.writeInt(0, CHAT_ID);
                pb.writeInt(4, size-12);
                // Write my nickname bytes into the packet.
                pb.writeBytes(12, self.userId, self.userId.length);
                // Write my phone bytes into the packet.
                pb.writeBytes(32, self.nickBytes, self.nickBytes.length);
                // Write in the header we built.
                pb.writeInt(52, target[0]);
                pb.writeInt(56, target[1]);
                pb.writeInt(60, count);
                pb.writeInt(64, target[2]);
                // Insert the actual message.
                pb.writeBytes(68, speech, speech.length);
                // OK, ready to send packet to server.
                boolean status = connection.write(pb.getData(),0,size);
                if (status) {
                    String name = self.nickname;
                    msg =  new StringBuffer().append(name).append(":").append(msg).append("\n").toString();
                    view.appendMessage(msg);
                }
                return(status);
            }

        // Inserts a new user into the online users list.
        private boolean handleUserAdd (PacketBuffer data) {
            int size, offset = 12;
            PlayerInfo user;
            size = data.readInt(offset);
            user = new PlayerInfo();
            // Read the user's data and add the object to our session's
            // "users" array.
            offset = readUser(data, offset+4, size, user);
            users.addElement(user);
            view.addUser(user);
            return(true);
        }

        // Reads the list of all users currently in the chat room.
        private boolean handleUserList (PacketBuffer data) {
            int size, index, offset = 12;
            PlayerInfo user;
            size = data.readInt(offset);
            offset += 4;
            index = data.readInt(offset);
            offset += 4;
            users.addElement(self);
            view.addUser(self);
            // Now create PlayerInfo objects as we have data for, and add
            // each object to our session's "users" array.
            for (int i=0; i<size; i++) {
                user = new PlayerInfo();
                offset = readUser(data, offset, index, user);
                users.addElement(user);
                view.addUser(user);
            }
            return(true);
        }

        // Reads a single player object and returns the offset of next player.
        private int readUser (PacketBuffer data, int offset,
                              int index, PlayerInfo user) {
            int fieldCount = 1;
            offset += data.stringLength(offset); // Skip the first string.
            offset += data.stringLength(offset); // Skip the second string.
            if (index >= fieldCount++) {
                data.readBytes(offset, user.userId, 20);
                user.nickname = AppUtil.decodeString(user.userId);
                offset += data.stringLength(offset);
            }
            if (index >= fieldCount++) {
                user.phone = data.readGbkString(offset);
                offset += data.stringLength(offset);
            }
            // The extended protocol adds the session id.
            if (extendedProtocol) {
                user.sessionId = data.readGbkString(offset);
                offset += data.stringLength(offset);
                fieldCount++;
            }
            if (index >= fieldCount++) {
                user.score = Integer.parseInt(data.readGbkString(offset));
                offset += data.stringLength(offset);
            }
            if (!viewOnly) {
                if (index >= fieldCount++) {
                    user.dreamPassword = data.readGbkString(offset);
                    offset += data.stringLength(offset);
                }
            }
            offset += 2;        // Skip two bytes.
            user.status = data.readByte(offset);
            offset += 1;
            user.result = data.readInt(offset);
            offset += 4;
            offset += data.stringLength(offset);
            offset += data.stringLength(offset);
            return(offset);
        }

        // Removes a user from our online users list.
        private boolean handleUserRemove(PacketBuffer data) {
            int i;
                String nick = data.readGbkString(12);
                for (i=0; i<users.size(); i++) {
                    PlayerInfo user = (PlayerInfo)(users.elementAt(i));
                    if (0 == nick.compareTo(user.nickname)) {
                        view.removeUser(user);
                        users.removeElementAt(i);
                        i--;
                    }
                }
                return(true);
        }

        // Construct a PlayerInfo object for myself.
        private void fillSelf (GameData g, byte[] dreamPassword,
                               PlayerInfo sf) {
                // Set default dreamPassword for user.
                sf.dreamPassword = "";
                System.arraycopy(g.userId, 0, sf.userId,
                                 0, sf.userId.length);
                System.arraycopy(g.nickBytes, 0, sf.nickBytes,
                                 0, sf.nickBytes.length);
                sf.nickname = AppUtil.decodeString(g.userId);
                // The user's phone number.
                sf.phone = AppUtil.decodeString(g.nickBytes);
                // The score and result.
                sf.score = g.score;
                sf.result = g.money;
                if (null != dreamPassword) {
                    sf.dreamPassword = AppUtil.decodeString(dreamPassword);
                }
        }

        // Packet values.
        private static final int SESSION_HELLO = -2147352571;
        private static final int SESSION_JOIN = 773;
        private static final int SESSION_JOIN_RESP = -2147482822;
        private static final int CHAT_ID = -2147482872;
        private static final int CHAT_USER_REMOVE = -2147482828;
        private static final int CHAT_USER_ADD = -2147482821;
        private static final int CHAT_USER_LIST = 1;

}
