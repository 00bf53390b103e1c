/*
 * Starts the application and the devices once, keeps its main frame, and gives tests helpers that
 * drive its Swing menus and dialogs and call its web server over HTTP on 127.0.0.1. start has to
 * run before menuItems, selectInterface or useDialog, because those read the static frame that
 * start sets. Swing components are touched only through SwingUtilities.invokeAndWait or
 * invokeLater. Meanwhile waitFor polls from the test thread every 100 ms until its condition
 * holds, or throws AssertionError when the time runs out. The HTTP helpers do not throw on an
 * error status; they fold it into the returned text.
 */
package com.evvetix.VLite;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import stubs.Device;

/**
 * Starts the program once per test run as a user does (MainJFrame.main, in the working folder
 * target/it-work, port 18080 from Presets/port.txt), selects the loopback interface in its
 * Network Interface menu, and starts the stand-in devices on 127.0.0.x.
 */
final class TestServer {

    static final int PORT = 18080;

    static Device E1, E2, D1, D2, W1, W2, F1, F2, X;

    private static MainJFrame frame;

    private TestServer() {}

    /**
     * The synchronized method and the null check start the devices and the application once per
     * JVM. Later calls get the cached frame and start nothing again.
     */
    static synchronized MainJFrame start() throws Exception {
        if (frame != null) {
            return frame;
        }
        // ending in a newline, as a text editor leaves it
        FileUtils.writeStringToFile(new File("Presets/port.txt"), PORT + "\n", StandardCharsets.UTF_8);
        // The file is removed before launch, so each run starts without it, whatever an earlier
        // run left behind.
        FileUtils.deleteQuietly(new File("Presets/password.txt"));
        List<Device> devices = Device.start("admin",
                device(11, "E1", "E4000", "1.7.2", "STREAM.ADDRESS=239.0.0.11&UNIT.LOCATION=Rack&UPTIME=125"),
                device(12, "E2", "E4100", "2.4.0", "STREAM.ADDRESS=239.0.0.12"),
                device(21, "D1", "D4000", "2.0.4", ""),
                device(22, "D2", "D4100", "2.4.0", ""),
                device(23, "W1", "D4000", "2.4.0", "VW.NAME=Wall1&VW.ENABLED=TRUE&VW.ROW=1&VW.COLUMN=1"),
                device(24, "W2", "D4000", "2.4.0", "VW.NAME=Wall1&VW.ENABLED=TRUE&VW.ROW=1&VW.COLUMN=2"),
                device(41, "F1", "D4000", "2.4.0", ""),
                device(42, "F2", "D4000", "2.0.4", ""));
        // These indexes follow the argument order given to Device.start, which adds devices to its
        // list in loop order.
        E1 = devices.get(0); E2 = devices.get(1); D1 = devices.get(2); D2 = devices.get(3);
        W1 = devices.get(4); W2 = devices.get(5); F1 = devices.get(6); F2 = devices.get(7);
        // This one is started with password "secret", so its HTTP Basic check rejects admin:admin,
        // unlike the eight above.
        X = Device.start("secret", device(31, "X", "E4000", "2.0.4", "")).get(0);

        MainJFrame.main(new String[0]);
        // main may return before the window is shown, so the code polls for up to 20 s before it
        // looks the frame up.
        waitFor(() -> findWindow(w -> w instanceof MainJFrame && w.isShowing()) != null, 20000);
        frame = (MainJFrame) findWindow(w -> w instanceof MainJFrame);
        // This has to come after frame is set, because menuItems reads it.
        selectInterface("127.0.0.1");
        // The server counts as ready once /login returns a page with a pass field. An IOException,
        // such as a refused connection, counts as not ready, for up to 30 s.
        waitFor(() -> {
            try {
                return get("/login").contains("name=\"pass\"");
            } catch (IOException ex) {
                return false;
            }
        }, 30000);
        return frame;
    }

    private static String device(int host, String serial, String model, String firmware, String more) {
        return "IP.ADDRESS=127.0.0." + host + "&UNIT.SERIAL=" + serial + "&UNIT.MODEL=" + model
                + "&MAC.ADDRESS=00:1A:00:00:00:" + host + "&UNIT.ID=" + host + "&UNIT.FIRMWARE=" + firmware
                + (more.isEmpty() ? "" : "&" + more);
    }

