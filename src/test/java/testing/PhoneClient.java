/*
 * Loads a separate copy of the emulator and the program for each client through its own
 * URLClassLoader, so each copy has its own statics, world and store. Every action is a reflective
 * call to a static method of that copy's Phone class, made with the thread's context class loader
 * switched to the copy. get follows a dotted path of fields, no-argument methods and array indices
 * into the copy's objects. Each client's home is target/phones/ plus its name, which keeps the
 * stores of different clients in separate directories.
 */
package testing;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Test helper: one more phone in this JVM. The emulator and the program load in a class loader of
 * their own, so each client has its own GLWorld, store and statics; calls go to its Phone helper.
 */
public class PhoneClient {

    private final ClassLoader loader;
    private final Class phone;

    public PhoneClient(String name) throws Exception {
        List urls = new ArrayList();
        StringTokenizer t = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
        while (t.hasMoreTokens()) {
            String entry = t.nextToken();
            // Only classpath entries for microemu, asm or a classes directory are taken, so the
            // copy is built from the emulator and compiled classes.
            if (entry.indexOf("microemu") >= 0 || entry.indexOf("asm") >= 0
                    || entry.endsWith("classes") || entry.endsWith("classes" + File.separator)) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // The parent is the system loader's parent, so classes on the test classpath are not found
        // through delegation and every program class comes from this loader's own copy.
        loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent());
        phone = loader.loadClass("javax.microedition.lcdui.Phone");
        // home is a public static field of this client's Phone, and it is set before any call
        // starts the phone.
        phone.getField("home").set(null, new File("target/phones/" + name));
    }

    /** Calls a static method of the client's Phone helper. */
    public Object call(String method, Object[] args) throws Exception {
        Method[] methods = phone.getMethods();
        Thread current = Thread.currentThread();
        ClassLoader old = current.getContextClassLoader();
        // Client code that resolves classes through the context loader then finds its own copy.
        // The old loader is restored in finally even when the call throws.
        current.setContextClassLoader(loader);
        try {
            for (int i = 0; i < methods.length; i++) {
                // Overloads are told apart by argument types through accepts, and the first match
                // in getMethods order is used. For example, waitFor with a String and waitFor with
                // a Class are separated by their first argument.
                if (methods[i].getName().equals(method) && accepts(methods[i].getParameterTypes(), args)) {
                    try {
                        return methods[i].invoke(null, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The cause is unwrapped, so the test sees the client's own error or
                        // exception instead of InvocationTargetException.
                        Throwable cause = e.getCause();
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw (Exception) cause;
                    }
                }
            }
        } finally {
            current.setContextClassLoader(old);
        }
        throw new NoSuchMethodException(method);
    }

    private static boolean accepts(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            // Arguments arrive boxed, so int and long parameters are compared against Integer and
            // Long. A null argument passes for any parameter type.
            Class t = types[i] == int.class ? Integer.class : types[i] == long.class ? Long.class : types[i];
            if (args[i] != null && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    public void start() throws Exception {
        call("start", new Object[0]);
    }

    public void clearStore() throws Exception {
        call("clearStore", new Object[0]);
    }

    public void stop() throws Exception {
        call("stop", new Object[0]);
    }

    public void press(String label) throws Exception {
        call("press", new Object[] {label});
    }

    public String waitFor(String text) throws Exception {
        return (String) call("waitFor", new Object[] {text, new Long(15000)});
    }

    public String text() throws Exception {
        return (String) call("text", new Object[0]);
    }

    public String commands() throws Exception {
        return (String) call("commands", new Object[0]);
    }

    public void type(int index, String value) throws Exception {
        call("type", new Object[] {new Integer(index), value});
    }

    public void tap(int x, int y) throws Exception {
        call("tap", new Object[] {new Integer(x), new Integer(y)});
    }

    /** Waits until the current screen is of the client's class with this name. */
    public void waitForScreen(String className) throws Exception {
        // The class is loaded through the client's loader, so it is the same Class object as the
        // client's screens rather than the test's copy.
        call("waitFor", new Object[] {loader.loadClass(className), new Long(15000)});
    }

    /**
     * Reads a value of the client's program: a static field, then fields or no-argument methods,
     * with [i] for an array element, e.g. "app.ui.AppUtil.gameState.tryCount" or
     * "app.ui.AppUtil.world.roomController.tables[1].seats[0]".
     */
    public Object get(String path) throws Exception {
        Class type = null;
        int at = 0;
        // The longest prefix that names a class is the class.
        for (int i = path.indexOf('.'); i > 0; i = path.indexOf('.', i + 1)) {
            try {
                type = loader.loadClass(path.substring(0, i));
                at = i + 1;
            } catch (ClassNotFoundException e) {
                if (type != null) {
                    break;
                }
            }
        }
        Object value = null;
        boolean first = true;
        StringTokenizer names = new StringTokenizer(path.substring(at), ".");
        while (names.hasMoreTokens()) {
            String name = names.nextToken();
            String indices = "";
            if (name.endsWith("]")) {
                indices = name.substring(name.indexOf('['));
                name = name.substring(0, name.indexOf('['));
            }
            // A null partway along the path returns null instead of throwing, so waitUntil can
            // wait for an empty seat.
            if (!first && value == null) {
                return null;
            }
            // The first name is static on the loaded class, and each later name is looked up on
            // the runtime class of the value so far.
            Class c = first ? type : value.getClass();
            if (name.endsWith("()")) {
                Method m = findMethod(c, name.substring(0, name.length() - 2));
                m.setAccessible(true);
                value = m.invoke(first ? null : value, new Object[0]);
            } else {
                Field f = findField(c, name);
                f.setAccessible(true);
                value = f.get(first ? null : value);
            }
            // Splitting on brackets turns "[1]" into "1", and several indices such as [1][0] are
            // applied in order, stopping at a null.
            StringTokenizer index = new StringTokenizer(indices, "[]");
            while (index.hasMoreTokens() && value != null) {
                value = java.lang.reflect.Array.get(value, Integer.parseInt(index.nextToken()));
            }
            first = false;
        }
        return value;
    }

    private static Field findField(Class c, String name) throws NoSuchFieldException {
        // getDeclaredField is tried on each class up the chain, so private and inherited fields
        // are both found.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    private static Method findMethod(Class c, String name) throws NoSuchMethodException {
        // The first method with this name and no parameters wins, searching from the subclass
        // upward.
        for (Class k = c; k != null; k = k.getSuperclass()) {
            Method[] ms = k.getDeclaredMethods();
            for (int i = 0; i < ms.length; i++) {
                if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == 0) {
                    return ms[i];
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
