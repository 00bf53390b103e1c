/*
 * Stand-in for the AV-over-IP encoders and decoders on the LAN. It is not their firmware: it does
 * only what the server's code asks of a device, so that the program can be run and tested here.
 *
 *   java stubs/Device.java [--password=PASSWORD] DEVICE...
 *
 * Each DEVICE is that device's starting parameters in the protocol's own form, for example
 * "IP.ADDRESS=127.0.0.11&UNIT.SERIAL=E1&UNIT.MODEL=E4000&MAC.ADDRESS=00:11:22:33:44:01&UNIT.ID=1&UNIT.FIRMWARE=2.4.0".
 * A device binds to its IP.ADDRESS (a 127.0.0.x address):
 * - UDP 8000, and the multicast group 226.0.0.19:8000 joined on the loopback interface: it answers
 *   a query (QUERY.ALL) for UNIT.ID=ALL or its own id with all its parameters, in datagrams framed
 *   CMD=START&...&CMD=END of at most six parameters each; a command for UNIT.ID=ALL or its id
 *   stores each other key it carries, and a factory default (UNIT.FACTORY_DEFAULT=TRUE from
 *   firmware 2.3.53 on, FACTORY.DEFAULT=TRUE before) restores the starting parameters.
 * - HTTP 80, Basic auth admin:PASSWORD (default admin): POST /cgi-bin/handler.cgi (multipart with
 *   CMD=UPDATE_FIRMWARE and the file; firmware 1.8.53 on) and POST /cgi-bin/upload_fw.cgi (the raw file) set
 *   UNIT.FIRMWARE to the version in the archive's visionary_tag; GET /thumb.jpg gives a small JPEG.
 * It prints one line for each query, command and request it handles.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public class Device {

    static final String GROUP = "226.0.0.19";
    static final int PORT = 8000;
    static final int PAIRS_PER_DATAGRAM = 6;

    private final Map<String, String> startParameters;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private final String password;
    private final DatagramSocket socket;
    private final MulticastSocket multicastSocket;
    private final HttpServer http;
    private final AtomicInteger thumbRequests = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        String password = "admin";
        List<String> devices = new ArrayList<>();
        for (String arg : args) {
            if (arg.startsWith("--password=")) {
                password = arg.substring("--password=".length());
            } else {
                devices.add(arg);
            }
        }
        if (devices.isEmpty()) {
            System.err.println("usage: java stubs/Device.java [--password=PASSWORD] DEVICE...");
            System.exit(2);
        }
        start(password, devices.toArray(new String[0]));
    }

    /** Starts one device for each parameter string; each serves until close(). */
    public static List<Device> start(String password, String... devices) throws IOException {
        List<Device> started = new ArrayList<>();
        for (String device : devices) {
            started.add(new Device(parse(device), password));
        }
        return started;
    }

    static Map<String, String> parse(String data) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : data.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private Device(Map<String, String> startParameters, String password) throws IOException {
        this.startParameters = new LinkedHashMap<>(startParameters);
        this.parameters.putAll(startParameters);
        this.password = password;
        InetAddress ip = InetAddress.getByName(startParameters.get("IP.ADDRESS"));

        socket = new DatagramSocket(new InetSocketAddress(ip, PORT));
        multicastSocket = new MulticastSocket(new InetSocketAddress(GROUP, PORT));
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        multicastSocket.joinGroup(new InetSocketAddress(GROUP, PORT), lo);
        listen(socket);
        listen(multicastSocket);

        http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        log("started " + parameters);
    }

    public synchronized String get(String key) {
        return parameters.get(key);
    }

    public int thumbRequests() {
        return thumbRequests.get();
    }

    public void close() {
        socket.close();
        multicastSocket.close();
        http.stop(0);
    }

    private void log(String text) {
        System.out.println("[device " + startParameters.get("IP.ADDRESS") + "] " + text);
    }

    private void listen(DatagramSocket listening) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (!listening.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    listening.receive(packet);
                    String data = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    for (String reply : handleUdp(data)) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                } catch (IOException ex) {
                    if (!listening.isClosed()) {
                        log("UDP error: " + ex);
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Returns the datagrams that answer one message; none when it is for another unit. */
    synchronized List<String> handleUdp(String data) {
        Map<String, String> message = parse(data);
        List<String> replies = new ArrayList<>();
        String unitId = message.get("UNIT.ID");
        if (!"ALL".equals(unitId) && (unitId == null || !unitId.equals(parameters.get("UNIT.ID")))) {
            return replies;
        }
        List<String> pairs = new ArrayList<>();
        if (message.containsKey("QUERY.ALL")) {
            log("query " + data.trim());
            parameters.forEach((k, v) -> pairs.add(k + "=" + v));
            for (int i = 0; i < pairs.size(); i += PAIRS_PER_DATAGRAM) {
                List<String> chunk = pairs.subList(i, Math.min(i + PAIRS_PER_DATAGRAM, pairs.size()));
                replies.add("CMD=START&QUERY.ALL=" + message.get("QUERY.ALL") + "&" + String.join("&", chunk) + "&CMD=END");
            }
            return replies;
        }
        log("command " + data.trim());
        // Firmware from 2.3.53 on takes UNIT.FACTORY_DEFAULT; older firmware the older FACTORY.DEFAULT
        String factoryDefault = firmwareAtLeast(2, 3, 53) ? "UNIT.FACTORY_DEFAULT" : "FACTORY.DEFAULT";
        if ("TRUE".equals(message.get(factoryDefault))) {
            parameters.clear();
            parameters.putAll(startParameters);
            pairs.add("FACTORY.DEFAULT=TRUE");
        } else {
            message.forEach((k, v) -> {
                if (!k.equals("CMD") && !k.equals("UNIT.ID")) {
                    parameters.put(k, v);
                    pairs.add(k + "=" + v);
                }
            });
        }
        replies.add("CMD=START&UNIT.ID=" + parameters.get("UNIT.ID") + "&" + String.join("&", pairs) + "&CMD=END");
        return replies;
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        byte[] answer;
        String contentType = "text/plain";
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "Unauthorized".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"device\"");
        } else if (request.equals("GET /thumb.jpg")) {
            thumbRequests.incrementAndGet();
            status = 200;
            answer = thumbnail();
            contentType = "image/jpeg";
        } else if ((request.equals("POST /cgi-bin/handler.cgi") && firmwareAtLeast(1, 8, 53)) || request.equals("POST /cgi-bin/upload_fw.cgi")) {
            byte[] archive = request.endsWith("handler.cgi")
                    ? filePart(body, exchange.getRequestHeaders().getFirst("Content-Type")) : body;
            String version = archive == null ? null : firmwareVersion(archive);
            if (version == null) {
                status = 400;
                answer = "Not a firmware archive".getBytes(StandardCharsets.UTF_8);
            } else {
                synchronized (this) {
                    parameters.put("UNIT.FIRMWARE", version);
                }
                status = 200;
                answer = ("Firmware updated to " + version).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            status = 404;
            answer = "Not found".getBytes(StandardCharsets.UTF_8);
        }
        log(request + " (" + body.length + " bytes) -> " + status + " " + (contentType.startsWith("text") ? new String(answer, StandardCharsets.UTF_8) : answer.length + " bytes"));
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** Whether UNIT.FIRMWARE is major.minor.patch or newer; firmware older than 1.8.53 has no handler.cgi. */
    synchronized boolean firmwareAtLeast(int major, int minor, int patch) {
        String[] parts = parameters.getOrDefault("UNIT.FIRMWARE", "0.0.0").split("[.-]");
        int[] wanted = {major, minor, patch};
        for (int i = 0; i < 3; i++) {
            int part = i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
            if (part != wanted[i]) {
                return part > wanted[i];
            }
        }
        return true;
    }

    /** The content of the multipart form's "file" part, when CMD=UPDATE_FIRMWARE came with it. */
    static byte[] filePart(byte[] body, String contentType) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        byte[] file = null;
        boolean update = false;
        for (String part : text.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            if (headers.contains("name=\"CMD\"")) {
                update = content.equals("UPDATE_FIRMWARE");
            } else if (headers.contains("name=\"file\"")) {
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return update ? file : null;
    }

    /** The first line of visionary_tag in a gzip-compressed tar, or null. */
    static String firmwareVersion(byte[] archive) {
        try (InputStream tar = new GZIPInputStream(new ByteArrayInputStream(archive))) {
            byte[] header = new byte[512];
            while (tar.readNBytes(header, 0, 512) == 512 && header[0] != 0) {
                String name = new String(header, 0, 100, StandardCharsets.US_ASCII).trim().replace("\0", "");
                long size = Long.parseLong(new String(header, 124, 12, StandardCharsets.US_ASCII).replace("\0", "").trim(), 8);
                byte[] content = tar.readNBytes((int) size);
                tar.readNBytes((int) ((512 - size % 512) % 512));
                if (name.endsWith("visionary_tag")) {
                    return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8)).readLine();
                }
            }
        } catch (IOException | RuntimeException ex) {
            return null;
        }
        return null;
    }

    private byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(parameters.get("UNIT.SERIAL").hashCode() & 0xffffff));
        graphics.fillRect(0, 0, 64, 36);
        graphics.setColor(Color.WHITE);
        graphics.drawString(parameters.get("UNIT.SERIAL"), 2, 20);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
