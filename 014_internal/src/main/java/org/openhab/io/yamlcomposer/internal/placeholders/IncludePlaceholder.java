package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Includes another YAML file, its path relative to the including file.
 *
 * @param value the file name, or a mapping of the file name ({@code file}) and the variables ({@code vars})
 * @param sourceLocation The source location for diagnostics.
 */
@NonNullByDefault
public record IncludePlaceholder(@Nullable Object value, @NonNull String sourceLocation)
        implements InterpolablePlaceholder<IncludePlaceholder> {

    @Override
    public IncludePlaceholder recreate(@Nullable Object value, String sourceLocation) {
        return new IncludePlaceholder(value, sourceLocation);
    }
}
