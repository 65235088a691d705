/*
 * Runs the account, gateway and module handlers end to end. start launches VeluxCloud on a free
 * port with a VeluxGateway behind it, and sets the standin.redirect system property so the
 * binding's two service base addresses lead to that port. It then loads the signing key store, the
 * handler factory and the things into a Host. Events collects the Host's lines; tests take a mark,
 * issue a command and await a line at or after the mark, so older lines cannot satisfy the wait.
 * stop closes whatever start managed to create.
 */
package org.openhab.binding.veluxactive.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.veluxactive.internal.crypto.SigningKeyStore;

import standin.Host;
import standin.VeluxCloud;
import standin.VeluxGateway;

/**
 * The jobs of part 011 through standin.Host and the part's factory, against VeluxCloud on a free port.
 */
class VeluxActiveJobsTest {

    /**
     * The account thing shared by most tests; 30 s is the smallest refresh interval accepted, and
     * 29 is refused below.
     */
    private static final String ACCOUNT = "thing veluxactive:account:home username=user password=secret"
            + " refreshInterval=30";
    /**
     * Module things bridge to the gateway thing, and their UIDs nest as account:gateway:id.
     */
    private static final String GW = "veluxactive:gateway:home:gateway";
    private static final String SENSOR = "veluxactive:indoor-sensor:home:gateway:sensor";
    private static final String SWITCH = "veluxactive:departure-switch:home:gateway:switch";
    private static final String WINDOW = "veluxactive:opening:home:gateway:window";
    private static final String SHUTTER = "veluxactive:opening:home:gateway:shutter";

    private final Events events = new Events();
    private VeluxCloud cloud;
    private Host host;

    /** Collects the host's event lines. */
    private static class Events extends PrintStream {
        /**
         * CopyOnWriteArrayList lets the test thread scan the list while host threads add to it.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        Events() {
            // Only println(String) is captured; anything else written through this stream goes to
            // the null output stream.
            super(OutputStream.nullOutputStream());
        }

        @Override
        public void println(String line) {
            lines.add(line);
        }

        /**
         * The index of the next line to arrive, so awaiting from it skips everything printed
         * before.
         */
        int mark() {
            return lines.size();
        }

        /** The first line from {@code from} that starts with the prefix, waiting up to 10 s. */
        String await(int from, String prefix) throws InterruptedException {
            // Up to 200 rounds of 50 ms, about 10 s, each rescanning from the start index, so a
            // line that is already there is found at once.
            for (int i = 0; i < 200; i++) {
                for (int j = from; j < lines.size(); j++) {
                    if (lines.get(j).startsWith(prefix)) {
                        return lines.get(j);
                    }
                }
                Thread.sleep(50);
            }
            // fail throws, so the return only satisfies the compiler.
            return fail("no line '" + prefix + "' in " + lines.subList(from, lines.size()));
        }
    }

    /** Starts the cloud (its gateway on the given port) and the host with the part's components and the things. */
    private void start(int gatewayPort, String... things) throws Exception {
        // Port 0 picks a free port; the credentials match ACCOUNT, and 62 comes back as
        // firmwareVersion=62. Most tests pass gatewayPort 0, and the pairing test passes a fixed
        // port.
        cloud = new VeluxCloud(0, "user", "secret", 62, new VeluxGateway(gatewayPort));
        String address = "=http://127.0.0.1:" + cloud.getPort();
        // Set before the components are loaded, so the binding's requests go to the local cloud.
        System.setProperty("standin.redirect",
                "https://api.netatmo.com" + address + ",https://app.velux-active.com" + address);
        host = new Host(events);
        // The signing key store is loaded before the factory, and the test's things follow both.
        host.load(Stream.concat(Stream.of("component " + SigningKeyStore.class.getName(),
                "component " + VeluxActiveHandlerFactory.class.getName()), Stream.of(things)).toArray(String[]::new));
    }

