/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import java.util.List;

/** How a channel's state is shown: read-only or not, and the options it may take. */
public class StateDescription {

    private final boolean readOnly;
    private final List<StateOption> options;

    StateDescription(boolean readOnly, List<StateOption> options) {
        this.readOnly = readOnly;
        this.options = List.copyOf(options);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<StateOption> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        return "readOnly=" + readOnly + " options=" + options;
    }
}
