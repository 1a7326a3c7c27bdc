/*
 * Drives the portal jobs on the phone program's main menu from start to finish. Each test opens a
 * phone session with Flows.phone, presses commands by label, types into form fields by index and
 * waits for screen texts. One PortalServer on port 8172 is shared by all tests and gives the SMS
 * passwords and picture codes the flows need. The static counter phones gives each test its own
 * unregistered number. register is the shared prefix that leaves a registered phone back on the
 * main menu and returns its password.
 */
package jaldaRo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PortalServer;
import testing.Flows;
import testing.PhoneClient;

/** The 梦网 portal jobs from the main menu, through the portal stand-in. */
public class PortalTest {

    /**
     * Shared by every test; the route test stops it and puts a new server on the same port in its
     * place, and that new one is what stop closes.
     */
    static PortalServer portal;
    /**
     * Static, so numbers stay distinct across all tests of the class in one run.
     */
    static int phones = 0;

    @BeforeClass
    public static void servers() throws Exception {
        System.setProperty("java.awt.headless", "true");
        portal = new PortalServer(8172);
        portal.start();
    }

    @AfterClass
    public static void stop() {
        portal.stop();
    }

    /** MicroEmulator's numeric fields take only int values, so the numbers here have 9 digits. */
    static String newPhone() {
        // The increment comes first: the first call gives 1000 + 1 = 1001, so "139001001", nine
        // digits, and the number stays nine digits until phones passes 8999.
        return "13900" + (1000 + ++phones);
    }

    /** 注册梦网用户 up to 梦网用户注册成功！; the phone gets the password the portal printed. */
    static String register(PhoneClient p, String phone) throws Exception {
        p.press("注册梦网用户");
        String terms = p.waitFor("阅读服务条款");
        // The failure message is the whole screen text, so a wrong screen shows what was there
        // instead.
        assertTrue(terms, terms.indexOf("梦网服务条款") >= 0);
        p.press("同意");
        p.waitFor("请输入手机号码：");
        p.type(0, phone);
        p.press("确定");
        p.waitFor("请输入您收到的梦网密码：");
        // The server keeps the password it texted to each number, and the form's second field,
        // index 1, takes it.
        String password = portal.sms(phone);
        p.type(1, password);
        p.press("确定");
        p.waitFor("梦网用户注册成功！");
        // Press matches the trimmed label exactly, so the inner spaces of this alert command must
        // be kept.
        p.press("返    回");
        p.waitForScreen("room.MenuCanvas");
        return password;
    }

    @Test
    public void registeringAPhoneWithThePrintedPasswordAndItsRefusals() throws Exception {
        PhoneClient p = Flows.phone("portal-register");
        p.press("注册梦网用户");
        p.waitFor("阅读服务条款");
        p.press("同意");
        p.waitFor("请输入手机号码：");
        // An empty number is refused, and the alert leads back to the same form.
        p.type(0, "");
        p.press("确定");
        p.waitFor("请输入您的手机号码！");
        p.press("返    回");
        p.waitFor("请输入手机号码：");
        String phone = newPhone();
        p.type(0, phone);
        p.press("确定");
        p.waitFor("请输入您收到的梦网密码：");
        p.type(1, "1");
        p.press("确定");
        p.waitFor("梦网密码无效");
        p.press("返    回");
        p.waitFor("请输入您收到的梦网密码：");
        p.type(1, portal.sms(phone));
        p.press("确定");
        p.waitFor("梦网用户注册成功！");
        p.press("返    回");
        p.waitForScreen("room.MenuCanvas");
        // The second registration of the same number is refused by the server.
        p.press("注册梦网用户");
        p.waitFor("阅读服务条款");
        p.press("同意");
        p.waitFor("请输入手机号码：");
        p.type(0, phone);
        p.press("确定");
        p.waitFor("用户已经注册");
        p.stop();
    }

