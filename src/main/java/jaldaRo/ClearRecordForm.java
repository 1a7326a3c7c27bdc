/*
 * Asks for confirmation before wiping the saved login. On OK it blanks the stored phone number and
 * password through the controller, then shows an alert that returns to the controller's saved
 * screen. Back returns there without changing anything.
 */
package jaldaRo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.ui.AppUtil;

public class ClearRecordForm extends Form implements CommandListener {
    private PortalController controller;
    private Command clearCommand;
    private Command backCommand;
    protected Displayable previousDisplayable;

    public ClearRecordForm(PortalController gameController) {
        super("清除梦网记录");
        this.controller = gameController;
        buildUi();
    }

    public void buildUi() {
        this.previousDisplayable = AppUtil.world.display.getCurrent();
        this.backCommand = new Command("返回", Command.BACK, 1);
        this.clearCommand = new Command("确定", Command.OK, 2);
        append("您确定要清除您的梦网记录吗？\n清除后，您需要重新输入手机号码和梦网密码！");
        addCommand(this.clearCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable item) {
        if (command == this.clearCommand) {
            // Empty strings fail the numeric parse in getPhone and getPassword, so forms built
            // afterwards open with empty phone and password fields until new values are saved.
            this.controller.setPhone("");
            this.controller.setPassword("");
            AppUtil.showAlert("信息", "梦网记录清除成功！", 1, this.controller.displayBefore);
        } else if (command == this.backCommand) {
            this.controller.gameWorld.display.setCurrent(this.controller.displayBefore);
        }
    }
}
