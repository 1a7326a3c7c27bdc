/*
 * Serves as the MIDlet entry point that owns the Display and the shared references the other
 * screens use. The constructor registers this object and the alert and prompt helpers in AppUtil,
 * then builds the menu canvas if the platform check passes. startApp starts loading the menu on
 * the first start, and on resume it restores sound and checks the connection. connectToServer,
 * showLoadingScreen and startLogin each create ServerLogin, LoginForm or RoomController once and
 * then drive it. exitGame saves state through destroyApp on a CallbackThread.
 */
package room;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.IntListener;
import app.ui.LayoutUtil;
import app.ui.MessageScreens;
import app.ui.PromptDialog;
import app.ui.RoomEntry;
import app.ui.SaveStore;
import jaldaRo.ProgressCanvas;

public class GLWorld extends MIDlet implements IntListener, CommandListener
{
    /**
     * Public because other screens, such as AccountRegister, switch screens through game.display.
     */
    public Display      display;       // 显示设备，负责所有显示相关操作

    // Screen components
    private MenuCanvas  menuScreen;   // 欢迎界面
    private SplashCanvas splashScreen;   // 启动画面

    // Application components
    public RoomEntry[]  servers = null;
    public RoomEntry    gameServer = null;
    /**
     * Set by ServerLogin.enterServer and used as the connection target by ServerLogin.performLogin
     * and AccountRegister.
     */
    protected RoomEntry selectedServer = null;

    // UI/Control components
    protected ServerLogin  serverSelector = null;
    protected LoginForm    loginForm = null;

    // Background tasks
    private RoomController roomController = null;

    // Application and registration variables
    public boolean      connecting = false;// 是否正在连接服务器
    private boolean     paused = false;    // 是否被暂停
    /**
     * Holds the sound setting while paused so that startApp can restore it.
     */
    private boolean     soundWasOn;

    // Disconnection handling
    private Form        disconnectForm = null;
    private Command     reconnectCommand = null;
    private Command     exitCommand = null;


    /** Creates a new instance of GLWorld */
    public GLWorld()
    {
        connecting = false;
     
        // 设置系统的通用工具引用
        AppUtil.world = this;
        AppUtil.alertHandler = new MessageScreens();
        AppUtil.promptDialog = new PromptDialog();

        display = Display.getDisplay(this);
     
        initGame();
    }

    private void initGame()
    {
        // When the check fails, menuScreen stays null, so startApp never calls loadAndStart.
        if (!LayoutUtil.isMidletSupported(this))
        {
            AppUtil.showAlert(null, "此程序版本不支持您所使用的手机!", 3);
            return;
        }

        // 主菜单
        menuScreen = new MenuCanvas(this);
    }

    public void showGameScreen()
    {
        splashScreen = new SplashCanvas(display, menuScreen);
        display.setCurrent(splashScreen);

        splashScreen.startAnimation();
    }

    // Connection handling methods
    public void reconnect()
    {
        connectToServer();
    }

    public void connectToServer()
    {
        new ProgressCanvas("正在连接服务器...").show();

        // Enter the selected server
        connecting = true;
        // Drops the menu canvas reference once the player moves on to a server.
        menuScreen = null;

        // The server selector is built and its list loaded only once; later calls re-enter the
        // currently selected server.
        if (serverSelector == null)
        {
            // Construct the server select UI
            serverSelector = new ServerLogin(this);

            // Load the server selection page
            serverSelector.loadServerList();
        }

        serverSelector.enterServer();
    }

    public void showLoadingScreen()
    {
        // The login form and its menu are built on the first call and reused afterwards.
        if (loginForm == null)
        {
            loginForm = new LoginForm(this);
            loginForm.buildMenu();
        }

        loginForm.show();

        connecting = false;
    }

    // Login and authentication methods
    public void login()
    {
        startLogin(false);
    }

    public void startLogin(boolean fromMainMenu)
    {
        // A single RoomController is kept, and every later login reuses it.
        if (roomController == null)
        {
            roomController = new RoomController(this);
        }

        roomController.startEntry(fromMainMenu);
    }

    // Lifecycle management methods
    protected void pauseApp()
    {
        paused = true;

        // Disable sound while paused
        soundWasOn = SaveStore.soundEnabled;
        // Sound stays off until startApp restores the saved value.
        SaveStore.soundEnabled = false;
    }

    protected void startApp() throws MIDletStateChangeException
    {
        if (paused)
        {
            SaveStore.soundEnabled = soundWasOn;
        }

        // The heartbeat is checked only when resuming with an existing controller; a failure
        // brings up the reconnect/exit form.
        if (null != roomController && paused)
        {
            // Check the connection when resuming
            if (!roomController.sendHeartbeat())
            {
                showDisconnectForm();
            }
        }

        // 创建完成，开始装载数据资源，异步实现 (at the first start: before it, the host finds no images)
        if (!paused && menuScreen != null)
        {
            menuScreen.loadAndStart();
        }

        paused = false;
    }

    // Disconnection handling UI methods
    public void showDisconnectForm()
    {
        // A new form and new command objects are created each time, and the fields are updated so
        // that commandAction compares against the current commands.
        disconnectForm = new Form("连接中断");

        disconnectForm.append("您与服务器失去连接，点击连接按钮将进行重新连接，点击退出按钮将退出程序。");

        disconnectForm.addCommand(reconnectCommand = new Command("重连", Command.OK, 2));
        disconnectForm.addCommand(exitCommand = new Command("退出", Command.OK, 1));
        disconnectForm.setCommandListener(this);

        display.setCurrent(disconnectForm);
    }

    // 命令行处理
    public void commandAction(Command c, Displayable d)
    {
        if (c == reconnectCommand)
        {
            // Reconnecting goes through startLogin(true) rather than returning to server
            // selection.
            startLogin(true);
        }
        else if (c == exitCommand)
        {
            exitGame();
        }
    }

    // Application exit and cleanup methods
    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        // gameState may not exist yet if the application exits early.
        if (AppUtil.gameState != null)
        {
            AppUtil.gameState.save();
        }

        notifyDestroyed();
    }

    /**
     * Shows a saving alert, then runs the save and shutdown on a CallbackThread, which calls
     * onValue.
     */
    public void exitGame()
    {
        // 显示报警提示框
        AppUtil.showAlert("退出游戏", "正在保存数据...",
                2);

        // This may take a while, so we create a thread for that
        new CallbackThread(this, 0).start();
    }

    /**
     * Runs on the worker thread; destroyApp saves state and calls notifyDestroyed, and any
     * exception is only printed.
     */
    public void onValue(int value)
    {
        try
        {
            destroyApp(true);
        }
        catch (Exception ex)
        {
            System.out.println("GLWorld::eixtApp:" + ex);
        }
    }

}
