/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

import org.eclipse.jdt.annotation.Nullable;

/** One value a channel may take, with its label. */
public class StateOption {

    private final String value;
    private final @Nullable String label;

    public StateOption(String value, @Nullable String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public @Nullable String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label == null ? value : value + "(" + label + ")";
    }
}
