/*
 * Splits one 32-bit integer from the device across two configuration entries, named by low and
 * high, each holding 16 bits in Bitset form, and joins them back. The last known integer lives in
 * the bitset field. asString for one half therefore keeps the other half from the latest apply or
 * asString call, so the instance carries state between calls.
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
 * A data mapper for a pair of binary data fields administered through the config dashboard.
 *
 */
@NonNullByDefault
public class ConfigBitsetPair extends ConfigMapper {
    private final Logger logger = LoggerFactory.getLogger(ConfigBitsetPair.class);
    public final String low, high;
    /**
     * Shared by apply and asString. It starts at 0 and keeps its previous value when parsing
     * fails.
     */
    private int bitset = 0;

    public ConfigBitsetPair(String dataName, String low, String high) {
        super(dataName);
        this.low = low;
        this.high = high;
    }

    @Override
    public @Nullable Configuration apply(WundaSmartHandler thingHandler, @Nullable Configuration configuration,
            String value) {
        try {
            bitset = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            logger.warn("{}: unexpected value {} for {}", thingHandler.wsGetThing().getUID(), value, dataName);
        }
        if (configuration == null) {
            configuration = thingHandler.wsEditConfiguration();
        }
        configuration.put(low, Bitset.to(BigDecimal.class, (bitset >> 0) & 0xFFFF));
        // Example: 0x00030005 stores 5 under low and 3 under high.
        configuration.put(high, Bitset.to(BigDecimal.class, (bitset >> 16) & 0xFFFF));
        return configuration;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public String asString(String name, @Nullable Object value) {
        if (name.equals(low)) {
            // Only bits 0 to 15 are replaced here, and any name other than low is treated as the
            // high half. Example: bitset 0x00030005 with a low list decoding to 9 gives
            // 0x00030009, returned as "196617".
            bitset = (bitset & ~0xFFFF) | ((value != null ? Bitset.from((List) value) << 0 : 0));
        } else {
            bitset = (bitset & 0x0000FFFF) | ((value != null ? Bitset.from((List) value) << 16 : 0));
        }
        return Integer.toString(bitset);
    }
}
