/*
 * Drives the binding end to end. A BydBmu server listens on a local port, and a Host loads the
 * handler factory component plus two things from text lines, printing each status, property,
 * state, channel list and trigger as a line. Most tests wait for such lines to appear instead of
 * calling the handler; they reach into it only for event publishing, the event log store and the
 * private poll method. The server, the Host and LINES are static and shared by all tests, so
 * clearing LINES or removing the shared thing affects later tests. The @Order on the removal test
 * makes it run after every other test.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openhab.binding.bydbatterybox.internal.BydBatteryBoxConfiguration;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.protocol.BydClient;
import org.openhab.binding.bydbatterybox.internal.protocol.BydConnection;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.i18n.LocaleProvider;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.i18n.TranslationProvider;
import org.openhab.core.storage.Storage;
import org.openhab.core.storage.StorageService;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.binding.ThingHandlerCallback;
import org.openhab.core.thing.internal.ThingImpl;
import org.openhab.core.thing.type.ChannelGroupTypeRegistry;

import standin.BydBmu;
import standin.Host;

/** The jobs, with the factory and handler joined by standin.Host, against standin.BydBmu (HVM, 1 tower, 2 modules). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BydBatteryBoxHandlerTest {

    /**
     * UID of the thing pointed at the shared server; every awaited line for it starts with a kind
     * word followed by this UID.
     */
    static final String UID = "bydbatterybox:hv-premium:test";
    /**
     * Names the handler factory component that Host.load is given before the thing lines.
     */
    static final String FACTORY = "component org.openhab.binding.bydbatterybox.internal.BydBatteryBoxHandlerFactory";
    /**
     * Written from whichever thread prints while await reads it; a CopyOnWriteArrayList lets await
     * iterate a snapshot without a ConcurrentModificationException.
     */
    static final List<String> LINES = new CopyOnWriteArrayList<>();
    static BydBmu bmu;
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server take any free port, which port() reads back.
        bmu = new BydBmu(0, false, 1, 2, 0, 500).start();
        host = new Host(new PrintStream(lines(LINES), true, StandardCharsets.UTF_8));
        // The second thing has no hostname; it exists only for the configuration error check in
        // statusAndIdentity.
        host.load(FACTORY, "thing " + UID + " hostname=127.0.0.1 port=" + bmu.port() + " refreshInterval=30",
                "thing bydbatterybox:hv-premium:nohost refreshInterval=30");
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        bmu.close();
    }

    /**
     * Buffers bytes until a newline and only then decodes the whole line as UTF-8, so a multi-byte
     * character such as the degree sign in "°C" is never split. A trailing line without a newline
     * is never added. write is synchronized because several threads can print through the same
     * PrintStream.
     */
    static OutputStream lines(List<String> lines) {
        return new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        };
    }

    /**
     * Scans the whole list up to 200 times, 50 ms apart, so it gives up after roughly 10 seconds,
     * and returns the first matching line in list order. Lines printed before the call match too,
     * so tests clear the list first when they need a newly printed line.
     */
    static String await(List<String> lines, String start) throws InterruptedException {
        Predicate<String> match = line -> line.startsWith(start);
        for (int i = 0; i < 200; i++) {
            for (String line : lines) {
                if (match.test(line)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no line starting with " + start + " in " + lines);
    }

    @Test
    void statusAndIdentity() throws Exception {
        await(LINES, "status " + UID + " ONLINE");
        // Each property is matched as a prefix, so the printed value only has to start with the
        // given text, e.g. "towers=1" for the single tower the server was started with.
        for (String property : List.of("modelId=HVM", "towers=1", "modulesPerTower=2", "cellsPerModule=16",
                "serialNumber=P03BMUHVM00000001", "nominalCapacity=5.52 kWh")) {
            await(LINES, "property " + UID + " " + property);
        }
        // Only the unit suffix is checked, since the numbers depend on the server's readings.
        assertTrue(await(LINES, "state " + UID + ":status#voltage ").endsWith(" V"));
        assertTrue(await(LINES, "state " + UID + ":status#power ").endsWith(" W"));
        assertTrue(await(LINES, "state " + UID + ":status#state-of-charge ").endsWith(" %"));
        assertTrue(await(LINES, "state " + UID + ":status#bmu-temperature ").endsWith(" °C"));
        assertTrue(await(LINES, "state " + UID + ":status#charged-energy ").endsWith(" kWh"));
        // The thing without a hostname never connects; its status line carries the configuration
        // error text.
        await(LINES, "status bydbatterybox:hv-premium:nohost OFFLINE CONFIGURATION_ERROR"
                + " The hostname of the battery is not set.");
    }

    @Test
    void cellDetails() throws Exception {
        // HVM modules expose 16 cell voltages and 8 temperature sensors, so these are the last
        // channel of each kind.
        assertTrue(await(LINES, "state " + UID + ":tower-1-module-2#cell-voltage-16 ").endsWith(" mV"));
        assertTrue(await(LINES, "state " + UID + ":tower-1-module-2#cell-temperature-08 ").endsWith(" °C"));
        // The stand-in balances the cells 6 mV above the average: cells 2, 8 and 15 of the first module.
        await(LINES, "state " + UID + ":tower-1-module-1#balancing-cell-numbers 2, 8, 15");
        // Looks only at the lines present at this moment: no seventeenth cell voltage has been
        // published for any module.
        assertFalse(LINES.stream().anyMatch(line -> line.contains("#cell-voltage-17 ")));
    }

    @Test
    void channelsFollowTheTopology() throws Exception {
        // Own Host and line list, so this thing's topology change touches neither the shared thing
        // nor LINES.
        List<String> lines = new CopyOnWriteArrayList<>();
        String uid = "bydbatterybox:hv-premium:topology";
        int port;
        try (BydBmu hvs = new BydBmu(0, true, 2, 1, 0, 60_000).start();
                Host host = new Host(new PrintStream(lines(lines), true, StandardCharsets.UTF_8))) {
            port = hvs.port();
            host.load(FACTORY, "thing " + uid + " hostname=127.0.0.1 port=" + port + " refreshInterval=30");
            // The channels line is split at spaces and commas into its UID and the channel ids.
            List<String> before = List.of(await(lines, "channels " + uid).split("[ ,]"));
            assertTrue(before.containsAll(List.of("tower-2#voltage", "tower-2-module-1#cell-voltage-32")));
            assertFalse(before.contains("tower-1-module-2#voltage"));
            // Closing the first server and clearing the lines makes the next await see only the
            // channel list built after re-initialisation.
            hvs.close();
            lines.clear();
            // Reuses the same port because the thing's configuration still points at it.
            try (BydBmu hvm = new BydBmu(port, false, 1, 3, 0, 60_000).start()) {
                // A restarted battery with another topology: the handler builds the channels anew.
                var handler = host.getThing(new ThingUID(uid)).getHandler();
                // dispose followed by initialize makes the handler read the new server's identity
                // again.
                handler.dispose();
                handler.initialize();
                List<String> after = List.of(await(lines, "channels " + uid).split("[ ,]"));
                assertTrue(after.containsAll(List.of("tower-1-module-3#cell-voltage-16", "events#event")));
                assertFalse(after.contains("tower-2#voltage"));
                assertFalse(after.contains("tower-1-module-1#cell-voltage-17"));
            }
        }
    }

    @Test
    void eventLogFiresEachEventOnceAcrossStoredPositions() throws Exception {
        // With these arguments the due point lies between 100 and 150 seconds after the given
        // instant: 100 seconds ago is not due, 150 seconds ago is.
        assertFalse(BydBatteryBoxHandler.isEventLogDue(null, Instant.now().minusSeconds(100), 600, 60, Instant.now()));
        assertTrue(BydBatteryBoxHandler.isEventLogDue(null, Instant.now().minusSeconds(150), 600, 60, Instant.now()));

        // The storage named "bydbatterybox", which the removal test later expects the handler to
        // clear.
        Storage<String> storage = host.getService(StorageService.class).getStorage("bydbatterybox", null);
        EventLogStore store = new EventLogStore(storage, new ThingUID(UID));
        EventTracker first = new EventTracker();
        try (BydConnection connection = BydConnection.open("127.0.0.1", bmu.port(), 3000)) {
            // The second argument receives a millisecond count and does nothing with it.
            BydClient client = new BydClient(connection, millis -> {
            });
            // The first update of a new tracker is a baseline: every entry read counts as already
            // seen, so nothing is fresh.
            EventTracker.Update baseline = first.update(0, first.collect(0, 5, false, null, () -> client.readEventLog(0)),
                    null);
            assertEquals(List.of(), baseline.fresh());
            // Positions are saved under the serial number the server reports, the same one awaited
            // as a property above.
            store.save("P03BMUHVM00000001", null, first.newestSeen(), first.recoveredUnits());
        }
        EventTracker restored = new EventTracker();
        EventLogStore.Stored stored = store.load("P03BMUHVM00000001");
        restored.restore(stored.positions(), stored.recovered());
        // The stored position for unit 0, the newest entry of the baseline read.
        EventRecord seen = stored.positions().get(0);
        List<EventRecord> fresh = new ArrayList<>();
        // Two rounds, each on a new connection, so an entry logged before the first round must not
        // be reported again in the second.
        for (int round = 0; round < 2; round++) {
            Thread.sleep(1100); // the stand-in logs a BMU event every second here
            try (BydConnection connection = BydConnection.open("127.0.0.1", bmu.port(), 3000)) {
                BydClient client = new BydClient(connection, millis -> {
                });
                EventTracker.Update update = restored.update(0,
                        restored.collect(0, 5, false, null, () -> client.readEventLog(0)), null);
                // The stored position keeps the entries read before out of the history.
                assertTrue(update.history().stream().allMatch(r -> r.getTimestamp().isAfter(seen.getTimestamp())));
                fresh.addAll(update.fresh());
            }
        }
        assertFalse(fresh.isEmpty());
        assertTrue(fresh.stream().allMatch(r -> r.getTimestamp().isAfter(seen.getTimestamp())));
        // No record appears twice across the two rounds.
        assertEquals(fresh.size(), fresh.stream().distinct().count());
        BydBatteryBoxHandler handler = (BydBatteryBoxHandler) host.getThing(new ThingUID(UID)).getHandler();
        // Publishes the collected events through the live handler, which then prints the
        // last-event state, its time and the event and event-details triggers checked below.
        handler.publishEvents(fresh, List.of(), fresh.getFirst(), Duration.ZERO);
        assertTrue(await(LINES, "state " + UID + ":events#last-event BMU: Event 32 (").contains(" → "));
        await(LINES, "state " + UID + ":events#last-event-time ");
        await(LINES, "trigger " + UID + ":events#event BMU:32");
        assertTrue(await(LINES, "trigger " + UID + ":events#event-details {").contains("\"id\":\"BMU:32\""));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void refreshReplaysAndRemovalDeletesTheStoredPositions() throws Exception {
        String voltage = await(LINES, "state " + UID + ":tower-1#voltage ");
        // Cleared so that the next await can only match a line printed in answer to the REFRESH.
        LINES.clear();
        host.run(UID + ":tower-1#voltage REFRESH");
        // The replayed line equals the captured one, value and unit alike.
        assertEquals(voltage, await(LINES, "state " + UID + ":tower-1#voltage "));

        Storage<String> storage = host.getService(StorageService.class).getStorage("bydbatterybox", null);
        // A record is saved first so the removal has something to delete.
        new EventLogStore(storage, new ThingUID(UID)).save("S", null, Map.of(), Map.of());
        host.run("remove " + UID);
        await(LINES, "status " + UID + " REMOVED");
        // The store keys its entry by the thing UID string, and removing the thing deletes it.
        assertNull(storage.get(UID));
    }

    @Test
    void failuresAreRetriedOnceThenBackOff() throws Exception {
        int port;
        // The socket is closed at once, leaving a port that nothing listens on, so every
        // connection attempt fails.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<Long> sleeps = new CopyOnWriteArrayList<>();
        List<String> statuses = new CopyOnWriteArrayList<>();
        ThingUID uid = new ThingUID("bydbatterybox:hv-premium:backoff");
        // Built directly rather than through the factory so the test supplies the last argument:
        // sleeps::add records each retry delay instead of waiting.
        BydBatteryBoxHandler handler = new BydBatteryBoxHandler(
                new ThingImpl(uid.getThingTypeUID(), uid, null, new Configuration(), Map.of(), null),
                host.getService(TranslationProvider.class), host.getService(LocaleProvider.class),
                host.getService(TimeZoneProvider.class), host.getService(ChannelGroupTypeRegistry.class), null,
                host.getService(StorageService.class).getStorage("bydbatterybox", null), sleeps::add);
        // A proxy callback records the second argument of each statusUpdated call, the status
        // info. It answers other calls with an empty list, false or null according to the return
        // type.
        handler.setCallback((ThingHandlerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ThingHandlerCallback.class }, (self, method, args) -> {
                    if ("statusUpdated".equals(method.getName())) {
                        statuses.add(args[1].toString());
                    }
                    return method.getReturnType() == List.class ? List.of()
                            : method.getReturnType() == boolean.class ? false : null;
                }));
        BydBatteryBoxConfiguration config = new BydBatteryBoxConfiguration();
        config.hostname = "127.0.0.1";
        config.port = port;
        config.detailInterval = 0;
        BydBatteryBoxHandler.PollContext context = new BydBatteryBoxHandler.PollContext(0, config, Instant.now());
        // poll is private, so it is called through reflection with the same context each cycle;
        // the context carries failures and skipCycles between calls.
        Method poll = BydBatteryBoxHandler.class.getDeclaredMethod("poll", BydBatteryBoxHandler.PollContext.class);
        poll.setAccessible(true);
        List<Long> skips = new ArrayList<>();
        for (int cycle = 0; cycle < 8; cycle++) {
            poll.invoke(handler, context);
            skips.add(context.skipCycles);
        }
        // Cycles 1, 2, 4 and 8 poll: skipping 0, then 1, then 3 cycles.
        assertEquals(List.of(0L, 1L, 0L, 3L, 2L, 1L, 0L, 7L), skips);
        // Four failed polls but one recorded delay: only the first failure was retried.
        assertEquals(List.of(BydBatteryBoxHandler.RETRY_DELAY_MILLIS), sleeps);
        // The last status is the one left by the fourth failed poll.
        assertEquals("OFFLINE COMMUNICATION_ERROR @text/offline.unreachable", statuses.getLast());
        // With the server back on the port, eight cycles cover the seven pending skips plus one
        // successful poll, which resets failures and brings the thing ONLINE.
        try (BydBmu back = new BydBmu(port, false, 1, 1, 0, 60_000).start()) {
            for (int cycle = 0; cycle < 8; cycle++) {
                poll.invoke(handler, context);
            }
            assertEquals(0, context.failures);
            assertEquals("ONLINE NONE", statuses.getLast());
        }
    }
}
