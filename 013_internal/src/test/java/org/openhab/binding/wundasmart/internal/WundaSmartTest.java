/*
 * End-to-end tests of the WundaSmart binding. Each test loads the handler factory or a discovery
 * service into a Host, whose printed lines (status, state, config, discovered, description)
 * collect in one shared buffer. The test then drives it with text commands and waits for the lines
 * it expects. A WundaHub made before each test answers HTTP on getPort and UDP on getUdpPort, and
 * a system property pairs the cloud base address with its port. The register helper reads the
 * hub's own registers, so a test can check that a command reached the hub and not only the printed
 * state.
 */
package org.openhab.binding.wundasmart.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.wundasmart.internal.api.ApiCommand;
import org.openhab.binding.wundasmart.internal.api.ApiSession;
import org.openhab.binding.wundasmart.internal.discovery.WundaSmartBridgeDiscoveryService;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartBridgeHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.internal.BridgeImpl;

import com.sun.net.httpserver.HttpServer;

import standin.Host;
import standin.WundaHub;

class WundaSmartTest {

    /**
     * Host command line that loads the handler factory; tests pass it to load together with the
     * thing lines.
     */
    private static final String FACTORY = "component " + WundaSmartHandlerFactory.class.getName();
    /**
     * Bridge thing UID; channel lines append ':group#channel' to it, as in HUB +
     * ':opentherm#ot_ch_sp'.
     */
    private static final String HUB = "wundasmart:wunda:hub";

    /**
     * Collects every line Host prints; the PrintStream made in start flushes on each println, so
     * awaitLine sees a line as soon as it is printed.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private WundaHub wundaHub;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        wundaHub = new WundaHub(0, 0);
        // Set before Host is made and cleared in stop, so each test gets the pairing with its own
        // hub port; the account and relay tests rely on it.
        System.setProperty("standin.redirect", "https://wunda.azurewebsites.net=http://127.0.0.1:" + wundaHub.getPort());
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        // Host is closed first, while the hub is still up, and the property goes last so it cannot
        // carry into the next test.
        host.close();
        wundaHub.close();
        System.clearProperty("standin.redirect");
    }

    /**
     * Bridge line with serial WS0001, id 0, eth_ip_ro at the local hub, the given token and poll
     * interval 1; more adds key=value pairs, and tests needing another address edit the result
     * with replace.
     */
    private String hub(String token, String more) {
        return "thing " + HUB + " sn=WS0001 id=\"0\" eth_ip_ro=127.0.0.1:" + wundaHub.getPort() + " authToken="
                + token + " pollInterval=1 " + more;
    }

    /**
     * Checks up to 200 times, 50 ms apart (about 10 s), then fails with the whole output; contains
     * lets line be the prefix of a longer printed line.
     */
    private void awaitLine(String line) throws InterruptedException {
        for (int i = 0; i < 200 && !output.toString(StandardCharsets.UTF_8).contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(line), () -> "no «" + line + "» in\n" + output);
    }

    /** What the hub holds in a register, read with its own getregister.cgi. */
    private String register(String idAtName) throws Exception {
        // Plain GET of getregister.cgi with the hub's Basic token, e.g. 0@hw_mode, bypassing the
        // binding.
        String body = HttpClient.newHttpClient().send(HttpRequest
                .newBuilder(URI.create("http://127.0.0.1:" + wundaHub.getPort() + "/getregister.cgi?" + idAtName))
                .header("Authorization", "Basic " + WundaHub.TOKEN).build(), HttpResponse.BodyHandlers.ofString())
                .body();
        // Keeps only the text of the v attribute; a body without v="..." comes back whole.
        return body.replaceAll(".* v=\"([^\"]*)\".*", "$1");
    }

    @Test
    void hubPolling() throws Exception {
        // Polling alone must fill channels of several groups and copy hub values into the
        // configuration, relays as a list of bit numbers like Bitset.to gives.
        host.load(FACTORY, hub(WundaHub.TOKEN, ""));
        awaitLine("status " + HUB + " ONLINE");
        awaitLine("state " + HUB + ":opentherm#ot_ch_sp 55 °C");
        awaitLine("state " + HUB + ":schedule#sunday ------------++++++++++++++++++++++++++++++++----");
        awaitLine("state " + HUB + ":system#Channel_1 ON");
        awaitLine("config " + HUB + " eth_mac=00:1A:2B:3C:4D:5E");
        awaitLine("config " + HUB + " relays=[0]");
    }

