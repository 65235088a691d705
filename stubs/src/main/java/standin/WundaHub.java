/*
 * Stand-in for a WundaSmart heating hub (it commands radiator valves, sensors and relays), for its cloud relay and
 * for its answer to the UDP discovery query. Run: standin.WundaHub <port> [<udp port>, default 15000]
 * - The hub, on http://127.0.0.1:<port>/: getdevices.cgi, syncvalues.cgi?v=2, setregister.cgi, bitchange.cgi and
 *   getregister.cgi, with Basic authentication by one of the tokens in its auth_root/auth_admin/auth_user registers
 *   (a wrong token: 401). Its devices: a room with a radiator valve and a sensor, a second room with a valve, a relay
 *   and a connection box. A room's temperature moves toward its setpoint while its valve is open; writes are applied.
 * - The cloud relay, on the same port and any other path: ?login (form user, hash, time; user@example.com, secret),
 *   then with the session cookie ?devicelist and ?id=<cloud id>&query=<hub request>, which it hands to the hub.
 * - UDP on 127.0.0.1:<udp port>: "#getdevices.cgi?port=N" is answered on port N of the address it came in on with
 *   the hub's announcement.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves HTTP and UDP discovery on loopback over one shared map of devices, each holding string
 * registers: the hub is "0", and rooms run from "100" upward. Paths ending in .cgi need a Basic
 * token equal to one of the hub's auth registers and go to hub(). Any other path is the relay,
 * which checks a login hash as HMAC-SHA512 of a time that must not lie in the past, sets a session
 * cookie, and then hands ?query= for its one cloud id to the same hub(). hub() runs under the
 * object lock and first calls tick(), which advances whole seconds: rooms heat toward their
 * setpoint, and the valve positions, the box outputs (chosen by room bit masks), the modulation
 * and the hot water follow. Register writes are stored as sent, syncvalues leaves out the auth_
 * registers, and the UDP thread answers "#getdevices.cgi?port=N" on port N with an announcement
 * built from the hub's registers.
 */
public class WundaHub implements AutoCloseable {

    public static final String SN = "WS0001";
    public static final String CLOUD_ID = "c-1001";
    public static final String CLOUD_USER = "user@example.com";
    public static final String CLOUD_PASSWORD = "secret";
    /** The Basic token of auth_root, as a Basic authentication header carries it. */
    public static final String TOKEN = Base64.getEncoder().encodeToString("root:hubpass".getBytes());
    /** The key the binding's cloud login signs with; the relay checks the signature with the same one. */
    private static final String SECRET_KEY = "<CLOUD_LOGIN_SECRET>";
    /** Temperatures move by this much a second, in °C. */
    private static final double RATE = 0.01;

    /** A device of the hub: its type, its sn (none for a room) and its registers as the hub sends them. */
    private record Device(String type, String sn, Map<String, String> regs) {
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final DatagramSocket udp;
    private long lastTick = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        WundaHub hub = new WundaHub(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 15000);
        System.out.println("WundaHub on http://127.0.0.1:" + hub.getPort() + ", UDP " + hub.getUdpPort());
    }

