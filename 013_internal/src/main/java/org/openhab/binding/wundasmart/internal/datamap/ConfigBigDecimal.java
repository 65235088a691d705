/*
 * Configuration mapper for BigDecimal entries. apply stores the raw text as inherited, and
 * asString turns a stored BigDecimal back into device text.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.math.BigDecimal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A BigDecimal configuration data mapper.
 */
@NonNullByDefault
public class ConfigBigDecimal extends ConfigMapper {
    public ConfigBigDecimal(String dataName) {
        super(dataName);
    }

    @Override
    public String asString(String name, @Nullable Object value) {
        // A missing value is sent as "0". Any non-null value must be a BigDecimal, or the cast
        // throws ClassCastException.
        return value != null ? ((BigDecimal) value).toString() : "0";
    }
}
