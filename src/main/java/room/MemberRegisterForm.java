/*
 * Collects a user name, password, membership card number and card password, and registers the card
 * with the game server. The register command validates the fields, shows a progress canvas and
 * starts a CallbackThread that calls back onValue. onValue builds a fixed-layout request and opens
 * a new GameClient to game.selectedServer, then sends the request, waits for the reply and passes
 * it to handleRegisterReply. On success the credentials go into AppUtil.gameState and into the
 * LoginForm, and a confirmation form appears. Its OK command returns to previousScreen, optionally
 * asking the RoomController to switch servers, or else to the login form.
 */
package room;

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

public class MemberRegisterForm extends Form implements CommandListener,
		GameListener, IntListener {

	private TextField userNameField;

	private TextField passwordField;

	private TextField cardNumberField;

	private TextField cardPasswordField;

	private Command registerCommand;

	private Command backCommand;

	private GLWorld game;

	private LoginForm loginForm;

	private Displayable previousScreen;

	private RoomController sessionListener;

	private GameClient connection;

	private Form successForm;

	private Command okCommand;

	/**
	 * previousScreen is where back and OK return to; sessionListener may be null, as LoginForm
	 * passes it, and then OK does not switch servers.
	 */
	public MemberRegisterForm(GLWorld game, LoginForm loginForm,
			RoomController sessionListener, Displayable previousScreen) {
		super("注册联众会员");
		this.game = game;
		this.loginForm = loginForm;
		this.previousScreen = previousScreen;
		this.sessionListener = sessionListener;
		initUi();
	}

	private void initUi() {
		userNameField = new TextField("用户名:", null, 19, TextField.ANY);
		this.append(userNameField);
		passwordField = new TextField("密  码:        ", null, 15,
				TextField.PASSWORD);
		this.append(passwordField);
		cardNumberField = new TextField("会员卡:", null, 20, TextField.ANY);
		this.append(cardNumberField);

		cardPasswordField = new TextField("卡密码:", null, 20, TextField.ANY);
		this.append(cardPasswordField);
		
		backCommand = new Command("返回", Command.SCREEN, 2);
		this.addCommand(backCommand);
		registerCommand = new Command("注册", Command.SCREEN, 1);
		this.addCommand(registerCommand);
		this.setCommandListener(this);
	}

	public void fillFields(String name, String password) {
		userNameField.setString(name);
		passwordField.setString(password);
	}

	/**
	 * Fills the membership registration request from the form fields.
	 */
	private boolean buildRegisterPacket(PacketBuffer packet) {
		// The first 16 bytes are a header of three ints and two shorts at fixed offsets; the text
		// fields follow it.
		packet.writeInt(0, 0x45);
		packet.writeInt(4, 0x68);
		packet.writeInt(8, 0x80000000);
		packet.writeShort(12, (short) 936);
		packet.writeShort(14, (short) 41);
		
		// Fields sit in fixed-width slots: name at 16 (20 bytes), password at 36 (16), card number
		// at 52 (40) and card password at 92, which leaves 20 bytes up to the 112-byte buffer made
		// in onValue. Offsets advance by the slot width, not by the bytes written.
		int offset = 16;
		byte[] bytes = AppUtil.encodeString(userNameField.getString());
		packet.writeBytes(offset, bytes, bytes.length);
		
		offset += 20;
		bytes = AppUtil.encodeString(passwordField.getString());
		packet.writeBytes(offset, bytes, bytes.length);
		
		offset += 16;
		bytes = AppUtil.encodeString(cardNumberField.getString());
		packet.writeBytes(offset, bytes, bytes.length);
		
		offset += 40;
		bytes = AppUtil.encodeString(cardPasswordField.getString());
		packet.writeBytes(offset, bytes, bytes.length);
		
		return true;
	}

	private boolean submitForm() {
		// These use the same name and password rules as login, checked lower-cased, while the
		// packet and the stored credentials use the text as typed.
		String prompt = AppUtil.checkUserName(userNameField.getString()
				.toLowerCase(), false);
		if (prompt != null) {
			showError(prompt);
			return false;
		}
		prompt = AppUtil.checkPassword(passwordField.getString()
				.toLowerCase(), false);
		if (prompt != null) {
			showError(prompt);
			return false;
		}
		// The card fields only have to be non-empty; their content is not checked further here.
		if(cardNumberField.getString().length()<1){
			showError("会员卡号不能为空");
			return false;
		}
		if(cardPasswordField.getString().length()<1){
			showError("会员卡密码不能为空");
			return false;
		}
		
		// submitForm returns true as soon as the thread starts, before any reply arrives; the
		// outcome is reported only through alerts or the success form.
		new ProgressCanvas("正在注册会员卡，请稍候...").show();
		new CallbackThread(this, 0).start();
		return true;
	}

	private void showError(String message) {
		AppUtil.showAlert("注册错误", message, 1, this);
	}

	// This is executed in a separate thread
	// to allow the progress canvas to draw itself properly.
	public void onValue(int random) {
		// The loop body runs at most once: a failed build or send leaves by break and success
		// leaves by return, and each failure has already shown its alert.
		PacketBuffer packet = null;
		while (true) {
			packet = new PacketBuffer(112);
			if(!buildRegisterPacket(packet)) break;
			if (!sendRegistration(packet))
				break;
			return;
		}
	}

	private boolean sendRegistration(PacketBuffer packet) {
		// A new connection is made for each attempt, with this form as its listener; both the
		// timeout path and the success path close it and drop the reference.
		connection = new GameClient();
		connection.setListener(this);
		if (!connection.openAddress(game.selectedServer)) {
			showError("连接注册服务器失败，请重试!");
			return false;
		}

		// A false result means the expected reply did not arrive, which is reported as a timeout.
		if (!connection.sendAndWait(packet, 0x80000045)) {
			showError("等待注册消息时超时");
			connection.closeStreams();
			connection = null;
			return false;
		}

		// The reply is read from connection.sendBuffer before the streams are closed.
		handleRegisterReply(connection.sendBuffer);
		connection.closeStreams();
		connection = null;
		return true;
	}

	// GameListener
	public boolean onPacket(int type, PacketBuffer packet) {
		return true;
	}

	// GameListener
	public void onMessage(int messageType, String message) {
	}

	// GameListener
	public void onDisconnect() {
	}

	// GameListener
	public void onActivity(long now) {
	}

	private boolean handleRegisterReply(PacketBuffer packet) {
		boolean result = false;
		// A zero code at offset 8 means failure; any other value is treated as success.
		int responseCode = packet.readInt(8);
		if (0 == responseCode) {
			String message = packet.readGbkString(20);
			// Server text shorter than three characters is replaced by a generic message that
			// lists all four fields.
			if (message.length() < 3) {
				message = "注册会员卡时出错，请确认用户名、密码、会员卡号和卡密码是否正确。";
			}
			showError(message);
		} else {
			String name = userNameField.getString();
			String password = passwordField.getString();
			AppUtil.gameState.setUserNameData(AppUtil.encodeString(name));
			AppUtil.gameState.setPasswordData(AppUtil.encodeString(password));
			// The raw field text is stored, not lower-cased, and saving is forced on to match the
			// checkbox that fillFields sets on the login form.
			AppUtil.gameState.savePassword = true;
			if (loginForm != null) {
				loginForm.fillFields(name, password);
			}

			successForm = new Form("注册会员成功");
			successForm.append("恭喜您注册联众会员成功，您可以尽情享受联众世界游戏的乐趣!");
			okCommand = new Command("确定", Command.SCREEN, 1);
			successForm.addCommand(okCommand);
			successForm.setCommandListener(this);
			game.display.setCurrent(successForm);
			result = true;
		}
		return result;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == registerCommand) {
			submitForm();
		} else if (command == backCommand) {
			// Going back does not clear the fields; LoginForm later overwrites only the name and
			// password.
			game.display.setCurrent(previousScreen);
		} else if (command == okCommand) {
			if (previousScreen != null) {
				game.display.setCurrent(previousScreen);
				if (sessionListener != null) {
					// With a session listener the ready flag is cleared before switching servers.
					// Without a previousScreen it falls back to loginForm.show(), which needs
					// loginForm to be non-null.
					AppUtil.ready = false;
					sessionListener.switchServer(true);
				}
			} else {
				loginForm.show();
			}
		}
	}

}
