/*
 * Lists the states a feature can report.
 */
package org.openhab.binding.appletv.internal.model;

public enum FeatureState {
    Available,
    Unavailable,
    Unknown,
    Unsupported;

    /**
     * Matches case-insensitively by lowering the input first, so "AVAILABLE" and "available" both
     * give Available; null throws NullPointerException, and any other text throws
     * IllegalArgumentException naming the lowered value.
     */
    static FeatureState of(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        name = name.toLowerCase();
        switch (name) {
            case "available":
                return Available;
            case "unavailable":
                return Unavailable;
            case "unknown":
                return Unknown;
            case "unsupported":
                return Unsupported;
        }
        throw new IllegalArgumentException("No such value " + name + " in enum " + FeatureState.class.getSimpleName()
                + ".");
    }
}