    private static String thing(String uid, String moduleId) {
        // Gateways bridge to the account, while every other module bridges to GW.
        String bridge = uid.startsWith("veluxactive:gateway") ? "veluxactive:account:home" : GW;
        return "thing " + uid + " bridge=" + bridge + " moduleId=" + moduleId;
    }

    @AfterEach
    void stop() throws Exception {
        // Each field may still be null if start failed before assigning it.
        if (host != null) {
            host.close();
        }
        if (cloud != null) {
            cloud.close();
        }
    }

    @Test
    void signInNeedsTheRightPasswordAndAnIntervalOfAtLeast30Seconds() throws Exception {
        start(0, ACCOUNT, "thing veluxactive:account:wrong username=user password=wrong",
                "thing veluxactive:account:quick username=user password=secret refreshInterval=29");
        events.await(0, "status veluxactive:account:home ONLINE NONE");
        events.await(0, "status veluxactive:account:wrong OFFLINE CONFIGURATION_ERROR"
                + " The sign-in was refused: check the username and the password.");
        events.await(0, "status veluxactive:account:quick OFFLINE CONFIGURATION_ERROR"
                + " The refresh interval must be at least 30 seconds.");
    }

    @Test
    void aUsersConfigurationChangeStartsTheAccountAgainWithIt() throws Exception {
        start(0, "thing veluxactive:account:wrong username=user password=wrong");
        events.await(0, "status veluxactive:account:wrong OFFLINE CONFIGURATION_ERROR");
        int mark = events.mark();
        // Changing the password restarts the account, which must then sign in and go ONLINE after
        // the mark.
        host.run("config veluxactive:account:wrong password=secret");
        events.await(mark, "status veluxactive:account:wrong ONLINE NONE");
    }

    @Test
    void scanFindsTheGatewayThenItsModulesAndApproveStartsThem() throws Exception {
        start(0, ACCOUNT);
        events.await(0, "status veluxactive:account:home ONLINE");
        int mark = events.mark();
        host.run("scan");
        // The UID keeps only letters and digits of the module id, so 70:ee:50:3c:00:01 becomes
        // 70ee503c0001.
        events.await(mark, "discovered veluxactive:gateway:home:70ee503c0001 Gateway {moduleId=70:ee:50:3c:00:01}");
        host.run("approve veluxactive:gateway:home:70ee503c0001");
        events.await(mark, "status veluxactive:gateway:home:70ee503c0001 ONLINE NONE");
        mark = events.mark();
        // The second scan runs after the gateway is approved, and it reports the modules under
        // that gateway.
        host.run("scan");
        events.await(mark, "discovered veluxactive:indoor-sensor:home:70ee503c0001:70ee503c0002 Indoor climate sensor"
                + " {moduleId=70:ee:50:3c:00:02}");
        events.await(mark, "discovered veluxactive:departure-switch:home:70ee503c0001:70ee503c0003 Departure switch");
        events.await(mark, "discovered veluxactive:opening:home:70ee503c0001:5634a1b2c3d4e501 Roof window");
        events.await(mark, "discovered veluxactive:opening:home:70ee503c0001:5634a1b2c3d4e502 Roller shutter");
        host.run("approve veluxactive:opening:home:70ee503c0001:5634a1b2c3d4e502");
        // Approving the shutter starts its handler, which publishes a position before going
        // ONLINE.
        events.await(mark, "state veluxactive:opening:home:70ee503c0001:5634a1b2c3d4e502:position 0");
        events.await(mark, "status veluxactive:opening:home:70ee503c0001:5634a1b2c3d4e502 ONLINE NONE");
    }

