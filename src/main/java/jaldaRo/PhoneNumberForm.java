/*
 * Collects a phone number and sends register step two on a background thread while a progress
 * screen shows. On success it saves the number in the controller and moves to a new
 * SmsPasswordForm. commandAction validates the input and starts the thread; run calls
 * submitRequest and then switches screens. Result -241 leads back to controller.displayBefore;
 * other codes and parse failures lead back to the screen that was current when OK was pressed.
 */
package jaldaRo;

import app.ui.AppUtil;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/*
 * 输入手机号码表单
 */
public class PhoneNumberForm extends Form implements CommandListener, Runnable
{

   private PortalController controller;
   private ResponseParser response;
   /**
    * Value given at construction; it is sent as the first argument of buildRegister2Request and
    * handed on to SmsPasswordForm, while the typed number is passed separately.
    */
   private String phone;
   private int resultCode;
   /**
    * 电话号码输入框
    */
   private TextField phoneField;
   /**
    * 确定按钮
    */
   private Command okCommand;
   /**
    * 返回按钮
    */
   private Command backCommand;
   /**
    * Screen that alerts return to, refreshed on every command.
    */
   private Displayable previous;

   public PhoneNumberForm(PortalController controller, String phone)
   {
      super("输入手机号码");
      this.controller = controller;
      this.phone = phone;
      buildUi();
   }

   public void buildUi()
   {
      previous = AppUtil.world.display.getCurrent();
      //生成界面组件
      phoneField = new TextField("请输入手机号码：", controller.getPhone(), 11, TextField.NUMERIC);
      okCommand = new Command("确定", Command.OK, 0);
      backCommand = new Command("返回", Command.BACK, 0);

      this.append(phoneField);
      this.addCommand(okCommand);
      this.addCommand(backCommand);
      this.setCommandListener(this);
   }

   public void commandAction(Command c, Displayable d)
   {
      // Captured before ProgressCanvas replaces the current screen, so alerts return here and not
      // to the progress screen.
      previous = AppUtil.world.display.getCurrent();
      if (c == okCommand)
      {
         //验证输入数据
         if (phoneField.getString().length() == 0)
         {
            AppUtil.showAlert("信息", "请输入您的手机号码！", 1, previous);
         }
         else
         {
            //调用进度条画面
            new ProgressCanvas("正在发送信息…").show();
            // The network call runs on its own thread so the event thread is not blocked while
            // sendRequest waits.
            new Thread(this).start();
         }
      }
      else if (c == backCommand)
      {
         //返回上一个界面
         controller.gameWorld.display.setCurrent(controller.displayBefore);
      }
   }

   public boolean submitRequest()
   {
      // Blocks on the network; the reply bytes, or null after a failed send, go to ResponseParser.
      response = new ResponseParser(controller.client.buildRegister2Request(phone, phoneField.getString()));
      AppUtil.playAlertSound();
      try
      {
         // Only 0 is success; -241 goes back to displayBefore, and any other code shows
         // controller.errorMessage and returns to this form.
         resultCode = response.getInt("result_id");
         if (resultCode == 0)
         {
            return true;
         }
         else if (resultCode == -241)
         {
            AppUtil.showAlert("信息", controller.errorMessage(resultCode), 1, controller.displayBefore);
            return false;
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

   public void run()
   {
      if (this.submitRequest())
      {
         //保存用户输入的电话号码
         if (!phoneField.getString().equals(controller.getPhone()))
         {
            // Saved only when the typed number differs from the stored one.
            controller.setPhone(phoneField.getString());
         }
         // After success the flow moves on to the SMS password form. smsPasswordForm keeps a reference to
         // that form.
         controller.smsPasswordForm = new SmsPasswordForm(controller, phone);
         controller.gameWorld.display.setCurrent(controller.smsPasswordForm);
      }
   }
}
