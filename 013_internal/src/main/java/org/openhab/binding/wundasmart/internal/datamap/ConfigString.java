/*
 * Configuration mapper for free text. Values are stored as received and sent back URL-encoded in
 * UTF-8.
 */
package org.openhab.binding.wundasmart.internal.datamap;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A String configuration data mapper.
 */
@NonNullByDefault
public class ConfigString extends ConfigMapper {
    public ConfigString(String dataName) {
        super(dataName);
    }

    @Override
    public String asString(String name, @Nullable Object value) {
        // Null becomes an empty string. Spaces encode as "+", so "a b" is sent as "a+b".
        return value != null ? URLEncoder.encode((String) value, StandardCharsets.UTF_8) : "";
    }
}
