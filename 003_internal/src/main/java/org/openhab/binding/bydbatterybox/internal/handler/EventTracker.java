/*
 * Tracks each unit's battery event log so that every read reports only what is new. collect walks
 * pages newest first through a PageSource and builds a Reading. update then compares that Reading
 * with the remembered newest entry and turns it into an Update. newestSeen, reported and recovered
 * are the state shared across calls. restore and the two snapshot getters carry newestSeen and
 * recovered over between tracker instances. nextHistoryUnit picks the next unit whose recorded
 * history no longer matches the linked channels, the page budget or the limit.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.protocol.BydCommunicationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remembers, per unit, the newest entry observed in the battery's event log and turns freshly read
 * pages into the entries not reported before. It also keeps track of what the history reader has
 * recorded per unit.
 */
@NonNullByDefault
class EventTracker {

    /** The battery hands out pages of this size; less than that means the log has ended. */
    static final int PAGE_SIZE = 20;

    /**
     * Pages between progress log lines: with PAGE_SIZE 20, that is one line for every 500 entries.
     */
    private static final int PROGRESS_PAGES = 25;

    /**
     * What a refresh reports for a unit: {@code fresh} holds the newly added entries (empty for the
     * first reading of a unit), {@code history} the entries for the log channels. Both run oldest first.
     */
    record Update(List<EventRecord> fresh, List<EventRecord> history) {

        /**
         * Shared empty result, returned when a reading is unusable or holds no entry.
         */
        static final Update NOTHING = new Update(List.of(), List.of());
    }

    /**
     * What the history reader has recorded for one unit: the channels the recording covers, the pages
     * it read, and the limit it was read under.
     */
    record Recovery(Set<String> channels, int pages, @Nullable Instant from) {

        /**
         * Default for a unit never recorded: with no channels and zero pages, nextHistoryUnit
         * always picks it once it has linked channels.
         */
        static final Recovery NONE = new Recovery(Set.of(), 0, null);

        /** Whether reading for {@code wanted} would go further back than this recording did. */
        boolean reachesFurtherBackThan(@Nullable Instant wanted) {
            Instant done = from();
            // A recording made without a limit (null from) is never exceeded. If one was made with
            // a limit, a wanted limit of null (read everything) or any earlier instant goes
            // further back. An instant equal to or later than the recorded one does not.
            return done != null && (wanted == null || wanted.isBefore(done));
        }
    }

    /**
     * One log as read, newest first. {@code usable} is false when the reading was set aside because
     * its newest entry was older than the one seen before.
     */
    record Reading(List<EventRecord> entries, @Nullable EventRecord newest, boolean usable) {

        /**
         * Because usable is false, update returns Update.NOTHING without touching any tracker
         * state.
         */
        static final Reading STALE = new Reading(List.of(), null, false);
    }

    /** The read the collector drives, abstracted so the walk runs without a battery. */
    @FunctionalInterface
    interface PageSource {

        /**
         * collect treats successive calls as successive, older pages of the same log; an empty
         * list means no more data.
         */
        List<EventRecord> nextPage() throws BydCommunicationException, InterruptedException;
    }

    /** The oldest instant the configuration lets through, and the offset of the battery's clock. */
    record Limit(Instant configured, Duration correction) {

        /** The limit in the time the battery stamps its entries with. */
        LocalDateTime at() {
            // Example: configured 12:00Z with a correction of one hour gives 13:00, which is
            // compared against the battery's own entry timestamps.
            return LocalDateTime.ofInstant(configured.plus(correction), ZoneOffset.UTC);
        }
    }

    private final Logger logger = LoggerFactory.getLogger(EventTracker.class);
    /** The newest entry seen per unit; later readings stop at it. */
    private final Map<Integer, EventRecord> newestSeen = new HashMap<>();
    /** Units that already reported a baseline; only later additions are worth an occurred event. */
    private final Set<Integer> reported = new HashSet<>();
    /** What the history reader has recorded per unit. */
    private final Map<Integer, Recovery> recovered = new HashMap<>();

