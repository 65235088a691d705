/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.library.types;

import org.openhab.core.types.Command;
import org.openhab.core.types.State;

public class StringType implements State, Command {

    public static final StringType EMPTY = new StringType("");

    private final String value;

    public StringType() {
        this("");
    }

    public StringType(String value) {
        this.value = value;
    }

    public static StringType valueOf(String value) {
        return new StringType(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Equals only a StringType here, while openHAB's StringType also equals a String with the
        // same text.
        return obj instanceof StringType other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
