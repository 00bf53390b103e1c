/*
 * Represents one networked device built from the key/value parameter map the device reports, and
 * talks to it over UDP with ampersand-separated KEY=VALUE strings bracketed by CMD=START and
 * CMD=END. The static factory checks for the required keys before the private constructor copies
 * fields out of the map. tuneIntoEndpoint and getParameterMap both go through sendAPICommand,
 * which sends one datagram and waits for one reply, and parameterMapFromData turns such a reply
 * back into a map. Endpoints made from just an IP address and group name hold no map, so getters
 * that read the map fall back to defaults.
 */
package com.evvetix.VLite;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class Endpoint extends Group implements Serializable {

    /**
     * Held by reference as passed in, so setID writes into the caller's map; null for endpoints
     * made by the IP-address constructor.
     */
    private Map<String, String> parameterMap;
    private boolean deviceParametersNeedUpdate, parameterMapNeedsUpdateFromDevice;

    private String id, model, ipAddress;
    // stored zero-based, exposed one-based through the getters/setters
    private int vwRow, vwColumn;
    private String vwName;
    private Boolean vwIsEnabled, vwIsActive;
    private String macAddress;
    private String location;

    private String fwVersion, streamAddress;
    private String streamHost; // IP address of the endpoint the stream is tuned to

    private String uptime;  // Seconds
    private boolean valid;

    /**
     * Returns null unless UNIT.SERIAL, UNIT.MODEL and IP.ADDRESS are all present, so callers must
     * null-check; every other key is optional and gets a default in the constructor.
     */
    public static Endpoint createFromParameterMap(Map<String, String> parameterMap) {
        Endpoint rv = null;
        if (parameterMap.containsKey("UNIT.SERIAL") && parameterMap.containsKey("UNIT.MODEL") && parameterMap.containsKey("IP.ADDRESS")) {
            rv = new Endpoint(parameterMap);
        }
        return rv;
    }

    private Endpoint(Map<String, String> parameterMap) {
        // The serial becomes the group name, which getSerialNumber later returns.
        super(parameterMap.get("UNIT.SERIAL"));
        this.setCanHaveChildren(false);

        this.parameterMap = parameterMap;
        this.LOGS.setLevel(Level.FINEST);

        // copying values out of parameter map
        this.setName(parameterMap.get("UNIT.SERIAL"));

        // model and ipAddress hold the values of keys the factory checked for, while id may be
        // null if UNIT.ID is missing.
        model = parameterMap.get("UNIT.MODEL");
        ipAddress = parameterMap.get("IP.ADDRESS");
        id = parameterMap.get("UNIT.ID");

        // Kept as a string of seconds; "NA" marks it missing and getUptime checks for that exact
        // value.
        uptime = parameterMap.getOrDefault("UPTIME", "NA");

        // The map value is one-based and the setter stores it minus one, e.g. VW.ROW=3 is stored
        // as 2 and getVwRow returns 3; a missing key passes 0, stored as -1, so getVwRow returns
        // 0, and a non-numeric value throws NumberFormatException out of the constructor.
        this.setVwRow(parameterMap.containsKey("VW.ROW") ? Integer.parseInt(parameterMap.get("VW.ROW")) : 0);
        this.setVwColumn(parameterMap.containsKey("VW.COLUMN") ? Integer.parseInt(parameterMap.get("VW.COLUMN")) : 0);

        vwName = parameterMap.getOrDefault("VW.NAME", null);
        // Only the exact string TRUE counts; any other value or a missing key gives false.
        vwIsEnabled = parameterMap.containsKey("VW.ENABLED") ? parameterMap.get("VW.ENABLED").equals("TRUE") : false;
        vwIsActive = parameterMap.containsKey("VW.ACTIVE") ? parameterMap.get("VW.ACTIVE").equals("TRUE") : false;
        macAddress = parameterMap.get("MAC.ADDRESS");
        streamAddress = parameterMap.getOrDefault("STREAM.ADDRESS", "NA");
        streamHost = parameterMap.getOrDefault("STREAM.HOST", null);
        location = parameterMap.getOrDefault("UNIT.LOCATION", "NA");
        fwVersion = parameterMap.getOrDefault("UNIT.FIRMWARE", "NA");

        // Only map-built endpoints start valid; the IP-address constructor leaves it false.
        valid = true;

    }

    @Override
    public void tuneIntoEndpoint(Endpoint source, Boolean vwActive) {
        String streamHost = source.getIpAddress();
        String apiCommand = "CMD=START&";
        apiCommand += "UNIT.ID=" + this.getId() + "&";
        apiCommand += "STREAM.HOST=" + streamHost + "&";
        apiCommand += "STREAM.ADDRESS=" + source.getStreamAddress() + "&";
        apiCommand += "STREAM.CONNECT=TRUE&";
        // The local vwIsActive and streamHost are updated whether or not the device replies,
        // because sendAPICommand's result is ignored here.
        this.setVwIsActive(vwActive);
        if (vwActive) {
            apiCommand += "VW.ACTIVE=TRUE&";
        } else {
            apiCommand += "VW.ACTIVE=FALSE&";
        }
        apiCommand += "CMD=END";
        LOGS.log(Level.FINEST, "tuneIntoEndpoint - apiCommand: " + apiCommand);
        sendAPICommand(apiCommand);
        this.setStreamHost(streamHost);
    }

    /**
     * Splits on & and then on =, so "A=1&B&C=x=y" gives A→1 and C→x: B throws on result[1] and is
     * dropped, and anything after a second = is lost. A later duplicate key overwrites an earlier
     * one, so the repeated CMD key ends as END, and an empty string gives an empty map.
     */
    private Map<String, String> parameterMapFromData(String in) {

        String[] pairs = in.split("&");

        Map<String, String> map = new HashMap<>();

        for (String pair : pairs) {
            try {
                String result[] = pair.split("=");
                map.put(result[0], result[1]);
            } catch (Exception e) {
                // pairs without a value are skipped
            }
        }
        return map;
    }

    /**
     * Sends one UDP datagram to port 8000 of this endpoint's ipAddress and waits up to one second
     * for a single reply of at most 1500 bytes. Returns null when no reply comes in that time or an
     * exception occurs; such errors are logged, not thrown.
     */
    public String sendAPICommand(String apiCommand) {
        byte[] apiCommandBuffer, apiResponseBuffer;
        String apiResponseData = null;
        InetAddress inetAddressResp;

        try {
            // getBytes and the reply decoding below both use the platform default charset.
            apiCommandBuffer = apiCommand.getBytes();

            int port = 8000;
            String host = ipAddress;

            byte[] ipAddr = new byte[]{0, 0, 0, 0};
            inetAddressResp = InetAddress.getByAddress(ipAddr);
            try (// create socket
                    DatagramSocket socket = new DatagramSocket()) {
                InetAddress address = InetAddress.getByName(host);
                // create packet
                DatagramPacket packet = new DatagramPacket(apiCommandBuffer, apiCommandBuffer.length, address, port);
                // send packet
                socket.setSoTimeout(1000);
                // The one-second timeout set above is in place before sending, so receive cannot
                // block longer than that.
                socket.send(packet);

                // create packet for 'responseBuffer'
                apiResponseBuffer = new byte[1500];
                // A reply longer than 1500 bytes is cut to the buffer size.
                DatagramPacket apiResponse = new DatagramPacket(apiResponseBuffer, apiResponseBuffer.length);
                try {
                    // Only the first datagram is read, and since the socket is not connected a
                    // reply from any sender is accepted.
                    socket.receive(apiResponse);
                    inetAddressResp = apiResponse.getAddress();
                    apiResponseData = new String(apiResponse.getData(), 0, apiResponse.getLength());
                } catch (SocketTimeoutException ex) { // apiResponseData stays null, inetAddressResp '0.0.0.0'
                    System.out.println(ex);
                }
                LOGS.log(Level.FINEST, "apiResponse.getData(): {0} Address: {1}", new Object[]{apiResponseData, inetAddressResp.getHostAddress()});
            }
        } catch (Exception ex) {
            // Covers unresolvable hosts and send failures; apiResponseData is then still null.
            LOGS.log(Level.SEVERE, null, ex);
        }
        return apiResponseData;
    }

    /**
     * Exact, case-sensitive match against a fixed model list; a null model, as on IP-address-built
     * endpoints, throws NullPointerException.
     */
    public boolean isEncoder() {
        return (
                getModel().equals("E4000") || getModel().equals("E4100") || getModel().equals("DuetE-WP") || getModel().equals("DuetE-WP-BT") || getModel().equals("DuetE-WP-H") || getModel().equals("DuetE") || getModel().equals("DuetE-2") || getModel().equals("E4200") || getModel().equals("E-WP") || getModel().equals("E-WP-BT") || getModel().equals("E-WP-H") || getModel().equals("MV4E")
        );
    }

    public boolean isDecoder() {
        return (
                getModel().equals("D4000") || getModel().equals("D4100") || getModel().equals("D4200") || getModel().equals("DuetD") || getModel().equals("MV4D") || getModel().equals("DuetD-2")
        );
    }

    public Boolean isPartOfVideoWall() {
        // vwIsEnabled is null for endpoints built from an IP address and group name
        return (Boolean.TRUE.equals(getVwIsEnabled()) && (getVwName() != null));

    }

    @Override
    public Boolean isDisplay() {
        // Only decoders count as displays.
        return this.isDecoder();
    }

    /**
     * Sets only the IP address and group name: parameterMap, model and id stay null and vwRow is
     * 0, so getVwRow returns 1 here but 0 for a map-built endpoint without VW.ROW.
     */
    public Endpoint(String ipaddr, String groupName) {
        super(groupName);
        this.ipAddress = ipaddr;

    }

    // without a stored parameter map the device is queried for a fresh one
    public Map<String, String> getParameterMap() {
        // A fetched map is never stored, so each call on a map-less endpoint queries the device
        // again.
        if (parameterMap == null) {
            System.out.println("getting parameter map from device " + this.ipAddress);
            assert this.ipAddress != null;

            String giveMeYourParameterMap = "CMD=START&UNIT.ID=ALL&QUERY.ALL=SHORT&CMD=END";
            String pMapData = sendAPICommand(giveMeYourParameterMap);

            // A failed send or no reply returns null, which gives an empty map
            Map<String, String> pMap = parameterMapFromData(pMapData == null ? "" : pMapData);

            return pMap;

        } else {
            return parameterMap;
        }

    }

    /**
     * The serial is the group name taken from UNIT.SERIAL; the assert compares it with the map
     * only when assertions are enabled.
     */
    public String getSerialNumber() {
        String groupName = super.getName();
        if (parameterMap != null) {
            String parameterMapName = parameterMap.get("UNIT.SERIAL");
            assert groupName.equals(parameterMapName);
        }
        return groupName;
    }

    /**
     * Reads the map rather than the id field: empty string without a map, null if UNIT.ID is
     * missing, which tuneIntoEndpoint would then send as UNIT.ID=null.
     */
    public String getId() {
        String lid = "";
        if (parameterMap != null) {
            lid = parameterMap.get("UNIT.ID");                        
        }
        return lid;
    }

    @Override
    public String getDisplayName() {
        String endpointName;
        if (parameterMap != null) {
            endpointName = parameterMap.getOrDefault("UNIT.ID","No UNIT.ID in parameterMap");
        }
        else {
            endpointName = "No parameterMap";
        }
        return endpointName;
    }

    @Override
    public final void setName(String name) {
        super.setName(name);
    }

    public void setID(String id) {
        // Only records SET.UNIT_ID in the map: nothing is sent to the device, UNIT.ID is
        // unchanged, and without a map this throws NullPointerException.
        parameterMap.put("SET.UNIT_ID", id);
    }

    public String getModel() {
        return model;
    }

    @Deprecated
    public void setModel(String model) {

        this.model = model;

    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean getValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Deprecated
    public void setIpAddress(String ipAddress) {

        this.ipAddress = ipAddress;

    }

    /**
     * Integer division truncates before Math.round sees it, e.g. 150 seconds gives "2"; a
     * non-numeric uptime other than NA throws NumberFormatException.
     */
    public String getUptime() {

        String minutes;
        if ("NA".equals(uptime)) {
            minutes = "NA";
        } else {
            minutes = Integer.toString(Math.round((Integer.parseInt(uptime) / 60)));
        }
        return minutes;
    }

    public int getVwRow() {
        // Adds back the one the setter subtracted.
        return vwRow + 1;

    }

    @Deprecated
    public final void setVwRow(int vwRow) {
        // subtract 1 to fit indexing needed.

        this.vwRow = vwRow - 1;

    }

    public int getVwColumn() {
        return vwColumn + 1;

    }

    @Deprecated
    public final void setVwColumn(int vwColumn) {
        // subtract 1 to fit indexing needed.
        this.vwColumn = vwColumn - 1;

    }

    public String getMacAddress() {
        return macAddress;
    }

    @Deprecated
    public void setMacAddress(String macAddress) {

        this.macAddress = macAddress;

    }

    public String getLocation() {
        return location;
    }

    @Deprecated
    public void setLocation(String location) {

        this.location = location;

    }

    public String getFwVersion() {
        return fwVersion;

    }

    public int compareFwVersion(String v1) {
        String v2 = this.getFwVersion();
        int ret;
        String[] subvers;
        /* version x.y.z - majors are compared first,
         if same major the minors are compared,
         if same minor the patches are compared,
         else same version
        
         v1 str                           v1    v2
         3.2.1-9-g897484b-dirty          3.2.1   3.2.0
         3.2.0-2c-g937336d-dirty         3.2.0   3.2.0
         3.2.0                           3.2.0   3.1.9
        
         v2 is newer        return = 1
         v1 and v2 same     return = 0
         v1 is newer        return = -1
         */
        subvers = v1.split("\\.");
        // Only the first three dot-parts count and text after a dash in the third is ignored, so
        // 3.2.0-2c-g937336d-dirty equals 3.2.0. Fewer than three parts, a non-numeric part, or
        // firmware "NA" on either side lands in the catch and returns -1.
        try {
            int v1Major = Integer.parseInt(subvers[0]);
            int v1Minor = Integer.parseInt(subvers[1]);
            String[] svers = subvers[2].split("-");
            int v1Patch = Integer.parseInt(svers[0]);

            subvers = v2.split("\\.");
            int v2Major = Integer.parseInt(subvers[0]);
            int v2Minor = Integer.parseInt(subvers[1]);
            svers = subvers[2].split("-");
            int v2Patch = Integer.parseInt(svers[0]);

            if (v1Major < v2Major) {
                ret = 1;
            } else {
                if (v1Major > v2Major) {
                    ret = -1;
                } else {
                    if (v1Minor < v2Minor) {
                        ret = 1;
                    } else {
                        if (v1Minor > v2Minor) {
                            ret = -1;
                        } else {
                            if (v1Patch < v2Patch) {
                                ret = 1;
                            } else {
                                if (v1Patch > v2Patch) {
                                    ret = -1;
                                } else {
                                    ret = 0;
                                }
                            }
                        }

                    }

                }
            }

        } catch (Exception ex) {
            LOGS.log(Level.FINEST, "compareFwVersion: Non parseable integer in firmware version use old method ");
            ret = -1;
        }

        return ret;
    }

    public String getStreamAddress() {
        return streamAddress;

    }

    public String getStreamHost() {
        return streamHost;

    }

    @Deprecated
    public void setStreamHost(String streamHost) {
        this.streamHost = streamHost;

    }

    public String getVwName() {
        return vwName;

    }

    public Boolean getVwIsEnabled() {
        return vwIsEnabled;

    }

    public void setVwIsActive(Boolean vwIsActive) {
        this.vwIsActive = vwIsActive;

    }

    public Boolean getVwIsActive() {
        return vwIsActive;

    }

    /**
     * Prefixes each child's toString with a space, e.g. " a b", and gives an empty string when
     * there are no children.
     */
    public String groupsToString() {
        String groupStr = new String();
        for (Group g : this.getChildren()) {
            groupStr = groupStr + " " + g.toString();
        }
        return groupStr;

    }
    
    @Override
    public String toString() {
        // Prints the stored zero-based vwRow and vwColumn, one less than the getters return.
        return "Endpoint{ id=" + id + ", model=" + model + ", serialNumber=" + this.getSerialNumber() + ", ipAddress= " + ipAddress + ", vwRow=" + vwRow + ", vwColumn=" + vwColumn + ", vwIsEnabled=" + this.getVwIsEnabled() + ", vwIsActive=" + this.getVwIsActive() + ", macAddress=" + macAddress + ", streamAddress=" + streamAddress + ", streamHost=" + streamHost + ", location=" + location + '}';
    }

}
