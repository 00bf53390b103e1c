/*
 * Checks the server window and its login page through the MainJFrame that TestServer.start
 * returns. It covers the splash text, the Network Interface and Edit menus, the Port and Password
 * dialogs and File > Exit, then login over HTTP, session renewal and the sealed users file. Swing
 * state is read on the event thread with invokeAndWait. Tests that change the port file, the
 * password or the selected interface restore them in finally blocks, because later tests read
 * them.
 */
package com.evvetix.VLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;

import javax.crypto.SealedObject;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server window and the login page. */
public class MainWindowTest {

    private static MainJFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        frame = TestServer.start();
    }

    private static String splashText() throws Exception {
        // A one-element array lets the lambda hand the text back; invokeAndWait reads the document
        // on the event thread and returns only after it has run.
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                text[0] = MainJFrame.jEditorPane.getDocument().getText(0, MainJFrame.jEditorPane.getDocument().getLength());
            } catch (javax.swing.text.BadLocationException ex) {
                // Wrapped unchecked because a Runnable can't throw a checked exception.
                throw new IllegalStateException(ex);
            }
        });
        return text[0];
    }

    @Test
    public void windowShowsTheSplashPageAndTheServerListensOnThePortFromPresets() throws Exception {
        assertEquals("Vision Lite Server", frame.getTitle());
        assertNotNull(frame.getIconImage());
        String splash = splashText();
        assertTrue(splash, splash.contains("Vision Lite PacketAV"));
        // The test expects the loopback address to be the selected one at this point.
        assertTrue(splash, splash.contains("http://127.0.0.1:" + TestServer.PORT));
        assertTrue(splash, splash.matches("(?s).*Vision Lite Version: 2\\.5\\.1-\\d+.*Build Date: \\d{4}-\\d{2}-\\d{2}.*"));
        assertTrue(splash, splash.contains("Encoder Firmware Version: 2.5.1"));
        assertTrue(splash, splash.contains("Decoder Firmware Version: 2.5.0"));
        // Opening and closing a socket proves that something listens on the port.
        new Socket("127.0.0.1", TestServer.PORT).close();
    }

    @Test
    public void networkInterfaceMenuSelectsTheLastEntryAndChoosingOneReplacesTheSplashAddress() throws Exception {
        List<JMenuItem> items = TestServer.menuItems("Network Interface");
        // Calling discovery here also moves the selection to the last entry, which the finally
        // block below resets.
        assertEquals(NetworkService.discoverNetworkInterfaces().size(), items.size());
        assertTrue(items.stream().anyMatch(i -> i.getText().endsWith(" - 127.0.0.1")));
        // Any entry other than the loopback address; null when loopback is the only one, and the
        // click is then skipped.
        JMenuItem other = items.stream().filter(i -> !i.getText().endsWith(" - 127.0.0.1")).findFirst().orElse(null);
        try {
            if (other != null) {
                SwingUtilities.invokeAndWait(other::doClick);
                String address = NetworkService.getSelectedHostAddress();
                assertTrue(other.getText().endsWith(" - " + address));
                assertTrue(splashText().contains("http://" + address + ":" + TestServer.PORT));
            }
        } finally {
            // Restores the loopback selection whatever happened, since the checks below and other
            // tests expect 127.0.0.1.
            TestServer.selectInterface("127.0.0.1");
        }
        // The radio item must follow a selection made outside the menu.
        assertTrue(((JRadioButtonMenuItem) items.stream().filter(i -> i.getText().endsWith(" - 127.0.0.1")).findFirst().get()).isSelected());
        assertEquals("127.0.0.1", NetworkService.getSelectedNetworkInterface().getInetAddress().getHostAddress());
        assertTrue(NetworkService.getSelectedNetworkInterface().getNetworkInterface().isLoopback());
        assertTrue(splashText().contains("http://127.0.0.1:" + TestServer.PORT));
    }

    @Test
    public void editCopyPutsTheSelectedSplashTextOnTheClipboard() throws Exception {
        String selected = MainJFrame.jEditorPane.getSelectedText();
        // getSelectedText gives null when nothing is selected, so this relies on some splash text
        // being selected already.
        assertFalse(selected.isEmpty());
        SwingUtilities.invokeAndWait(TestServer.menuItems("Edit").get(0)::doClick);
        assertEquals(selected, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test
    public void portAndPasswordDialogsSaveTheirValueAndExitEndsTheProgram() throws Exception {
        File portFile = new File("Presets/port.txt");
        File passwordFile = new File("Presets/password.txt");
        try {
            // Cancel must leave the file untouched: TestServer's contents, which are the port
            // followed by a newline.
            TestServer.useDialog("Port", "18181", "Cancel");
            assertEquals(TestServer.PORT + "\n", FileUtils.readFileToString(portFile, StandardCharsets.UTF_8));
            TestServer.useDialog("Port", "18181", "OK");
            // OK writes the value exactly, with no newline, and getPort reads it back at once.
            assertEquals("18181", FileUtils.readFileToString(portFile, StandardCharsets.UTF_8));
            assertEquals("18181", MainJFrame.getPort());

            TestServer.useDialog("Password", "s3cret", "OK");
            assertEquals("s3cret", FileUtils.readFileToString(passwordFile, StandardCharsets.UTF_8));
            assertEquals("s3cret", MainJFrame.PASSWORD);
        } finally {
            // Puts the original port back so the file and later tests agree.
            FileUtils.writeStringToFile(portFile, Integer.toString(TestServer.PORT), StandardCharsets.UTF_8);
            TestServer.useDialog("Password", "admin", "OK");
        }

        // File > Exit: the exit is caught here so that the test run goes on
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission, so only the exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns the exit into an exception carrying its status, which the catch below
                // checks is 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Assumes the first File item is Exit; it is clicked here off the event thread.
            TestServer.menuItems("File").get(0).doClick();
            fail("Exit did not end the program");
        } catch (SecurityException ex) {
            assertEquals("exit 0", ex.getMessage());
        } finally {
            // Removes the manager so later code can exit and run normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void rootShowsTheLoginPageAndAWrongPasswordBringsItBack() throws Exception {
        String page = TestServer.get("/");
        assertTrue(page, page.contains("name=\"pass\""));
        // The login page shows the version and the selected interface's address.
        assertTrue(page, page.contains("Version 2.5.1 on 127.0.0.1"));
        // another browser's user stays logged in
        TestServer.login();
        page = TestServer.post("/login", "action", "login", "user", "admin", "pass", "wrong");
        assertTrue(page, page.contains("name=\"pass\""));
        assertFalse(page, page.contains("Configuration"));
        // The stored password must not contain the plain text admin.
        assertFalse(User.getUserByName("admin").getPassword().contains("admin"));
    }

    @Test
    public void loginGivesTheBrowsersSessionANewId() throws Exception {
        URL login = new URL("http://127.0.0.1:" + TestServer.PORT + "/login");
        // The session id is the name=value part of the cookie, before the first semicolon.
        String session = login.openConnection().getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection post = (HttpURLConnection) login.openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", session);
        post.getOutputStream().write("action=login&user=admin&pass=admin".getBytes(StandardCharsets.UTF_8));
        // String.valueOf turns a missing header into the text null, so the check fails instead of
        // throwing.
        String renewed = String.valueOf(post.getHeaderField("Set-Cookie"));
        // Checking for the old id followed by a semicolon catches an unchanged id, even when a new
        // id begins with the same characters.
        assertTrue(session + " " + renewed, renewed.startsWith("JSESSIONID=") && !renewed.startsWith(session + ";"));
    }

    @Test
    public void theUsersAreWrittenSealed() throws Exception {
        File file = new File("users.bin");
        assertTrue(User.write(file.getPath()));
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // The first object in the file must be a SealedObject, not the user data itself.
            assertTrue(in.readObject() instanceof SealedObject);
        } finally {
            // Deleted in finally so a failed check leaves no file behind.
            file.delete();
        }
    }
}
