package chat;

import game.ChessCanvas;
import game.PlayerInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.GameData;
import app.ui.IntListener;

public class ChatView extends Form implements CommandListener, IntListener {

    // Reference to the game canvas.
    public ChessCanvas gameScreen;
	// Reference to the current session.
	private ChatSession session;
	// The display manager object.
	private Display display;
    // The input box for typing speech.
    private TextBox inputBox = null;
    // The commands supported.
    private Command speakCommand;
    private Command sendCommand;
    private Command returnCommand;
    private Command backCommand;
    private Command usersCommand;
    private Command helpCommand;
    private Command pastCommand;
    private Command chatTargetCommand;
    private Command cancelCommand;
    private Command detailCommand;
    private Command closeCommand;
    private Command selectCommand;
    private Command phrasesCommand;
    // States of the form.
    private int state;
    // The initial parmeters supplied for connecting to chat.
    private GameData connectParams;            // Connect host information.
    private int sessionId;                          // My session ID.
    private byte[] sessionData;                     // My session data.
    // The thread used to reconnect the chat session.
    private CallbackThread refreshThread;
    // The user list icons.
    private Image watchImage;
    private Image playingImage;
    // Connection status.
    private int connectStatus;
    // A list of speech already sent.
    private List pastList;
    // A list of predefined speech (常用语).
    private List phrasesList;
    private List usersList;  // List of users in the chat room.
    // The current target (所有人 == ALL, or a specific user).
    private List targetList;
    // The "All" string used in the target list.
    private String allUsersLabel = "所有人";

    // Help text.
    private String helpText = null;
    // Number of messages displayed.
    private int messageCount = 0;
    // Special destinations to be filtered from the main "User List".
    private String targetFilter [] = null;

	// ChatView constructor.
	public ChatView (Display display) {
        super("聊天室- 聊天记录");
        this.display = display;
        initCommands();
        session = new ChatSession (this);
	}

    // Creates and initializes all the commands we use, and the user and
    // command lists as well.
    private void initCommands() {
        loadImages();
        // The commands on the main chat form.
        speakCommand = new Command("说话", Command.OK, 2);
        this.addCommand(speakCommand);
        sendCommand = new Command("发送", Command.OK, 0);
        returnCommand = new Command("返回", Command.OK, 1);
        // More commands on the chat form.
        phrasesCommand = new Command("常用语", Command.OK, 2);
        this.addCommand(phrasesCommand);
        pastCommand = new Command("说过的话", Command.OK, 2);
        this.addCommand(pastCommand);
        chatTargetCommand = new Command("聊天对象", Command.OK, 2);
        this.addCommand(chatTargetCommand);
        usersCommand = new Command("用户列表", Command.OK, 2);
        this.addCommand(usersCommand);
        helpCommand = new Command("帮助", Command.OK, 2);
        this.addCommand(helpCommand);
        backCommand = new Command("返回", Command.OK, 1);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        // Define common (for all lists) commands.
        closeCommand = new Command("返回", Command.OK, 3);
        selectCommand = new Command("选择", Command.OK, 2);
        // Commands on the phrases list.
        phrasesList = new List("聊天室- 常用语", List.IMPLICIT);
        for (int i=0; i<ChatSession.PHRASES.length; i++) {
            phrasesList.append(ChatSession.PHRASES[i],null);
        }
        phrasesList.addCommand(selectCommand);
        phrasesList.addCommand(closeCommand);
        phrasesList.setCommandListener(this);
        // Commands on the "Past List".
        pastList = new List("聊天室- 说过的话", List.IMPLICIT);
        pastList.addCommand(selectCommand);
        pastList.addCommand(closeCommand);
        pastList.setCommandListener(this);
        // Commands on the "Users List".
        detailCommand = new Command("查看", Command.OK, 2);
        usersList = new List("聊天室- 用户列表", List.IMPLICIT);
        usersList.addCommand(detailCommand);
        usersList.addCommand(closeCommand);
        usersList.setCommandListener(this);
        // Commands on the target list.
        targetList = new List("聊天室- 对象选择", List.IMPLICIT);
        targetList.addCommand(selectCommand);
        targetList.addCommand(closeCommand);
        targetList.setCommandListener(this);
        // Insert "All Users" into the targetList as the first item.
        targetList.append(allUsersLabel, null);
        // The input text box.
        inputBox = new TextBox("输入聊天语:", null, 150, TextField.ANY);
        inputBox.addCommand(returnCommand);
        inputBox.addCommand(sendCommand);
        inputBox.setCommandListener(this);

        state = 1;
    }