    /** Takes over the positions and recordings kept from a previous tracker. */
    void restore(Map<Integer, EventRecord> positions, Map<Integer, Recovery> published) {
        // reported is not restored, so the first update after a restore still returns no fresh
        // entries. Its history is still cut at the restored position.
        newestSeen.putAll(positions);
        recovered.putAll(published);
    }

    /** A copy of the newest entry seen per unit. */
    Map<Integer, EventRecord> newestSeen() {
        // Immutable snapshot, so callers cannot change the tracker's state through it.
        return Map.copyOf(newestSeen);
    }

    /** A copy of what the history reader has recorded per unit. */
    Map<Integer, Recovery> recoveredUnits() {
        return Map.copyOf(recovered);
    }

    /**
     * Returns the first unit with linked channels whose recording does not cover those channels, read
     * fewer pages, or does not reach back as far as {@code from}; -1 if there is none.
     */
    int nextHistoryUnit(int units, IntFunction<Set<String>> linked, int pages, @Nullable Instant from) {
        // The bound is inclusive: units = 2 checks units 0, 1 and 2.
        for (int unit = 0; unit <= units; unit++) {
            Set<String> channels = linked.apply(unit);
            if (channels.isEmpty()) {
                continue;
            }
            Recovery done = recovered.getOrDefault(unit, Recovery.NONE);
            // Example: a unit recorded with channels {a} and 10 pages is picked again when {a, b}
            // is linked or when 20 pages are asked for.
            if (!done.channels().containsAll(channels) || done.pages() < pages
                    || done.reachesFurtherBackThan(from)) {
                return unit;
            }
        }
        return -1;
    }

