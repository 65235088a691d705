/*
 * Moves an integer bit mask between device data and one thing configuration entry, held in Bitset
 * form as BigDecimal values. apply parses the device text and stores the encoded form under
 * dataName. asString decodes a stored list back into the integer's text.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartHandler;
import org.openhab.binding.wundasmart.internal.util.Bitset;
import org.openhab.core.config.core.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data mapper for binary data administered through the config dashboard.
 *
 */
@NonNullByDefault
public class ConfigBitset extends ConfigMapper {
    private final Logger logger = LoggerFactory.getLogger(ConfigBitset.class);

    public ConfigBitset(String dataName) {
        super(dataName);
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        int n = 0;
        try {
            // A non-numeric value is logged and n stays 0, so the entry is still written, encoded
            // from 0.
            n = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            logger.warn("{}: unexpected value {} for {}", thingHandler.wsGetThing().getUID(), value, dataName);
        }
        if (configuration == null) {
            // A configuration handed in by an earlier mapper is reused, so several mappers fill
            // the same object; otherwise the handler supplies one.
            configuration = thingHandler.wsEditConfiguration();
        }
        configuration.put(dataName, Bitset.to(BigDecimal.class, n));
        return configuration;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public String asString(String name, @Nullable Object value) {
        // A null entry is sent as "0"; otherwise the stored value is cast to a List for
        // Bitset.from.
        return value != null ? Integer.toString(Bitset.from((List) value)) : "0";
    }
}
