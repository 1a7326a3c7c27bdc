/*
 * Builds a Form showing the message and one OK-type command per label. It shows the form at once,
 * or, when embedded, stores it in canvas.savedDisplay for the canvas to use. Choosing a command
 * calls canvas.handleAction with the callback id, the label's index and the two stored arguments.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ChoiceDialog implements CommandListener {
  private Display display;
  private Displayable returnTo; // after closing dialog
  private boolean embedded;

  private int callbackId;
  private int argX, argY;
  private ChessCanvas canvas;
  private Command[] commands = null;
  private String[] labels;

  public ChoiceDialog(int callbackId, String message, String[] labels, boolean embedded, ChessCanvas cc, int argX,
      int argY) {
    this.callbackId = callbackId;
    this.canvas = cc;
    this.embedded = embedded;
    this.display = cc.display;

    this.argX = argX;
    this.argY = argY;

    this.labels = labels;

    // When embedded, a saved display takes precedence over the canvas; it is read here before
    // showForm replaces savedDisplay with this form.
    returnTo = display.getCurrent();
    if (embedded)
      returnTo = this.canvas;

    if (embedded && null != this.canvas.savedDisplay) {
      returnTo = this.canvas.savedDisplay;
    }

    showForm(message);
  }

  private void showForm(String message) {
    Form form = new Form("提示信息");
    if (message != null) {
      form.append(" \n" + message);
    }
    form.setCommandListener(this);
    commands = new Command[labels.length];
    for (int i = 0, len = labels.length; i < len; i++) {
      commands[i] = new Command(labels[i], Command.OK, 2);
      form.addCommand(commands[i]);
    }
    if (!embedded) {
      display.setCurrent(form);
    } else {
      canvas.savedDisplay = form;
    }
  }

  public void commandAction(Command c, Displayable d) {
    // Commands are matched by identity, so the index passed on is the label's position in labels.
    for (int i = 0, len = labels.length; i < len; i++) {
      if (c == commands[i]) {
        canvas.handleAction(callbackId, i, argX, argY);
      }
    }
  }
}
