/*
 * Shows the service agreement and lets the user accept or reject it. Building the form parses the
 * reply to app.client's register request, Base64-decodes its agreement_info node into text and
 * keeps its sessionid. Accepting opens a PhoneNumberForm with that session, and rejecting returns
 * to app.displayBefore.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import app.ui.AppUtil;

/**
 * 功能：用户服务协议确认视图。
 *
 */
public class AgreementForm extends Form implements CommandListener {
	/**
	 * 门户应用程序
	 */
	private PortalController app;
	/**
	 * XML 解析器
	 */
	private ResponseParser parser;
	//确定密码命令，拒绝退出命令
	private Command acceptCommand, rejectCommand;
	/**
	 * 用户服务协议
	 */
	private String agreementText;
	/**
	 * 会话编号
	 */
	private String sessionId;
	/**
	 * 上一个视图对象，用于设置消息提示对话框的退出视图
	 */
	protected Displayable previous;

	public AgreementForm(PortalController app) {
		super("阅读服务条款");
		this.app = app;
		buildForm();
	}

	public void buildForm() {
		// Captured before loading, so a parse-failure alert returns to the screen shown before
		// this form.
		previous = AppUtil.world.display.getCurrent();
		// 创建UI
		loadAgreement();
		// 添加命令
		acceptCommand = new Command("同意", Command.OK, 2);
		rejectCommand = new Command("拒绝", Command.EXIT, 1);
		addCommand(acceptCommand);
		addCommand(rejectCommand);
		// 设置命令侦听器
		setCommandListener(this);
	}

	/**
	 * 装载注册协议
	 */
	public boolean loadAgreement() {
		parser = new ResponseParser(app.client.buildRegister1Request());
		try {
			byte[] agreementBase64Data = parser.getBytes("agreement_info");
			//Base64 编码格式解码为视图数据
			byte[] agreementData = new byte[((agreementBase64Data.length + 2) / 4) * 3];
			ResponseParser.decodeBase64(agreementBase64Data, agreementData);
			// A leading 0xFF 0xFE pair is overwritten with 0x0D 0x00 before decoding.
			if (agreementData[0] == -1 && agreementData[1] == -2) {
				agreementData[0] = 0x0d;
				agreementData[1] = 0x00;
			}
			//对协议内容使用 UniCode 编码
			agreementText = AppUtil.decodeUnicode(agreementData, 0, agreementData.length);
			sessionId = parser.getString("sessionid");
		} catch (NodeNotFoundException ex) {
			// On failure nothing is appended, and the form is left without text.
			AppUtil.showAlert("信息", "信息解析失败，请重试！", 1,
					previous);
			return false;
		}
		//追加视图内容
		append(agreementText);
		AppUtil.playAlertSound();
		return true;
	}

	public void commandAction(Command cmd, Displayable disp) {
		if (cmd.getCommandType() == Command.EXIT) {
			app.gameWorld.display.setCurrent(app.displayBefore);
		} else if (cmd == acceptCommand) {
			app.phoneNumberForm = new PhoneNumberForm(app, sessionId);
			app.gameWorld.display.setCurrent(app.phoneNumberForm);
		}
	}
}
