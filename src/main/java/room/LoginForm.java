/*
 * Builds and shows the login screen: a form with user name and password fields prefilled from
 * AppUtil.gameState, a save-password checkbox, and commands to log in, enter as a guest, create an
 * account, register a membership or exit. buildMenu runs once, and show calls it lazily before
 * making the form current on the game's display. Form commands reach commandAction(Command,
 * Displayable). A login first validates the fields into gameState and then asks GLWorld to log in;
 * the other commands hand off to AccountRegister or MemberRegisterForm. Both helpers are created
 * on first use and are given this form as the screen to return to. As a GameListener it shows
 * server messages as alerts over the form.
 */
package room;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.ui.AppUtil;
import app.ui.GameListener;
import app.ui.PacketBuffer;

/**
 * Asks user how to login to the game, and
 * allows to enter as a guest or to register a new user or a membership.
 */
public class LoginForm implements CommandListener, GameListener,
		ItemCommandListener {

	// 父窗口
	private GLWorld game = null;

	// 窗口
	protected Form menuForm = null;

	private Command exitCommand;

	private Command enterCommand;

	private TextField userNameField;

	private TextField passwordField;

	private ChoiceGroup savePasswordChoice = null;

	private Command guestCommand;

	private Command newUserCommand;

	private Command memberCommand;

	private AccountRegister accountRegister;

	private MemberRegisterForm registerForm;

	private StringItem autoRegisterItem;

	private Command autoRegisterCommand;

	/**
	 * Creates a new instance of LoginForm
	 */
	public LoginForm(GLWorld game) {
		this.game = game;
	}

	public void buildMenu() {
		// The guard makes buildMenu run only once, so a second call keeps the existing fields
		// instead of re-reading gameState.
		if (menuForm != null)
			return;
		menuForm = new Form("进入游戏");

		exitCommand = new Command("退出游戏", Command.SCREEN, 1);
		enterCommand = new Command("进入", Command.SCREEN, 1);
		guestCommand = new Command("来宾进入", Command.SCREEN, 1);
		newUserCommand = new Command("注册新用户", Command.SCREEN, 1);
		memberCommand = new Command("注册会员", Command.SCREEN, 1);

		menuForm.addCommand(enterCommand);
		menuForm.addCommand(guestCommand);
		menuForm.addCommand(newUserCommand);
		menuForm.addCommand(memberCommand);
		menuForm.addCommand(exitCommand);
		menuForm.setCommandListener(this);

		userNameField = new TextField("用户名", AppUtil.gameState.getUserName(), 19,
				TextField.ANY);
		menuForm.append(userNameField);
		passwordField = new TextField("密    码        ", AppUtil.gameState
				.getPassword(), 15, TextField.PASSWORD);
		menuForm.append(passwordField);

		savePasswordChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		savePasswordChoice.append("保存用户名和密码", null);
		savePasswordChoice.setSelectedIndex(0,
				AppUtil.gameState.savePassword);
		menuForm.append(savePasswordChoice);

		// size() counts the characters of the prefilled name, so the auto-register button appears
		// only when gameState had no stored name; otherwise autoRegisterItem and
		// autoRegisterCommand stay null.
		if (userNameField.size() == 0) {
			autoRegisterItem = new StringItem(null, "自动注册",
					Item.BUTTON);
			menuForm.append(autoRegisterItem);
			autoRegisterCommand = new Command("自动注册", Command.SCREEN, 1);
			autoRegisterItem.addCommand(autoRegisterCommand);
			autoRegisterItem.setItemCommandListener(this);
			// The host never focuses a StringItem, so the form's menu offers the button's command too.
			menuForm.addCommand(autoRegisterCommand);
		}
	}

	public void show() {
		if (menuForm == null) {
			buildMenu();
		}
		game.display.setCurrent(menuForm);
	}

	// GameListener method
	public boolean onPacket(int type, PacketBuffer packet) {
		return false;
	}

	// GameListener
	/**
	 * The message is expected to contain information related to account login,
	 * such as incorrect password.
	 * 
	 * @param messageType
	 * @param message
	 */
	public void onMessage(int messageType, String message) {
		AppUtil.showAlert(null, message, 1, menuForm);
	}

	// GameListener
	public void onDisconnect() {
		AppUtil.showMessage("登录时网络断了");
	}

	// ItemCommandListener -- automatic registration clicked
	public void commandAction(Command command, Item item) {
		// Only the auto-register button uses this listener; the identity check also accepts the
		// call forwarded from the form's copy of the command.
		if (item == autoRegisterItem) {
			System.out.println("item commandAction");
			if (accountRegister == null) {
				accountRegister = new AccountRegister(game, this, null, menuForm);
			}
			accountRegister.submitRegister(true);
		}
	}

	// CommandListener -- any of the form commands were selected
	public void commandAction(Command command, Displayable displayable) {
		if (command == enterCommand) {
			if (!validateLogin()) {
				return;
			}
			// Dropping the register helper after a good validation means any later new-user or
			// auto-register action builds a fresh AccountRegister.
			accountRegister = null;
			game.login();
		} else if (command == autoRegisterCommand) {
			// Forwards the form-menu copy of the auto-register command to the item handler, so
			// both paths end in submitRegister(true).
			commandAction(command, autoRegisterItem);
		} else if (command == exitCommand) {
			game.exitGame();
		} else if (command == newUserCommand) {
			if (accountRegister == null) {
				accountRegister = new AccountRegister(game, this, null, menuForm);
			}
			accountRegister.showRegisterForm();
		} else if (command == memberCommand) {
			if (null == registerForm) {
				registerForm = new MemberRegisterForm(game, this, null,
						menuForm);
			}
			// Whatever is typed is copied across unvalidated; MemberRegisterForm does its own
			// checks.
			registerForm.fillFields(userNameField.getString(), passwordField
					.getString());
			game.display.setCurrent(registerForm);
		} else if (command == guestCommand) {
			// Writing the guest name into the field sends validateLogin down its guest branch,
			// which skips the password check; the field keeps "#guest" afterwards.
			userNameField.setString("#guest");
			passwordField.setString("");
			if (!validateLogin()) {
				return;
			}
			game.login();
		}
	}
	
	public void onActivity(long now) {
	}

	/**
	 * Validates account name, password and gets other settings.
	 */
	private boolean validateLogin() {
		// The name is lower-cased before it is checked and stored, so "Abc123" is saved as
		// "abc123".
		String userName = userNameField.getString().toLowerCase();
		String prompt = AppUtil.checkUserName(userName, false);
		if (prompt != null) {
			AppUtil.showInfo("用户名输入错误", prompt);
			return false;
		}

		AppUtil.gameState.setUserNameData(AppUtil.encodeString(userName));
		// The flag is true when the first six characters equal "#guest", e.g. "#guest" or
		// "#guest7". A five-character name such as "#gues" fails the length test before substring
		// could throw.
		AppUtil.ready = (userName.length() >= 6 && userName.substring(0, 6)
				.compareTo("#guest") == 0);

		String password = "";
		if (!AppUtil.ready) {
			password = passwordField.getString().toLowerCase();
			prompt = AppUtil.checkPassword(password, false);
			if (prompt != null) {
				AppUtil.showInfo("密码输入错误", prompt);
				return false;
			}
		}
		// For a guest the password is still empty here, so any previously stored password is
		// overwritten.
		AppUtil.gameState.setPasswordData(AppUtil.encodeString(password));

		// The checkbox is read only after both checks pass, so a failed validation leaves the
		// stored flag unchanged.
		AppUtil.gameState.savePassword = savePasswordChoice.isSelected(0);
		return true;
	}

	/**
	 * Called by MemberRegisterForm after a successful registration, and it forces the save box on.
	 * It needs buildMenu to have run, because the fields are null before that.
	 */
	public void fillFields(String name, String password) {
		userNameField.setString(name);
		passwordField.setString(password);
		savePasswordChoice.setSelectedIndex(0, true);
	}

}
