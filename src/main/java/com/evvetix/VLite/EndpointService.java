/*
 * Finds video endpoints on the local network by UDP multicast, keeps them in an endpoint list, and
 * answers lookups, sorted views and counts over that list. discoverEndpoints is the main path. It
 * resets the list, the group registry and the counters, then queries the multicast group and
 * gathers the replies per sender. Each reply is parsed into a key/value map and turned into an
 * Endpoint, which joins a video wall group when its parameters enable one. The getters and
 * searches read the list that discovery filled; addEndpoint, updateEndpoint and deleteEndpoint
 * change it directly, and separate helpers send single unicast UDP commands and plain HTTP GET or
 * POST requests.
 */
package com.evvetix.VLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class EndpointService {

    /**
     * The logger is named "NetworkService" and is set to FINEST in the static block, so finer
     * messages pass this logger's own level check; attached handlers still apply their own levels.
     */
    private static final Logger logger = Logger.getLogger("NetworkService");

    /**
     * Compile-time switch for the socket diagnostics in discoverEndpoints; while it is false those
     * FINEST lines never run.
     */
    private static final Boolean debug = false;

    /**
     * Only addEndpoint raises the encoder and decoder tallies; the constructor and each discovery
     * reset them to zero.
     */
    private int discoveredEncoderCount = 0;
    /**
     * Holds the model of every endpoint passed to addEndpoint, duplicates kept, so that modelCount
     * can count occurrences; discoverEndpoints does not reset it.
     */
    private List<String> modelList = new ArrayList<>();
    private int discoveredDecoderCount = 0;
    /**
     * The list obtained from EndpointList.getInstance(); every lookup, search and sort in this
     * class reads it.
     */
    private List<Endpoint> endpointList;
    /**
     * Number of replies in the latest discovery for which Endpoint.createFromParameterMap returned
     * null.
     */
    private int invalidCount;
    private int unvisifiedCount;

    private int emu = 0;

    static {
        logger.setLevel(Level.FINEST);
    }

    public EndpointService() {
        discoveredEncoderCount = 0;
        discoveredDecoderCount = 0;
        endpointList = EndpointList.getInstance();
    }

    /**
     * Blocks for at least the two 320 ms pauses plus one 3200 ms receive wait, and longer while
     * replies keep arriving, because each packet restarts the wait. Any failure inside, including
     * a missing interface or an interrupted sleep, is logged, and the method still returns
     * whatever endpoints were added so far.
     */
    public List<Endpoint> discoverEndpoints() throws IOException {
        
        int port = 8000;
        String group = "226.0.0.19";
        int ttl = 64;
        int packetsReceived = 0;
        int j = 0;
        List<Map<String, String>> unit_list = new ArrayList<>();
        Map<String, String> unit_list_original = new HashMap<>();
        Map<String, String> decoder_list = new HashMap<>();
        Map<String, String> encoder_list = new HashMap<>();
        // Clearing Group also drops every registered group, including walls built by earlier runs,
        // so walls are rebuilt from the fresh replies.
        endpointList.clear();
        Group.clear();
        discoveredEncoderCount = 0;
        discoveredDecoderCount = 0;
        invalidCount = 0;
        unvisifiedCount = 0;
        packetsReceived = 0;

        String cmdNone = "CMD=START&UNIT.ID=NONE&QUERY.ALL=TRUE&CMD=END";
        byte[] msgNone = cmdNone.getBytes();
        InetAddress addressNone = InetAddress.getByName(group);
        DatagramPacket packetNone = new DatagramPacket(msgNone, msgNone.length, addressNone, port);

        logger.log(Level.INFO, "Trying to discover units");
        
        
        // A null address creates the socket unbound, so the timeout, interface and TTL can be set
        // before the explicit bind below.
        try (MulticastSocket socket = new MulticastSocket((SocketAddress)null)) {

            
            // Each receive waits up to 3200 ms, and the first wait that ends with no packet ends
            // the collection loop.
            socket.setSoTimeout(3200);
            
            socket.setNetworkInterface(NetworkService.getSelectedNetworkInterface().getNetworkInterface());
        
            InetAddress inetAddress = NetworkService.getSelectedNetworkInterface().getInetAddress();

            // Port 0 lets the system pick a free local port; replies sent to that port come back
            // to this socket.
            SocketAddress saddr = new InetSocketAddress(inetAddress, 0);
            socket.bind(saddr);

            socket.setTimeToLive(ttl);

            if (debug) {
                logger.log(Level.FINEST, "MCAST_SOCKET getInetAddress(): {0}", socket.getInetAddress());
                logger.log(Level.FINEST, "MCAST_SOCKET getLocalSocketAddress(): {0}", socket.getLocalSocketAddress());
                logger.log(Level.FINEST, "MCAST_SOCKET getInterface(): {0}", socket.getInterface());
                logger.log(Level.FINEST, "MCAST_SOCKET getNetworkInterface(): {0}", socket.getNetworkInterface());
                logger.log(Level.FINEST, "MCAST_SOCKET try bind: {0}", saddr);
            }
            // The UNIT.ID=NONE query goes out twice, 320 ms apart, followed by another 320 ms
            // pause before the UNIT.ID=ALL query. Nothing is read in between, so any earlier
            // answers are picked up by the loop below.
            socket.send(packetNone);
            Thread.sleep(320);
            socket.send(packetNone);

            Thread.sleep(320);

            String cmd = "CMD=START&UNIT.ID=ALL&QUERY.ALL=TRUE&CMD=END";
            byte[] msg = cmd.getBytes();
            InetAddress address = InetAddress.getByName(group);
            DatagramPacket packet = new DatagramPacket(msg, msg.length, address, port);
            socket.send(packet);

            boolean done = false;

            invalidCount = 0;
            unvisifiedCount = 0;

            // collect the responses per sender address until the socket times out
            while (done == false) {

                byte[] buf = new byte[1500];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);

                try {
                    socket.receive(recv);

                } catch (SocketTimeoutException ex) {

                    done = true;
                    continue;
                }
                packetsReceived++;

                // The whole 1500-byte buffer is decoded, not just recv.getLength() bytes. The
                // unused tail is zero bytes, which trim() below strips together with leading and
                // trailing spaces, since it removes every char up to U+0020.
                String data = new String(recv.getData(), "UTF-8");

                data = data.trim();

                String senderIp = recv.getAddress().getHostAddress();

                // Payloads from one sender are appended in arrival order with no separator, so a
                // unit answering in several datagrams yields one string; for example "A=1&B="
                // followed by "2" becomes "A=1&B=2".
                if (unit_list_original.containsKey(senderIp)) {
                    String tdata = unit_list_original.get(senderIp);
                    tdata = tdata + data;
                    unit_list_original.put(senderIp, tdata);
                } else {
                    unit_list_original.put(senderIp, data);
                }
            }
            
            logger.log(Level.INFO, "Packets Received: {0}", packetsReceived);
            // This counts distinct sender addresses, not parsed endpoints.
            logger.log(Level.INFO, "Valid Units Found: {0}", unit_list_original.size());
            
            // HashMap iteration order is unspecified, so endpoints are added in no set order; the
            // final sort fixes the order that is returned.
            for (Map.Entry<String, String> pdata : unit_list_original.entrySet()) {
                String data = pdata.getValue();
                Map<String, String> parameterMap = parameterMapFromData(data);
                // A reply without UNIT.SERIAL gives null here, which equalsIgnoreCase matches
                // against no name, so that reply is still processed.
                String serial = parameterMap.get("UNIT.SERIAL");

                    // A reply is skipped when the list already holds an endpoint whose name equals
                    // this serial, ignoring case.
                    if(searchEndpointsByName(serial).isEmpty()){
                        Endpoint endpoint = Endpoint.createFromParameterMap(parameterMap);

                        if (endpoint != null) {
                            addEndpoint(endpoint);
                            // Only endpoints that carry a wall name and report it enabled join a
                            // wall. The instanceof check keeps an existing plain Group with that
                            // name from being cast.
                            if (endpoint.getVwName() != null && endpoint.getVwIsEnabled()) {
                                //if A video wall is enabled for this endpoint, lets see if we need to create it
                                Group vw = VideoWall.createOrGetGroup(endpoint.getVwName());

                                if (vw instanceof VideoWall) {
                                    ((VideoWall) vw).addEndpoint(endpoint);
                                    logger.log(Level.FINEST, MessageFormat.format("{0} added to VideoWall {1}", parameterMap.get("UNIT.ID"), endpoint.getVwName()));
                                }
                            }

                        } else {
                            // A null from createFromParameterMap means the reply could not become
                            // an endpoint; it is only counted.
                            invalidCount++;
                        }
                    }
                }
           
        } catch (Exception ex) {
            Logger.getLogger(EndpointService.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Model in descending order, ties broken by name.
        return getSortedEndpoints();
    }



    /**
     * Sends one command to port 8000 of ip from a new ephemeral socket and returns the text of the
     * first reply. It returns null when nothing arrives within 1000 ms or any step fails; the
     * reply is decoded with the platform default charset, using only the received length.
     */
    private String sendAPICommand(String cmd, String ip) {
        String data = null;
        try {
            byte[] msg = cmd.getBytes();
            int port = 8000;
            byte[] bytes = new byte[]{0, 0, 0, 0};
            InetAddress inetAddressResp = InetAddress.getByAddress(bytes);

            try (DatagramSocket socket = new DatagramSocket()) {
                InetAddress address = InetAddress.getByName(ip);
                DatagramPacket pack = new DatagramPacket(msg, msg.length, address, port);

                socket.setSoTimeout(1000);
                socket.send(pack);

                byte[] buf = new byte[1500];
                DatagramPacket recv = new DatagramPacket(buf, buf.length);

                // If no reply comes within 1000 ms, the timeout is printed and data stays null.
                try {
                    socket.receive(recv);
                    inetAddressResp = recv.getAddress();
                    data = new String(recv.getData(), 0, recv.getLength());
                } catch (SocketTimeoutException ex) {
                    System.out.println(ex);
                }
                logger.log(Level.FINEST, "apiResponse.getData(): {0} Address: {1}", new Object[]{data, inetAddressResp.getHostAddress()});
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(Endpoint.class.getName()).log(Level.SEVERE, null, ex);
        }

        return data;
    }

    /**
     * Fire-and-forget: sends cmd to port 8000 of ip on the caller's socket, reads no reply and
     * leaves the socket open. Send errors are logged, not thrown.
     */
    private void sendAPICommandFast(String cmd, String ip, DatagramSocket socket) {
        String data = null;
        try {
            byte[] msg = cmd.getBytes();
            int port = 8000;
            try {
                InetAddress address = InetAddress.getByName(ip);
                DatagramPacket pack = new DatagramPacket(msg, msg.length, address, port);

                socket.send(pack);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(Endpoint.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * An inner non-static class with a private constructor, so only code in EndpointService can
     * create one, and each pair keeps a reference to its enclosing EndpointService.
     */
    public class ssPair {

        private String k;
        private String v;

        private ssPair(String key, String val) {
            this.k = key;
            this.v = val;
        }

        public String getK() {
            return k;
        }

        public String getV() {
            return v;
        }

    }

    /**
     * Splits "k1=v1&k2=v2" into a map. A piece such as "k" or "k=" yields one element after split,
     * so the index throws and the piece is dropped. For "a=b=c" only "b" is kept, and a repeated
     * key keeps its last value, so "CMD=START&...&CMD=END" stores CMD as END. Empty input gives an
     * empty map.
     */
    private Map<String, String> parameterMapFromData(String in) {
        String[] pairs = in.split("&");
        Map<String, String> map = new HashMap<>();

        for (String pair : pairs) {
            try {
                String[] keyValue = pair.split("=");
                map.put(keyValue[0], keyValue[1]);
            } catch (Exception e) {

            }
        }
        return map;
    }

    /**
     * Returns a new list of all endpoints ordered by name, leaving endpointList untouched; a null
     * name makes the sort throw NullPointerException.
     */
    public List<Endpoint> getAllEndpoints() {
        Comparator<Endpoint> groupByComparator
                = Comparator.comparing(Group::getName);

        List<Endpoint> result = endpointList.stream()
                .sorted(groupByComparator)
                .collect(Collectors.toList());
                
        return result;
    }
    /**
     * Models are in reverse natural order, so "Z..." comes before "A...", and equal models are
     * ordered by name.
     */
    public List<Endpoint> getSortedEndpoints() {
        Comparator<Endpoint> groupByComparator
                = Comparator.comparing(Endpoint::getModel).reversed()
                .thenComparing(Group::getName);

        List<Endpoint> result = endpointList.stream()
                .sorted(groupByComparator)
                .collect(Collectors.toList());
                
        return result;
    }

    
    /**
     * Reads the static Group registry, so the result reflects the last discovery, and keeps only
     * groups whose isDisplay() is true; Group itself answers false.
     */
    public List<Group> getSortedDisplays() {
        Comparator<Group> nameComparator
                = Comparator.comparing(Group::getName);

        Predicate<Group> isDisplayPredicate = g -> g.isDisplay();

        List<Group> result = Group.getGroupList().stream()
                .filter(isDisplayPredicate)
                .sorted(nameComparator)
                .collect(Collectors.toList());
                
        return result;
    }

    /**
     * Matches the whole name, ignoring case, and a null argument matches nothing. An empty result
     * is how discoverEndpoints tests whether a unit is already known.
     */
    public List<Endpoint> searchEndpointsByName(String name) {
        Comparator<Endpoint> groupByComparator
                = Comparator.comparing(Endpoint::getName)
                .thenComparing(Endpoint::getModel);

        List<Endpoint> result = endpointList.stream()
                .filter(e -> e.getName().equalsIgnoreCase(name))
                .sorted(groupByComparator)
                .collect(Collectors.toList());
                
        return result;
    }

    /**
     * Same as searchEndpointsByName, but it compares serial numbers, ignoring case.
     */
    public List<Endpoint> searchEndpointsBySerial(String serial) {
        Comparator<Endpoint> groupByComparator
                = Comparator.comparing(Endpoint::getSerialNumber)
                .thenComparing(Endpoint::getModel);

        List<Endpoint> result = endpointList.stream()
                .filter(e -> e.getSerialNumber().equalsIgnoreCase(serial))
                .sorted(groupByComparator)
                .collect(Collectors.toList());
                
        return result;
    }

    /**
     * Throws when no endpoint has this id.
     */
    public Endpoint getEndpointById(String id) throws Exception {
        // Returns the first match in list order; the comparison is case-sensitive.
        Optional<Endpoint> match
                = endpointList.stream()
                .filter(u -> u.getId().equals(id))
                .findFirst();

        if (match.isPresent()) {
            return match.get();
        }
        throw new Exception("The Endpoint id " + id + " not found");
    }

    /**
     * Finds the first endpoint in list order whose serial is exactly equal, case-sensitive, and
     * otherwise throws a checked Exception; the MAC and IP lookups below work the same way on
     * their own field.
     */
    public Endpoint getEndpointBySerial(String serial) throws Exception {
        Optional<Endpoint> match
                = endpointList.stream()
                .filter(u -> u.getSerialNumber().equals(serial))
                .findFirst();

        if (match.isPresent()) {
            return match.get();
        }
        throw new Exception("The Endpoint serial " + serial + " not found");
    }

    public Endpoint getEndpointByMacAddress(String macAddress) throws Exception {
        Optional<Endpoint> match
                = endpointList.stream()
                .filter(u -> u.getMacAddress().equals(macAddress))
                .findFirst();

        if (match.isPresent()) {
            return match.get();
        }
        throw new Exception("The Endpoint with macAddress " + macAddress + " not found");
    }

    public Endpoint getEndpointByIPAddress(String ipAddress) throws Exception {
        Optional<Endpoint> match
                = endpointList.stream()
                .filter(u -> u.getIpAddress().equals(ipAddress))
                .findFirst();

        if (match.isPresent()) {
            return match.get();
        }
        throw new Exception("The Endpoint with IP Address " + ipAddress + " not found");
    }

    /**
     * Searches every registered group by exact name, whether or not it is a display.
     */
    public Group getDisplayByUniqueName(String uniqueName) throws Exception {
        Optional<Group> match
                = Group.getGroupList().stream()
                .filter(u -> u.getName().equals(uniqueName))
                .findFirst();

        if (match.isPresent()) {
            return match.get();
        }
        throw new Exception("The Display named " + uniqueName + "was not found");
    }

    /**
     * Appends without a duplicate check and always returns true. An endpoint that reports both
     * roles is counted only as an encoder.
     */
    public boolean addEndpoint(Endpoint endpoint) {

        endpointList.add(endpoint);

        if (endpoint.isEncoder()) {
            this.discoveredEncoderCount++;
        } else if (endpoint.isDecoder()) {
            this.discoveredDecoderCount++;
        }
        modelList.add(endpoint.getModel());
        return true;
    }

    /**
     * Replaces the first endpoint with the same MAC address in place, keeping its position. The
     * counters and modelList are left unchanged, so a changed role or model is not reflected in
     * them, and false is returned when no MAC matches.
     */
    public boolean updateEndpoint(Endpoint endpoint) {
        
        logger.log(Level.FINEST, "Endpoint: {0}", endpoint.toString());
        Optional<Endpoint> match
                = endpointList.stream()
                .filter(u -> u.getMacAddress().equals(endpoint.getMacAddress()))
                .findFirst();
        if (match.isPresent()) {
            int matchIdx = endpointList.indexOf(match.get());
            endpointList.set(matchIdx, endpoint);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Removes every endpoint with exactly this name, case-sensitive, and leaves the counters and
     * modelList unchanged. Returns true if anything was removed.
     */
    public boolean deleteEndpoint(String name) {

        Predicate<Endpoint> endpoint = e -> e.getName().equals(name);
        return endpointList.removeIf(endpoint);

    }
    
    /**
     * Issues a GET to the endpoint's root page. Failures are printed, and the result is true
     * either way.
     */
    public boolean firmwareUpdateEndpoint(Endpoint endpoint) {
        String url = "http://" + endpoint.getIpAddress();
        try{
        this.sendGET(url);
        } catch (Exception ex){
            System.out.println("GET error :: " + ex);
        }
        return true;
        
    }

    /**
     * Logs the status code. On 200 it reads the body and logs its lines joined without line
     * breaks; any other code only logs a message.
     */
    private void sendGET(String url) throws IOException {
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", USER_AGENT);
        int responseCode = con.getResponseCode();
        logger.log(Level.FINEST,"GET Response Code :: {0}", responseCode);
        
        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // log result
            logger.log(Level.FINEST,response.toString());
        } else {
            logger.log(Level.FINEST,"GET request did not work");
        }
    }

    /**
     * Streams the file as the request body in 4096-byte chunks. Asking for the response code sends
     * the request and waits for the server, and a non-200 code is only logged.
     */
    private void sendPOST(String url, File file) throws IOException {
        
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", USER_AGENT);

        // For POST only - START
        con.setDoOutput(true);
        OutputStream os = con.getOutputStream();
        FileInputStream inputStream = new FileInputStream(file);
        
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
        
        
        int responseCode = con.getResponseCode();
        logger.log(Level.FINEST,"POST Response Code :: {0}", responseCode);

        if (responseCode == HttpURLConnection.HTTP_OK) { //success
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String inputLine;
            StringBuilder response = new StringBuilder();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            // log result
            logger.log(Level.FINEST,response.toString());
        } else {
            logger.log(Level.FINEST,"POST request failed");
        }
    }

    public String encoderCount () {
    
        return Integer.toString(discoveredEncoderCount);
    }

    /**
     * Counts entries in modelList that equal the given model string exactly.
     */
    public String modelCount (String model) {
    
        return Integer.toString(Collections.frequency(modelList, model));
    }
    


    public String decoderCount () {
        return Integer.toString(discoveredDecoderCount);
    }

    public int invalidCount () {
        return invalidCount;
    }

    public int unvisifiedCount () {
        return unvisifiedCount;
    }

    private static final String USER_AGENT = "Mozilla/5.0";

    /**
     * Returns the index of the (n+1)-th occurrence, so n is zero-based, or -1 when there are fewer
     * occurrences. Example: "a.b.c", ".", n=1: the first pass finds 1, then the loop runs once
     * more and finds 3.
     */
    public static int ordinalIndexOf(String str, String substr, int n) {
        int pos = -1;
        do {
            pos = str.indexOf(substr, pos + 1);
        } while (n-- > 0 && pos != -1);
        return pos;
    }
}
