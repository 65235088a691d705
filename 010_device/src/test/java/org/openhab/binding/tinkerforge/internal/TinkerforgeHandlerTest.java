/*
 * Runs the binding's handlers end to end against a BrickDaemon on a free port that serves devices
 * under the UIDs jY4, LxN, 3dfEZV and wVs, with a Host that writes status, state, channel, trigger
 * and action lines into one shared buffer. load registers the thing type provider and the handler
 * factory and a bridge pointing at the daemon, then adds the test's things. Tests send commands
 * through the host and poll the buffer with awaitLine. device() reaches the live device object
 * behind a handler, so settings can be read back or changed directly.
 */
package org.openhab.binding.tinkerforge.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.tinkerforge.internal.handler.DeviceHandler;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingUID;

import com.tinkerforge.BrickletBarometer;
import com.tinkerforge.BrickletDistanceIRV2;

import standin.BrickDaemon;
import standin.Host;

class TinkerforgeHandlerTest {

    /**
     * Thing UIDs of the form binding:type:id; each also serves as the prefix of its channel UIDs,
     * as in BARO + ":BrickletBarometerAltitude".
     */
    private static final String BARO = "tinkerforge:brickletbarometer:baro";
    private static final String DIST = "tinkerforge:brickletdistanceirv2:dist";
    private static final String STRIP = "tinkerforge:brickletledstrip:strip";

