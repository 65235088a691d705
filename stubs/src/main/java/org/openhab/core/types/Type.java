/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.types;

public interface Type {

    /**
     * The value written with a format pattern such as "%s".
     */
    default String format(String pattern) {
        return String.format(pattern, this);
    }
}