    // Load all the images we use.
    private boolean loadImages() {
        boolean status = false;
        try {
            watchImage = Image.createImage("/watch.png");
            playingImage = Image.createImage("/playing.png");
            status = true;
        }
        catch (Exception e) {
            System.out.println("ChatView LoadImage exception");
        }
        return(status);
    }
    
    // Set the  reference to the game canvas.
    public void setGameScreen (ChessCanvas gs) {
        gameScreen = gs;
    }

    // Set the parameters necessary for connecting to chat.
    public void setConnectParams (GameData gameData, int sessionId,
                                  byte[] sessionData) {
        connectParams = gameData;
        this.sessionId = sessionId;
        if (null != sessionData) {
            this.sessionData = new byte[sessionData.length];
            System.arraycopy(sessionData, 0, this.sessionData, 0,
                             sessionData.length);
        }
        else {
            this.sessionData = null;
        }
    }

    // Starts the thread that will continue trying to reconnect the chat session.
    public void startRefresh() {
        refreshThread = new CallbackThread (this, 0);
        refreshThread.start();
    }
    
    // Callback from CallbackThread: (re)connects the chat session.
    public void onValue (int v) {
        if (CONNECTING == connectStatus) return;
        connectStatus = CONNECTING;
        clearLists();
        if (session.connect(connectParams, sessionId, sessionData)) {
            connectStatus = CONNECTED;
        }
        else {
            connectStatus = DISCONNECTED;
        }
    }

    // Handles user actions on any menu item.
    public void commandAction (Command c, Displayable d) {
        gameScreen.showAbout();
        if (c == sendCommand) {
            if (false == sendSpeech()) return;
            display.setCurrent(this);
        }
        else if (c == returnCommand) {
            display.setCurrent(this);
        }
        else if (c == speakCommand) {
            inputBox.setString("");
            display.setCurrent(inputBox);
        }
        else if (c == backCommand) {
            // The "back" menu item default action is just to return
            // to the game board canvas.
            handleState(SHOW_GAME_SCREEN,0);
            state = DISPLAY_BOARD;
        }
        else if (c == usersCommand) {
            display.setCurrent(usersList);
            state = DISPLAY_USERS_LIST;
        }
        else if (c == pastCommand) {
            display.setCurrent(pastList);
            state = DISPLAY_PAST_LIST;
        }
        else if (c == chatTargetCommand) {
            display.setCurrent(targetList);
            state = DISPLAY_TARGET_LIST;
        }
        else if (c == phrasesCommand) {
            display.setCurrent(phrasesList);
            state = DISPLAY_PHRASES_LIST;
        }
        else if (c == helpCommand) {
            if (null == helpText) {
                helpText = new String("在聊天室可与同一游戏桌上的用户互相交流。\n " +
                 "\n按钮菜单功能一览：\n" +
                 "发送：发送输入的聊天语；\n" +
                 "常用语：选择常用语；\n" +
                 "聊天对象：选择此次说话的对象；\n" +
                 "说过的话：选择说过的话；\n" +
                 "用户列表：查看同一聊天室的用户和详细信息；\n" +
                 "帮助：显示此帮助信息；\n" +
                 "返回：返回游戏界面。");
            }
            AppUtil.showNotice(helpText, "聊天室帮助");
        }
        else if (c == cancelCommand) {
            display.setCurrent(this);
            state = 1;
        }
        else if (c == closeCommand) {
            display.setCurrent(this);
            state = 2;
        }
        else if ((c == selectCommand) || (c == detailCommand)) {
            // Convert to a select command.
            commandAction(List.SELECT_COMMAND, d);
        }
        else if (c == List.SELECT_COMMAND) {
            switch (this.state) {
            case DISPLAY_TARGET_LIST:
                // Defer the handling here to the time when the user's text
                // is sent out.
                if (-1 == targetList.getSelectedIndex()) return;
                state = 2;
                display.setCurrent(inputBox);
                break;
            case DISPLAY_USERS_LIST:
                // Show the user detail.
                int i = usersList.getSelectedIndex();   // Selected item.
                if (-1 == i) return;    // Nothing selected.
                PlayerInfo user = findUser(usersList.getString(i));
                if (null == user) {
                    return;
                }
                if (null == user.record) {
                    user.record = gameScreen.room.findUser(user.userId);
                }
                if (null != user.record) {
                    // Construct the 旁观密码notice.
                    String pwd = null;
                    if ((null != user.dreamPassword) &&
                        (0 < user.dreamPassword.length())) {
                        pwd = new StringBuffer().append("旁观:").
                            append(user.dreamPassword).toString();
                    }
                    AppUtil.showUserInfo(user.record, (user == session.self), pwd);
                }
                break;
            case DISPLAY_PAST_LIST:
                // Show the text box with this string filled in, and
                // continue waiting user input at this text box.
                int p = pastList.getSelectedIndex();
                if (-1 == p) return;
                String str = pastList.getString(p);
                inputBox.setString(str);
                display.setCurrent(inputBox);
                state = 2;
                break;
            case DISPLAY_PHRASES_LIST:
                // Show the text box with this phrase filled in, and
                // continue waiting user input at this text box.
                int q = phrasesList.getSelectedIndex();
                if (-1 == q) return;
                inputBox.setString(ChatSession.PHRASES[q]);
                display.setCurrent(inputBox);
                state = 2;
                break;
            default:
                break;
            }
        }
    }

