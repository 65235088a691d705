/*
 * Accepts a named data item and does nothing with it, so that name has a mapper without touching
 * channels or configuration.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.core.config.core.Configuration;

/**
 * Ignore data.
 *
 */
@NonNullByDefault
public final class DataMapIgnore extends DataMapper {
    public DataMapIgnore(String dataName) {
        super(dataName);
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        // Returns the configuration it was given, possibly null, so a chain of mappers keeps its
        // shared configuration.
        return configuration;
    }
}
