/*
 * Asks for the password sent by SMS and submits register step three on a background thread while a
 * progress screen shows. On result 0 it shows a success alert that leads back to
 * controller.displayBefore and stores the typed password in the controller. Any other code or a
 * parse failure shows an alert that returns to the screen current when OK was pressed.
 */
package jaldaRo;

import app.ui.AppUtil;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class SmsPasswordForm extends Form implements CommandListener, Runnable
{

   private PortalController controller;
   private ResponseParser response;
   /**
    * Received from PhoneNumberForm and sent as the first argument of buildRegister3Request.
    */
   private String phone;
   private int resultCode;
   private TextField passwordField;
   private Command okCommand;
   private Command backCommand;
   private Displayable previous;

   public SmsPasswordForm(PortalController controller, String phone)
   {
      super("输入梦网密码");
      this.controller = controller;
      this.phone = phone;
      buildUi();
   }

   public void buildUi()
   {
      previous = AppUtil.world.display.getCurrent();

      //生成界面组件
      this.append("梦网密码已经以短信方式发送到您的手机上。");
      // Starts empty and accepts at most 11 digits.
      passwordField = new TextField("请输入您收到的梦网密码：", null, 11, TextField.NUMERIC);
      okCommand = new Command("确定", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 0);

      this.append(passwordField);
      this.addCommand(okCommand);
      this.addCommand(backCommand);
      this.setCommandListener(this);
   }

   public boolean submitRequest()
   {
      response = new ResponseParser(controller.client.buildRegister3Request(phone, passwordField.getString()));
      AppUtil.playAlertSound();
      try
      {
         // Only 0 counts as success; any other code shows controller.errorMessage and stays on
         // this flow.
         resultCode = response.getInt("result_id");
         if (resultCode == 0)
         {
            return true;
         }
         else
         {
            AppUtil.showAlert("信息", controller.errorMessage(resultCode), 1, previous);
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
      // Overwrites the value taken in buildUi, so alerts return to the screen current when the
      // command arrived.
      previous = AppUtil.world.display.getCurrent();
      if (c == okCommand)
      {
         //验证输入数据
         if (passwordField.getString().length() == 0)
         {
            AppUtil.showAlert("警告", "请输入您收到短信中的梦网密码！", 1, previous);
         }
         else
         {
            //调用进度条画面
            new ProgressCanvas("正在发送信息…").show();
            // submitRequest runs off the event thread, so the network wait does not block input
            // handling.
            new Thread(this).start();
         }
      }
      else if (c == backCommand)
      {
         controller.gameWorld.display.setCurrent(controller.displayBefore);
      }
   }

   public void run()
   {
      if (this.submitRequest())
      {
         // The success alert is shown first and the password is saved afterwards, both on the
         // worker thread.
         AppUtil.showAlert("信息", "梦网用户注册成功！", 1, controller.displayBefore);

         //保存用户输入的密码
         if (!passwordField.getString().equals(controller.getPassword()))
         {
            // Stored only when it differs from the saved password.
            controller.setPassword(passwordField.getString());
         }

      }
   }
}
