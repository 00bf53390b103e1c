/*
 * Drives the routing page over HTTP and checks what the Device objects report. It covers the
 * encoders and displays listed, routing to one decoder or a whole video wall, and creating,
 * saving, loading and deleting presets with their files under Presets. It also covers refusing an
 * index that would leave that directory, lookup of displays by unique name, and thumbnail polling
 * tied to login. A route is confirmed by waiting until each decoder's STREAM.HOST equals the
 * encoder's address.
 */
package com.evvetix.VLite;

import static com.evvetix.VLite.TestServer.D1;
import static com.evvetix.VLite.TestServer.D2;
import static com.evvetix.VLite.TestServer.E1;
import static com.evvetix.VLite.TestServer.E2;
import static com.evvetix.VLite.TestServer.W1;
import static com.evvetix.VLite.TestServer.W2;
import static com.evvetix.VLite.TestServer.ip;
import static com.evvetix.VLite.TestServer.mac;
import static com.evvetix.VLite.TestServer.post;
import static com.evvetix.VLite.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.Device;

/** The routing page, presets and live thumbnails against the stand-in devices. */
public class RoutingTest {

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    /**
     * display is a unique name, either a decoder serial or a video wall name, and tuned lists the
     * devices that must end up on encoder.
     */
    private static void route(Device encoder, String display, Device... tuned) throws Exception {
        String page = post("/routing", "action", "route", "encoder", mac(encoder), "decoder", display);
        // The reply names the display as given, not by MAC address.
        assertTrue(page, page.contains("Tuning endpoint " + display + " into endpoint " + mac(encoder)));
        for (Device decoder : tuned) {
            waitFor(() -> ip(encoder).equals(decoder.get("STREAM.HOST")), 15000);
        }
    }

    @Test
    public void routingPageListsTheEncodersEveryDisplayAndThePresets() throws Exception {
        TestServer.login();
        // A preset is created so the page has one to list, and it is deleted at the end of the
        // test.
        post("/routing", "action", "newPreset", "presetindex", "3", "presetname", "Listed");
        String page = TestServer.get("/routing");
        assertTrue(page, page.contains("name=\"encoder\" value=\"" + mac(E1) + "\""));
        assertTrue(page, page.contains("name=\"encoder\" value=\"" + mac(E2) + "\""));
        // A decoder's MAC address must not be offered as an encoder.
        assertFalse(page, page.contains("name=\"encoder\" value=\"" + mac(D1) + "\""));
        for (String display : new String[]{"D1", "D2", "W1", "W2", "F1", "F2", "Wall1"}) {
            assertTrue(page, page.contains("name=\"decoder\" value=\"" + display + "\""));
        }
        // Encoders are not listed as displays.
        assertFalse(page, page.contains("name=\"decoder\" value=\"E1\""));
        assertTrue(page, page.contains("Video Wall: Wall1"));
        assertTrue(page, page.contains("<li class=\"preset\">3: Listed</li>"));
        post("/routing", "action", "deletePreset", "presetindex", "3");
    }

    @Test
    public void routeTunesADecoderOrEachDecoderOfAVideoWallAndNoDisplayChangesNothing() throws Exception {
        TestServer.login();
        route(E1, "D2", D2);
        // A single-decoder route leaves video wall mode off, while routing to Wall1 turns it on
        // for both of its decoders.
        assertEquals("FALSE", D2.get("VW.ACTIVE"));
        route(E2, "Wall1", W1, W2);
        assertEquals("TRUE", W1.get("VW.ACTIVE"));
        assertEquals("TRUE", W2.get("VW.ACTIVE"));

        // With no decoder the server reports null and must not retune anything, so after a second
        // D2 still shows E1.
        String page = post("/routing", "action", "route", "encoder", mac(E2));
        assertTrue(page, page.contains("Could not tune endpoint null into endpoint " + mac(E2)));
        Thread.sleep(1000);
        assertEquals(ip(E1), D2.get("STREAM.HOST"));
    }