    /**
     * Reads pages newest first until the entry seen before or the configured limit is reached, the log
     * ends, or {@code maxPages} pages are read. A first page older than the entry seen before yields
     * {@link Reading#STALE}.
     */
    Reading collect(int unit, int maxPages, boolean history, @Nullable Limit limit, PageSource source)
            throws BydCommunicationException, InterruptedException {
        // Start time, used only for the elapsed milliseconds in the progress log.
        long startNanos = System.nanoTime();
        EventRecord previous = newestSeen.get(unit);
        List<EventRecord> page = source.nextPage();
        // Only the first page is checked. If its newest entry is older than the remembered one,
        // the whole reading is set aside and nothing is recorded.
        if (previous != null && !page.isEmpty() && page.get(0).getTimestamp().isBefore(previous.getTimestamp())) {
            return Reading.STALE;
        }
        // Taken before any filtering, so newest can be an entry that the limit later drops from
        // entries.
        EventRecord newest = page.isEmpty() ? null : page.get(0);
        // History walks and a unit's first heartbeat are cut at the configured limit; later
        // heartbeats stop at the entry seen before.
        LocalDateTime oldest = !history && previous != null || limit == null ? null : limit.at();
        List<EventRecord> entries = new ArrayList<>(page);
        int pages = 1;
        // Only full pages continue the walk. A first heartbeat (no history, previous null) fails
        // the last condition, so it reads exactly one page. Later heartbeats continue until a page
        // holds or passes the previous entry.
        while (pages < maxPages && page.size() == PAGE_SIZE && !reaches(page, oldest)
                && (history || previous != null && !reaches(page, previous))) {
            List<EventRecord> next = source.nextPage();
            if (next.isEmpty()) {
                logger.debug("Event log of unit {} ends after {} page(s): no further page", unit, pages);
                break;
            }
            // Compares the newest entry of the next page with the oldest entry of the page before.
            if (next.get(0).getTimestamp().isAfter(page.get(page.size() - 1).getTimestamp())) {
                // A page newer than the one before means the log changed while being read.
                logger.debug("Event log of unit {} ends after {} page(s): the battery returned a newer page", unit,
                        pages);
                break;
            }
            // List equality is element by element, so only an identical page ends the walk here.
            if (next.equals(page)) {
                // The battery may answer the same page again instead of ending.
                logger.debug("Event log of unit {} ends after {} page(s): the battery repeated a page", unit, pages);
                break;
            }
            entries.addAll(next);
            // page always holds the last page read, which the loop condition and the short-page
            // check below inspect.
            page = next;
            pages++;
            if (pages % PROGRESS_PAGES == 0) {
                // Long walks report their progress.
                logger.debug("Event log of unit {}: {} page(s) in {} ms, oldest entry {}", unit, pages,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos),
                        next.get(next.size() - 1).getTimestamp());
            }
        }
        // A short page ends the log.
        if (!page.isEmpty() && page.size() < PAGE_SIZE) {
            logger.debug("Event log of unit {} ends after {} page(s): the last page held {} entry(s)", unit, pages,
                    page.size());
        }
        LocalDateTime floor = oldest;
        // floor is non-null only when oldest was set, so later heartbeats never drop entries even
        // if a limit is configured.
        if (floor != null && limit != null) {
            // A history walk that used up its page budget without reaching the limit is incomplete.
            if (history && pages == maxPages && !page.isEmpty() && !reaches(page, floor)) {
                logger.info(
                        "Event log of unit {} stopped after the configured {} page(s) without reaching {}; raise eventLogPages to read further back",
                        unit, maxPages, limit.configured());
            }
            // Entries older than the configured limit are dropped.
            int read = entries.size();
            // Strictly older entries are removed; an entry stamped exactly at the limit stays.
            entries.removeIf(record -> record.getTimestamp().isBefore(floor));
            if (entries.size() < read) {
                logger.debug("Event log of unit {} ends after {} page(s): {} entry(s) are older than {}", unit, pages,
                        read - entries.size(), limit.configured());
            }
        }
        return new Reading(entries, newest, true);
    }

    /** Whether the oldest entry of the page lies at or before the limit. */
    private static boolean reaches(List<EventRecord> page, @Nullable LocalDateTime limit) {
        // A null limit never counts as reached, so it never stops the walk. The caller must pass a
        // non-empty page.
        return limit != null && !page.get(page.size() - 1).getTimestamp().isAfter(limit);
    }

    /** Whether the page holds the entry seen before or ends before its timestamp. */
    private static boolean reaches(List<EventRecord> page, EventRecord previous) {
        // The caller must pass a non-empty page. Example: a previous entry at 10:00 is reached by
        // a page whose oldest entry is 09:59, even if the page does not contain it.
        return page.contains(previous) || page.get(page.size() - 1).getTimestamp().isBefore(previous.getTimestamp());
    }

    /**
     * Records a reading and returns the entries not reported before. With a {@code history}, the
     * recording is stored and every entry read is returned as history.
     */
    Update update(int unit, Reading reading, @Nullable Recovery history) {
        // Nothing is stored for an unusable reading, not even the history recording.
        if (!reading.usable()) {
            return Update.NOTHING;
        }
        if (history != null) {
            // Stored before the empty check, so a history read of an empty log still counts as
            // recorded.
            recovered.put(unit, history);
        }
        EventRecord newest = reading.newest();
        if (newest == null) {
            return Update.NOTHING;
        }
        List<EventRecord> newestFirst = reading.entries();
        // Map.put returns the prior newest entry, which marks where the new entries end.
        EventRecord previous = newestSeen.put(unit, newest);
        // Set.add is true only for the unit's first update since this tracker was created.
        boolean first = reported.add(unit);
        List<EventRecord> entries = new ArrayList<>();
        for (EventRecord record : newestFirst) {
            // With no previous entry, or when it was not read (for example, dropped by the limit),
            // every entry counts as new.
            if (record.equals(previous)) {
                break;
            }
            entries.add(record);
        }
        // Reversed from newest first to oldest first, as Update requires.
        Collections.reverse(entries);
        if (history == null) {
            // The first reading of a unit only sets the baseline; occurred events start with the next one.
            return new Update(first ? List.of() : entries, entries);
        }
        // With history, every entry read is reported, including those at and before the previous
        // position.
        List<EventRecord> all = new ArrayList<>(newestFirst);
        Collections.reverse(all);
        return new Update(first ? List.of() : entries, all);
    }
}
