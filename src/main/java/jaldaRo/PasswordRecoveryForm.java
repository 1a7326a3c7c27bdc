/*
 * Asks for a phone number and requests that the password be sent by SMS. OK with a non-empty
 * number shows a progress canvas and starts run on a new thread. run calls requestRecovery, and on
 * success shows an alert leading back to app.displayBefore and stores the number if it changed.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import app.ui.AppUtil;

/**
 * 功能：取回梦网密码
 *
 */
public class PasswordRecoveryForm extends Form implements CommandListener, Runnable {
	/**
	 * 应用程序
	 */
	private PortalController app;
	/**
	 * XML 解析器
	 */
	private ResponseParser parser;
	
	//结果编号
	private int resultId;
	/**
	 * 电话号码编辑控件
	 */
	private TextField phoneField;
	//视图命令
	private Command okCommand, backCommand;
	/**
	 * 上一个视图对象，用于设置消息提示对话框的退出视图
	 */
	private Displayable previous;

	public PasswordRecoveryForm(PortalController app) {
		super("取回梦网密码");
		this.app = app;
		buildForm();
	}

	public void buildForm() {
		previous = AppUtil.world.display.getCurrent();
		// 创建UI
		phoneField = new TextField("请输入您的手机号码：", app.getPhone(), 11, TextField.NUMERIC);
		okCommand = new Command("确定", Command.OK, 0);
		backCommand = new Command("返回", Command.BACK, 0);
		// 添加组件
		append(phoneField);
		// 添加命令
		addCommand(okCommand);
		addCommand(backCommand);
		// 设置命令侦听器
		setCommandListener(this);
	}
	/**
	 * 视图动作
	 * @param cmd 命令对象
	 * @param disp 视图对象
	 */
	public void commandAction(Command cmd, Displayable disp) {
		// Refreshed on each command, so failure alerts return to the screen current at that
		// moment.
		previous = AppUtil.world.display.getCurrent();
		if (cmd == okCommand) { //确定密码找回
			if (phoneField.getString().length() == 0) {
				AppUtil.showAlert("信息", "请输入您的手机号码！",
						1, previous);
			} else {
				ProgressCanvas dialog = new ProgressCanvas("正在发送信息…");
				dialog.show();
				new Thread(this).start();
			}
		} else if (cmd == backCommand) { //返回到上一个视图
			app.gameWorld.display.setCurrent(app.displayBefore);
		}
	}
	/**
	 * 向AGSP请求密码找回
	 * @return 如果密码找回成功发送成功返回true，否则返回false
	 */
	public boolean requestRecovery() {
		parser = new ResponseParser(app.client.buildGetMPasswordRequest(phoneField.getString()));
		AppUtil.playAlertSound();
		try {
			resultId = parser.getInt("result_id");
			// Only result_id 0 counts as success; other codes are shown through app.errorMessage.
			if (resultId == 0) {
				return true;
			} else {
				AppUtil.showAlert("信息",app.errorMessage(resultId), 1, previous);
				return false;
			}
		} catch (NodeNotFoundException ex) {
			AppUtil.showAlert("信息", "信息解析失败，请重试！", 1,
					previous);
			return false;
		}
	}

	public void run() {
		if (requestRecovery()) {
			// 发送成功后保存手机号码
			AppUtil.showAlert("信息",
					"您的梦网密码已经通过短信发送到您的手机上", 1
					,app.displayBefore);
			// The phone is saved only after success, and only when it differs from the stored one.
			if (!phoneField.getString().equals(app.getPhone())) {
				app.setPhone(phoneField.getString());
			}
		}
	}

}