    // Appends a message, dropping the two oldest ones once more than six are shown.
    public void appendMessage (String msg) {
        this.append(msg);
        if (++messageCount > 6) {
            messageCount -= 2;
            this.delete(0);
            this.delete(0);
        }
    }

    // Sends my speech to the target list item.
    // Returns true if data was sent successfully.
    private boolean sendSpeech() {
        String extra;
        String title = "聊天室- 提示信息";
        String connectMsg = "聊天室没有连接";
        boolean hasUs = false;
        // Guests may only read the chat.
        if (AppUtil.ready) {
            AppUtil.showDialog(title, "您是用来宾身份登录的，只能看别人说话，"+
                               "如果您要说话必须注册一个用户名。");
            return(false);
        }
        if (CONNECTED != connectStatus) {
            switch (connectStatus) {
            case CONNECTING:
                connectMsg = "正在连接聊天服务器，请稍后再试...";
                break;
            case DISCONNECTED:
                connectMsg = "与聊天服务器失去连接，正在重新连接，请稍后再试...";
                handleState(ChatView.SHOW_DIALOG,1);
                break;
            }
            AppUtil.showDialog(title, connectMsg);
            return(false);
        }
        // This is the speech a user really wants to say.
        String msg = inputBox.getString();
        if (msg.length() == 0) return(false);
        // Find the selected target.
        int targetIndex = targetList.getSelectedIndex();
        if (-1 == targetIndex) {
            extra = "";
        }
        else {
            extra = targetList.getString(targetIndex);
        }
        // Append the target user name at the beginning of the msg string.
        if (0 == extra.compareTo(allUsersLabel)) {
            extra = msg;
        }
        else {
            extra = new StringBuffer().append(extra).
                append(",").append(msg).toString();
        }
        // Send the message to the chat server.
        boolean status = session.sendChat(extra);
        if (!status) {
            // The connection was most likely dropped.
            AppUtil.showDialog(title,
                               "与聊天服务器失去连接，正在重新连接，请稍后再试...");
        }
        else if (false == hasUs) {
            // As long as the send was successful, remember this speech
            // for later re-use.
            addHistory(msg);
        }
        return(status);
    }

    // Add this PlayerInfo object to the user and target lists.
    public void addUser (PlayerInfo user) {
        // When true the user is shown with the watch icon, else with the
        // playing icon.
        boolean ignore = true;
        if (null != targetFilter) {
            int count = targetFilter.length;
            for (int j=0; j<count; j++) {
                if (0 == user.nickname.compareTo(targetFilter[j])) {
                    ignore = false;         // Listed user --> playing icon.
                }
            }
        }
        // No special filter list, just use the user's 旁观 password to
        // decide if this user allows another user to watch.
        else {
            ignore = (null != user.dreamPassword) &&
                     (0 != user.dreamPassword.compareTo(""));
        }
        // Add this user to the user and target lists.
        usersList.append(user.nickname, ignore ? watchImage : playingImage);
        targetList.append(user.nickname, ignore ? watchImage : playingImage);
    }
    
