/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/** How a channel's state is shown: read-only or not, the options it may take, its bounds. */
public class StateDescription {

    private final boolean readOnly;
    private final List<StateOption> options;
    private final @Nullable BigDecimal minimum;
    private final @Nullable BigDecimal maximum;

    StateDescription(boolean readOnly, List<StateOption> options) {
        this(readOnly, options, null, null);
    }

    StateDescription(boolean readOnly, List<StateOption> options, @Nullable BigDecimal minimum,
            @Nullable BigDecimal maximum) {
        this.readOnly = readOnly;
        this.options = List.copyOf(options);
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<StateOption> getOptions() {
        return options;
    }

    public @Nullable BigDecimal getMinimum() {
        return minimum;
    }

    public @Nullable BigDecimal getMaximum() {
        return maximum;
    }

    @Override
    public String toString() {
        return "readOnly=" + readOnly + " options=" + options + (minimum == null ? "" : " minimum=" + minimum)
                + (maximum == null ? "" : " maximum=" + maximum);
    }
}
