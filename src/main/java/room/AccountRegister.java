/*
 * Registers a new game account, either from a typed user name, nickname, password and gender or
 * automatically from the device IMEI. A Form collects the input, and its OK and auto-register
 * commands validate it on the UI thread, show a progress screen and start a CallbackThread. That
 * thread's onValue callback builds the request packet, opens a GameClient to the selected server,
 * waits for the reply and closes the connection. A successful reply stores the returned
 * credentials in the shared game state, fills in the login form when one exists and shows a
 * summary form. OK on that summary form returns to the previous screen and, when a room controller
 * was given, switches server.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.AppUtil;
import app.ui.CallbackThread;
import app.ui.GameClient;
import app.ui.GameListener;
import app.ui.IntListener;
import app.ui.PacketBuffer;
import jaldaRo.ProgressCanvas;

public class AccountRegister implements CommandListener, GameListener, IntListener
{
    private final int initialCode;
    /**
     * Set to 22 in the constructor; fillRegisterPacket writes it as the first int of every request
     * header.
     */
    private final int headerSize;          // 包头标准大小
    /**
     * Size of the send buffer onValue allocates; manual fields start at offsets 20, 40 and 60, so
     * the password bytes get the space left after offset 60.
     */
    private final int packetCapacity;          // 标准缓冲大小

    // 代码功能对象
    private GLWorld game;           // 游戏入口程序
    private LoginForm loginForm;           // 登录窗口

    private Form registerForm = null;                  // 注册新用户页面
    private TextField userNameField;               // 用户名输入框
    private TextField nickNameField;               // 昵称输入框
    private TextField passwordField;               // 密码输入框
    private TextField confirmPasswordField;        // 密码确认输入框
    private ChoiceGroup genderChoice;                  // 性别选择框

    private Command autoRegisterCommand;           // 自动注册按钮
    private Command helpCommand;                   // 帮助按扭
    private Command okCommand;                     // 确定按钮
    private Command cancelCommand;                 // 取消按钮

    private GameClient connection;                     // 网络连接变量
    private Displayable previousScreen;                // 进入注册前的主界面
    private String helpText = null;                    // 系统帮助帮助说明文本
    private RoomController roomController = null;

    /**
     * Index 0 is male; fillRegisterPacket sends 1 when index 0 is selected and 0 otherwise. The
     * constructor replaces this array with the same two entries.
     */
    private String genderOptions[] =
    { "男", "女" };

    private Form successForm;                      // 注册成功后的显示窗口


    /** Creates a new instance of AccountRegister */
    public AccountRegister(GLWorld owner, LoginForm form, RoomController origin,
            Displayable previous)
    {
        initialCode = 0;
        headerSize = 22;
        packetCapacity = 100;
        registerForm = null;
        helpText = null;
        roomController = null;

        genderOptions = new String[]
        { "男", "女", };

        game = owner;
        loginForm = form;
        previousScreen = previous;
        // origin may be null; then OK on the success form only returns to previous without
        // switching server.
        roomController = origin;

        // The form and its commands are built here so that showRegisterForm can be called at once
        // and commandAction has the command objects to compare against.
        buildForm();
    }

    // 显示终端注册界面
    public void showRegisterForm()
    {
        game.display.setCurrent(registerForm);
    }

    // 设置窗口界面，用于客户端输入注册信息
    private void buildForm()
    {
        registerForm = new Form("注册新用户");

        // 用户输入用户名，用于接下来的登录
        userNameField = new TextField("用户名:", null, 19, TextField.ANY);

        // Text limits are 19 characters for user name and nickname and 15 for the passwords; the
        // packet gives user name and nickname 20-byte slots each.
        registerForm.append(userNameField);

        // 用户输入其在游戏中的昵称
        nickNameField = new TextField("昵    称:", null, 19, TextField.ANY);

        registerForm.append(nickNameField);

        // 输入用户登录密码
        passwordField = new TextField("密    码:        ", null, 15,
                TextField.PASSWORD);

        registerForm.append(passwordField);

        // 确认用户输入的登录密码
        confirmPasswordField = new TextField("密码确认:", null, 15,
                TextField.PASSWORD);

        registerForm.append(confirmPasswordField);

        // 用户选择本人的性别
        genderChoice = new ChoiceGroup("性别:", ChoiceGroup.EXCLUSIVE,
                genderOptions, null);

        registerForm.append(genderChoice);

        // 操作按钮
        cancelCommand = new Command("取消", Command.OK, 2);

        // All four commands share type OK, so their priorities (OK 1, cancel 2, auto 3, help 4)
        // decide how the device ranks them; commandAction tells them apart by identity.
        registerForm.addCommand(cancelCommand);

        okCommand = new Command("确定", Command.OK, 1);

        registerForm.addCommand(okCommand);

        autoRegisterCommand = new Command("自动注册", Command.OK, 3);

        registerForm.addCommand(autoRegisterCommand);

        helpCommand = new Command("帮助", Command.OK, 4);
        registerForm.addCommand(helpCommand);

        registerForm.setCommandListener(this);
    }

    // 连接注册服务器，并完成用户注册
    private boolean sendRegisterRequest(PacketBuffer sendBuffer)
    {
        // 初始化连接
        connection = new GameClient();
        // A new client is made for every request, and this object is its listener, so connection
        // errors reach onMessage and onDisconnect.
        connection.setListener(this);

        // Connects to the entry that ServerLogin.enterServer stored in game.selectedServer.
        if (!connection.openAddress(game.selectedServer))
        {
            showError("连接注册服务器失败，请重试!");

            return false;
        }

        // 发送注册请求
        if (!connection.sendAndWait(sendBuffer, 0x80000016))
        {
            // 等待注册消息时超时
            showError("等待注册消息时超时");
            // On a timeout the client is closed and cleared, so the next attempt starts with a
            // fresh connection.
            connection.closeStreams();
            connection = null;

            return false;
        }

        // The reply is read from the client's sendBuffer after sendAndWait returns. The result of
        // handleRegisterResponse is not checked, so true from this method only means that a reply
        // arrived.
        handleRegisterResponse(connection.sendBuffer);

        // 断开连接
        connection.closeStreams();
        connection = null;

        return true;
    }

    private boolean handleRegisterResponse(PacketBuffer readBuffer)
    {
        // 注册成功，创建游戏账号信息显示提示页面
        boolean success;
        int result;

        success = false;

        // The int at offset 8 is the result flag. 0 means failure, with the message string at 12.
        // Any other value means success, with the user name at 12, the nickname at 32 and the
        // password at 52.
        result = readBuffer.readInt(8);
        System.out.println("Result:" + result);

        if (0 == result)
        {
            // 失败
            showError(readBuffer.readGbkString(12));
        }
        else
        {
            String userName, passwd, info;

            // 成功
            info = "祝贺您注册成为星河用户，请记住您的用户名和密码。\r\n" + "注册信息如下:\r\n"
                    + "用户名:";

            userName = readBuffer.readGbkString(12);
            info += userName;

            info += "\r\n昵称:" + readBuffer.readGbkString(32);

            passwd = readBuffer.readGbkString(52);

            info += "\r\n密码:" + passwd;

            // The credentials come from the reply, so an automatic registration also leaves a
            // stored user name and password; savePassword is set along with them.
            AppUtil.gameState
                    .setUserNameData(AppUtil.encodeString(userName));

            AppUtil.gameState.setPasswordData(AppUtil.encodeString(passwd));

            AppUtil.gameState.savePassword = true;

            // loginForm may be null when registration was opened from somewhere other than the
            // login screen.
            if (loginForm != null)
            {
                loginForm.fillFields(userName, passwd);
            }

            System.out.println("regist user success " + userName);

            successForm = new Form("注册用户成功");

            successForm.append(info);
            // The success form reuses okCommand, so commandAction tells the two forms apart by
            // checking disp against successForm.
            successForm.addCommand(okCommand);
            successForm.setCommandListener(this);
            game.display.setCurrent(successForm);

            success = true;
        }

        return success;
    }

    /**
     * 填充注册包
     */
    private boolean fillRegisterPacket(PacketBuffer sendBuffer, boolean isAuto)
    {
        // 设置包头
        sendBuffer.writeInt(0, headerSize);
        // The header is the header size at 0, a body size of 92 at 4, a command code at 8, then
        // four shorts at 12 to 19: encoding, version, registration type and gender.
        sendBuffer.writeInt(4, 92);// 包体大小
        sendBuffer.writeInt(8, 0x80000000);

        sendBuffer.writeShort(12, (short) 936);// 编码类型
        sendBuffer.writeShort(14, (short) 41);// 版本号
        sendBuffer.writeShort(16, (short) (isAuto ? 2 : 0));// 注册类型，0为手动注册，2为自动注册。
        // Reads the gender choice directly, so both manual and automatic requests carry the
        // current selection.
        sendBuffer.writeShort(18, (short) (genderChoice.isSelected(0) ? 1 : 0));// 性别，0为女，1为男。

        // The body starts right after the 20-byte header.
        int offset = 20;

         // 如果是自动注册，只需要填充imei
        if (isAuto)
        {
            // When the phone.imei property is absent, nothing is written to the body and the
            // request carries only the header.
            String iemi = System.getProperty("phone.imei");
            if (iemi != null)
            {
                byte byteImei[] = AppUtil.encodeString(iemi);
                sendBuffer.writeBytes(offset, byteImei, byteImei.length);
            }
        }
        else
        {
            // 用户输入用户名，用于接下来的登录
            String userName = userNameField.getString();
            System.out.println(userName);
            byte abyte[] = AppUtil.encodeString(userName);
            sendBuffer.writeBytes(offset, abyte, abyte.length);
            // Each text slot is 20 bytes: user name at 20, nickname at 40 and password at 60.
            offset += 20;

            // Get the user nick name
            String nickName = nickNameField.getString();
            System.out.println(nickName);
            abyte = AppUtil.encodeString(nickName);
            // The encoded nickname must be shorter than its 20-byte slot. For example, 19 bytes
            // pass and 20 are rejected.
            if (abyte.length >= 20)
            {
                showError("昵称长度不能超过20个英文字符或者9个中文字。");
                // Returning false makes onValue send nothing.
                return false;
            }
            sendBuffer.writeBytes(offset, abyte, abyte.length);
            offset += 20;

            // 获取密码
            String passwd = passwordField.getString();
            abyte = AppUtil.encodeString(passwd);
            sendBuffer.writeBytes(offset, abyte, abyte.length);
        }

        return true;
    }

    /**
     * 提交注册请求
     */
    public boolean submitRegister(boolean isAuto)
    {
        if (!isAuto)
        {
            // 检查用户输入的用户名
            String userName = userNameField.getString().toLowerCase();
            String errorText;
          
            // The checks run on lowercased copies, and a non-null result is the error text to
            // show.
            errorText = AppUtil.checkUserName(userName, true);
            if (errorText != null)
            {
                showError(errorText);
                return false;
            }

            // 确认用户输入的登录密码
            String pwd = passwordField.getString().toLowerCase();
          
            errorText = AppUtil.checkPassword(pwd, true);
            if (errorText != null)
            {
                showError(errorText);
                return false;
            }

            // 判断第一次和第二次输入密码是否一致
            if (passwordField.getString().compareTo(confirmPasswordField.getString()) != 0)
            {
                showError("密码与密码确认不符，请重新输入密码!");
                return false;
            }
        }

        // The progress screen is shown before the thread starts; the thread later replaces it with
        // an alert or the success form.
        new ProgressCanvas("正在注册星河用户，请稍候...").show();

        // This may take a while, let the task run in another thread.
        new CallbackThread(this, isAuto ? 1 : 0).start();

        return true;
    }

    /**
     * 提交注册请求，此方法将在另一个线程中运行。
     * 
     * @param mode
     *            0=手动注册，>0=自动注册。
     */
    public void onValue(int mode)
    {
        // mode is the value passed to CallbackThread in submitRegister: 1 for automatic and 0 for
        // manual.
        boolean isAuto = (mode > 0);
        // A new buffer is built for each attempt, so a retry never reuses a previous packet.
        PacketBuffer sendBuffer = new PacketBuffer(packetCapacity);

        // 填充注册包
        if (!fillRegisterPacket(sendBuffer, isAuto))
        {
            return;
        }

        // 发送注册包
        sendRegisterRequest(sendBuffer);
    }

    private void showError(String errorText)
    {
        // Alerts return to the registration form, so the user can correct the input and retry.
        AppUtil.showAlert("注册用户错误", errorText, 1,
                registerForm);
    }

    // Process user key selection
    public void commandAction(Command c, Displayable disp)
    {
        System.out.println("commandAction");
        // okCommand appears on both the registration form and the success form; disp decides
        // whether it submits or leaves.
        if (c == okCommand)
        {
            if (disp == successForm)
            {
                game.display.setCurrent(previousScreen);

                if (roomController != null)
                {
                    // AppUtil.ready is cleared before switchServer(true) is called.
                    AppUtil.ready = false;
                    roomController.switchServer(true);
                }
            }
            else
            {
                submitRegister(false);
            }
        }
        else if (c == cancelCommand)
        {
            game.display.setCurrent(previousScreen);
        }
        else if (c == autoRegisterCommand)
        {
            submitRegister(true);
        }
        else if (c == helpCommand)
        {
            // The help text is built on the first request and reused afterwards.
            if (helpText == null)
            {
                String autoRegisterHelp = "手动注册:\n填入您要注册的用户名、昵称、密码和验证密码(重复输入密码)，选择用户性别，按[确定]按钮进行注册。\n自动注册:\n自动注册星河游戏用户。\n \n注册成功后会返回星河游戏用户名和密码，点击[确定]按钮自动切换到登录界面。";

                helpText = new String(autoRegisterHelp);
            }

            AppUtil.showNotice(helpText, "注册帮助");
        }
    }

    /**
     * 处理Socket连接接收到的数据包。
     * 
     * @param cmdType
     *            消息类型
     * @param readBuffer
     *            数据包
     */
    public boolean onPacket(int cmdType, PacketBuffer readBuffer)
    {
        System.out.println("OnMsg");
        // Replies are handled synchronously through sendAndWait, so incoming packets are only
        // logged here.
        return true;
    }

    public void onActivity(long milliseconds)
    {

    }

    // 连接中断
    public void onMessage(int errorCode, String errorMsg)
    {
        // Only logs; the caller of sendAndWait reports failures through its return value.
        System.out.println("OnClose:" + errorMsg);
    }

    public void onDisconnect()
    {
        // 网络连接断开
        AppUtil.showMessage("与服务器失去联系，可能是网络连接断了");
    }

}
