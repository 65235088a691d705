/*
 * Base for mappers whose data goes to the thing's configuration rather than to a channel. apply
 * stores the raw text under dataName and returns the configuration, so the caller can pass it on
 * to the next mapper.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;

/**
 * A generic configuration data mapper.
 */
@NonNullByDefault
public abstract class ConfigMapper extends DataMapper {
    public ConfigMapper(String dataName) {
        super(dataName);
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        if (configuration == null) {
            configuration = thingHandler.wsEditConfiguration();
        }
        configuration.put(dataName, value);
        return configuration;
    }

    /**
     * name is the configuration key being converted, so one mapper can serve several keys.
     */
    public abstract String asString(String name, @Nullable Object value);
}
