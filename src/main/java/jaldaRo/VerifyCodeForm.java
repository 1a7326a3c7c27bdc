/*
 * Shows a captcha image with a field for its code, plus phone and password fields in mode -7. It
 * then sends a subscription confirmation for the given session on a background thread while a
 * progress screen shows. On result 0 it shows a success alert and saves phone and password to the
 * controller where they changed. Result -222 returns to midlet.displayBefore; other codes and
 * parse failures return to the screen current when OK was pressed.
 */
package jaldaRo;

import app.ui.AppUtil;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class VerifyCodeForm extends Form implements CommandListener, Runnable
{

   private PortalController midlet;
   private ResponseParser response;
   private String sessionId;
   private int resultCode;
   /**
    * Supplied by the caller; only -7 shows the phone and password fields and checks the phone on
    * OK.
    */
   private int mode;
   private TextField phoneField;
   private TextField passwordField;
   private TextField captchaField;
   private Image captchaImage;
   private Command okCommand;
   private Command backCommand;
   private Displayable previous;

   public VerifyCodeForm(PortalController midlet, String sessionId, int formMode, Image captchaImage)
   {
      super("输入验证码");
      this.midlet = midlet;
      this.sessionId = sessionId;
      this.mode = formMode;
      this.captchaImage = captchaImage;
      buildUi();
   }

   public void buildUi()
   {

      //生成界面组件
      phoneField = new TextField("请输入您的手机号码：", midlet.getPhone(), 11, TextField.NUMERIC);
      // Both fields are built in every mode and prefilled from the controller, so outside mode -7
      // the saved phone and password are still sent with the code although they are not shown.
      passwordField = new TextField("请输入您的密码：", midlet.getPassword(), 11, TextField.NUMERIC | TextField.PASSWORD);
      // The code field accepts up to 8 digits.
      captchaField = new TextField("请输入图片验证码：", null, 8, TextField.NUMERIC);
      okCommand = new Command("确定", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 0);

      if (mode == -7)
      {
         //模式为-7时额外输入手机号码和密码
         this.append(phoneField);
         this.append(passwordField);
      }
      this.append(captchaImage);
      this.append(captchaField);
      this.addCommand(okCommand);
      this.addCommand(backCommand);
      this.setCommandListener(this);
   }

   public boolean submitRequest()
   {

      // Sends session, phone, password and code; the sender escapes the three text values.
      response = new ResponseParser(midlet.client.buildSubscribeConfirmRequest(sessionId, phoneField.getString(), passwordField.getString(), captchaField.getString()));
      AppUtil.playAlertSound();
      try
      {
         resultCode = response.getInt("result_id");
         if (resultCode == 0)
         {
            return true;
         }
         else if (resultCode == -222)
         {
            // Code -222 returns to midlet.displayBefore rather than to this form, unlike every
            // other error code.
            AppUtil.showAlert("信息", midlet.errorMessage(resultCode), 1, midlet.displayBefore);

            return false;
         }
         else
         {
            //其它错误情况下直接返回
            AppUtil.showAlert("信息", midlet.errorMessage(resultCode), 1, previous);
            return false;
         }
      }
      catch (NodeNotFoundException e)
      {
         //XML解析错误
         AppUtil.showAlert("信息", "信息解析失败，请重试！", 1, previous);
         return false;
      }
   }

   public void commandAction(Command c, Displayable d)
   {
      previous = AppUtil.world.display.getCurrent();
      // In mode -7 an empty phone stops the send with a message; the password and code are not
      // checked.
      if (c == okCommand && mode == -7)
      {
         if (phoneField.getString().length() == 0)
         {
            AppUtil.showMessage("警告：请输入您的手机号码！");
         }
         else
         {
            //调用进度条画面
            new ProgressCanvas("正在发送信息…").show();
            new Thread(this).start();
         }
      }
      else if (c == okCommand)
      {
         //调用进度条画面
         new ProgressCanvas("正在发送信息…").show();
         // Other modes send without any check, so an empty code is submitted as it is.
         new Thread(this).start();
      }
      else if (c == backCommand)
      {
         midlet.gameWorld.display.setCurrent(midlet.displayBefore);
      }
   }

   public void run()
   {
      if (this.submitRequest())
      {
         AppUtil.showAlert("信息", "您的业务订购成功！", 1, midlet.displayBefore);

         //保存用户输入的电话号码和密码
         if (!phoneField.getString().equals(midlet.getPhone()))
         {
            // Phone and password are each saved only when they differ from the controller's value.
            midlet.setPhone(phoneField.getString());
         }
         if (!passwordField.getString().equals(midlet.getPassword()))
         {
            midlet.setPassword(passwordField.getString());
         }

      }
   }
}