    @Test
    void hubCommandsAndConfiguration() throws Exception {
        host.load(FACTORY, hub(WundaHub.TOKEN, ""));
        awaitLine("state " + HUB + ":opentherm#ot_max_ch_sp 70 °C");
        host.run(HUB + ":opentherm#ot_max_ch_sp 75 °C");
        awaitLine("state " + HUB + ":opentherm#ot_max_ch_sp 75 °C");
        host.run(HUB + ":schedule#monday ------------------------++++++++++++++++++++++++");
        awaitLine("state " + HUB + ":schedule#monday ------------------------++++++++++++++++++++++++");
        // Four two-bit slots per byte: monday's 24 '-' and 24 '+' become 6 bytes 00 and 6 bytes
        // 55, the first 24 hex digits; the next 24 hold 12 '-', 32 '+' and 4 '-' slots, which this
        // command did not set.
        assertTrue(register("0@hw_prog").startsWith("000000000000555555555555000000555555555555555500"));
        // One line edits two parameters; printed config confirms only localtimezone, and hw_mode
        // may reach the hub later, hence up to 40 reads 50 ms apart.
        host.run("config " + HUB + " localtimezone=CET hw_mode=2");
        awaitLine("config " + HUB + " localtimezone=CET");
        for (int i = 0; i < 40 && !"2".equals(register("0@hw_mode")); i++) {
            Thread.sleep(50);
        }
        assertEquals("CET", register("0@localtimezone"));
        assertEquals("2", register("0@hw_mode"));
        // split with limit -1 gives one part more than there are matches, so this counts
        // 'system#mode 1' lines; REFRESH must add one within 40 checks of 25 ms.
        int before = output.toString(StandardCharsets.UTF_8).split("system#mode 1", -1).length;
        host.run(HUB + ":system#mode REFRESH");
        for (int i = 0; i < 40 && output.toString(StandardCharsets.UTF_8).split("system#mode 1", -1).length == before; i++) {
            Thread.sleep(25);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).split("system#mode 1", -1).length > before);
    }

    @Test
    void thingUpdatedTakesTheEditedConfiguration() throws Exception {
        host.load(FACTORY, hub(WundaHub.TOKEN, ""));
        Thing thing = host.getThing(new ThingUID(HUB));
        Configuration edited = new Configuration(thing.getConfiguration().getProperties());
        edited.put("pollInterval", BigDecimal.valueOf(7));
        WundaSmartBridgeHandler handler = (WundaSmartBridgeHandler) thing.getHandler();
        // thingUpdated gets a new BridgeImpl carrying the edited copy, and the typed configuration
        // must then read 7 instead of 1.
        handler.thingUpdated(new BridgeImpl(thing.getThingTypeUID(), thing.getUID(), null, edited, Map.of(), null));
        assertEquals(7, handler.getConfiguration().pollInterval);
    }

    @Test
    void commandReplyWithAnotherStatusIsAFailure() throws Exception {
        // Answers every request with HTTP 200 and a cmd element whose status is error.
        HttpServer hub = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hub.createContext("/", exchange -> {
            byte[] body = "<cmd status=\"error\"><device id=\"0\"></device></cmd>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        hub.start();
        org.eclipse.jetty.client.HttpClient client = new org.eclipse.jetty.client.HttpClient();
        client.start();
        // Completed by whichever callback runs first; a second complete on a done future has no
        // effect.
        CompletableFuture<Integer> status = new CompletableFuture<>();
        try {
            // No other call starts this command, so constructing it must send the request; the 200
            // reply must still end in handleFailure with 417 because of the cmd status.
            new ApiCommand(new ApiSession(WundaHub.SN, client, "127.0.0.1:" + hub.getAddress().getPort(), "", "", "",
                    "", WundaHub.TOKEN), "setregister.cgi?0@hw_sp=55") {
                @Override
                protected void parseResponse(String content, int startIndex, int endIndex) {
                    status.complete(200);
                }

                @Override
                protected void handleFailure(int httpStatusCode) {
                    status.complete(httpStatusCode);
                }
            };
            // Waits at most 5 s; finally stops client and server even on timeout.
            assertEquals(417, status.get(5, TimeUnit.SECONDS));
        } finally {
            client.stop();
            hub.stop(0);
        }
    }

    @Test
    void devices() throws Exception {
        String bridge = " bridge=" + HUB;
        host.load(FACTORY, hub(WundaHub.TOKEN, ""), "thing wundasmart:ROOM_wunda:hub:100" + bridge + " id=\"100\"",
                "thing wundasmart:TH:hub:TH0001" + bridge + " sn=TH0001",
                "thing wundasmart:BT:hub:BT0001" + bridge + " sn=BT0001",
                "thing wundasmart:BP:hub:BP0001" + bridge + " sn=BP0001",
                "thing wundasmart:HB:hub:HB0001" + bridge + " sn=HB0001");
        for (String device : new String[] { "ROOM_wunda:hub:100", "TH:hub:TH0001", "BT:hub:BT0001", "BP:hub:BP0001",
                "HB:hub:HB0001" }) {
            awaitLine("status wundasmart:" + device + " ONLINE");
        }
        awaitLine("state wundasmart:ROOM_wunda:hub:100:name Living room");
        awaitLine("state wundasmart:TH:hub:TH0001:Valve_open 100 %");
        awaitLine("state wundasmart:HB:hub:HB0001:in CLOSED");
        awaitLine("config wundasmart:HB:hub:HB0001 out2_rooms=[1]");
        // Hub rooms and devices without a thing are reported as discovery results; TH0002 is
        // labelled with room 101's name followed by its type.
        awaitLine("discovered wundasmart:ROOM_wunda:hub:101 Bedroom {id=101}");
        awaitLine("discovered wundasmart:TH:hub:TH0002 Bedroom: TH {id=11, sn=TH0002, type=TH}");
        host.run("wundasmart:ROOM_wunda:hub:100:sp 22.5 °C");
        awaitLine("state wundasmart:ROOM_wunda:hub:100:sp 22.50 °C");
        host.run("wundasmart:ROOM_wunda:hub:100:Window_enable ON");
        awaitLine("state wundasmart:ROOM_wunda:hub:100:Window_enable ON");
        host.run("wundasmart:ROOM_wunda:hub:100:boost 30 min");
        awaitLine("state wundasmart:ROOM_wunda:hub:100:boost 30 min");
        host.run("wundasmart:BP:hub:BP0001:out ON");
        awaitLine("state wundasmart:BP:hub:BP0001:out ON");
        // The 30 min boost is stored as 3, the minutes divided by 10, and Window_enable ON leaves
        // 0@wnd_cfg at 1.
        assertEquals("3", register("100@boost"));
        assertEquals("1", register("0@wnd_cfg"));
    }

    @Test
    void authRecoveryThroughTheCloud() throws Exception {
        // The configured token is not the hub's, so the binding must get WundaHub.TOKEN with the
        // cloud credentials, print it as authToken and come online.
        host.load(FACTORY, hub("b2xkOnRva2Vu", "company=WUNDA cloud_user=" + WundaHub.CLOUD_USER + " cloud_password="
                + WundaHub.CLOUD_PASSWORD + " cloudId=" + WundaHub.CLOUD_ID));
        awaitLine("config " + HUB + " authToken=" + WundaHub.TOKEN);
        awaitLine("status " + HUB + " ONLINE");
        awaitLine("state " + HUB + ":system#mode 1");
    }

    @Test
    void unreachableHubThroughTheRelay() throws Exception {
        // eth_ip_ro is moved to port 1 on loopback, so the hot water state must come by a route
        // other than the configured address.
        host.load(FACTORY, hub(WundaHub.TOKEN, "company=WUNDA cloud_user=" + WundaHub.CLOUD_USER + " cloud_password="
                + WundaHub.CLOUD_PASSWORD + " cloudId=" + WundaHub.CLOUD_ID).replace(
                        "eth_ip_ro=127.0.0.1:" + wundaHub.getPort(), "eth_ip_ro=127.0.0.1:1"));
        awaitLine("state " + HUB + ":hot_water#hw_sp 50 °C");
        String seen = output.toString(StandardCharsets.UTF_8);
        // indexOf gives -1 for a missing line, so this needs an eth_ip_ro config line, printed
        // after the first ONLINE line if there is one.
        assertTrue(seen.indexOf("status " + HUB + " ONLINE") < seen.indexOf("config " + HUB + " eth_ip_ro="), seen);
    }

    @Test
    void silentHubThroughTheRelay() throws Exception {
        // Bound with backlog 50 but never accepted from: connections queue without a reply, so the
        // configured address is reachable yet silent until the try block closes it.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            host.load(FACTORY, hub(WundaHub.TOKEN, "company=WUNDA cloud_user=" + WundaHub.CLOUD_USER
                    + " cloud_password=" + WundaHub.CLOUD_PASSWORD + " cloudId=" + WundaHub.CLOUD_ID).replace(
                            "eth_ip_ro=127.0.0.1:" + wundaHub.getPort(), "eth_ip_ro=127.0.0.1:" + silent.getLocalPort()));
            awaitLine("status " + HUB + " ONLINE");
        }
    }

    @Test
    void cloudAccount() throws Exception {
        // Same user twice: the right password must discover WS0001 with token, cloud id and
        // password, the wrong one must leave its thing OFFLINE with CONFIGURATION_PENDING.
        host.load(FACTORY, "thing wundasmart:account:cloud company=WUNDA cloud_user=" + WundaHub.CLOUD_USER
                + " cloud_password=" + WundaHub.CLOUD_PASSWORD, "thing wundasmart:account:wrong company=WUNDA"
                        + " cloud_user=" + WundaHub.CLOUD_USER + " cloud_password=nope");
        awaitLine("discovered wundasmart:wunda:WS0001 Wunda hub {authToken=" + WundaHub.TOKEN + ", cloudId="
                + WundaHub.CLOUD_ID + ", cloud_password=" + WundaHub.CLOUD_PASSWORD);
        awaitLine("status wundasmart:account:wrong OFFLINE CONFIGURATION_PENDING");
    }

    @Test
    void udpDiscovery() throws Exception {
        host.load("component " + WundaSmartBridgeDiscoveryService.class.getName() + " address=127.0.0.1 port="
                + wundaHub.getUdpPort());
        host.run("scan");
        awaitLine("discovered wundasmart:wunda:WS0001 Wunda hub {device_hard_version=2, device_soft_version=1.4.2,"
                + " eth_ip_ro=127.0.0.1:" + wundaHub.getPort() + ", eth_mac=00:1A:2B:3C:4D:5E, id=0, sn=WS0001}");
    }

    @Test
    void udpDiscoveryGoesOnAfterABadAnnouncement() throws Exception {
        // This socket plays the hub: it reads the scan query and answers from the test.
        try (DatagramSocket fakeHub = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            host.load("component " + WundaSmartBridgeDiscoveryService.class.getName() + " address=127.0.0.1 port="
                    + fakeHub.getLocalPort());
            host.run("scan");
            DatagramPacket query = new DatagramPacket(new byte[100], 100);
            fakeHub.receive(query);
            // The reply port is read as ASCII digits after the first 21 bytes of the query.
            int port = Integer.parseInt(new String(query.getData(), 21, query.getLength() - 21, StandardCharsets.US_ASCII));
            String good = "<broadcast><hardware name=\"Wunda hub\" sn=\"WS0002\" type=\"wunda\" ip=\"127.0.0.1\" /></broadcast>";
            // In order: ip without its closing quote, empty sn, then the valid one; the first two
            // must be dropped and the third still reported, without versions since none were sent.
            for (String announcement : new String[] { good.replace("127.0.0.1\"", "127.0.0.1"),
                    good.replace("WS0002", ""), good }) {
                byte[] bytes = announcement.getBytes(StandardCharsets.US_ASCII);
                fakeHub.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
            }
            awaitLine("discovered wundasmart:wunda:WS0002 Wunda hub {eth_ip_ro=127.0.0.1, id=0, sn=WS0002}");
        }
    }

    @Test
    void udpDiscoveryStopsWhileItsAddressFails() {
        // The subclass only exposes the protected stopBackgroundDiscovery as stop.
        var discovery = new WundaSmartBridgeDiscoveryService(Map.of("address", "192.0.2.1")) {
            void stop() {
                stopBackgroundDiscovery();
            }
        };
        discovery.startScan();
        // stop runs on another thread and is abandoned after 5 s, so a stop that blocks fails the
        // test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), discovery::stop);
    }

    @Test
    void channelBounds() throws Exception {
        // The state description provider is loaded too so describe can print bounds; awaiting
        // ot_dhw_sp first ensures hub data has arrived.
        host.load(FACTORY, "component " + WundaSmartDynamicStateDescriptionProvider.class.getName(),
                hub(WundaHub.TOKEN, ""));
        awaitLine("state " + HUB + ":opentherm#ot_dhw_sp 50 °C");
        host.run("describe " + HUB + ":opentherm#ot_max_ch_sp");
        // ot_max_ch_sp gets bounds 25 to 80 and stays writable; ot_ch_sp has no description,
        // printed as null.
        awaitLine("description " + HUB + ":opentherm#ot_max_ch_sp readOnly=false options=[] minimum=25 maximum=80");
        host.run("describe " + HUB + ":opentherm#ot_ch_sp");
        awaitLine("description " + HUB + ":opentherm#ot_ch_sp null");
    }
}
