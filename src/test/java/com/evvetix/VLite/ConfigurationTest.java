/*
 * Exercises the configuration page over HTTP and checks the results by reading parameter values
 * from the Device objects. It covers the device table and per-model counts, rediscovery, tuning,
 * firmware update, factory default and group creation. It also unit-checks Endpoint firmware
 * comparison, construction from a parameter map and querying. All tests share one server and one
 * set of devices, so tuning or firmware left by one test can be seen by another, and each HTTP
 * test logs in first.
 */
package com.evvetix.VLite;

import static com.evvetix.VLite.TestServer.E1;
import static com.evvetix.VLite.TestServer.E2;
import static com.evvetix.VLite.TestServer.D1;
import static com.evvetix.VLite.TestServer.D2;
import static com.evvetix.VLite.TestServer.F1;
import static com.evvetix.VLite.TestServer.F2;
import static com.evvetix.VLite.TestServer.X;
import static com.evvetix.VLite.TestServer.ip;
import static com.evvetix.VLite.TestServer.mac;
import static com.evvetix.VLite.TestServer.post;
import static com.evvetix.VLite.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Device;

/** Login, logout and the actions of the configuration page against the stand-in devices. */
public class ConfigurationTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /** The table row of the device with this serial number. */
    private static String row(String page, String serial) {
        // The slice runs from the serial-number cell to the row's closing tag. Cells before the
        // serial are not in it, and endsWith sees the row's last cell.
        int at = page.indexOf("<td>" + serial + "</td>");
        assertTrue(serial + " is not listed:\n" + page, at >= 0);
        return page.substring(at, page.indexOf("</tr>", at));
    }

    private static void waitForValue(Device device, String key, String value) throws InterruptedException {
        // Objects.equals lets value be null, which waits until the device no longer has the key;
        // the wait is limited to 15000 ms.
        waitFor(() -> java.util.Objects.equals(value, device.get(key)), 15000);
    }

    @Test
    public void loginDiscoversEveryDeviceWithCountsPerTypeAndModelAndLogoutReturnsToLogin() throws Exception {
        String page = TestServer.login();
        assertTrue(page, page.contains("User: admin"));
        // Nine devices in all; row fails the test if any serial is missing.
        for (String serial : new String[]{"E1", "E2", "D1", "D2", "W1", "W2", "F1", "F2", "X"}) {
            row(page, serial);
        }
        assertTrue(row(page, "E1"), row(page, "E1").contains("<td>127.0.0.11</td><td>00:1A:00:00:00:11</td>"));
        assertTrue(row(page, "W2"), row(page, "W2").endsWith("<td>Wall1</td>\n"));
        // The counts add up per model: E4000 2 plus E4100 1 gives 3 encoders, and D4000 5 plus
        // D4100 1 gives 6 decoders, 9 devices as listed above.
        assertTrue(page, page.contains("<span id=\"numEncoders\">3</span>"));
        assertTrue(page, page.contains("<span id=\"numDecoders\">6</span>"));
        for (String count : new String[]{"D4000: 5", "D4100: 1", "E4000: 2", "E4100: 1"}) {
            assertTrue(page, page.contains("<span class=\"model\">" + count + "</span>"));
        }
        assertTrue(page, page.contains("Device firmware can be updated. Latest firmware versions are encoder: 2.5.1;  decoder: 2.5.0"));

        page = post("/login", "action", "logout");
        assertTrue(page, page.contains("name=\"pass\""));
        // Logout must clear the logged-in user as well as show the login form.
        assertNull(User.getLoggedInUser());
    }

    @Test
    public void getConfigDiscoversAgain() throws Exception {
        TestServer.login();
        // Sent straight to E2 over UDP port 8000, so the server can only learn the new location by
        // asking the device again when /config is loaded.
        byte[] command = "CMD=START&UNIT.ID=12&UNIT.LOCATION=Lab&CMD=END".getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(command, command.length, InetAddress.getByName(ip(E2)), 8000));
        }
        waitForValue(E2, "UNIT.LOCATION", "Lab");
        String page = TestServer.get("/config");
        assertTrue(row(page, "E2"), row(page, "E2").contains("<td>Lab</td>"));
        // X must still be listed after rediscovery, and the encoder count stays 3.
        row(page, "X");
        assertTrue(page, page.contains("<span id=\"numEncoders\">3</span>"));
    }

    @Test
    public void configTunesTheDecoderToTheEncoder() throws Exception {
        TestServer.login();
        // Both devices are sent by MAC address; the reply names the decoder first, then the
        // encoder.
        String page = post("/config", "action", "config", "encoder", mac(E2), "decoder", mac(D1));
        assertTrue(page, page.contains("Tuning endpoint " + mac(D1) + " into endpoint " + mac(E2)));
        waitForValue(D1, "STREAM.HOST", ip(E2));
        // Tuning sets both the stream host and the connect flag on the decoder.
        assertEquals("TRUE", D1.get("STREAM.CONNECT"));
    }

    @Test
    public void updateSendsTheBundledFirmwareByTheMethodTheVersionSelectsWithTheDialogPassword() throws Exception {
        // Sets the password the server uses to admin, through the dialog as a user would.
        TestServer.useDialog("Password", "admin", "OK");
        TestServer.login();
        post("/config", "action", "update", "uid", mac(E1), "count", "1");   // 1.7.2: upload_fw.cgi
        post("/config", "action", "update", "uid", mac(D1), "count", "1");   // 2.0.4: handler.cgi
        post("/config", "action", "update", "uid", mac(X), "count", "1");    // its password is secret
        waitForValue(E1, "UNIT.FIRMWARE", "2.5.1");
        waitForValue(D1, "UNIT.FIRMWARE", "2.5.0");
        // A change that must not happen can't be waited for, so a fixed pause gives X's update
        // time to occur before checking that it did not.
        Thread.sleep(1000);
        assertEquals("2.0.4", X.get("UNIT.FIRMWARE"));

        String page = TestServer.get("/config");
        assertTrue(row(page, "E1"), row(page, "E1").contains("<td>2.5.1</td>"));
        assertTrue(row(page, "D1"), row(page, "D1").contains("<td>2.5.0</td>"));

        // The finally puts the admin password back so later tests are not left with secret.
        try {
            TestServer.useDialog("Password", "secret", "OK");
            post("/config", "action", "update", "uid", mac(X), "count", "1");
            waitForValue(X, "UNIT.FIRMWARE", "2.5.1");
        } finally {
            TestServer.useDialog("Password", "admin", "OK");
        }
    }

    @Test
    public void updateManyUpdatesEachCheckedDevice() throws Exception {
        TestServer.login();
        // count gives the number of numbered checkbox slots; uid_2 is absent, as an unchecked box
        // would be, so only uid_1 and uid_3 are updated.
        post("/config", "action", "update_many", "count", "3", "uid_1", mac(E2), "uid_3", mac(D2));
        waitForValue(E2, "UNIT.FIRMWARE", "2.5.1");
        waitForValue(D2, "UNIT.FIRMWARE", "2.5.0");
        // F1 was not named, so its firmware must stay as it was.
        assertEquals("2.4.0", F1.get("UNIT.FIRMWARE"));
    }

    @Test
    public void defaultRestoresTheStartingParametersInTheFormTheFirmwareSelects() throws Exception {
        TestServer.login();
        // Each decoder is tuned first so that the default has a stream host to remove; waiting for
        // null means the key is gone.
        for (Device device : new Device[]{F1, F2}) {   // 2.4.0: UNIT.FACTORY_DEFAULT, 2.0.4: FACTORY.DEFAULT
            post("/config", "action", "config", "encoder", mac(E1), "decoder", mac(device));
            waitForValue(device, "STREAM.HOST", ip(E1));
            post("/config", "action", "default", "uid", mac(device), "count", "1");
            waitForValue(device, "STREAM.HOST", null);
        }
    }

    @Test
    public void addGroupShowsTheGroupAndAnEmptyNameBringsThePageBack() throws Exception {
        TestServer.login();
        String page = post("/config", "action", "addGroup", "newGroupName", "Lobby");
        assertTrue(page, page.contains("<li class=\"group\">Lobby</li>"));
        // An empty name must not produce an error page and must leave the existing group listed.
        page = post("/config", "action", "addGroup", "newGroupName", "");
        assertFalse(page, page.startsWith("HTTP 500"));
        assertTrue(page, page.contains("<li class=\"group\">Lobby</li>"));
    }

    @Test
    public void firmwareComparisonOrdersMajorMinorPatchAndIgnoresTheSuffix() {
        Endpoint endpoint = endpoint("UNIT.FIRMWARE", "1.8.53");
        // Results are -1, 0 or 1 from the endpoint's side: 1.8.53 against 1.8.52 is newer, hence
        // 1.
        assertEquals(0, endpoint.compareFwVersion("1.8.53"));
        assertEquals(1, endpoint.compareFwVersion("1.8.52"));
        assertEquals(1, endpoint.compareFwVersion("0.9.99"));
        assertEquals(-1, endpoint.compareFwVersion("1.9.0"));
        assertEquals(-1, endpoint.compareFwVersion("2.0.0"));
        // Only major, minor and patch are compared, so text after the patch number is ignored.
        assertEquals(0, endpoint.compareFwVersion("1.8.53-9-g897484b-dirty"));
        // A two-part version compares as -1 here, and so does an endpoint whose firmware is NA.
        assertEquals(-1, endpoint.compareFwVersion("1.8"));
        assertEquals(-1, endpoint("UNIT.FIRMWARE", "NA").compareFwVersion("1.8.53"));
    }

    @Test
    public void anEndpointIsMadeOnlyFromParametersWithSerialModelAndAddress() {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("UNIT.SERIAL", "S1");
        parameters.put("IP.ADDRESS", "127.0.0.99");
        // Without UNIT.MODEL no endpoint is created and null is returned.
        assertNull(Endpoint.createFromParameterMap(parameters));
        Endpoint endpoint = endpoint("UPTIME", "125");
        // A D4100 with an UPTIME of 125 reports 2, counts as a decoder only and is not in a video
        // wall.
        assertEquals("2", endpoint.getUptime());
        assertTrue(endpoint.isDecoder());
        assertFalse(endpoint.isEncoder());
        assertFalse(endpoint.isPartOfVideoWall());
    }

    @Test
    public void aDeviceIsAskedForItsParametersAndOneThatDoesNotAnswerHasNone() {
        Endpoint device = new Endpoint(ip(E2), "Asked");
        Endpoint silent = new Endpoint("127.0.0.99", "Silent");
        Endpoint unresolvable = new Endpoint("[", "Unresolvable");
        // Removed from Group.getGroupList() so these three stay out of the shared list that other
        // tests read.
        Group.getGroupList().removeAll(List.of(device, silent, unresolvable));
        Map<String, String> parameters = device.getParameterMap();
        assertEquals(mac(E2), parameters.get("MAC.ADDRESS"));
        // The map holds E2's own MAC address, and CMD comes out as END.
        assertEquals("END", parameters.get("CMD"));
        // A host that does not answer yields null rather than an exception.
        assertNull(silent.sendAPICommand("CMD=START&UNIT.ID=ALL&QUERY.ALL=SHORT&CMD=END"));
        // An address that cannot be resolved gives an empty map, and the endpoint is then not part
        // of a video wall.
        assertTrue(unresolvable.getParameterMap().isEmpty());
        assertFalse(unresolvable.isPartOfVideoWall());
    }

    /**
     * Builds an endpoint from the three keys it needs plus one extra key, then takes it out of the
     * group list so the shared list is unchanged.
     */
    private static Endpoint endpoint(String key, String value) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("UNIT.SERIAL", "S1");
        parameters.put("UNIT.MODEL", "D4100");
        parameters.put("IP.ADDRESS", "127.0.0.99");
        parameters.put(key, value);
        Endpoint endpoint = Endpoint.createFromParameterMap(parameters);
        Group.getGroupList().remove(endpoint);
        return endpoint;
    }
}