    @Test
    void gatewayReportsItselfAndLocksButUnlocksOnlyOncePaired() throws Exception {
        start(0, ACCOUNT, thing(GW, VeluxCloud.GATEWAY));
        events.await(0, "property " + GW + " firmwareVersion=62");
        events.await(0, "property " + GW + " hardwareVersion=1");
        events.await(0, "state " + GW + ":last-seen 20");
        events.await(0, "state " + GW + ":locked OFF");
        events.await(0, "status " + GW + " ONLINE NONE");
        int mark = events.mark();
        // Locking works before any pairing.
        host.run(GW + ":locked ON");
        events.await(mark, "state " + GW + ":locked ON");
        host.run(GW + ":locked OFF");
        // the cloud takes 2 s to lock; then a poll still shows it locked
        Thread.sleep(2500);
        mark = events.mark();
        host.run(GW + ":locked REFRESH");
        // The unlock was not applied, so the first locked state after the REFRESH is still ON.
        assertEquals("state " + GW + ":locked ON", events.await(mark, "state " + GW + ":locked"));
    }

    @Test
    void pairingStoresTheKeyThatSignsUnlockAndWindowOpening() throws Exception {
        // The pair action is given only an address, so the gateway listens on a fixed port rather
        // than a free one.
        start(25050, ACCOUNT, thing(GW, VeluxCloud.GATEWAY), thing(WINDOW, VeluxCloud.WINDOW));
        events.await(0, "status " + GW + " ONLINE NONE");
        events.await(0, "status " + WINDOW + " ONLINE NONE");
        int mark = events.mark();
        host.run(GW + ":locked ON");
        events.await(mark, "state " + GW + ":locked ON");
        host.run("action " + GW + " pair 127.0.0.1");
        events.await(mark, "action " + GW + " pair STARTED");
        // Waits until pairing leaves the STARTING and WAITING states, then requires it to have
        // ended as PAIRED.
        assertEquals("PAIRED", pairingStatus());
        mark = events.mark();
        // After pairing, the stored key lets unlocking and opening the window succeed.
        host.run(GW + ":locked OFF");
        events.await(mark, "state " + GW + ":locked OFF");
        host.run(WINDOW + ":position 30%");
        events.await(mark, "state " + WINDOW + ":position 30");
        events.await(mark, "state " + WINDOW + ":mode manual");
    }

    @Test
    void openingsGoToAPercentUpDownAndStopAndAWindowShowsTheInvertedScale() throws Exception {
        start(0, ACCOUNT, thing(GW, VeluxCloud.GATEWAY), thing(WINDOW, VeluxCloud.WINDOW),
                thing(SHUTTER, VeluxCloud.SHUTTER));
        // the closed window is at 0 on the cloud's scale, 100 on the item's
        events.await(0, "state " + WINDOW + ":position 100");
        events.await(0, "state " + WINDOW + ":mode auto");
        events.await(0, "state " + SHUTTER + ":position 0");
        events.await(0, "status " + SHUTTER + " ONLINE NONE");
        int mark = events.mark();
        // A percent command moves the shutter there and switches its mode to manual.
        host.run(SHUTTER + ":position 20%");
        events.await(mark, "state " + SHUTTER + ":position 20");
        events.await(mark, "state " + SHUTTER + ":mode manual");
        Thread.sleep(2500);
        mark = events.mark();
        // DOWN reports a target of 100 on the shutter's scale.
        host.run(SHUTTER + ":position DOWN");
        events.await(mark, "state " + SHUTTER + ":position 100");
        Thread.sleep(1000);
        host.run(SHUTTER + ":position STOP");
        Thread.sleep(1000);
        int stopped = shutterPosition();
        // Stopped one second into the move, the shutter must be strictly between its start at 20
        // and its target of 100.
        assertTrue(stopped > 20 && stopped < 100, "stopped at " + stopped);
        Thread.sleep(1000);
        // A second reading one second later must be unchanged, showing that STOP held it still.
        assertEquals(stopped, shutterPosition());
        mark = events.mark();
        host.run(SHUTTER + ":position UP");
        events.await(mark, "state " + SHUTTER + ":position 0");
        // closing the window needs no signature
        host.run(WINDOW + ":position DOWN");
        events.await(mark, "state " + WINDOW + ":mode manual");
    }

