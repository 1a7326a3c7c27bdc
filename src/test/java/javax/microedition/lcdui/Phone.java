package javax.microedition.lcdui;

import java.io.File;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import app.ui.AppUtil;

/**
 * Test helper: starts GLWorld in MicroEmulator's Headless host in this JVM and works its screens
 * as a user would, through the lcdui state the emulator keeps.
 */
public final class Phone {

    public static File home = new File("target/phone-home");

    /** The texts of the host's own message dialogs, such as an address handed to the host. */
    public static final StringBuffer hostMessages = new StringBuffer();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                hostMessages.append(text).append('\n');
            }
        });
    }

    private Phone() {
    }

    /** Starts the MIDlet from the shipped descriptor and waits until it shows a screen. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getAbsolutePath());
        if (System.getProperty("phone.imei") == null) {
            System.setProperty("phone.imei", "860000000000001");
        }
        AppUtil.world = null;
        org.microemu.app.Headless.main(new String[] {"--device", "glworld/device.xml", "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", "target/GLWorld.jad", "room.GLWorld"});
        long end = System.currentTimeMillis() + 10000;
        while ((AppUtil.world == null || AppUtil.world.display.getCurrent() == null)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Ends the program through its own exit, which saves and closes the store; then its sockets
     * close, as they do when a phone ends the program.
     */
    public static void stop() throws Exception {
        if (AppUtil.world != null && AppUtil.gameState != null) {
            AppUtil.world.exitGame();
            waitUntilClosed();
        }
        if (app.ui.SocketConnection.monitor != null) {
            java.lang.reflect.Field f = app.ui.SocketMonitor.class.getDeclaredField("clients");
            f.setAccessible(true);
            Vector clients = (Vector) ((Vector) f.get(app.ui.SocketConnection.monitor)).clone();
            for (int i = 0; i < clients.size(); i++) {
                ((app.ui.SocketConnection) clients.elementAt(i)).closeStreams();
            }
        }
        AppUtil.world = null;
        AppUtil.gameState = null;
    }

    /** Waits until the exit has saved and closed the store. */
    public static void waitUntilClosed() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (AppUtil.gameState.saveEndTime == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /** Deletes the record stores that earlier starts left. */
    public static void clearStore() {
        deleteAll(new File(home, ".microemulator"));
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteAll(children[i]);
            }
        }
        f.delete();
    }

    public static Displayable current() {
        return AppUtil.world.display.getCurrent();
    }

    /** The current screen's title and the text of its items, one per line. */
    public static String text() {
        Displayable d = current();
        StringBuffer sb = new StringBuffer();
        if (d == null) {
            return "";
        }
        if (d.getTitle() != null) {
            sb.append(d.getTitle()).append('\n');
        }
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                if (item.getLabel() != null) {
                    sb.append(item.getLabel()).append(' ');
                }
                if (item instanceof StringItem) {
                    sb.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    sb.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) item;
                    for (int j = 0; j < c.size(); j++) {
                        sb.append(c.getString(j)).append(c.isSelected(j) ? "[x] " : "[ ] ");
                    }
                }
                sb.append('\n');
            }
        } else if (d instanceof List) {
            List l = (List) d;
            try {
                for (int j = 0; j < l.size(); j++) {
                    sb.append(l.getString(j)).append('\n');
                }
            } catch (IndexOutOfBoundsException refilled) {
                // The host refills its Menu list for the screen being shown.
            }
        } else if (d instanceof TextBox) {
            sb.append(((TextBox) d).getString());
        }
        return sb.toString();
    }

    /** The labels of the current screen's commands. */
    public static String commands() {
        Vector v = current().getCommands();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            sb.append(((Command) v.elementAt(i)).getLabel()).append('|');
        }
        return sb.toString();
    }

    /**
     * Presses the command with this label as the host offers it: on its soft key, or through the
     * host's Menu key and list (F1 / F2 and Return in the window). A screen still being built gets
     * 3 s to show it.
     */
    public static void press(String label) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(100);
            Displayable d = current();
            Vector v = d.getCommands();
            for (int i = 0; i < v.size(); i++) {
                Command c = (Command) v.elementAt(i);
                if (!c.isRegularCommand() || !c.getLabel().trim().equals(label)) {
                    continue;
                }
                SoftButton key = softKey(c);
                if (key != null) {
                    click(key);
                    return;
                }
                if (softKey(CommandManager.CMD_MENU) != null && chooseInMenu(label)) {
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no command " + label + " on " + text() + " " + commands());
    }

    /**
     * Opens the host's Menu list and chooses the entry with this label; the choice and its Select
     * key are one event, so that no screen shown meanwhile refills the list under them.
     */
    private static boolean chooseInMenu(final String label) throws InterruptedException {
        click(softKey(CommandManager.CMD_MENU));
        waitFor("Menu", 3000);
        final List menu = (List) current();
        final boolean[] chosen = new boolean[1];
        onEventThread(new Runnable() {
            public void run() {
                for (int j = 0; j < menu.size() && !chosen[0]; j++) {
                    if (menu.getString(j).trim().equals(label)) {
                        menu.setSelectedIndex(j, true);
                        chosen[0] = true;
                        click(softKey((Command) menu.getCommands().elementAt(1)));
                    }
                }
                if (!chosen[0]) {
                    click(softKey((Command) menu.getCommands().elementAt(0)));
                }
            }
        });
        return chosen[0];
    }

    /** The soft key that holds this command now, if any. */
    private static SoftButton softKey(Command c) {
        Vector keys = DeviceFactory.getDevice().getSoftButtons();
        for (int i = 0; i < keys.size(); i++) {
            if (((SoftButton) keys.elementAt(i)).getCommand() == c) {
                return (SoftButton) keys.elementAt(i);
            }
        }
        return null;
    }

    /** Presses and releases a key of the phone as the window does for a click or a key. */
    private static void click(Object button) {
        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        keys.buttonPressed((J2SEButton) button, '\0');
        keys.buttonReleased((J2SEButton) button, '\0');
    }

    /** Types digits on the keypad into the focused field of the current form. */
    public static void typeKeys(String digits) throws InterruptedException {
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int i = 0; i < digits.length(); i++) {
            for (int j = 0; j < buttons.size(); j++) {
                if (((J2SEButton) buttons.elementAt(j)).getName().equals(digits.substring(i, i + 1))) {
                    click(buttons.elementAt(j));
                }
            }
        }
        settle();
    }

    /** The host's side of the display, which queues input as the window does. */
    private static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the emulator's event thread has handled what was queued before. */
    private static void settle() throws InterruptedException {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Runs an input on the emulator's event thread, as the host delivers it, and waits for it. */
    static void onEventThread(final Runnable input) throws InterruptedException {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        AppUtil.world.display.callSerially(new Runnable() {
            public void run() {
                try {
                    input.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
    }

    /** Sets the stored number of used free tries. */
    public static void setTryCount(int count) {
        AppUtil.gameState.tryCount = count;
        AppUtil.gameState.setTryCount(count);
    }

    /** Sets the text of the current text box. */
    public static void setText(String text) {
        ((TextBox) current()).setString(text);
    }

    /** Selects an entry of the current list, or of the current form's first choice group. */
    public static void select(int entry) {
        if (current() instanceof List) {
            ((List) current()).setSelectedIndex(entry, true);
            return;
        }
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(entry, true);
                return;
            }
        }
    }

    /** Flips one entry of a choice group on the current form. */
    public static void toggleChoice(int index, int entry) {
        ChoiceGroup c = (ChoiceGroup) ((Form) current()).get(index);
        c.setSelectedIndex(entry, !c.isSelected(entry));
    }

    /** Waits until the current screen's text holds s; fails with that text after ms. */
    public static String waitFor(String s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        String t = "";
        while (System.currentTimeMillis() < end) {
            t = text() + commands();
            if (t.indexOf(s) >= 0) {
                // Worker threads build some screens in steps: the match must still hold a moment later.
                Thread.sleep(200);
                t = text() + commands();
                if (t.indexOf(s) >= 0) {
                    return t;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for \"" + s + "\", screen: " + t);
    }

    /** Waits until the current screen is of this class. */
    public static Displayable waitFor(Class type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (type.isInstance(current())) {
                return current();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for " + type.getName() + ", screen: " + current() + " " + text());
    }

    public static void type(int index, String value) {
        Item item = ((Form) current()).get(index);
        ((TextField) item).setString(value);
    }

    /** Taps the screen through the host, and waits until the tap has been handled. */
    public static void tap(int x, int y) throws InterruptedException {
        host().pointerPressed(x, y);
        host().pointerReleased(x, y);
        settle();
    }

    /** Drags the pointer through the host from one point down or up to another y. */
    public static void drag(int x, int y, int toY) throws InterruptedException {
        host().pointerPressed(x, y);
        host().pointerDragged(x, toY);
        host().pointerReleased(x, toY);
        settle();
    }

    /** Presses a key of this game action through the host, and waits until it has been handled. */
    public static void key(int gameAction) throws InterruptedException {
        int code = Display.getKeyCode(gameAction);
        host().keyPressed(code);
        host().keyReleased(code);
        settle();
    }
}