    @Test
    public void changingAndRecoveringThePassword() throws Exception {
        PhoneClient p = Flows.phone("portal-change");
        String phone = newPhone();
        String password = register(p, phone);
        p.press("更改梦网密码");
        p.waitFor("新密码：(6-8位数字)");
        // The checks come in a fixed order: number, old password present, new password length,
        // confirmation match, and only then the old password against the server. Each step fixes
        // one field and leaves the others as typed, so fields keep their index (0 number, 1 old, 2
        // new, 3 confirm).
        p.type(0, "");
        p.press("确定");
        p.waitFor("请输入您的手机号码！");
        p.press("返    回");
        p.waitFor("新密码：(6-8位数字)");
        p.type(0, phone);
        p.type(1, "");
        p.press("确定");
        p.waitFor("请输入您的原密码！");
        p.press("返    回");
        p.waitFor("新密码：(6-8位数字)");
        p.type(1, "999999");
        // Three digits break the 6-8 digit rule shown in the form label.
        p.type(2, "123");
        p.press("确定");
        p.waitFor("您的新密码输入有误！");
        p.press("返    回");
        p.waitFor("新密码：(6-8位数字)");
        p.type(2, "654321");
        p.type(3, "654322");
        p.press("确定");
        p.waitFor("您输入的新密码不一致！");
        p.press("返    回");
        p.waitFor("新密码：(6-8位数字)");
        p.type(3, "654321");
        p.press("确定");
        // 999999 passes every form check but is not the registered password, so the server refuses
        // it.
        p.waitFor("原密码不正确");
        p.press("返    回");
        p.waitFor("新密码：(6-8位数字)");
        p.type(1, password);
        p.press("确定");
        p.waitFor("您的梦网密码已经修改成功！");
        p.press("返    回");
        p.waitForScreen("room.MenuCanvas");
        p.press("更改梦网密码");
        p.waitFor("新密码：(6-8位数字)");
        p.press("取回密码");
        p.waitFor("取回梦网密码");
        // This number is never handed out by newPhone, so the server has no user for it.
        p.type(0, "138000000");
        p.press("确定");
        p.waitFor("获得密码失败，用户未注册");
        p.press("返    回");
        p.waitFor("取回梦网密码");
        p.type(0, phone);
        p.press("确定");
        p.waitFor("您的梦网密码已经通过短信发送到您的手机上");
        // Recovery texts the changed password, not the one from registration.
        assertEquals("654321", portal.sms(phone));
        p.stop();
    }

    /** 返回 and the closing alerts lead to the main menu, though the forms open from the host's menu list. */
    @Test
    public void backFromThePortalFormsLandsOnTheMainMenu() throws Exception {
        PhoneClient p = Flows.phone("portal-back");
        p.press("更改梦网密码");
        p.press("取回密码");
        p.waitFor("取回梦网密码");
        // This 返回 has no inner spaces: it is the form's own back command, not an alert's.
        p.press("返回");
        p.waitForScreen("room.MenuCanvas");
        p.stop();
    }

    @Test
    public void orderingAnswersUnpaid() throws Exception {
        PhoneClient p = Flows.phone("portal-order");
        String phone = newPhone();
        String password = register(p, phone);
        p.press("订购云弈游戏");
        String terms = p.waitFor("阅读收费条款");
        assertTrue(terms, terms.indexOf("资费说明") >= 0);
        p.press("同意");
        p.waitFor("输入验证码");
        p.type(0, phone);
        p.type(1, password);
        // Index 2 is left alone, and index 3 takes the picture code the server issued last.
        p.type(3, portal.lastPictureCode());
        p.press("确定");
        p.waitFor("订购请求失败。");
        p.stop();
    }

    @Test
    public void unsubscribingAnswersNotSubscribed() throws Exception {
        PhoneClient p = Flows.phone("portal-unsubscribe");
        String phone = newPhone();
        String password = register(p, phone);
        p.press("退订云弈游戏");
        p.waitFor("请输入图片验证码：");
        p.type(0, phone);
        p.type(1, password);
        p.type(3, portal.lastPictureCode());
        p.press("确定");
        p.waitFor("取消订购请求失败，用户没有订购。");
        p.stop();
    }

    @Test
    public void clearingTheRecordsEmptiesTheNextForm() throws Exception {
        PhoneClient p = Flows.phone("portal-clear");
        String phone = newPhone();
        register(p, phone);
        p.press("更改梦网密码");
        String filled = p.waitFor("新密码：(6-8位数字)");
        // After registering, the change form comes prefilled with the number, and clearing the
        // records must remove it.
        assertTrue(filled, filled.indexOf(phone) >= 0);
        p.press("返回");
        p.waitForScreen("room.MenuCanvas");
        p.press("清除梦网记录");
        p.waitFor("您确定要清除您的梦网记录吗？");
        p.press("确定");
        p.waitFor("梦网记录清除成功！");
        p.press("返    回");
        p.waitForScreen("room.MenuCanvas");
        p.press("更改梦网密码");
        String empty = p.waitFor("新密码：(6-8位数字)");
        assertTrue(empty, empty.indexOf(phone) < 0);
        p.stop();
    }

