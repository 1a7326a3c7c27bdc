package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the 梦网 portal, a billing and sign-in service that cannot be had. It answers the
 * pda_command XML that PdaCommandSender posts to accountWeb/account[;sid=…], with the nodes the
 * client's forms read (result_id, sessionid, keyid, agreement_info, fee_comment, picpass_bin).
 * Registered phones and their passwords are kept in memory. As a billing stand-in it answers
 * unpaid: no subscription ever succeeds, so authentication of a registered phone answers "not
 * subscribed" (-203) and unsubscribing answers "not subscribed" (-232). The SMS that would carry
 * a password is printed on this program's output. It only listens on 127.0.0.1.
 *
 * Start: java -cp target/classes:target/stubs stubs.PortalServer [port]
 */
public class PortalServer implements HttpHandler {

    static final String TERMS = "梦网服务条款：注册梦网用户后，您可以使用梦网提供的各项服务。";
    static final String FEES = "资费说明：本游戏按月收取信息费6元，由移动运营商代收。";

    private final int port;
    private HttpServer server;
    private final Random random = new Random();
    /** Registered phone numbers and their 梦网 passwords. */
    final Map<String, String> passwords = new HashMap<String, String>();
    /** Per session id: the phone under registration and the password sent to it. */
    private final Map<String, String[]> registrations = new HashMap<String, String[]>();
    /** Per session id: the picture code shown. */
    private final Map<String, String> pictureCodes = new HashMap<String, String>();
    /** The password the portal last "sent by SMS" to each phone. */
    private final Map<String, String> sms = new HashMap<String, String>();
    private String lastPictureCode;

    public PortalServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = new PortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8172);
        portal.start();
        System.out.println("portal stand-in: http://127.0.0.1:" + portal.port + "/accountWeb/account");
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getPath();
        int sid = path.indexOf(";sid=");
        String session = sid < 0 ? null : path.substring(sid + 5);
        String reply = answer(new String(body.toByteArray(), "UTF-8"), session);
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    static String node(String xml, String name) {
        int start = xml.indexOf("<" + name + ">");
        int end = xml.indexOf("</" + name + ">");
        if (start < 0 || end < start) {
            return "";
        }
        return xml.substring(start + name.length() + 2, end).trim();
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** The answer to one command; session is the sid of the request's path. */
    synchronized String answer(String xml, String session) {
        String command = node(xml, "command_name");
        String phone = unescape(node(xml, "msisdn"));
        String password = unescape(node(xml, "m_password"));
        StringBuffer r = new StringBuffer();
        int result;
        if (command.equals("Register1Req")) {
            session = newSession();
            result = 0;
            r.append(text("agreement_info", TERMS));
        } else if (command.equals("Register2Req")) {
            if (passwords.containsKey(phone)) {
                result = -241;
            } else if (phone.length() == 0) {
                result = -110;
            } else {
                String code = digits(6);
                registrations.put(session, new String[] {phone, code});
                sendSms(phone, code);
                result = 0;
            }
        } else if (command.equals("Register3Req")) {
            String[] pending = registrations.get(session);
            if (pending == null) {
                result = -251;
            } else if (!pending[1].equals(password)) {
                result = -242;
            } else {
                registrations.remove(session);
                passwords.put(pending[0], password);
                result = 0;
            }
        } else if (command.equals("GetMPasswordReq")) {
            if (passwords.containsKey(phone)) {
                sendSms(phone, passwords.get(phone));
                result = 0;
            } else {
                result = -272;
            }
        } else if (command.equals("ChangeMPasswordReq")) {
            if (!passwords.containsKey(phone)) {
                result = -273;
            } else if (!passwords.get(phone).equals(password)) {
                result = -271;
            } else {
                passwords.put(phone, unescape(node(xml, "m_newpassword")));
                result = 0;
            }
        } else if (command.equals("SubscribeReq") || command.equals("UnSubscribeReq")) {
            // The phone and password are asked on the next form (-7), with a picture code.
            session = newSession();
            String code = digits(4);
            pictureCodes.put(session, code);
            lastPictureCode = code;
            result = -7;
            if (command.equals("SubscribeReq")) {
                r.append(text("fee_comment", FEES));
            }
            r.append("<picpass_bin>").append(base64(picture(code))).append("</picpass_bin>\n");
        } else if (command.equals("SubscribeConfirmReq") || command.equals("UnSubscribeConfirmReq")) {
            String code = pictureCodes.get(session);
            if (code == null) {
                result = -251;
            } else if (!code.equals(node(xml, "pic_password"))) {
                result = -252;
            } else if (!passwords.containsKey(phone)) {
                result = -213;
            } else if (!passwords.get(phone).equals(password)) {
                result = -212;
            } else {
                // Billing answers unpaid: an order never goes through, and nothing is ordered.
                result = command.equals("SubscribeConfirmReq") ? -223 : -232;
            }
        } else if (command.equals("AuthenticateReq")) {
            session = newSession();
            if (!passwords.containsKey(phone)) {
                result = -202;
            } else if (!passwords.get(phone).equals(password)) {
                result = -212;
            } else {
                result = -203;
            }
            r.append("<keyid>").append(digits(8)).append("</keyid>\n");
        } else {
            result = -102;
        }
        StringBuffer xmlReply = new StringBuffer("<?xml version=\"1.0\" ?>\n<pda_command>\n<command_name>");
        xmlReply.append(command.replace("Req", "Resp")).append("</command_name>\n<command_data_block>\n");
        xmlReply.append("<result_id>").append(result).append("</result_id>\n");
        if (session != null) {
            xmlReply.append("<sessionid>").append(session).append("</sessionid>\n");
        }
        return xmlReply.append(r).append("</command_data_block>\n</pda_command>\n").toString();
    }

    private String newSession() {
        return "S" + digits(10);
    }

    private String digits(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    private void sendSms(String phone, String password) {
        sms.put(phone, password);
        System.out.println("SMS to " + phone + ": 您的梦网密码是 " + password);
    }

    /**
     * A node holding text as base64 of UTF-16LE with a byte order mark and a terminating zero
     * character, as the forms decode it.
     */
    private static String text(String name, String text) {
        try {
            byte[] utf16 = (text + "\0").getBytes("UTF-16LE");
            byte[] data = new byte[utf16.length + 2];
            data[0] = (byte) 0xff;
            data[1] = (byte) 0xfe;
            System.arraycopy(utf16, 0, data, 2, utf16.length);
            return "<" + name + ">" + base64(data) + "</" + name + ">\n";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture code drawn as a PNG. */
    static byte[] picture(String code) {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 60, 20);
        g.setColor(Color.BLACK);
        g.drawString(code, 8, 15);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String base64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** The picture code shown last, for a test that reads the picture as a user would. */
    public synchronized String lastPictureCode() {
        return lastPictureCode;
    }

    /** The password sent last to a phone by "SMS". */
    public synchronized String sms(String phone) {
        return sms.get(phone);
    }
}
