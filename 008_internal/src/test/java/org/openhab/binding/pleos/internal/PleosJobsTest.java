/*
 * Runs the Pleos handler factory inside a Host against a PleosCloud on a free port and checks
 * results through the lines the Host prints. It covers sign-in for good and bad settings,
 * discovery and approval, polling of every channel group, history backfill with its cancel and
 * error cases, token expiry and rate limits. start brings up the cloud, sends api.pleos.ai
 * requests to it through a redirect system property, and loads the factory with the given thing
 * lines; stop closes both. Tests mark the line count before each action and wait only on later
 * lines, so earlier output can't satisfy a later wait.
 */
package org.openhab.binding.pleos.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.PleosCloud;

/**
 * The jobs of part 008 through standin.Host and its factory, against PleosCloud on a free port.
 */
class PleosJobsTest {

    /**
     * The two vehicles the cloud serves; CAR's thing id is VIN1 in lower case.
     */
    private static final String VIN1 = "KMHEV00000000001";
    private static final String VIN2 = "KMHEV00000000002";
    /**
     * Credentials that match the cloud's "id" and "secret", so this account signs in.
     */
    private static final String ACCOUNT = "thing pleos:account:main clientId=id clientSecret=secret brand=kia";
    private static final String CAR = "pleos:vehicle:main:kmhev00000000001";
    private static final String VEHICLE = "thing " + CAR + " bridge=pleos:account:main vin=" + VIN1;
    /** The cars' last report stays where it is (at the epoch): no report period ends while a test runs. */
    private static final long NO_NEW_REPORT = Long.MAX_VALUE;
    /**
     * Shared by tests that need no special timing. The other tests build their own Limits and
     * change one or two of these values.
     */
    private static final PleosCloud.Limits LIMITS = new PleosCloud.Limits(3600, 100, 60, NO_NEW_REPORT, 0);

    /**
     * Handed to the Host as its output stream, so each printed line lands in lines.
     */
    private final Events events = new Events();
    private PleosCloud cloud;
    private Host host;

    /** Collects the host's event lines. */
    private static class Events extends PrintStream {
        final List<String> lines = new CopyOnWriteArrayList<>();

        Events() {
            // Bytes written through other print methods go to a null stream; only println(String)
            // is captured.
            super(OutputStream.nullOutputStream());
        }

        @Override
        public void println(String line) {
            lines.add(line);
        }

        /**
         * The current size, used as the start index of a later await or since so that older lines
         * are skipped.
         */
        int mark() {
            return lines.size();
        }

        /** Index of the first line from {@code from} that starts with the prefix, waiting up to 10 s. */
        int await(int from, String prefix) throws InterruptedException {
            // 200 passes of 50 ms give the 10 s wait. Each pass rescans from the start index,
            // because lines keep arriving. The index it returns lets the next wait start after
            // that line.
            for (int i = 0; i < 200; i++) {
                for (int j = from; j < lines.size(); j++) {
                    if (lines.get(j).startsWith(prefix)) {
                        return j;
                    }
                }
                Thread.sleep(50);
            }
            // fail never returns; its generic return type lets it stand as the int result.
            return fail("no line '" + prefix + "' in " + lines.subList(from, lines.size()));
        }

        List<String> since(int from, String prefix) {
            return lines.subList(from, lines.size()).stream().filter(line -> line.startsWith(prefix)).toList();
        }
    }

    private void start(PleosCloud.Limits limits, String... things) throws Exception {
        // The cloud knows both VINs and accepts the id/secret pair; the limits vary by test.
        cloud = new PleosCloud(0, "id", "secret", List.of(VIN1, VIN2), limits);
        cloud.start();
        // Set before the Host loads the factory, so the handlers' requests reach the local cloud
        // and not the public one.
        System.setProperty("standin.redirect", "https://api.pleos.ai=http://127.0.0.1:" + cloud.getPort());
        host = new Host(events);
        // The component line naming PleosHandlerFactory comes first, followed by the test's thing
        // lines.
        host.load(Stream.concat(Stream.of("component " + PleosHandlerFactory.class.getName()), Stream.of(things))
                .toArray(String[]::new));
    }

