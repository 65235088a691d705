package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A placeholder that marks a YAML value for deferred or overridden insertion.
 * <p>
 * This placeholder is typically generated when a YAML tag like {@code !{insert}}
 * is used for a dynamic value in a blueprint, or programmatically to force the
 * value to be included in the final model.
 * </p>
 *
 */
@NonNullByDefault
public record InsertPlaceholder(@Nullable Object value, @NonNull String sourceLocation)
        implements InterpolablePlaceholder<InsertPlaceholder> {

    /**
     * Passes both arguments through unchanged, so withValue keeps the original source location on
     * the new copy.
     */
    @Override
    public InsertPlaceholder recreate(@Nullable Object value, String sourceLocation) {
        return new InsertPlaceholder(value, sourceLocation);
    }
}
