/*
 * Fetches the fee terms from the server while the form is being built. It shows the decoded text
 * and keeps the session id and captcha image for the next step. Which commands appear depends on
 * the returned result code. Agreeing passes the session, code and image to a new VerifyCodeForm,
 * which the controller keeps as orderForm and makes current.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import app.ui.AppUtil;

public class FeeTermsForm extends Form implements CommandListener {
    private PortalController controller;
    private Command agreeCommand;
    private Command backCommand;
    private Command rejectCommand;
    protected Displayable previousDisplayable;
    private int resultCode;
    private String feeText;
    private String sessionId;
    private Image captchaImage;
    private ResponseParser response;

    public FeeTermsForm(PortalController gameController) {
        super("阅读收费条款");
        this.controller = gameController;
        buildUi();
    }

    public void buildUi() {
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        // Command types 4, 7 and 2 are MIDP OK, EXIT and BACK. commandAction recognises the reject
        // command by its EXIT type rather than by identity.
        this.agreeCommand = new Command("同意", 4, 2);
        this.rejectCommand = new Command("拒绝", 7, 1);
        this.backCommand = new Command("返回", 2, 1);
        setCommandListener(this);
        // The blocking request runs inside the constructor, so the form is ready only once
        // PortalController.run, on its worker thread, finishes constructing it.
        loadFeeTerms();
    }

    public boolean loadFeeTerms() {
        this.response = new ResponseParser(this.controller.client.buildSubscribeRequest());
        AppUtil.playAlertSound();
        try {
            this.resultCode = this.response.getInt("result_id");
            this.sessionId = this.response.getString("sessionid");
            byte[] fee_temp = this.response.getBytes("fee_comment");
            // Base64 turns every 4 characters into 3 bytes, so for example 8 input bytes give
            // (8+2)/4*3 = 6 output bytes.
            byte[] fee_data = new byte[(((fee_temp.length + 2) / 4) * 3)];
            ResponseParser.decodeBase64(fee_temp, fee_data);
            // replace a leading UTF-16 byte-order mark with a carriage return
            if (fee_data[0] == (byte) -1 && fee_data[1] == (byte) -2) {
                fee_data[0] = (byte) 13;
                fee_data[1] = (byte) 0;
            }
            this.feeText = AppUtil.decodeUnicode(fee_data, 0, fee_data.length);
            byte[] temp = this.response.getBytes("picpass_bin");
            byte[] image_data = new byte[(((temp.length + 2) / 4) * 3)];
            ResponseParser.decodeBase64(temp, image_data);
            this.captchaImage = Image.createImage(image_data, 0, image_data.length);
            // Result 221 leaves only Back, so the terms can be read but not accepted. Any other
            // code that parsed offers Agree and Reject.
            if (this.resultCode == 221) {
                addCommand(this.backCommand);
            } else {
                addCommand(this.agreeCommand);
                addCommand(this.rejectCommand);
            }
            append(this.feeText);
            return true;
        } catch (NodeNotFoundException e) {
            AppUtil.showAlert("信息", "信息解析失败，请重试！", 1, this.previousDisplayable);
            addCommand(this.backCommand);
            return false;
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Checked first, so the reject command, the only one of EXIT type, returns to the menu
        // screen.
        if (c.getCommandType() == 7) {
            this.controller.gameWorld.display.setCurrent(this.controller.displayBefore);
        } else if (c == this.agreeCommand) {
            this.controller.orderForm = new VerifyCodeForm(this.controller, this.sessionId, this.resultCode, this.captchaImage);
            this.controller.gameWorld.display.setCurrent(this.controller.orderForm);
        } else if (c == this.backCommand) {
            this.controller.gameWorld.display.setCurrent(this.controller.displayBefore);
        }
    }
}