    /**
     * Holds everything the host prints, so earlier lines stay visible to later checks until a test
     * calls reset.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private BrickDaemon daemon;
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the daemon take a free port, which getPort reports; the tests bind jY4 to
        // the barometer, LxN to the distance sensor, 3dfEZV to the red brick and wVs to the LED
        // strip.
        daemon = new BrickDaemon(0, "jY4", "LxN", "3dfEZV", "wVs");
        // Autoflush is on, so each printed line reaches the buffer at once, where awaitLine can
        // see it.
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        host.close();
        daemon.close();
    }

    /**
     * The components go in first; the things come in a second call, after the
     * tinkerforge:brickd:local bridge that they name.
     */
    private void load(int port, String... things) throws Exception {
        host.load("component " + TinkerforgeThingTypeProvider.class.getName(),
                "component " + TinkerforgeHandlerFactory.class.getName(),
                "thing tinkerforge:brickd:local host=127.0.0.1 port=" + port);
        host.load(things);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s. It returns the whole buffer so callers can match
     * other lines in it, and on failure it shows the full output.
     */
    private String awaitLine(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !output.toString(StandardCharsets.UTF_8).contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(line), () -> "no «" + line + "» in\n" + output);
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Casts the handler to DeviceHandler to reach the live device, where tests read back settings
     * or stop callbacks.
     */
    private Object device(String uid) {
        Thing thing = host.getThing(new ThingUID(uid));
        return ((DeviceHandler) thing.getHandler()).getDevice();
    }

    @Test
    void bridgeOnlineAndOfflineWhenNothingListens() throws Exception {
        int closed;
        // Binding port 0 and closing the socket again yields a port number with nothing behind it,
        // so the none bridge must fail with Cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        load(daemon.getPort());
        host.load("thing tinkerforge:brickd:none host=127.0.0.1 port=" + closed,
                "thing tinkerforge:brickred:red bridge=tinkerforge:brickd:local uid=3dfEZV");
        awaitLine("status tinkerforge:brickd:local ONLINE");
        awaitLine("status tinkerforge:brickd:none OFFLINE COMMUNICATION_ERROR Cannot connect to 127.0.0.1:" + closed);
        awaitLine("status tinkerforge:brickred:red ONLINE");
        // Closing the daemon mid-test drops the connection: the bridge goes OFFLINE and the red
        // brick under it reports BRIDGE_OFFLINE.
        daemon.close();
        awaitLine("status tinkerforge:brickd:local OFFLINE COMMUNICATION_ERROR Connection to the brick daemon lost");
        awaitLine("status tinkerforge:brickred:red OFFLINE BRIDGE_OFFLINE");
    }

    @Test
    void barometerPushedAndRefreshed() throws Exception {
        load(daemon.getPort(), "thing " + BARO + " bridge=tinkerforge:brickd:local uid=jY4");
        awaitLine("status " + BARO + " ONLINE");
        // The group captures the pressure in bar, a digit, a dot and decimals, which count()
        // range-checks.
        Pattern pressure = Pattern.compile("state " + BARO + ":BrickletBarometerAirPressure (\\d\\.\\d+) bar");
        // Waits up to 60 × 50 ms, 3 s, for at least two pushed pressure values.
        for (int i = 0; i < 60 && count(pressure) < 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(count(pressure) >= 2, output::toString);
        awaitLine("state " + BARO + ":BrickletBarometerAltitude ");
        // No more pushes, so the altitude that follows is the refresh's.
        ((BrickletBarometer) device(BARO)).setAltitudeCallbackPeriod(0);
        // Gives pushes already under way time to land before the reset, so they cannot be mistaken
        // for the refresh answer.
        Thread.sleep(300);
        output.reset();
        host.run(BARO + ":BrickletBarometerAltitude REFRESH");
        String lines = awaitLine("state " + BARO + ":BrickletBarometerAltitude ");
        // (?s) lets .* span lines; the altitude may be negative and may have no decimals.
        assertTrue(lines.matches("(?s).*BrickletBarometerAltitude -?\\d+\\.?\\d* m\n.*"), lines);
    }

    /**
     * Counts pressure lines and asserts that each lies strictly between 0.98 and 1.02 bar, so
     * 1.0132 passes and 0.95 fails the test.
     */
    private int count(Pattern pattern) {
        Matcher matcher = pattern.matcher(output.toString(StandardCharsets.UTF_8));
        int count = 0;
        while (matcher.find()) {
            double bar = Double.parseDouble(matcher.group(1));
            assertTrue(bar > 0.98 && bar < 1.02, matcher.group());
            count++;
        }
        return count;
    }

    @Test
    void distanceAndAnalogValue() throws Exception {
        load(daemon.getPort(), "thing " + DIST + " bridge=tinkerforge:brickd:local uid=LxN");
        awaitLine("status " + DIST + " ONLINE");
        host.run(DIST + ":BrickletDistanceIRV2Distance REFRESH");
        host.run(DIST + ":BrickletDistanceIRV2AnalogValue REFRESH");
        // Waits for the analog value, then checks the whole buffer for both lines: a distance
        // under 1 m and an integer analog value.
        String lines = awaitLine("state " + DIST + ":BrickletDistanceIRV2AnalogValue ");
        assertTrue(lines.matches("(?s).*BrickletDistanceIRV2Distance 0\\.\\d+ m\n.*"), lines);
        assertTrue(lines.matches("(?s).*BrickletDistanceIRV2AnalogValue \\d+\n.*"), lines);
    }

    @Test
    void redBrickOnline() throws Exception {
        load(daemon.getPort(), "thing tinkerforge:brickred:red bridge=tinkerforge:brickd:local uid=3dfEZV");
        awaitLine("status tinkerforge:brickred:red ONLINE");
    }

    @Test
    void ledStripActions() throws Exception {
        load(daemon.getPort(), "thing " + STRIP + " bridge=tinkerforge:brickd:local uid=wVs frameDuration=40");
        awaitLine("status " + STRIP + " ONLINE");
        // Thirteen more zeros follow three values, making 16 values per colour list.
        String zeros = ",0".repeat(13);
        // Writes LEDs 4 to 6. The first list holds red and the third blue, so LED 5 gets r=2 and
        // b=8, and LED 6 gets r=3 and b=9.
        host.run("action " + STRIP + " setRGBValues 4 3 1,2,3" + zeros + " 4,5,6" + zeros + " 7,8,9" + zeros);
        host.run("action " + STRIP + " getRGBValues 5 2");
        // Reading 2 LEDs from index 5 gives r=[2, 3, …] and b=[8, 9, …], and the list goes on with
        // zeros.
        awaitLine("getRGBValues {b=[8, 9, 0, 0,");
        awaitLine("r=[2, 3, 0, 0,");
        host.run("action " + STRIP + " getFrameDuration");
        // The frame duration reads back as the 40 given in the thing's configuration.
        awaitLine("getFrameDuration {duration=40}");
        host.run("action " + STRIP + " getChipType");
        awaitLine("getChipType {chip=2801}");
        host.run("action " + STRIP + " getClockFrequency");
        awaitLine("getClockFrequency {frequency=1666666}");
        host.run("action " + STRIP + " getChannelMapping");
        awaitLine("getChannelMapping {mapping=36}");
        host.run("action " + STRIP + " getSupplyVoltage");
        // Only a prefix is matched, so the rest of the voltage may vary.
        awaitLine("getSupplyVoltage {voltage=49");
        host.run("action " + STRIP + " getIdentity");
        awaitLine("deviceIdentifier=231, firmwareVersion=[2, 0, 7], hardwareVersion=[1, 0, 0], position=c, uid=wVs}");
    }

    @Test
    void ledStripListsItsFrameStartedChannelOnlyWhenEnabled() throws Exception {
        load(daemon.getPort(), "thing " + STRIP + " bridge=tinkerforge:brickd:local uid=wVs frameDuration=40"
                + " enableFrameStartedChannel=false");
        // The channel list must appear once with FrameStarted and once empty; awaitLine checks
        // only presence, not order.
        awaitLine("channels " + STRIP + " BrickletLEDStripFrameStarted\n");
        awaitLine("channels " + STRIP + " \n");
        awaitLine("status " + STRIP + " ONLINE");
        // Cleared so the next channel line must come from the configuration change, not from
        // loading.
        output.reset();
        host.run("config " + STRIP + " enableFrameStartedChannel=true");
        awaitLine("channels " + STRIP + " BrickletLEDStripFrameStarted\n");
        // Fifteen zeros after one value give 16 per colour; setting LED 0 to red 255 must fire the
        // FrameStarted trigger with 1.
        String zeros = ",0".repeat(15);
        host.run("action " + STRIP + " setRGBValues 0 1 255" + zeros + " 0" + zeros + " 0" + zeros);
        awaitLine("trigger " + STRIP + ":BrickletLEDStripFrameStarted 1");
    }

    @Test
    void channelsFromTheThingTypeAndDefaultsForWhatIsLeftOut() throws Exception {
        load(daemon.getPort(), "thing " + BARO + " bridge=tinkerforge:brickd:local uid=jY4 referenceAirPressure=1000",
                "thing " + DIST + " bridge=tinkerforge:brickd:local uid=LxN movingAverageLength=50");
        awaitLine("channels " + BARO + " BrickletBarometerAirPressure,BrickletBarometerAltitude");
        awaitLine("channels " + DIST + " BrickletDistanceIRV2Distance,BrickletDistanceIRV2AnalogValue");
        Thing baro = host.getThing(new ThingUID(BARO));
        // Values given in the thing line are kept, while left-out ones take their defaults: 25 for
        // the pressure moving average and 1000 for the altitude update interval.
        assertEquals(new BigDecimal(1000), baro.getConfiguration().get("referenceAirPressure"));
        assertEquals(new BigDecimal(25), baro.getConfiguration().get("pressureMovingAverageLength"));
        assertEquals(new BigDecimal(1000),
                baro.getChannel("BrickletBarometerAltitude").getConfiguration().get("updateInterval"));

        // What the wrappers made of the configuration, read back from the devices.
        awaitLine("status " + BARO + " ONLINE");
        awaitLine("status " + DIST + " ONLINE");
        BrickletBarometer barometer = (BrickletBarometer) device(BARO);
        // A configured reference of 1000 reads back from the device as 1000000.
        assertEquals(1000000, barometer.getReferenceAirPressure());
        BrickletBarometer.Averaging averaging = barometer.getAveraging();
        assertEquals(List.of((short) 25, (short) 10, (short) 10), List.of(averaging.movingAveragePressure,
                averaging.averagePressure, averaging.averageTemperature));
        assertEquals(1000, barometer.getAltitudeCallbackPeriod());
        BrickletDistanceIRV2 distance = (BrickletDistanceIRV2) device(DIST);
        assertEquals(50, distance.getMovingAverageConfiguration());
        // With no interval configured, the distance callback period is also 1000.
        assertEquals(1000, distance.getDistanceCallbackConfiguration().period);

        // Disposing stops the callbacks.
        host.getThing(new ThingUID(BARO)).getHandler().dispose();
        assertEquals(0, barometer.getAirPressureCallbackPeriod());
        assertEquals(0, barometer.getAltitudeCallbackPeriod());
    }

    @Test
    void aDeviceOfAnotherTypeUnderTheUidIsRefused() throws Exception {
        // jY4 holds a barometer, so binding a distance thing to it is refused with
        // COMMUNICATION_ERROR.
        load(daemon.getPort(), "thing " + DIST + " bridge=tinkerforge:brickd:local uid=jY4");
        awaitLine("status " + DIST
                + " OFFLINE COMMUNICATION_ERROR UID jY4 belongs to a Barometer Bricklet instead of the expected Distance IR Bricklet 2.0");
        host.load("thing " + BARO + " bridge=tinkerforge:brickd:local uid=0O_l");
        // A UID with characters the device IDs do not allow gives CONFIGURATION_ERROR.
        awaitLine("status " + BARO + " OFFLINE CONFIGURATION_ERROR UID '0O_l' contains invalid character");
    }
}