    /**
     * Sends REFRESH and parses the number after the prefix, so "…:position 57" returns 57.
     */
    private int shutterPosition() throws InterruptedException {
        int mark = events.mark();
        host.run(SHUTTER + ":position REFRESH");
        String prefix = "state " + SHUTTER + ":position ";
        return Integer.parseInt(events.await(mark, prefix).substring(prefix.length()));
    }

    @Test
    void indoorSensorReportsClimateBatteryAndSignal() throws Exception {
        start(0, ACCOUNT, thing(GW, VeluxCloud.GATEWAY), thing(SENSOR, VeluxCloud.SENSOR));
        events.await(0, "property " + SENSOR + " roomName=Living room");
        // The temperature must be 20.x or 21.x °C, and the other climate values must carry their
        // units.
        assertTrue(events.await(0, "state " + SENSOR + ":temperature 2").matches(".* 2[01]\\.\\d °C"));
        assertTrue(events.await(0, "state " + SENSOR + ":humidity 4").endsWith(" %"));
        assertTrue(events.await(0, "state " + SENSOR + ":co2 4").matches(".* \\d+ ppm"));
        assertTrue(events.await(0, "state " + SENSOR + ":illuminance 1").matches(".* \\d+ lx"));
        events.await(0, "state " + SENSOR + ":battery-level 87");
        events.await(0, "state " + SENSOR + ":low-battery OFF");
        events.await(0, "state " + SENSOR + ":signal-strength 4");
        events.await(0, "status " + SENSOR + " ONLINE NONE");
    }

    @Test
    void departureSwitchReportsBatterySignalAndLastSeen() throws Exception {
        start(0, ACCOUNT, thing(GW, VeluxCloud.GATEWAY), thing(SWITCH, VeluxCloud.SWITCH),
                "thing veluxactive:departure-switch:home:none:switch bridge=veluxactive:gateway:home:none moduleId=x");
        // a module whose gateway is not there waits OFFLINE: a handler may not set UNINITIALIZED
        events.await(0, "status veluxactive:departure-switch:home:none:switch OFFLINE BRIDGE_UNINITIALIZED");
        // A battery at 18 comes with low-battery ON, and signal strength 3 is the handler's
        // mapping of the radio state "high".
        events.await(0, "state " + SWITCH + ":battery-level 18");
        events.await(0, "state " + SWITCH + ":low-battery ON");
        events.await(0, "state " + SWITCH + ":signal-strength 3");
        events.await(0, "state " + SWITCH + ":last-seen 20");
        events.await(0, "status " + SWITCH + " ONLINE NONE");
    }

    @Test
    void aRevokedTokenIsRenewedAndPollingGoesOn() throws Exception {
        start(0, ACCOUNT, thing(GW, VeluxCloud.GATEWAY));
        events.await(0, "status " + GW + " ONLINE NONE");
        // After revocation the REFRESH meets a rejected token; the account must renew it and go
        // ONLINE, and the gateway must follow.
        cloud.revokeAccessTokens();
        int mark = events.mark();
        host.run(GW + ":locked REFRESH");
        events.await(mark, "status veluxactive:account:home ONLINE NONE");
        events.await(mark, "status " + GW + " ONLINE NONE");
    }

    /** Asks pairingStatus until the pairing has ended, for up to 10 s. */
    private String pairingStatus() throws InterruptedException {
        String prefix = "action " + GW + " pairingStatus ";
        // Up to 20 queries 500 ms apart, each reading only the answer that follows its own mark.
        for (int i = 0; i < 20; i++) {
            int from = events.mark();
            host.run("action " + GW + " pairingStatus");
            String status = events.await(from, prefix).substring(prefix.length());
            if (!status.startsWith("STARTING") && !status.startsWith("WAITING")) {
                return status;
            }
            Thread.sleep(500);
        }
        return fail("pairing did not end");
    }
}
