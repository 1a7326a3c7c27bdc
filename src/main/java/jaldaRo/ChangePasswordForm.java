/*
 * Lets the user change their password. Phone number, old password and a twice-typed new password
 * are checked on the UI thread in commandAction, which then starts a worker thread. The worker's
 * run calls submitChange for the blocking server request. When result_id is 0, the new credentials
 * are saved through the controller. Failure alerts return to the form, while the success alert
 * returns to the controller's saved screen.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.ui.AppUtil;

public class ChangePasswordForm extends Form implements CommandListener, Runnable {
    private PortalController controller;
    private Command okCommand;
    private Command backCommand;
    private Command resetCommand;
    protected Displayable previousDisplayable;
    private TextField phoneField;
    private TextField oldPasswordField;
    private TextField newPasswordField;
    private TextField confirmPasswordField;
    private ResponseParser response;
    private int resultCode;

    public ChangePasswordForm(PortalController gameController) {
        super("更改梦网密码");
        this.controller = gameController;
        buildUi();
    }

    public void buildUi() {
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        // Pre-filled from the stored phone. getPhone gives null when nothing numeric is stored,
        // and MIDP treats null text as an empty field, which then fails the first check in
        // commandAction.
        this.phoneField = new TextField("请输入您的手机号码：", this.controller.getPhone(), 11, TextField.NUMERIC);
        this.oldPasswordField = new TextField("原密码：", this.controller.getPassword(), 8, TextField.NUMERIC | TextField.PASSWORD);
        // The field caps input at 8 digits. The 6-digit minimum is enforced only in commandAction.
        this.newPasswordField = new TextField("新密码：(6-8位数字)", null, 8, TextField.NUMERIC | TextField.PASSWORD);
        this.confirmPasswordField = new TextField("重　复：", null, 8, TextField.NUMERIC | TextField.PASSWORD);
        this.okCommand = new Command("确定", Command.OK, 0);
        this.backCommand = new Command("返回", Command.BACK, 0);
        this.resetCommand = new Command("取回密码", Command.SCREEN, 0);
        append(this.phoneField);
        append(this.oldPasswordField);
        append(this.newPasswordField);
        append(this.confirmPasswordField);
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        addCommand(this.resetCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Re-captured on every command, so validation and server error alerts fall back to the
        // screen that was current when the user pressed OK, normally this form.
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        if (c == this.okCommand) {
            if (this.phoneField.getString().length() == 0) {
                AppUtil.showAlert("警告", "请输入您的手机号码！", 1, this.previousDisplayable);
            } else if (this.oldPasswordField.getString().length() == 0) {
                AppUtil.showAlert("警告", "请输入您的原密码！", 1, this.previousDisplayable);
            } else if (this.newPasswordField.getString().length() < 6 || this.newPasswordField.getString().length() > 8) {
                AppUtil.showAlert("警告", "您的新密码输入有误！", 1, this.previousDisplayable);
            } else if (this.newPasswordField.getString().equals(this.confirmPasswordField.getString())) {
                // The progress screen goes up before the worker starts. Each outcome handled in
                // submitChange and run ends in an alert that replaces it.
                new ProgressCanvas("正在发送信息…").show();
                new Thread(this).start();
            } else {
                AppUtil.showAlert("警告", "您输入的新密码不一致！", 1, this.previousDisplayable);
            }
        } else if (c == this.backCommand) {
            this.controller.gameWorld.display.setCurrent(this.controller.displayBefore);
        } else if (c == this.resetCommand) {
            this.controller.navigate(PortalController.ACTION_RESET_PASSWORD);
        }
    }

    public boolean submitChange() {
        // A blocking network round trip, which is why it runs on the thread started in
        // commandAction. Any result other than 0 is turned into text by
        // PortalController.errorMessage. A missing result_id node gives the generic parse-failure
        // alert instead.
        this.response = new ResponseParser(this.controller.client.buildChangeMPasswordRequest(this.phoneField.getString(), this.oldPasswordField.getString(), this.newPasswordField.getString()));
        AppUtil.playAlertSound();
        try {
            this.resultCode = this.response.getInt("result_id");
            if (this.resultCode == 0) {
                return true;
            }
            AppUtil.showAlert("信息", PortalController.errorMessage(this.resultCode), 1, this.previousDisplayable);
            return false;
        } catch (NodeNotFoundException e) {
            AppUtil.showAlert("信息", "信息解析失败，请重试！", 1, this.previousDisplayable);
            return false;
        }
    }

    public void run() {
        if (submitChange()) {
            AppUtil.showAlert("信息", "您的梦网密码已经修改成功！", 1, this.controller.displayBefore);
            // The phone record is rewritten only when the typed number differs from the stored
            // one. The new password is always saved, because reaching here means the server
            // accepted the change.
            if (!this.phoneField.getString().equals(this.controller.getPhone())) {
                this.controller.setPhone(this.phoneField.getString());
            }
            this.controller.setPassword(this.newPasswordField.getString());
        }
    }
}