    static String ip(Device device) {
        return device.get("IP.ADDRESS");
    }

    static String mac(Device device) {
        return device.get("MAC.ADDRESS");
    }

    /** Chooses the Network Interface menu entry of this address. */
    static void selectInterface(String address) throws Exception {
        // orElseThrow throws NoSuchElementException when no entry text ends in " - " plus the
        // address. invokeAndWait returns only after doClick's listeners have run on the event
        // thread.
        JMenuItem item = menuItems("Network Interface").stream()
                .filter(i -> i.getText().endsWith(" - " + address)).findFirst().orElseThrow();
        SwingUtilities.invokeAndWait(item::doClick);
    }

    /**
     * Items of every menu whose text matches exactly are collected; the result is empty when none
     * match. The list is filled on the event thread and read only after invokeAndWait has waited
     * for that work.
     */
    static List<JMenuItem> menuItems(String menuName) throws Exception {
        List<JMenuItem> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
                JMenu menu = frame.getJMenuBar().getMenu(m);
                if (menu.getText().equals(menuName)) {
                    for (int i = 0; i < menu.getItemCount(); i++) {
                        items.add(menu.getItem(i));
                    }
                }
            }
        });
        return items;
    }

    /** Opens a dialog from the menu, types the value and presses the button. */
    static void useDialog(String menuName, String value, String button) throws Exception {
        // get(0) throws when the menu has no items.
        JMenuItem item = menuItems(menuName).get(0);
        // invokeLater keeps the test thread free if the click's listener blocks, as showing a
        // modal dialog would. The dialog is then found by polling.
        SwingUtilities.invokeLater(item::doClick);
        waitFor(() -> findWindow(w -> w instanceof JDialog && w.isShowing()) != null, 10000);
        Window dialog = findWindow(w -> w instanceof JDialog && w.isShowing());
        // The first JTextField found depth-first gets the value, and the button is matched by its
        // exact text. If either is missing, find returns null and the cast call throws
        // NullPointerException.
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) find(dialog, c -> c instanceof JTextField)).setText(value);
            ((AbstractButton) find(dialog, c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))).doClick();
        });
        // The helper returns only after the dialog has closed, so later steps see the effect of
        // the button.
        waitFor(() -> !dialog.isShowing(), 10000);
    }

    /**
     * The search is depth-first: each component is tested before its children, and the first match
     * wins. It returns null when nothing matches.
     */
    static Component find(Container container, Predicate<Component> predicate) {
        for (Component component : container.getComponents()) {
            if (predicate.test(component)) {
                return component;
            }
            if (component instanceof Container) {
                Component found = find((Container) component, predicate);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only top-level frames and the windows they directly own are searched. Frame.getFrames also
     * returns frames that are not visible, so callers test isShowing where it matters.
     */
    static Window findWindow(Predicate<Window> predicate) {
        for (Frame f : Frame.getFrames()) {
            if (predicate.test(f)) {
                return f;
            }
            for (Window owned : f.getOwnedWindows()) {
                if (predicate.test(owned)) {
                    return owned;
                }
            }
        }
        return null;
    }

    /**
     * The condition is checked first, so an already true condition returns at once. A timeout is
     * noticed only after a failed check, so the wait can overrun by one 100 ms sleep.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(100);
        }
    }

    /**
     * This goes through read, so an error status comes back as text rather than an exception.
     */
    static String get(String path) throws IOException {
        return read((HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection());
    }

    /** Posts a form; name and value alternate. */
    static String post(String path, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        // Names and values alternate, so an odd-length form makes form[i + 1] throw. Only values
        // are URL-encoded. For example, ("user", "a b") gives "user=a+b".
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // getErrorStream can be null, which gives an empty body. For status 400 and above, "HTTP "
        // plus the status and a newline are put before the text, for example "HTTP 404\n...", so
        // tests can assert on the status.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return status < 400 ? text : "HTTP " + status + "\n" + text;
        }
    }

    /**
     * Posts the login form with the admin user and password and returns the response text.
     */
    static String login() throws IOException {
        return post("/login", "action", "login", "user", "admin", "pass", "admin");
    }
}
