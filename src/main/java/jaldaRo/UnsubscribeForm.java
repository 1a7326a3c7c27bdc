/*
 * Runs the two-step unsubscribe exchange. Building the form sends the first request, which returns
 * a session id and a captcha image. The result code decides whether the user must also type a
 * phone number and password (-7) or only the captcha (0). OK starts a worker that sends the
 * session, phone, password and captcha. On success the worker saves the typed credentials through
 * the controller when they differ from the stored ones.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import app.ui.AppUtil;

public class UnsubscribeForm extends Form implements CommandListener, Runnable {
    private PortalController controller;
    private Command backCommand;
    private Displayable previousDisplayable;
    private TextField phoneField;
    private TextField passwordField;
    private TextField captchaField;
    private Command okCommand;
    private int resultCode;
    private String sessionId;
    private Image captchaImage;
    private ResponseParser response;

    public UnsubscribeForm(PortalController gameController) {
        super("退订星桥娱乐");
        this.controller = gameController;
        buildUi();
    }

    public void buildUi() {
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        // Shown before the blocking request in loadCaptcha, which runs inside the constructor on
        // the controller's worker thread. PortalController.run makes the form itself current
        // afterwards.
        new ProgressCanvas("正在发送请求…").show();
        this.okCommand = new Command("确定", 4, 0);
        this.backCommand = new Command("返回", 2, 0);
        this.phoneField = new TextField("请输入您的手机号码：", this.controller.getPhone(), 11, 2);
        // Type 65538 is NUMERIC (2) combined with the PASSWORD flag (65536). The length limit here
        // is 11, not 8 as in ChangePasswordForm.
        this.passwordField = new TextField("请输入您的密码：", this.controller.getPassword(), 11, 65538);
        this.captchaField = new TextField("请输入图片验证码：", null, 8, 2);
        loadCaptcha();
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public boolean loadCaptcha() {
        this.response = new ResponseParser(this.controller.client.buildUnSubscribeRequest());
        try {
            this.resultCode = this.response.getInt("result_id");
            this.sessionId = this.response.getString("sessionid");
            byte[] picData = this.response.getBytes("picpass_bin");
            // base64 payload: every 4 input chars decode to 3 bytes
            byte[] temp = new byte[((picData.length + 2) / 4) * 3];
            ResponseParser.decodeBase64(picData, temp);
            this.captchaImage = Image.createImage(temp, 0, temp.length);
            // With 0, the phone and password fields stay off the form but still hold the stored
            // values they were built with, so submitUnsubscribe sends those. With -7 they are
            // shown for the user to fill in.
            if (this.resultCode == 0 || this.resultCode == -7) {
                if (this.resultCode == -7) {
                    append(this.phoneField);
                    append(this.passwordField);
                }
                append(this.captchaImage);
                append(this.captchaField);
                addCommand(this.okCommand);
                return true;
            }
            // Any other code leaves an empty form with only Back. The message goes through
            // AppUtil.showMessage rather than an alert tied to a return screen.
            AppUtil.showMessage(PortalController.errorMessage(this.resultCode));
            return false;
        } catch (NodeNotFoundException e) {
            AppUtil.showAlert("信息", "信息解析失败，请重试！", 1, this.previousDisplayable);
            return false;
        }
    }

    public boolean submitUnsubscribe() {
        this.response = new ResponseParser(this.controller.client.buildUnSubscribeConfirmRequest(this.sessionId, this.phoneField.getString(), this.passwordField.getString(), this.captchaField.getString()));
        AppUtil.playAlertSound();
        try {
            int result = this.response.getInt("result_id");
            if (result == 0) {
                return true;
            }
            // The message table lists -232 as a user with no subscription. For that code the alert
            // returns to the menu screen, while other failures return to the form.
            if (result == -232) {
                AppUtil.showAlert("信息", PortalController.errorMessage(result), 1, this.controller.displayBefore);
                return false;
            }
            AppUtil.showAlert("信息", PortalController.errorMessage(result), 1, this.previousDisplayable);
            return false;
        } catch (NodeNotFoundException e) {
            AppUtil.showAlert("信息", "信息解析失败，请重试！", 1, this.previousDisplayable);
            return false;
        }
    }

    public void commandAction(Command c, Displayable d) {
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        // An empty phone is rejected only in the -7 case, where the phone field is visible.
        // Password and captcha are sent without any check.
        if (c == this.okCommand && this.resultCode == -7) {
            if (this.phoneField.getString().length() == 0) {
                AppUtil.showAlert("信息", "请输入您的手机号码！", 1, this.previousDisplayable);
            } else {
                new ProgressCanvas("正在发送信息…").show();
                new Thread(this).start();
            }
        } else if (c == this.okCommand) {
            new ProgressCanvas("正在发送信息…").show();
            new Thread(this).start();
        } else if (c == this.backCommand) {
            this.controller.gameWorld.display.setCurrent(this.controller.displayBefore);
        }
    }

    public void run() {
        if (submitUnsubscribe()) {
            AppUtil.showAlert("信息", "业务退订成功！", 1, this.controller.displayBefore);
            // Compared against the stored values, which may be null. equals(null) is false, so
            // when no phone is stored, a successful unsubscribe saves the typed one.
            if (!this.phoneField.getString().equals(this.controller.getPhone())) {
                this.controller.setPhone(this.phoneField.getString());
            }
            if (!this.passwordField.getString().equals(this.controller.getPassword())) {
                this.controller.setPassword(this.passwordField.getString());
            }
        }
    }
}
