/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * States of a channel at given times, kept in time order; the policy tells the host whether they add to the
 * stored ones or replace that range.
 */
@NonNullByDefault
public class TimeSeries {

    public enum Policy {
        ADD,
        REPLACE
    }

    public record Entry(Instant timestamp, State state) {
    }

    private final Policy policy;
    private final List<Entry> states = new ArrayList<>();

    public TimeSeries(Policy policy) {
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void add(Instant instant, State state) {
        states.add(new Entry(instant, state));
        states.sort(Comparator.comparing(Entry::timestamp));
    }

    public List<Entry> getStates() {
        return List.copyOf(states);
    }
}