    public WundaHub(int port, int udpPort) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), udpPort));
        String ip = "127.0.0.1:" + server.getAddress().getPort();
        add("0", "HUB", SN, "device_name=Wunda+hub;device_type=wunda;device_sn=" + SN + ";eth_ip_ro=" + ip
                + ";eth_mac=00:1A:2B:3C:4D:5E;device_hard_version=2;device_soft_version=1.4.2;localtimezone=GMT"
                + ";auth_root=" + URLEncoder.encode(TOKEN, StandardCharsets.UTF_8) + ";auth_admin="
                + URLEncoder.encode(Base64.getEncoder().encodeToString("admin:adminpass".getBytes()),
                        StandardCharsets.UTF_8)
                + ";auth_user=;relays=1;hw_mode=1;mode=1;alarm=0;rssi=-58;device_location=Hall"
                + ";hw_mode_state=1;hw_boost_state=0;hw_sp=50;hw_ext_temp=42.00;hw_prog="
                + "000000555555555555555500".repeat(7) + ";hs_zones=1;es_rooms=1;wnd_cfg=0"
                + ";ot_ch_sp=55;ot_max_ch_sp=70;ot_ch_max_sp=80;ot_ch_min_sp=25;ot_dhw_sp=50;ot_dhw_max_sp=65"
                + ";ot_dhw_min_sp=35;ot_outt=8.5;ot_rmod=0;ot_fwt=30;ot_ch_wp=1.5");
        add("1", "BT", "BT0001", "t=19.00;rh=48;bat=90;rssi=-71");
        add("10", "TH", "TH0001", "room_id=0;t=19.00;bat=80;rssi=-66;vpos=10;vpos_min=10;vpos_range=50");
        add("11", "TH", "TH0002", "room_id=1;t=17.50;bat=75;rssi=-69;vpos=10;vpos_min=10;vpos_range=50");
        add("20", "BP", "BP0001", "out=0;rssi=-60");
        add("30", "HB", "HB0001", "out1=0;out2=0;in=0;rssi=-62;out_rooms=" + (1 | 2 << 16));
        add("100", "ROOM", null, "enable=1;name=Living+room;t=19.00;sp=21;rh=48;heat=0;boost=0");
        add("101", "ROOM", null, "enable=1;name=Bedroom;t=17.50;sp=18;rh=52;heat=0;boost=0");
        server.createContext("/", this::handle);
        server.start();
        Thread thread = new Thread(this::discovery, "wundahub-udp");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    @Override
    public void close() {
        server.stop(0);
        udp.close();
    }

    private void add(String id, String type, String sn, String regs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : regs.split(";")) {
            String[] nv = pair.split("=", 2);
            map.put(nv[0], nv[1]);
        }
        devices.put(id, new Device(type, sn, map));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String request = path.substring(1) + (query == null ? "" : "?" + query);
            String body;
            if (path.endsWith(".cgi")) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                boolean authorized = auth != null && auth.startsWith("Basic ") && isToken(auth.substring(6));
                body = authorized ? hub(request) : null;
                if (body == null) {
                    exchange.sendResponseHeaders(authorized ? 404 : 401, -1);
                    return;
                }
            } else {
                body = relay(exchange, query == null ? "" : query);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (RuntimeException e) {
            System.err.println("error: " + exchange.getRequestURI() + ": " + e);
        }
    }

    private synchronized boolean isToken(String token) {
        Map<String, String> regs = devices.get("0").regs();
        return !token.isEmpty() && (token.equals(URLDecoder.decode(regs.get("auth_root"), StandardCharsets.UTF_8))
                || token.equals(URLDecoder.decode(regs.get("auth_admin"), StandardCharsets.UTF_8))
                || token.equals(URLDecoder.decode(regs.get("auth_user"), StandardCharsets.UTF_8)));
    }

    /** The cloud relay: login, the account's device list, and hub requests by cloud id. */
    private String relay(HttpExchange exchange, String query) throws IOException {
        Map<String, String> params = form(query);
        if ("login".equals(query)) {
            Map<String, String> form;
            try (InputStream in = exchange.getRequestBody()) {
                form = form(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            if (!CLOUD_USER.equals(form.get("user")) || !signature(form.getOrDefault("time", "")).equals(form.get("hash"))
                    || Long.parseLong(form.getOrDefault("time", "0")) < System.currentTimeMillis() / 1000) {
                return "<api status=\"error\" errorcode=\"32769\"></api>";
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            return "<api status=\"ok\"></api>";
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !sessions.contains(cookie.replaceAll("(^|.*;\\s*)session=([^;]*).*", "$2"))) {
            return "<api status=\"error\" errorcode=\"32772\"></api>";
        }
        if ("devicelist".equals(query)) {
            synchronized (this) {
                Map<String, String> regs = devices.get("0").regs();
                return "<api status=\"ok\"><response><device id=\"" + CLOUD_ID + "\" name=\"" + regs.get("device_name")
                        + "\" type=\"" + regs.get("device_type") + "\"/></response></api>";
            }
        }
        String body = CLOUD_ID.equals(params.get("id")) ? hub(params.getOrDefault("query", "")) : null;
        return body != null ? body : "<api status=\"error\" errorcode=\"32771\"></api>";
    }

    /** HMAC-SHA512 of the time, keyed by SHA-512 of the secret and the password, in unpadded hex. */
    private static String signature(String time) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-512")
                    .digest((SECRET_KEY + CLOUD_PASSWORD).getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(key, "HmacSHA512"));
            return String.format("%x", new BigInteger(1, mac.doFinal(time.getBytes(StandardCharsets.US_ASCII))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] nv = pair.split("=", 2);
            map.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                    nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** One hub request, e.g. "setregister.cgi?100@sp=22"; null for an unknown one. */
    private synchronized String hub(String request) {
        tick();
        String[] parts = request.split("\\?", 2);
        String query = parts.length > 1 ? parts[1] : "";
        StringBuilder body = new StringBuilder();
        switch (parts[0]) {
            case "getdevices.cgi" -> {
                body.append("<devices cnt=\"").append(devices.size()).append("\">\n");
                devices.forEach((id, device) -> body.append("<dev id=\"").append(id).append("\" type=\"")
                        .append(device.type()).append(device.sn() == null ? "" : "\" sn=\"" + device.sn())
                        .append("\"/>\n"));
                return body.append("</devices>").toString();
            }
            case "syncvalues.cgi" -> {
                return devices.entrySet().stream().map(entry -> entry.getKey() + ";" + entry.getValue().regs()
                        .entrySet().stream().filter(reg -> !reg.getKey().startsWith("auth_"))
                        .map(reg -> reg.getKey() + "=" + reg.getValue()).collect(Collectors.joining(";")))
                        .collect(Collectors.joining("\r"));
            }
            case "getregister.cgi", "setregister.cgi" -> {
                for (String entry : query.split("&")) {
                    String[] address = entry.split("=", 2)[0].split("@", 2);
                    Device device = address.length > 1 ? devices.get(address[0]) : null;
                    if (device != null && entry.contains("=")) {
                        device.regs().put(address[1], entry.split("=", 2)[1]);
                    }
                    String value = device == null ? null : device.regs().get(address[address.length - 1]);
                    body.append(reg(address[0], address[address.length - 1], value));
                }
            }
            case "bitchange.cgi" -> {
                Map<String, String> params = form(query);
                Device device = devices.get(params.get("vid"));
                String tid = params.getOrDefault("tid", "");
                String value = device == null ? null : device.regs().get(tid);
                if (value != null) {
                    int bit = Integer.parseInt(params.getOrDefault("bit", "0"));
                    value = Integer.toString(params.containsKey("set") ? Integer.parseInt(value) | bit
                            : Integer.parseInt(value) & ~bit);
                    device.regs().put(tid, value);
                }
                body.append(reg(params.get("vid"), tid, value));
            }
            default -> {
                return null;
            }
        }
        return "<cmd status=\"ok\"><device id=\"0\">" + body + "</device></cmd>";
    }

    private static String reg(String vid, String tid, String value) {
        return "<reg vid=\"" + vid + "\" tid=\"" + tid + "\" v=\"" + (value == null ? "" : value) + "\" status=\""
                + (value == null ? "error" : "ok") + "\"/>";
    }

    /**
     * Moves time on: each room's temperature goes toward its setpoint while its valve is open and falls slowly when
     * it is closed; the valves, the heat demand, the connection box's outputs and the boiler follow.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        long seconds = (now - lastTick) / 1000;
        if (seconds < 1) {
            return;
        }
        lastTick += seconds * 1000;
        Map<String, String> hub = devices.get("0").regs();
        int roomStart = 100;
        int demand = 0;
        double valves = 0;
        for (int i = 0; devices.containsKey(Integer.toString(roomStart + i)); ++i) {
            Map<String, String> room = devices.get(Integer.toString(roomStart + i)).regs();
            double sp = number(room.get("sp"));
            double t = number(room.get("t"));
            // heats from 0.3 °C below the setpoint up to it
            double open = t < sp - ("1".equals(room.get("heat")) ? 0 : 0.3) ? Math.clamp(sp - t, 0.2, 1) : 0;
            t = open > 0 ? Math.min(sp, t + RATE * seconds) : t - RATE * seconds / 4;
            room.put("t", format(t));
            room.put("heat", open > 0 ? "1" : "0");
            demand |= open > 0 ? 1 << i : 0;
            valves = Math.max(valves, open);
            for (Device device : devices.values()) {
                if ("TH".equals(device.type()) && Integer.toString(i).equals(device.regs().get("room_id"))) {
                    device.regs().put("t", format(t));
                    device.regs().put("vpos", Long.toString(Math.round(number(device.regs().get("vpos_min"))
                            + open * number(device.regs().get("vpos_range")))));
                }
            }
            // a sensor is in the room at its own position
            Device sensor = devices.get(Integer.toString(i + 1));
            if (sensor != null && "BT".equals(sensor.type())) {
                sensor.regs().put("t", format(t));
            }
        }
        Map<String, String> box = devices.get("30").regs();
        int rooms = Integer.parseInt(box.get("out_rooms"));
        box.put("out1", (demand & rooms & 0xFFFF) != 0 ? "1" : "0");
        box.put("out2", (demand & rooms >>> 16) != 0 ? "1" : "0");
        hub.put("ot_rmod", Long.toString(Math.round(100 * valves)));
        hub.put("ot_fwt", format(30 + 0.4 * 100 * valves));
        double hw = number(hub.get("hw_ext_temp"));
        double target = "1".equals(hub.get("hw_mode_state")) ? number(hub.get("hw_sp")) : 20;
        hub.put("hw_ext_temp", format(hw < target ? Math.min(target, hw + 2 * RATE * seconds)
                : Math.max(target, hw - RATE * seconds)));
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Answers each discovery query with the hub's announcement. */
    private void discovery() {
        byte[] buffer = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
                if (query.startsWith("#getdevices.cgi?port=")) {
                    byte[] answer = announcement().getBytes(StandardCharsets.US_ASCII);
                    udp.send(new DatagramPacket(answer, answer.length, udp.getLocalAddress(),
                            Integer.parseInt(query.substring(21))));
                }
            } catch (IOException | RuntimeException e) {
                if (!udp.isClosed()) {
                    System.err.println("error: discovery: " + e);
                }
            }
        }
    }

    private synchronized String announcement() {
        Map<String, String> regs = devices.get("0").regs();
        return "<broadcast><hardware name=\"" + regs.get("device_name") + "\" sn=\"" + SN + "\" type=\""
                + regs.get("device_type") + "\" ip=\"" + regs.get("eth_ip_ro") + "\" mac=\""
                + regs.get("eth_mac").toLowerCase(Locale.ROOT) + "\" hardwareversion=\""
                + regs.get("device_hard_version") + "\" softwareversion=\"" + regs.get("device_soft_version")
                + "\" /></broadcast>";
    }
}