    @Test
    public void presetsSaveLoadAndDeleteTheRoutingAndOutliveARestart() throws Exception {
        TestServer.login();
        route(E1, "D2", D2);
        // newPreset records the current routing, D2 on E1, in Presets/VLitePreset_7.
        post("/routing", "action", "newPreset", "presetindex", "7", "presetname", "Morning");
        assertTrue(TestServer.get("/routing").contains("<li class=\"preset\">7: Morning</li>"));
        File presetFile = new File("Presets/VLitePreset_7");
        assertTrue(presetFile.isFile());

        route(E2, "D2", D2);
        // Loading 7 after moving D2 to E2 brings it back to E1.
        post("/routing", "action", "loadPreset", "presetindex", "7");
        waitFor(() -> ip(E1).equals(D2.get("STREAM.HOST")), 15000);

        route(E2, "D2", D2);
        // savePreset overwrites preset 7 with D2 on E2, which the later load must restore.
        post("/routing", "action", "savePreset", "presetindex", "7");
        route(E1, "D2", D2);
        post("/routing", "action", "loadPreset", "presetindex", "7");
        waitFor(() -> ip(E2).equals(D2.get("STREAM.HOST")), 15000);

        // A restart reads the presets back from Presets/VLitePresets
        PresetList.getInstance().clear();
        // Reads the presets list file into the emptied list, as a restart would.
        PresetList.loadAllPresets(PresetService.getPresetsFileName());
        assertEquals("Morning", Preset.getPresetByIndex("7").getName());

        post("/routing", "action", "deletePreset", "presetindex", "7");
        assertFalse(TestServer.get("/routing").contains("7: Morning"));
        assertFalse(presetFile.exists());
        // After deletion the list file is rewritten without preset 7, so reading it again finds
        // none.
        PresetList.loadAllPresets(PresetService.getPresetsFileName());
        assertNull(Preset.getPresetByIndex("7"));
    }

    @Test
    public void aPresetIndexThatLeavesPresetsIsRefused() throws Exception {
        try {
            // The index becomes part of the file name, so one that climbs out of Presets must
            // throw IOException, and no file named outside may appear.
            new PresetService().savePreset(PresetService.getPresetFilePrefix(), "../../../outside");
            fail("the index was taken");
        } catch (IOException expected) {
            assertFalse(new File("outside").exists());
        }
        new PresetService().savePreset(PresetService.getPresetFilePrefix(), "x");
        // delete returns true only if the file existed, which proves that a plain index is saved
        // under Presets.
        assertTrue(new File("Presets/VLitePreset_x").delete());
    }

    @Test
    public void displaysAreFoundByTheirUniqueName() throws Exception {
        TestServer.login();
        EndpointService endpointService = new EndpointService();
        // Wall1 holds two endpoints, W1 and W2.
        assertEquals(2, ((VideoWall) endpointService.getDisplayByUniqueName("Wall1")).getEndpointList().size());
        assertEquals(mac(D1), ((Endpoint) endpointService.getDisplayByUniqueName("D1")).getMacAddress());
        Group empty = VideoWall.createOrGetGroup("Empty");
        Group.getGroupList().remove(empty);
        // A wall with no endpoints has no IP address and gives null.
        assertNull(((VideoWall) empty).getIpAddress());
        try {
            // An unknown name must throw, and any exception type passes.
            endpointService.getDisplayByUniqueName("nothing");
            fail("an unknown display was found");
        } catch (Exception expected) {
        }
    }

    @Test
    public void thumbnailsArePolledWhileAUserIsLoggedIn() throws Exception {
        TestServer.login();
        // Taken after login, so the wait below needs at least one new request to D1.
        int before = D1.thumbRequests();
        // E2 and W2 only need to have been polled at some point.
        waitFor(() -> D1.thumbRequests() > before && E2.thumbRequests() > 0 && W2.thumbRequests() > 0, 15000);
        post("/login", "action", "logout");
        // The first pause lets any poll already under way finish, and after the second no new
        // request to D1 may have arrived.
        Thread.sleep(7000);
        int afterLogout = D1.thumbRequests();
        Thread.sleep(7000);
        assertEquals(afterLogout, D1.thumbRequests());
    }
}
