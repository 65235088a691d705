/*
 * Checks EventLogStore, which keeps one entry per thing UID holding the battery serial number,
 * per-unit positions and recoveries, and a clock offset. Loading with another serial number
 * returns the shared Stored.NOTHING and deletes the entry. An entry whose units cannot be read
 * back is handled the same way. Once remove has run, a later save writes nothing.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.openhab.core.storage.Storage;
import org.openhab.core.thing.ThingUID;

import standin.Host;

class EventLogStoreTest {

    /**
     * A Host is built per test instance only for its storage service; its output goes to
     * System.out.
     */
    private final Storage<String> storage = new Host(System.out).getService(
            org.openhab.core.storage.StorageService.class).getStorage("bydbatterybox", null);
    private final ThingUID uid = new ThingUID("bydbatterybox:hv-premium:store");

    @Test
    void positionsComeBackOnlyForTheSameBattery() {
        EventLogStore store = new EventLogStore(storage, uid);
        EventTracker.Recovery recovery = new EventTracker.Recovery(Set.of("last-event"), 5,
                Instant.parse("2024-01-01T00:00:00Z"));
        // A negative offset of 90 seconds is saved to show that it comes back with its sign.
        store.save("A", Duration.ofSeconds(-90), Map.of(0, EventTrackerTest.at(3)), Map.of(0, recovery));
        EventLogStore.Stored stored = store.load("A");
        assertEquals(Map.of(0, EventTrackerTest.at(3)), stored.positions());
        assertEquals(Map.of(0, recovery), stored.recovered());
        assertEquals(Duration.ofSeconds(-90), stored.clockOffset());

        // Another serial number means another battery, so nothing is returned and the stored entry
        // is deleted as well.
        assertSame(EventLogStore.Stored.NOTHING, store.load("B"));
        assertNull(storage.get(uid.getAsString()));

        // The serial number matches, but the units map is keyed by a name that is not a unit
        // number and holds an empty object; the store rejects it the same way.
        storage.put(uid.getAsString(), "{\"serialNumber\":\"A\",\"units\":{\"x\":{}}}");
        assertSame(EventLogStore.Stored.NOTHING, store.load("A"));
        assertNull(storage.get(uid.getAsString()));
    }

    @Test
    void aSaveAfterTheRemovalWritesNothing() {
        EventLogStore store = new EventLogStore(storage, uid);
        store.save("A", null, Map.of(0, EventTrackerTest.at(1)), Map.of());
        // remove is final for this store object: the save right after it leaves the storage empty.
        store.remove();
        store.save("A", null, Map.of(0, EventTrackerTest.at(2)), Map.of());
        assertNull(storage.get(uid.getAsString()));
    }
}
