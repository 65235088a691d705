/*
 * Exercises the account, device and station handlers through Host against a local cloud server
 * started by KumoCloud. Each test sets standin.redirect to pair the cloud URL with that server's
 * port, loads the options provider and the factory, then waits for printed discovery, status,
 * state, property and configuration-status lines. Some tests also reach into the device handler's
 * fields or call it directly, to force a hold, a failed login or a refresh. KumoCloud.start
 * returns the servers with the cloud first and a unit at index 1, and the tests depend on that
 * order.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingUID;

import com.sun.net.httpserver.HttpServer;

import standin.Host;
import standin.KumoCloud;

class MitsubishiKumoCloudHandlerTest {

    /**
     * Both components are loaded before any thing, so the factory can find the description
     * provider when the handlers start.
     */
    private static final String[] COMPONENTS = { "component " + KumoOptionsDescriptionProvider.class.getName(),
            "component " + MitsubishiKumoCloudHandlerFactory.class.getName() };
    private static final String HOME = "thing mitsubishikumocloud:account:home username=user@example.com"
            + " password=secret updateAddresses=true";
    /**
     * The device thing id used throughout: bridge home plus the unit's serial, as discovery
     * reports it.
     */
    private static final String D = "mitsubishikumocloud:device:home:2134P005Q100015F";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private List<HttpServer> servers;
    private int cloudPort;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // The two zeros are the cloud and unit ports to use; the account's username and password
        // are the ones HOME sends.
        servers = KumoCloud.start(0, 0, "user@example.com", "secret");
        cloudPort = servers.getFirst().getAddress().getPort();
        System.setProperty("standin.redirect", "https://geo-c.kumocloud.com=http://127.0.0.1:" + cloudPort);
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        host.close();
        servers.forEach(server -> server.stop(0));
        System.clearProperty("standin.redirect");
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Waits up to 200 × 50 ms, about 10 s, which is longer than in KumoHelperTest because each
     * line here needs a login and a poll first.
     */
    private void awaitLine(String line) throws InterruptedException {
        for (int i = 0; i < 200 && !output().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(output().contains(line), () -> "no «" + line + "» in\n" + output());
    }

    /**
     * Discovery has to run and the device must be approved before its handler exists, so each
     * device test starts here and waits until the device is ONLINE.
     */
    private void loadAndApprove(String... things) throws Exception {
        host.load(COMPONENTS);
        host.load(things);
        host.run("scan");
        host.run("approve " + D);
        awaitLine("status " + D + " ONLINE");
    }

    @Test
    void accountLogsIn() throws Exception {
        host.load(COMPONENTS);
        host.load(HOME, "thing mitsubishikumocloud:account:wrong username=user@example.com password=wrong");
        host.run("scan");
        awaitLine("status mitsubishikumocloud:account:wrong OFFLINE CONFIGURATION_ERROR");
        awaitLine("discovered " + D);
        // The account with the right password must never report OFFLINE, even while the wrong
        // account on the same cloud fails.
        assertFalse(output().contains("status mitsubishikumocloud:account:home OFFLINE"), output());
    }

    @Test
    void unexpectedLoginAnswerKeepsPolling() throws Exception {
        // the cloud answers the login with fewer elements than the account's structure
        servers.getFirst().stop(0);
        AtomicInteger logins = new AtomicInteger();
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", cloudPort), 0);
        cloud.createContext("/login", exchange -> {
            logins.incrementAndGet();
            byte[] answer = "[{\"username\":\"user@example.com\"}]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        cloud.start();
        // Added to the list so the stop in stop() also shuts this server down.
        servers.add(cloud);
        host.load(COMPONENTS);
        // refreshInterval=1 makes the next poll come quickly enough for a second login to arrive
        // within the wait below.
        host.load(HOME + " refreshInterval=1");
        awaitLine("status mitsubishikumocloud:account:home OFFLINE COMMUNICATION_ERROR");
        // Waits up to 5 s for a second login, which shows that polling goes on after the answer is
        // rejected.
        for (int i = 0; i < 100 && logins.get() < 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(logins.get() >= 2, "polls go on");
    }

    @Test
    void unitsDiscoveredAndAddressesUpdated() throws Exception {
        loadAndApprove(HOME);
        int unitPort = servers.get(1).getAddress().getPort();
        // The discovery result carries the unit's current address, its serial and the fan stage
        // count as properties.
        awaitLine("discovered " + D + " Kumo Cloud (Living Room) {address=127.0.0.1:" + unitPort
                + ", cryptoSerial=a1b2c3d4e5f60718293a, fan_speed_stages=4.0");
        awaitLine("discovered mitsubishikumocloud:station:home:2134P005Q100016A Kumo Cloud (Kumo Station)");

        // the units come back on other ports: the thing made already gets the new address, no new result
        servers.forEach(server -> server.stop(0));
        // The cloud gets its old port back, since the redirect names it, while the unit gets a new
        // one because 0 is passed.
        servers = KumoCloud.start(cloudPort, 0, "user@example.com", "secret");
        host.run("scan");
        awaitLine("property " + D + " address=127.0.0.1:" + servers.get(1).getAddress().getPort());
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of times the text occurs. One earlier discovery gives two pieces, so 1 is
        // expected: the rescan only updated the address property.
        assertEquals(1, output().split("discovered " + D, -1).length - 1, output());
    }

    @Test
    void unitPolled() throws Exception {
        loadAndApprove(HOME);
        // "temperature 19." is a prefix, because only the whole degrees of the polled room
        // temperature are fixed.
        for (String state : List.of("temperature 19.", "heatSetpoint 21.0 °C", "coolSetpoint 24.0 °C", "mode heat",
                "fanSpeed auto", "vaneDir auto", "standby false", "defrost false", "filterDirty false",
                "scheduleOverride false", "scheduleOverrideUntil UNDEF", "scheduleRunning true", "humidity 47.0 %")) {
            awaitLine("state " + D + ":" + state);
        }

        // a hold whose end time the unit gives as a decimal number
        MitsubishiKumoCloudDeviceHandler handler = (MitsubishiKumoCloudDeviceHandler) host.getThing(new ThingUID(D))
                .getHandler();
        // The end time is a whole number of seconds an hour from now, passed as a double; the
        // handler must still take it as an active hold.
        handler.set_attribute(MitsubishiKumoCloudDeviceHandler.MHK2_HOLD, "endTime",
                (double) (System.currentTimeMillis() / 1000 + 3600));
        // A REFRESH on one channel makes the handler poll again, so the changed hold shows up in
        // scheduleOverride.
        host.run(D + ":temperature REFRESH");
        awaitLine("state " + D + ":scheduleOverride true");
    }

    @Test
    void commandsChangeTheUnit() throws Exception {
        loadAndApprove(HOME);
        // The mode options, and the fan speed options below, come from the description provider
        // loaded with the factory.
        host.run("describe " + D + ":mode");
        awaitLine("description " + D
                + ":mode readOnly=false options=[cool(Cool), heat(Heat), dry(Dry), auto(Auto), off(Off)]");
        host.run("describe " + D + ":fanSpeed");
        awaitLine("options=[quiet(Quiet), low(Low), powerful(Powerful), superPowerful(Super Powerful), auto(Auto)]");
        // The commands are sent back to back without waiting; their states are checked afterwards.
        // 70 °F becomes 21.0 °C and 22.3 °C becomes 22.5 °C, following the half-degree rounding
        // checked in KumoHelperTest.
        for (String command : List.of("mode cool", "fanSpeed quiet", "vaneDir vertical", "heatSetpoint 70 °F",
                "coolSetpoint 22.3 °C", "mode boost")) {
            host.run(D + ":" + command);
        }
        for (String state : List.of("mode cool", "fanSpeed quiet", "vaneDir vertical", "heatSetpoint 21.0 °C",
                "coolSetpoint 22.5 °C", "scheduleOverride true")) {
            awaitLine("state " + D + ":" + state);
        }
        // mode boost is not among the listed options, and the test expects no mode boost state for
        // it.
        assertFalse(output().contains(":mode boost"), output());
    }

    @Test
    void configStatus() throws Exception {
        host.load(COMPONENTS);
        // These things are loaded only for their configuration status: the blank account has no
        // username, and the refresh intervals given (60 on an account, 20 on a station) are both
        // expected to be reported as errors.
        host.load(HOME, "thing mitsubishikumocloud:account:blank password=secret refreshInterval=60",
                "thing mitsubishikumocloud:station:home:lab bridge=mitsubishikumocloud:account:home"
                        + " refreshInterval=20");
        // An account with a valid configuration reports an empty list.
        awaitLine("configstatus mitsubishikumocloud:account:home []");
        awaitLine("configstatus mitsubishikumocloud:account:blank [username:ERROR:empty-invalid[username], "
                + "refreshInterval:ERROR:refresh-invalid[refreshInterval]]");
        awaitLine("configstatus mitsubishikumocloud:station:home:lab "
                + "[refreshInterval:ERROR:refresh-invalid[refreshInterval]]");
    }

    @Test
    void backsOffAfterAuthenticationError() throws Exception {
        loadAndApprove(HOME);
        Thing thing = host.getThing(new ThingUID(D));
        MitsubishiKumoCloudDeviceHandler handler = (MitsubishiKumoCloudDeviceHandler) thing.getHandler();
        // The device keeps its own password in its thing properties; the original is saved so it
        // can be put back after the failure.
        String password = thing.getProperties().get("password");
        // The property is replaced with a different value so the next poll fails authentication.
        thing.setProperty("password", "d3Jvbmc=");
        host.run(D + ":temperature REFRESH");
        awaitLine("status " + D + " OFFLINE COMMUNICATION_ERROR Authentication failure.");
        assertTrue(handler.backedOff);
        // After the failure the handler is backed off, and its next poll is over 30 s away, which
        // fits a 60 s period.
        assertTrue(((ScheduledFuture<?>) handler.updatesTask).getDelay(TimeUnit.SECONDS) > 30, "polls every 60 s");

        thing.setProperty("password", password);
        host.run(D + ":temperature REFRESH");
        // Restoring the password and polling again must clear backedOff within about 10 s.
        for (int i = 0; i < 200 && handler.backedOff; i++) {
            Thread.sleep(50);
        }
        assertFalse(handler.backedOff);
        // The last ONLINE status must come after the first authentication failure, which shows the
        // device recovered.
        assertTrue(output().lastIndexOf("status " + D + " ONLINE") > output().indexOf("Authentication failure."));
    }
}
