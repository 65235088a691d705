/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Builds a parameter; what only a user interface shows (label, description, limits, options, group, unit, the
 * advanced flag) is taken and not kept.
 */
@NonNullByDefault
public class ConfigDescriptionParameterBuilder {

    private final String name;
    private final ConfigDescriptionParameter.Type type;
    private @Nullable String defaultValue;

    private ConfigDescriptionParameterBuilder(String name, ConfigDescriptionParameter.Type type) {
        this.name = name;
        this.type = type;
    }

    public static ConfigDescriptionParameterBuilder create(String name, ConfigDescriptionParameter.Type type) {
        return new ConfigDescriptionParameterBuilder(name, type);
    }

    public ConfigDescriptionParameterBuilder withDefault(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public ConfigDescriptionParameterBuilder withLabel(String label) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withDescription(String description) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withMinimum(BigDecimal minimum) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withMaximum(BigDecimal maximum) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withOptions(List<ParameterOption> options) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withLimitToOptions(boolean limitToOptions) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withGroupName(String groupName) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withUnit(String unit) {
        return this;
    }

    public ConfigDescriptionParameterBuilder withAdvanced(boolean advanced) {
        return this;
    }

    /**
     * This stub builds without checks, so an empty name passes; openHAB's
     * ConfigDescriptionParameter rejects an empty name with an IllegalArgumentException.
     */
    public ConfigDescriptionParameter build() {
        return new ConfigDescriptionParameter(name, type, defaultValue);
    }
}
