/*
 * Maps device text to a StringType state, URL-decoding it as UTF-8 first.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.library.types.StringType;
import org.openhab.core.types.Type;

/**
 * A string data mapper.
 *
 */
@NonNullByDefault
public final class DataMapString extends DataMapper {
    public DataMapString(String dataName) {
        super(dataName);
    }

    public DataMapString(String dataName, String group) {
        super(dataName, group);
    }

    public DataMapString(String dataName, String group, String channelId) {
        super(dataName, group, channelId);
    }

    @Override
    protected Type toType(String value) {
        // Decoding turns "+" into a space and %XX escapes into characters, so "a+b%21" shows as "a
        // b!". A malformed escape makes URLDecoder throw IllegalArgumentException.
        return new StringType(URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
}
