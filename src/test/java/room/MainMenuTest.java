/*
 * Drives this JVM's single emulated phone through the static Phone helper and checks the main menu
 * from launch. It covers the statement shown on a fresh store, splash images loaded on each start,
 * the introduction's version, a sound choice kept in the store, the trial prompt, and SaveStore
 * round trips. Each test clears the store first, and the @After method stops the phone, so tests
 * do not depend on each other's stored state.
 */
package room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Phone;

import org.junit.After;
import org.junit.Test;

import app.ui.AppUtil;
import app.ui.SaveStore;

/**
 * The main menu's jobs from the program's start: statement, introduction, sound, exit and the
 * trial count of 用户验证.
 */
public class MainMenuTest {

    /**
     * Pass true only right after clearStore, because only a fresh store shows the statement with
     * 不同意 and 同意.
     */
    private static void startToMenu(boolean firstStart) throws Exception {
        Phone.start();
        if (firstStart) {
            Phone.waitFor("不同意", 10000);
            Phone.press("同意");
        }
        Phone.waitFor(MenuCanvas.class, 10000);
    }

    /** 退出 on the menu: the store is saved and closed. */
    private static void exit() throws Exception {
        Phone.press("退出");
        Phone.waitUntilClosed();
        // A nonzero saveEndTime is how exit shows the store was written before the app closed.
        assertTrue(AppUtil.gameState.saveEndTime != 0);
    }

    @After
    public void closeApp() throws Exception {
        Phone.stop();
    }

    @Test
    public void firstStartShowsStatementOnceThenMenu() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        exit();
        Phone.start();
        // The statement is not asked again: the splash leads straight to the menu.
        Phone.waitFor(MenuCanvas.class, 10000);
    }

    /** Every start loads the splash's images, and the splash ends by itself. */
    @Test
    public void everyStartLoadsTheSplashImages() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        for (int i = 0; i < 3; i++) {
            // The private splashScreen of the world and its logoImage are read by reflection.
            // Three restarts check that the image is loaded on every start, not only the first.
            Field splash = GLWorld.class.getDeclaredField("splashScreen");
            splash.setAccessible(true);
            Field logo = SplashCanvas.class.getDeclaredField("logoImage");
            logo.setAccessible(true);
            assertNotNull(logo.get(splash.get(AppUtil.world)));
            exit();
            Phone.start();
            Phone.waitFor(MenuCanvas.class, 10000);
        }
    }

    @Test
    public void introductionEndsWithVersion() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        Phone.press("介绍");
        String text = Phone.waitFor("游戏介绍", 3000);
        assertTrue(text, text.indexOf("游戏版本:1.0.0") >= 0);
    }

    @Test
    public void soundChoiceSwapsAndSurvivesRestart() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        assertTrue(Phone.commands().indexOf("打开提示音") >= 0);
        Phone.press("打开提示音");
        assertTrue(SaveStore.soundEnabled);
        assertTrue(Phone.commands().indexOf("关闭提示音") >= 0);
        assertFalse(Phone.commands().indexOf("打开提示音") >= 0);
        exit();
        // The static is reset to false before the restart, so reading true afterwards proves the
        // value came back from the store.
        SaveStore.soundEnabled = false;
        startToMenu(false);
        assertTrue(SaveStore.soundEnabled);
        assertTrue(Phone.commands().indexOf("关闭提示音") >= 0);
        Phone.press("关闭提示音");
    }

    @Test
    public void enterShowsFifteenFreeTries() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        Phone.press("进入");
        String text = Phone.waitFor("用户验证", 5000);
        assertTrue(text, text.indexOf("您还可以免费试用15次！") >= 0);
        assertTrue(Phone.commands(), Phone.commands().indexOf("返回") >= 0);
        assertTrue(Phone.commands(), Phone.commands().indexOf("试用") >= 0);
        // tryCount is still 0 at the prompt. The count only rises on entering, as LobbyTest's
        // eachEntryCountsOneTry checks.
        assertEquals(0, AppUtil.gameState.tryCount);
    }

    @Test
    public void saveStoreKeepsValuesAcrossReopening() throws Exception {
        Phone.clearStore();
        startToMenu(true);
        SaveStore store = AppUtil.gameState;
        store.setUserNameData(AppUtil.encodeString("alice"));
        store.setPasswordData(AppUtil.encodeString("secret"));
        store.autoStart = true;
        store.save();
        // A new SaveStore with openStore reads the saved record rather than the fields still held
        // in memory.
        SaveStore reopened = new SaveStore();
        assertTrue(reopened.openStore());
        assertEquals("alice", reopened.getUserName());
        assertEquals("secret", reopened.getPassword());
        assertTrue(reopened.autoStart);
        // Left unchanged since the store was made, flagC reads back as its default.
        assertTrue(reopened.flagC);
        reopened.savePassword = false;
        reopened.save();
        // Without 保存用户名和密码 the name and password are cleared on saving.
        SaveStore cleared = new SaveStore();
        cleared.openStore();
        assertEquals("", cleared.getUserName());
        cleared.save();
        // AppUtil.gameState is left pointing at the cleared, saved store.
        AppUtil.gameState = cleared;
    }
}
