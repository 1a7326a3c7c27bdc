/*
 * Builds the XML command messages of the account protocol, sends them over one shared HttpPoster
 * and returns the raw reply bytes. Every builder writes the same envelope, command version and
 * five identification values set in initConfig. It then adds its own fields, passing user text
 * through escapeXml, sets the poster path and calls sendRequest. sendRequest picks a proxy or
 * direct connection from the controller's flag. After an IOException it flips the flag, stores it
 * back in the controller and retries once; a failure shows an alert and yields null.
 */
package jaldaRo;

import java.io.IOException;
import app.ui.AppUtil;

/**
 * PdaCommandSender封装了实际向服务器端发送、接收请求的细节
 * PdaCommandSender还初始化客户端需要的一些常量，如SP代码、服务代码、软件名称、软件版本、终端类型等
 *
 */
public class PdaCommandSender
{

   /**
    * Identification values copied into every request body; initConfig fills them, and the
    * constructor calls it.
    */
   protected String spId;
   protected String serviceId;
   protected String softwareName;
   protected String softwareVersion;
   protected String phoneType;
   //网络连接
   private HttpPoster connection;
   /**
    * Supplies the connection flag and displayBefore, the screen that failure alerts lead back to;
    * it must be non-null because the constructor reads the flag from it.
    */
   private PortalController controller;
   /**
    * "1" selects the proxy connection and any other value the direct one. sendRequest toggles it
    * between "1" and "2" and writes it back through controller.setFlag, so after a failure the
    * next request starts with the other method.
    */
   private String connectionType;

   /**
    * The flag is read from the controller only here, through initConfig. Later changes to the
    * controller's flag made elsewhere are not seen unless initConfig is called again; only the
    * changes sendRequest makes itself are.
    */
   public PdaCommandSender(PortalController controller)
   {
      this.controller = controller;
      this.initConfig();
      //新建连接
      connection = new HttpPoster();

   }

   /**
    * Re-reads the connection flag from the controller and resets the identification values to
    * fixed strings; always returns true.
    */
   public boolean initConfig()
   {
      connectionType = controller.getFlag();
      System.out.println(connectionType);
      spId = "600026";
      serviceId = "24010021";
      softwareName = "GL_chnchess_J2me_MotoE680";
      softwareVersion = "1.0.0";
      phoneType = "J2me";

      return true;
   }

   /**
    * Example: with connectionType "2", an IOException from openDirect or the send sets it to "1",
    * tells the controller, opens the proxy and resends the same buffer once. A second IOException
    * shows an alert and returns null, and so does a SecurityException at either stage.
    */
   public byte[] sendRequest(StringBuffer requestStream)
   {
      /*
       * 根据不同的连接方式进行数据传输，如果遇到网络异常则更改联网方式。
       */
      try
      {
         // Only the exact string "1" means proxy; null or any other value takes the direct branch.
         if ("1".equals(connectionType))
         {
            connection.openProxy();
         }
         else
         {
            connection.openDirect();
         }
         return connection.sendRequest(requestStream);//返回相应数据

      }
      catch (SecurityException e)
      {
         // A SecurityException is not retried with the other method; the alert leads back to
         // controller.displayBefore and the caller gets null.
         AppUtil.showAlert("警告", "网络连接失败，请重新连接", 1, controller.displayBefore);
         return null;
      }
      catch (IOException e)
      {
         //在连接失败的情况下，会进行连接方式更改
         System.out.println("Change Connection Type");
         // "1" becomes "2" and anything else becomes "1", so a value outside the pair is brought
         // into it on the first failure.
         connectionType = ("1".equals(connectionType)) ? "2" : "1";
         // Writing the new flag back keeps controller and sender in step, so the switch outlasts
         // this request.
         controller.setFlag(connectionType);
         try
         {
            if ("1".equals(connectionType))
            {
               connection.openProxy();
            }
            else
            {
               connection.openDirect();
            }
            // Exactly one retry; this method hands the same StringBuffer over unchanged.
            return connection.sendRequest(requestStream);
         }
         catch (IOException e2)
         {
            // Both attempts failed, but the flag stays switched, so the next request begins with
            // the second method.
            AppUtil.showAlert("警告","网络连接失败，请重新连接！",1,controller.displayBefore);
            return null;
         }
         catch (SecurityException e2)
         {
            AppUtil.showAlert("警告", "网络连接失败，请重新连接", 1, controller.displayBefore);
            return null;
         }
      }
   }