    @AfterEach
    void stop() {
        // Either field can still be null when start failed before setting it.
        if (host != null) {
            host.close();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    void signInSucceedsOnlyWithValidSettingsAndCredentials() throws Exception {
        // Four accounts: one valid, one with a wrong secret, one with a blank client ID and one
        // with an unsupported brand. Each wait starts from 0, because the accounts come up in no
        // fixed order.
        start(LIMITS, ACCOUNT, "thing pleos:account:wrong clientId=id clientSecret=bad brand=kia",
                "thing pleos:account:blank clientId= clientSecret=secret brand=kia",
                "thing pleos:account:brand clientId=id clientSecret=secret brand=tesla");
        events.await(0, "status pleos:account:main ONLINE NONE");
        events.await(0, "status pleos:account:wrong OFFLINE CONFIGURATION_ERROR"
                + " The vehicle cloud answered with error 4010.");
        events.await(0, "status pleos:account:blank OFFLINE CONFIGURATION_ERROR"
                + " The client ID and the client secret must be set.");
        events.await(0, "status pleos:account:brand OFFLINE CONFIGURATION_ERROR"
                + " The brand must be kia, hyundai or genesis.");
    }

    @Test
    void scanFindsEachCarAndApproveStartsIt() throws Exception {
        start(LIMITS, ACCOUNT);
        events.await(0, "status pleos:account:main ONLINE");
        int mark = events.mark();
        // Scan discovers both vehicles. Each thing id is the bridge id plus the VIN in lower case,
        // and the line shows the label and the properties.
        host.run("scan");
        events.await(mark, "discovered pleos:vehicle:main:kmhev00000000001 EV6 Long Range {modelCode=CV1,"
                + " salesName=EV6 Long Range, vehicleType=EV, vin=" + VIN1 + "}");
        events.await(mark, "discovered pleos:vehicle:main:kmhev00000000002 ");
        // Approving the second vehicle creates its thing, and its first poll sets that car's own
        // charge of 69.0 %.
        host.run("approve pleos:vehicle:main:kmhev00000000002");
        events.await(mark, "state pleos:vehicle:main:kmhev00000000002:battery#stateOfCharge 69.0 %");
        events.await(mark, "status pleos:vehicle:main:kmhev00000000002 ONLINE NONE");
    }

    @Test
    void pollingSetsEveryGroupInItsUnitsAndRefreshPollsAgain() throws Exception {
        // locationEnabled=true is what brings the location group into the poll.
        start(LIMITS, ACCOUNT + " locationEnabled=true", VEHICLE);
        // Only lines before the ONLINE status are searched, so every listed state must be set
        // before the vehicle turns ONLINE.
        int online = events.await(0, "status " + CAR + " ONLINE NONE");
        for (String state : List.of("battery#stateOfCharge 62.0 %", "battery#remainTime 0.0 min",
                "powertrain#evRange 304.0 km", "driving#odometer 12840.5 km", "body#hood CLOSED",
                "tires#frontLeft 2.5 bar", "tires#rearRight UNDEF", "climate#outsideTemperature 14.5 °C",
                "seats#frontLeftHeat LEVEL1", "location#position 37.5665,126.978", "location#speed 54.0 km/h",
                "location#heading 90.0 °", "diagnostic#lastError ")) {
            assertTrue(events.lines.subList(0, online).contains("state " + CAR + ":" + state), state);
        }
        // The data age is awaited over all lines, as it may be set after the status.
        events.await(0, "state " + CAR + ":diagnostic#dataAge ");
        int mark = events.mark();
        // A REFRESH on one channel polls the whole vehicle again, so the charge state shows up
        // once more.
        host.run(CAR + ":battery#status REFRESH");
        events.await(mark, "state " + CAR + ":battery#stateOfCharge 62.0 %");
        events.await(mark, "status " + CAR + " ONLINE NONE");
    }

    @Test
    void backfillWalksTheWindowsAndOffCancelsIt() throws Exception {
        // The last limit is 100 here instead of 0. With a ten-day lookback the run passes through
        // exactly two windows.
        start(new PleosCloud.Limits(3600, 100, 60, NO_NEW_REPORT, 100), ACCOUNT, VEHICLE + " historyLookbackDays=10");
        events.await(0, "status " + CAR + " ONLINE");
        int mark = events.mark();
        host.run(CAR + ":history#backfill ON");
        // The lines between the mark and SOURCE_DATA_AVAILABLE must show both windows, 100 %
        // progress and a non-zero record count.
        int done = events.await(mark, "state " + CAR + ":history#status SOURCE_DATA_AVAILABLE");
        List<String> run = events.lines.subList(mark, done);
        assertEquals(2, run.stream().filter(l -> l.startsWith("state " + CAR + ":history#currentWindow ")).count());
        assertTrue(run.contains("state " + CAR + ":history#progress 100 %"));
        assertTrue(run.stream().anyMatch(l -> l.matches("state " + CAR + ":history#sourceRecords [1-9][0-9]*")));
        events.await(done, "state " + CAR + ":history#lastSuccess ");
        events.await(done, "state " + CAR + ":history#backfill OFF");

        mark = events.mark();
        host.run(CAR + ":history#backfill ON");
        // The second run is switched OFF once it reaches 12 %. It must end CANCELLED with the
        // switch OFF, and no 100 % after the mark.
        events.await(mark, "state " + CAR + ":history#progress 12 %");
        host.run(CAR + ":history#backfill OFF");
        int cancelled = events.await(mark, "state " + CAR + ":history#status CANCELLED");
        events.await(cancelled, "state " + CAR + ":history#backfill OFF");
        assertTrue(events.since(mark, "state " + CAR + ":history#progress 100 %").isEmpty());
    }

    @Test
    void expiredTokenLeadsToANewSignIn() throws Exception {
        // The first limit is 1, and the test sleeps 1.5 s before the refresh. The refresh still
        // gets data, and the first status after the mark must be ONLINE NONE, with no offline
        // state in between.
        start(new PleosCloud.Limits(1, 100, 60, NO_NEW_REPORT, 0), ACCOUNT, VEHICLE);
        events.await(0, "status " + CAR + " ONLINE NONE");
        Thread.sleep(1500);
        int mark = events.mark();
        host.run(CAR + ":battery#status REFRESH");
        events.await(mark, "state " + CAR + ":battery#stateOfCharge 62.0 %");
        int status = events.await(mark, "status " + CAR + " ");
        assertEquals("status " + CAR + " ONLINE NONE", events.lines.get(status));
    }

    @Test
    void rateLimitGivesPartialDataThenARetryThatLeavesUnchangedDataAlone() throws Exception {
        // six data requests every three seconds: the first poll takes four, the refresh gets two of its four
        start(new PleosCloud.Limits(3600, 6, 3, NO_NEW_REPORT, 0), ACCOUNT, VEHICLE);
        events.await(0, "status " + CAR + " ONLINE NONE");
        int mark = events.mark();
        host.run(CAR + ":battery#status REFRESH");
        // The first status after the refresh names the groups that failed with code 4290. The
        // charge state set before it shows that the rest of the data still arrived.
        int partial = events.await(mark, "status " + CAR + " ");
        assertEquals("status " + CAR
                + " ONLINE NONE Some of the vehicle data could not be read: driving:4290,status:4290",
                events.lines.get(partial));
        assertTrue(events.lines.subList(mark, partial).contains("state " + CAR + ":battery#stateOfCharge 62.0 %"));

        // A retry follows without another command and ends ONLINE NONE. In between it clears
        // lastError and sends no battery or body state, whose data had not changed.
        int retried = events.await(partial + 1, "status " + CAR + " ");
        assertEquals("status " + CAR + " ONLINE NONE", events.lines.get(retried));
        List<String> retry = events.lines.subList(partial + 1, retried);
        assertTrue(retry.contains("state " + CAR + ":diagnostic#lastError "), retry.toString());
        assertFalse(retry.stream().anyMatch(l -> l.contains("battery#") || l.contains("body#")), retry.toString());
    }

    @Test
    void backfillStopsAtAnErrorCode() throws Exception {
        // With this start date the backfill ends in ERROR with lastError 4002 and the switch back
        // OFF. No progress value above 0 % is ever sent.
        start(LIMITS, ACCOUNT, VEHICLE + " historyStartDate=2020-01-06");
        events.await(0, "status " + CAR + " ONLINE");
        int mark = events.mark();
        host.run(CAR + ":history#backfill ON");
        int error = events.await(mark, "state " + CAR + ":history#status ERROR");
        events.await(error, "state " + CAR + ":history#lastError 4002");
        events.await(error, "state " + CAR + ":history#backfill OFF");
        assertTrue(events.since(mark, "state " + CAR + ":history#progress ").stream()
                .allMatch(l -> l.endsWith(" 0 %")));
    }
}
