/*
 * Keeps one JSON string per Thing in openHAB Storage, holding the battery serial number, the clock
 * offset in seconds and, for each unit, the newest event record (code, time, hex data) plus its
 * recovered history channels, page count and start instant. load parses that string back into
 * Stored, and it removes the entry when it belongs to another serial number or cannot be read.
 * save rebuilds the whole entry from the caller's maps. remove and save share a lock and a flag,
 * so once remove has run, this instance never writes the entry again.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.core.storage.Storage;
import org.openhab.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists the event log position of a Thing: the newest record per unit, the recovered history and the clock
 * offset of the device.
 *
 * <p>
 * The entry is tied to the serial number of the battery: an entry stored for another battery is discarded.
 * </p>
 */
@NonNullByDefault
class EventLogStore {

    /** The stored state: the newest record and recovered history per unit and the device's clock offset. */
    record Stored(Map<Integer, EventRecord> positions, Map<Integer, EventTracker.Recovery> recovered,
            @Nullable Duration clockOffset) {

        /**
         * Returned whenever nothing usable is stored.
         */
        static final Stored NOTHING = new Stored(Map.of(), Map.of(), null);
    }

    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String CLOCK_OFFSET = "clockOffset";
    private static final String UNITS = "units";
    private static final String CODE = "code";
    private static final String TIME = "time";
    private static final String DATA = "data";
    private static final String HISTORY = "history";
    private static final String PAGES = "pages";
    private static final String FROM = "from";

    /** Page count assumed for entries stored without one. */
    private static final int LEGACY_PAGES = 5;

    private final Logger logger = LoggerFactory.getLogger(EventLogStore.class);
    private final Storage<String> storage;
    private final String key;
    /**
     * Guards removed together with the storage write and removal.
     */
    private final Object lock = new Object();
    // Set once the entry is removed, so that a later save does not re-create it.
    private boolean removed;

    EventLogStore(Storage<String> storage, ThingUID thingUID) {
        this.storage = storage;
        // The Thing UID string is the storage key, so each Thing has one entry.
        this.key = thingUID.getAsString();
    }

    Stored load(String serialNumber) {
        String raw = storage.get(key);
        if (raw == null) {
            return Stored.NOTHING;
        }
        try {
            JsonObject root = object(JsonParser.parseString(raw), "root");
            // A stored serial number that differs from the current one means another battery, so
            // the entry is dropped instead of being reused.
            if (!serialNumber.equals(string(root, SERIAL_NUMBER))) {
                logger.debug("Discarding the event log position of {}: it belongs to another battery", key);
                storage.remove(key);
                return Stored.NOTHING;
            }
            Map<Integer, EventRecord> positions = new HashMap<>();
            Map<Integer, EventTracker.Recovery> recovered = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : object(root.get(UNITS), UNITS).entrySet()) {
                // Unit keys are numbers written by save; a non-numeric key throws
                // NumberFormatException, an IllegalArgumentException, and the whole entry is
                // discarded below.
                int unit = Integer.parseInt(entry.getKey());
                JsonObject record = object(entry.getValue(), entry.getKey());
                positions.put(unit, new EventRecord(unit, primitive(record, CODE).getAsInt(),
                        LocalDateTime.parse(string(record, TIME)), HexFormat.of().parseHex(string(record, DATA))));
                JsonElement history = record.get(HISTORY);
                // A unit without a history array gets no Recovery entry; array elements that are
                // not primitives are skipped.
                if (history != null && history.isJsonArray()) {
                    Set<String> channels = new HashSet<>();
                    history.getAsJsonArray().forEach(channel -> {
                        if (channel.isJsonPrimitive()) {
                            channels.add(channel.getAsString());
                        }
                    });
                    JsonElement pages = record.get(PAGES);
                    JsonElement from = record.get(FROM);
                    // A missing pages value falls back to LEGACY_PAGES, and a missing from value
                    // to null.
                    recovered.put(unit, new EventTracker.Recovery(channels,
                            pages != null && pages.isJsonPrimitive() ? pages.getAsInt() : LEGACY_PAGES,
                            from != null && from.isJsonPrimitive() ? Instant.parse(from.getAsString()) : null));
                }
            }
            JsonElement offset = root.get(CLOCK_OFFSET);
            return new Stored(positions, recovered,
                    offset != null && offset.isJsonPrimitive() ? Duration.ofSeconds(offset.getAsLong()) : null);
        } catch (JsonParseException | IllegalArgumentException | DateTimeException e) {
            logger.warn("Discarding the unreadable event log position of {}: {}", key, e.getMessage());
            storage.remove(key);
            return Stored.NOTHING;
        }
    }

    void save(String serialNumber, @Nullable Duration clockOffset, Map<Integer, EventRecord> newestSeen,
            Map<Integer, EventTracker.Recovery> recovered) {
        JsonObject units = new JsonObject();
        newestSeen.forEach((unit, record) -> {
            JsonObject stored = new JsonObject();
            stored.addProperty(CODE, record.getCode());
            stored.addProperty(TIME, record.getTimestamp().toString());
            stored.addProperty(DATA, record.dataHex());
            // Units without a recovery entry are written with Recovery.NONE, and a history array
            // is always written, so a later load yields a Recovery for every saved unit.
            EventTracker.Recovery done = recovered.getOrDefault(unit, EventTracker.Recovery.NONE);
            JsonArray channels = new JsonArray();
            // Channels are sorted so that the same set always serializes the same way.
            done.channels().stream().sorted().forEach(channels::add);
            stored.add(HISTORY, channels);
            stored.addProperty(PAGES, done.pages());
            Instant from = done.from();
            if (from != null) {
                stored.addProperty(FROM, from.toString());
            }
            units.add(String.valueOf(unit), stored);
        });
        JsonObject root = new JsonObject();
        root.addProperty(SERIAL_NUMBER, serialNumber);
        if (clockOffset != null) {
            root.addProperty(CLOCK_OFFSET, clockOffset.toSeconds());
        }
        root.add(UNITS, units);
        // The JSON is built outside the lock, and only the check of removed and the write are
        // locked, so a save racing with remove either completes before the removal or is skipped.
        synchronized (lock) {
            if (!removed) {
                storage.put(key, root.toString());
            }
        }
    }

    void remove() {
        synchronized (lock) {
            // The flag is set in the same locked block as the removal, so no save can write
            // between the two.
            removed = true;
            storage.remove(key);
        }
    }

    private static String string(JsonObject object, String member) {
        return primitive(object, member).getAsString();
    }

    private static JsonPrimitive primitive(JsonObject object, String member) {
        JsonElement element = object.get(member);
        if (element == null || !element.isJsonPrimitive()) {
            // Thrown as JsonParseException so that load treats missing or mistyped members like
            // any other parse error.
            throw new JsonParseException("member " + member + " is missing or not a value");
        }
        return element.getAsJsonPrimitive();
    }

    private static JsonObject object(@Nullable JsonElement element, String member) {
        if (element == null || !element.isJsonObject()) {
            throw new JsonParseException("member " + member + " is missing or not an object");
        }
        return element.getAsJsonObject();
    }
}
