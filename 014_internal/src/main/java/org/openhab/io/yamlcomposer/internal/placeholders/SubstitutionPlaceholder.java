package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A special placeholder object that holds a value rather than a full YAML
 * structure. These placeholders are substituted into strings only after the
 * YAML structure has been parsed.
 *
 * @param value       The raw, string representation of the value.
 * @param patternName An optional pattern name.
 * @param sourceLocation The source location for diagnostics.
 */
@NonNullByDefault
public record SubstitutionPlaceholder(String value, @Nullable String patternName,
        @NonNull String sourceLocation) implements Placeholder {
}
