/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One configuration parameter: its name, its type and its default (as text).
 */
@NonNullByDefault
public class ConfigDescriptionParameter {

    public enum Type {
        TEXT,
        INTEGER,
        DECIMAL,
        BOOLEAN
    }

    private final String name;
    private final Type type;
    private final @Nullable String defaultValue;

    ConfigDescriptionParameter(String name, Type type, @Nullable String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public @Nullable String getDefault() {
        return defaultValue;
    }
}