   /**
    * Replaces the five XML special characters with entities so that user text stays inside its
    * element. Null is returned as null. For example, a<b&c becomes a&lt;b&amp;c.
    */
   private static String escapeXml(String value)
   {
      if (value == null)
      {
         return value;
      }
      // Capacity starts at the input length and grows as entities lengthen the text; for example
      // "a&b" (3 chars) becomes "a&amp;b" (7).
      StringBuffer sb = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++)
      {
         char c = value.charAt(i);
         switch (c)
         {
            case '&':
               sb.append("&amp;");
               break;
            case '<':
               sb.append("&lt;");
               break;
            case '>':
               sb.append("&gt;");
               break;
            case '"':
               sb.append("&quot;");
               break;
            case '\'':
               sb.append("&apos;");
               break;
            default:
               sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Register step one carries no session or user data: only the identification block goes to the
    * plain account path.
    */
   public byte[] buildRegister1Request()
   {
      //根据PDA业务接口协议生成XML信息
      connection.path = "accountWeb/account";
      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>Register1Req</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <reserved></reserved >\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Register step two sends the escaped value as msisdn. The session id is appended to the path
    * unescaped after ";sid=", so "xyz" gives accountWeb/account;sid=xyz.
    */
   public byte[] buildRegister2Request(String sessionId, String phone)
   {
      // Escaping first keeps characters such as & or < in the input from breaking the XML; a null
      // stays null and StringBuffer.append writes it as the text null.
      phone = escapeXml(phone);
      // The poster is shared, so each builder sets the path before sending; otherwise the previous
      // request's path would carry over.
      connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();

      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>Register2Req</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <reserved></reserved >\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Register step three uses the same session path form as step two, with the escaped password in
    * m_password.
    */
   public byte[] buildRegister3Request(String sessionId, String password)
   {
      password = escapeXml(password);
      connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();

      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>Register3Req</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <m_password>").append(password).append("</m_password>\n").append("      <reserved></reserved >\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Asks for a password for the given number on the plain path, without a session.
    */
   public byte[] buildGetMPasswordRequest(String phone)
   {
      phone = escapeXml(phone);
      connection.path = "accountWeb/account";
      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>GetMPasswordReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <reserved></reserved >\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Sends the number, the current password and the new one, all escaped; nothing here checks that
    * they are non-empty or differ.
    */
   public byte[] buildChangeMPasswordRequest(String phone, String password, String newPassword)
   {
      phone = escapeXml(phone);
      password = escapeXml(password);
      newPassword = escapeXml(newPassword);
      connection.path = "accountWeb/account";
      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>ChangeMPasswordReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <m_password>").append(password).append("</m_password>\n").append("      <m_newpassword>").append(newPassword).append("</m_newpassword>\n").append("      <reserved></reserved>\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Starts a subscription with the identification block only, without a session.
    */
   public byte[] buildSubscribeRequest()
   {
      connection.path = "accountWeb/account";
      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>SubscribeReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <reserved></reserved >\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Confirms a subscription within the session, sending number, password and the picture code as
    * pic_password, each escaped.
    */
   public byte[] buildSubscribeConfirmRequest(String sessionId, String phone, String password, String picPassword)
   {
      phone = escapeXml(phone);
      password = escapeXml(password);
      picPassword = escapeXml(picPassword);
      connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();

      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>SubscribeConfirmReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <m_password>").append(password).append("</m_password>\n").append("      <pic_password>").append(picPassword).append("</pic_password>\n").append("      <reserved></reserved>\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Same body as buildSubscribeRequest under the UnSubscribeReq command name.
    */
   public byte[] buildUnSubscribeRequest()
   {
      connection.path = "accountWeb/account";
      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>UnSubscribeReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <reserved></reserved>\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Same fields and session path as buildSubscribeConfirmRequest under UnSubscribeConfirmReq.
    */
   public byte[] buildUnSubscribeConfirmRequest(String sessionId, String phone, String password, String picPassword)
   {
      phone = escapeXml(phone);
      password = escapeXml(password);
      picPassword = escapeXml(picPassword);
      connection.path = new StringBuffer().append("accountWeb/account;sid=").append(sessionId).toString();

      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>UnSubscribeConfirmReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <m_password>").append(password).append("</m_password>\n").append("      <pic_password>").append(picPassword).append("</pic_password>\n").append("      <reserved></reserved>\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }

   /**
    * Sends number and password on the plain path without a session id.
    */
   public byte[] buildAuthenticateRequest(String phone, String password)
   {
      phone = escapeXml(phone);
      password = escapeXml(password);
      connection.path = "accountWeb/account";

      return sendRequest(new StringBuffer().append("<?xml version = \"1.0\" ?>\n").append("  <pda_command>\n").append("    <command_version>1.0</command_version>\n").append("    <command_name>" + " AuthenticateReq</command_name>\n").append("    <command_data_block>\n").append("      <sp_id>").append(spId).append("</sp_id>\n").append("      <service_id>").append(serviceId).append("</service_id>\n").append("      <software_name>").append(softwareName).append("</software_name>\n").append("      <software_version>").append(softwareVersion).append("</software_version>\n").append("      <phone_type>").append(phoneType).append("</phone_type>\n").append("      <msisdn>").append(phone).append("</msisdn>\n").append("      <m_password>").append(password).append("</m_password>\n").append("      <reserved></reserved>\n").append("    </command_data_block>\n").append("  </pda_command>\n"));
   }
}
