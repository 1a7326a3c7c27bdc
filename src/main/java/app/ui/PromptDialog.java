/*
 * Reusable prompt screen. configure sets its text, title and command set, records a listener and
 * id, and shows the form. When a command is chosen, commandAction reports its result code and the
 * id to that listener, then switches to the stored next screen if one was given.
 */
package app.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class PromptDialog implements CommandListener {

	private Form form;
	private StringItem messageItem;
	private String title = new String("提示");
	private Command okCommand, backCommand, yesCommand, noCommand, exitCommand;
	private PairListener callback;

	private Displayable nextScreen;

	private int mode;
	private int sessionId;

	public PromptDialog() {
		form = new Form(title);
		messageItem = new StringItem(null, "请回答");
		form.append(messageItem);

		okCommand = new Command("确定", Command.SCREEN, 2);
		backCommand = new Command("返回", Command.SCREEN, 1);
		yesCommand = new Command("是", Command.SCREEN, 2);
		noCommand = new Command("否", Command.SCREEN, 1);
		exitCommand = new Command("退出", Command.SCREEN, 1);

		form.setCommandListener(this);
	}

	void configure(String tx, PairListener resHandles, int pairKey, int opts,
			String ttitle, Displayable nextPage) {
		AppUtil.playAlertSound();
		mode = opts;
		if (ttitle != null)
			form.setTitle(ttitle);
		else
			form.setTitle(title);
		messageItem.setText(tx);

		// All commands are removed first, so repeated configure calls never pile up buttons; an
		// unlisted opts value leaves the form with no commands.
		form.removeCommand(okCommand);
		form.removeCommand(backCommand);
		form.removeCommand(yesCommand);
		form.removeCommand(noCommand);
		form.removeCommand(exitCommand);
		// 1: ok, 2: yes/no, 3: exit/ok
		switch (opts) {
		case 1:
			form.addCommand(okCommand);
			break;
		case 2:
			form.addCommand(noCommand);
			form.addCommand(yesCommand);
			break;
		case 3:
			form.addCommand(exitCommand);
			form.addCommand(okCommand);
			break;
		}

		callback = resHandles;
		nextScreen = nextPage;
		sessionId = pairKey;
		AppUtil.world.display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		int resType = 0;
		// Codes 1–5 stand for ok, back, yes, no and exit; 0 means an unknown command, and no
		// callback is made for it.
		if (c == okCommand)
			resType = 1;
		else if (c == backCommand)
			resType = 2;
		else if (c == yesCommand) {
			resType = 3;
		} else if (c == noCommand) {
			resType = 4;
		} else if (c == exitCommand) {
			resType = 5;
		}
		if (resType != 0)
			callback.onChange(resType, sessionId);

		// showPrompt passes a null next screen, so in that case the display is left as it is after
		// the callback.
		if (nextScreen != null)
			AppUtil.world.display.setCurrent(nextScreen);
	}
}