    // Remove this PlayerInfo object from the user and target lists.
    public void removeUser (PlayerInfo user) {
        removeListItem(usersList, user.nickname);
        removeListItem(targetList, user.nickname);
    }
    
    // Remove a list item by name from a specified list.
    private boolean removeListItem (List theList, String name) {
        int i, total = theList.size();
        for (i=0; i<total; i++) {
            if (0 == theList.getString(i).compareTo(name)) break;
        }
        if (i<total) {
            theList.delete(i);
            return(true);
        }
        return(false);
    }
    
    // Return the PlayerInfo object that matches the input name, or null
    // if there is none.
    private PlayerInfo findUser (String name) {
        // No name, no match.
        if (null == name) return(null);
        // Search all users in the session's user list for a match.
        int i, total = session.users.size();
        for (i=0; i<total; i++) {
            PlayerInfo user = (PlayerInfo)(session.users.elementAt(i));
            if ((null != user) &&
                (0 == user.nickname.compareTo(name))) return(user);
        }
        return(null);
    }
    
    private void addHistory (String msg) {
        Object user = null;
        int i;
        // Nothing to remember.
        if (null == msg) return;
        // Search the current past list for a match, if found then remove
        // it from the list.  Then append this string at the end.
        for (i=0; i<pastList.size(); i++) {
            String curr = pastList.getString(i);
            if (0 == msg.compareTo(curr)) {
                pastList.delete(i);
                break;
            }
        }
        // Drop the oldest entry if the list is full, then append the message.
        if (pastList.size() >= MAX_SPEECH_HISTORY) pastList.delete(0);
        pastList.append(msg, null);
    }
    
    // Captures a state change by this class.  Called externally by the GUI
    // when it wants us to change state into the specified state (situation).
    public void handleState (int state, int arg) {
        switch (state) {
        case SHOW_CHAT_SCREEN:
            display.setCurrent(this);   // Displays the text chat window.
            break;
        case SHOW_GAME_SCREEN:
            if (null != gameScreen) {
                display.setCurrent(gameScreen);
                gameScreen.handleMenuEvent(1);
            }
            break;
        case SHOW_DIALOG:
            if (0 == arg) {
                clearLists();           // Clear as soon as we go offline.
                session.disconnect();
                // Now set the status to offline, so we won't think we
                // are still connected.
                connectStatus = DISCONNECTED_DOWN;
            }
            else {
                // Go offline, and start the refresh thread to try to
                // automatically reconnect to chat.
                handleState(ChatView.SHOW_DIALOG,0);
                startRefresh();
            }
            break;
        }
    }

    // clearLists clears both lists and the chat messages.
    private void clearLists() {
        int i = usersList.size();
        while (i-- > 0) usersList.delete(i);
        i = targetList.size();
        // Skip first entry (0) which is "All users".
        while (i-- > 1) targetList.delete(i);
        messageCount = 0;
        // Erase all messages from the form.
        for (i=this.size()-1; i>=0; i--) this.delete(i);
    }

    // Always ready.
    public boolean isReady() {
        return(true);
    }

    // Chat status.
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 3;
    private static final int DISCONNECTED = 2;
    private static final int DISCONNECTED_DOWN = 4;
    // Screen displays
    private static final int DISPLAY_BOARD = 0;
    private static final int SHOW_GAME_SCREEN = 2;
    private static final int SHOW_CHAT_SCREEN = 1;
    private static final int DISPLAY_USERS_LIST = 4;
    private static final int DISPLAY_TARGET_LIST = 6;
    private static final int DISPLAY_PAST_LIST = 7;
    private static final int DISPLAY_PHRASES_LIST = 8;
    // Commands supported by outsiders.
    public static final int SHOW_DIALOG = 3;
    // Misc things.
    private static final int MAX_SPEECH_HISTORY = 8;
}