    @Test
    public void visitingTheSiteHandsTheAddressToTheHost() throws Exception {
        PhoneClient p = Flows.phone("portal-visit");
        p.press("访问梦网网站");
        // The host's message listener appends each text with a newline, so the expected value ends
        // with one.
        Flows.waitUntil(p, "javax.microedition.lcdui.Phone.hostMessages.toString()",
                "MIDlet requests that the device handle the following URL: http://pda.monternet.com\n");
        p.stop();
    }

    @Test
    public void afterTheFreeTriesThePortalIsAskedAndTheTrialIsNeverPassed() throws Exception {
        PhoneClient p = Flows.phone("portal-verify");
        // Waits until the game state has loaded its count, then sets 15 used tries so that 进入 asks
        // for the portal login instead of offering a trial.
        Flows.waitUntil(p, "app.ui.AppUtil.gameState.tryCount", new Integer(0));
        p.call("setTryCount", new Object[] {new Integer(15)});
        p.press("进入");
        p.waitFor("请输入您的手机号码和梦网密码");
        assertTrue(p.commands(), p.commands().indexOf("注册") >= 0);
        assertTrue(p.commands(), p.commands().indexOf("试用") < 0);
        String phone = newPhone();
        // This login screen takes keypad digits, with DOWN moving from the number line to the
        // password line, not form fields.
        p.call("typeKeys", new Object[] {phone});
        p.call("key", new Object[] {new Integer(javax.microedition.lcdui.Canvas.DOWN)});
        p.call("typeKeys", new Object[] {"123456"});
        String typed = p.text();
        assertTrue(typed, typed.indexOf("手机号码： " + phone) >= 0 && typed.indexOf("梦网密码： 123456") >= 0);
        p.press("确定");
        p.waitFor("您尚未注册，请先注册梦网用户。");
        p.press("返回");
        p.waitForScreen("room.MenuCanvas");
        String password = register(p, phone);
        p.press("进入");
        p.waitFor("您尚未订购，请先订购本游戏。");
        assertTrue(p.commands(), p.commands().indexOf("订购") >= 0);
        p.press("返回");
        p.waitForScreen("room.MenuCanvas");
        p.press("清除梦网记录");
        p.press("确定");
        p.waitFor("梦网记录清除成功！");
        p.press("返    回");
        p.waitForScreen("room.MenuCanvas");
        p.press("进入");
        p.waitFor("请输入您的手机号码和梦网密码");
        // Here the number field is index 1 and the password index 2.
        p.type(1, phone);
        p.type(2, "999999");
        p.press("确定");
        String rejected = p.waitFor("用户身份验证失败");
        assertTrue(rejected, rejected.indexOf("密码错误") >= 0);
        assertTrue(p.commands(), p.commands().indexOf("试用") < 0);
        // No room controller exists, so the rejected login never entered the game.
        assertNull(p.get("app.ui.AppUtil.world.roomController"));
        p.stop();
    }

    @Test
    public void aFailedConnectionSwitchesTheRouteAndKeepsIt() throws Exception {
        PhoneClient p = Flows.phone("portal-route");
        String handler = "app.ui.AppUtil.world.menuScreen.portalHandler.";
        // The first connection fails with the server down, yet the terms still appear. The finally
        // block restarts the server even if that wait fails, so later tests have it.
        portal.stop();
        try {
            p.press("注册梦网用户");
            p.waitFor("阅读服务条款");
        } finally {
            portal = new PortalServer(8172);
            portal.start();
        }
        // The failure switches the client's connection type to "2".
        Flows.waitUntil(p, handler + "client.connectionType", "2");
        p.stop();
        // A restarted phone must keep route "2", which getFlag reads back below.
        p.start();
        p.waitForScreen("room.MenuCanvas");
        p.press("注册梦网用户");
        p.waitFor("阅读服务条款");
        assertEquals("2", p.get(handler + "getFlag()"));
        p.stop();
    }
}
