/*
 * Checks EventTracker, which walks an event log page by page, newest entry first, through a
 * PageSource. The first reading of a unit, or the first after a stored position is restored, only
 * sets the baseline. Later readings report entries newer than the newest seen as fresh, oldest
 * first. A reading whose newest entry is older than the newest seen is marked unusable and changes
 * nothing.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;

class EventTrackerTest {

    static EventRecord at(int minute) {
        // Unit 0, event code 32, a fixed start time plus the given minutes and a zeroed 23-byte
        // payload; records built with the same minute compare equal in the assertions.
        return new EventRecord(0, 32, LocalDateTime.of(2024, 1, 1, 0, 0).plusMinutes(minute), new byte[23]);
    }

    /** Pages newest first; minutes from down to to, both included. */
    static List<EventRecord> page(int from, int to) {
        // Maps each i from to up to from onto from + to - i; for page(3, 1), the range 1, 2, 3
        // becomes minutes 3, 2, 1.
        return IntStream.rangeClosed(to, from).map(i -> from + to - i).mapToObj(EventTrackerTest::at).toList();
    }

    @SafeVarargs
    static EventTracker.PageSource pages(List<EventRecord>... pages) {
        // Hands out the given pages in turn, then an empty page for every later call.
        Iterator<List<EventRecord>> next = List.of(pages).iterator();
        return () -> next.hasNext() ? next.next() : List.of();
    }

    @Test
    void firstReadingIsTheBaselineThenOnlyNewEntriesFire() throws Exception {
        EventTracker tracker = new EventTracker();
        EventTracker.Update first = tracker.update(0, tracker.collect(0, 5, false, null, pages(page(3, 1))), null);
        assertEquals(List.of(), first.fresh());
        // history comes oldest first, the reverse of the page order.
        assertEquals(page(3, 1).reversed(), first.history());

        EventTracker.Update second = tracker.update(0, tracker.collect(0, 5, false, null, pages(page(5, 1))), null);
        // Minutes 4 and 5 are newer than the newest seen, minute 3, and are reported oldest first.
        assertEquals(List.of(at(4), at(5)), second.fresh());

        // A log that starts before the newest entry seen is set aside.
        EventTracker.Reading stale = tracker.collect(0, 5, false, null, pages(page(4, 1)));
        assertFalse(stale.usable());
        assertSame(EventTracker.Update.NOTHING, tracker.update(0, stale, null));
        // The unusable reading left the newest position at minute 5.
        assertEquals(Map.of(0, at(5)), tracker.newestSeen());
    }

    @Test
    void restoredPositionEndsTheWalkAndKeepsOldEntriesFromFiringAgain() throws Exception {
        EventTracker tracker = new EventTracker();
        // Restores minute 10 as the newest entry already seen for unit 0, with no recoveries.
        tracker.restore(Map.of(0, at(10)), Map.of());
        List<List<EventRecord>> read = new ArrayList<>();
        EventTracker.PageSource source = pages(page(49, 30), page(29, 10), page(9, 0));
        EventTracker.Reading reading = tracker.collect(0, 5, false, null, () -> {
            List<EventRecord> next = source.nextPage();
            read.add(next);
            return next;
        });
        // The second page holds the stored entry, so the third is never asked for.
        assertEquals(2, read.size());
        EventTracker.Update update = tracker.update(0, reading, null);
        assertEquals(List.of(), update.fresh());
        // History runs from minute 11 to 49 and leaves out the stored entry at minute 10 and all
        // entries before it. None of it fires, because this is the first update after the restore.
        assertEquals(page(49, 11).reversed(), update.history());

        EventTracker.Update next = tracker.update(0, tracker.collect(0, 5, false, null, pages(page(51, 32))), null);
        // The next page, minutes 51 down to 32, yields only 50 and 51, the entries after the
        // newest seen, minute 49.
        assertEquals(List.of(at(50), at(51)), next.fresh());
    }
}
