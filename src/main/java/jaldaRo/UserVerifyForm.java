/*
 * Checks with the server that the user is registered and has ordered the game. While free trials
 * remain, the form offers Trial and Back; after that, or when OK is chosen, run saves the phone
 * and password, calls verify and rebuilds the form from the result code. Code 0 connects to the
 * game server. The codes in isLoginRejected, or a parse failure, ask for the credentials again.
 * Other known codes offer Register or Order. verify also publishes the session and key ids through
 * LayoutUtil.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import app.ui.AppUtil;
import app.ui.LayoutUtil;

/**
 * 功能：上行验证框架。用来确认用户是否已经注册并已经订购服务。
 *
 */
public class UserVerifyForm extends Form implements CommandListener, Runnable {
	/**
	 * 门户应用程序
	 */
	private PortalController app;
	/**
	 * XML 解析器
	 */
	private ResponseParser parser;
	/**
	 * 会话编号
	 */
	private String sessionId;
	/**
	 * 密钥标识
	 */
	private String keyId;
	/**
	 * 结果编号
	 */
	private int resultCode = -1;

	//视图命令
	private Command okCommand = new Command("确定", Command.OK, 0),
			backCommand = new Command("返回", Command.BACK, 0),
			registerCommand = new Command("注册", Command.OK, 0),
			orderCommand = new Command("订购", Command.OK, 0),
			trialCommand = new Command("试用", Command.OK, 0),
			exitCommand = new Command("退出", Command.OK, 0);
	/**
	 * 消息字符串项
	 */
	private StringItem messageItem = new StringItem("", "");
	/**
	 * 电话号码编辑域
	 */
	private TextField phoneField;
	/**
	 * 梦网密码编辑域
	 */
	private TextField dreamPasswordField;
	/**
	 * 上一个视图对象，用于设置消息提示对话框的退出视图
	 */
	protected Displayable previous;

	public UserVerifyForm(PortalController app) {
		super("用户验证");
		this.app = app;
		buildForm();
	}

	public void buildForm() {
		previous = AppUtil.world.display.getCurrent();
		// 创建UI
		phoneField = new TextField("手机号码：", app.getPhone(), 11,
				TextField.NUMERIC);
		dreamPasswordField = new TextField("梦网密码：", app.getPassword(), 8,
				TextField.PASSWORD | TextField.NUMERIC);

		// After 14 trials, verification starts at once on a worker thread. Otherwise the number
		// left is 15 minus tryCount, so tryCount 3 gives 12.
		if (AppUtil.gameState.tryCount > 14) {
			new Thread(this).start();
		} else {
			int remain = 14 - AppUtil.gameState.tryCount + 1;
			messageItem.setText("您还可以免费试用" + remain + "次！");
			this.append(messageItem);
			this.addCommand(backCommand);
			this.addCommand(trialCommand);
		}
		// 设置命令侦听器
		setCommandListener(this);
	}

	/**
	 * 确认用户：向AGSP请求验证用户身份
	 */
	public boolean verify() {
		String phone = app.getPhone();
		String password = app.getPassword();
		// Without a stored phone, no request is sent.
		if (phone == null) {
			return false;
		}
		parser = new ResponseParser(app.client.buildAuthenticateRequest(phone,
				password));
		AppUtil.playAlertSound();
		try {
			resultCode = parser.getInt("result_id");
			sessionId=parser.getString("sessionid");
			keyId=parser.getString("keyid");
			LayoutUtil.hint=sessionId;
			LayoutUtil.label=keyId;
			// True only means that all three nodes were found; run judges the result code later.
			return true;
		} catch (NodeNotFoundException ex) {
			AppUtil.showAlert("信息", "信息解析失败，请重试！",
					1, previous);
			System.out.println("NodeNotFound");
			return false;
		}
	}

	/**
	 * 视图动作
	 * @param cmd 命令对象
	 * @param disp 视图对象
	 */
	public void commandAction(Command cmd, Displayable disp) {
		previous = AppUtil.world.display.getCurrent();
		if (cmd == okCommand) {//完全确定用户
			if (phoneField.getString().length() == 0) {
				AppUtil.showAlert("警告", "请输入您的手机号码！",
						1, previous);
			} else {
				ProgressCanvas dialog = new ProgressCanvas("正在发送信息…");
				dialog.show();
				//向 AGSP 提交验证请求
				new Thread(this).start();
			}
		} else if (cmd == registerCommand) { //跳转到注册视图
			app.navigate(PortalController.ACTION_FETCH_SERVICE_TERMS);
		} else if (cmd == orderCommand) { //转向定购视图
			app.navigate(PortalController.ACTION_FETCH_FEE_TERMS);
		} else if (cmd == backCommand) { //返回到上一个显示对象
			app.gameWorld.display.setCurrent(app.displayBefore);
		} else if (cmd == trialCommand) { //开始试用该程序
			// layoutMode is set before connectToServer.
			LayoutUtil.layoutMode=0;
			app.gameWorld.connectToServer();
		} else if (cmd == exitCommand) {
			app.gameWorld.exitGame();
		}
	}

	public void run() {
		// Saves the fields first, because verify reads them back from app.
		app.setPhone(phoneField.getString());
		app.setPassword(dreamPasswordField.getString());
		ProgressCanvas dialog = new ProgressCanvas("正在进行用户验证…");
		dialog.show();
		addCommand(exitCommand);
		boolean connected = verify();
		// All items and commands are cleared, so each branch below builds the form from scratch;
		// exitCommand is only present while verify runs.
		for (int i = size() - 1; i >= 0; i--) {
			delete(i);
		}
		removeCommand(okCommand);
		removeCommand(registerCommand);
		removeCommand(orderCommand);
		removeCommand(exitCommand);
		// After a parse failure, resultCode keeps its earlier value (-1 on the first attempt) and
		// connected is false.
		if (isLoginRejected() || !connected) {
			// A null phone gives the first-time prompt instead of an error message.
			if (app.getPhone() == null) {
				messageItem.setText("请输入您的手机号码和梦网密码，以确认您是否已经订购本游戏\n"
						+ "如果您尚未注册，请先注册梦网用户。");
			} else {
				messageItem.setText("用户身份验证失败。\n错误信息：" + app.errorMessage(resultCode) + "\n请确认下面的手机号码和梦网密码是否正确：");
			}
			// 追加视图内容
			append(messageItem);
			append(phoneField);
			append(dreamPasswordField);
			// 呈现该视图时填充数据 (MicroEmulator's TextField refuses null, which MIDP reads as empty)
			phoneField.setString(app.getPhone() == null ? "" : app.getPhone());
			addCommand(okCommand);
			addCommand(registerCommand);
		} else {
			if (resultCode == -202
					|| resultCode == -213) {
				append("您尚未注册，请先注册梦网用户。");
				addCommand(registerCommand);
			} else if (resultCode == -203) {
				append("您尚未订购，请先订购本游戏。");
				addCommand(orderCommand);
			} else if (resultCode == 0) {
				System.out.println("success");
				// On code 0 the server connection starts and this form is not shown again.
				app.gameWorld.connectToServer();
				return;
			} else {
				append("用户验证出现未知错误(代号：" + resultCode + ")，请稍后重试！");
			}
		}
		// Back is added in every branch that reaches here, and the rebuilt form is then shown.
		addCommand(backCommand);
		app.gameWorld.display.setCurrent(this);
	}

	public boolean isLoginRejected() {
		System.out.println(resultCode);
		// These four codes, like a failed verify, send the user back to the credentials form.
		return resultCode == -110
		|| resultCode == -6
		|| resultCode == -115
		|| resultCode == -212;
	}
}
