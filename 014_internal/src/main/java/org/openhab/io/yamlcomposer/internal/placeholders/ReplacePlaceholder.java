package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Replaces a package's value as a whole where packages are merged, instead of merging the two mappings.
 *
 * @param value the value that replaces the package's
 * @param sourceLocation The source location for diagnostics.
 */
@NonNullByDefault
public record ReplacePlaceholder(@Nullable Object value, @NonNull String sourceLocation)
        implements InterpolablePlaceholder<ReplacePlaceholder> {

    @Override
    public ReplacePlaceholder recreate(@Nullable Object value, String sourceLocation) {
        return new ReplacePlaceholder(value, sourceLocation);
    }
}
