package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A conditional block: the then value where the condition holds, else the else value; a missing value removes the
 * entry. The branches are left alone until the condition is known.
 *
 * @param condition true, or text that reads "true" once its variables are substituted
 * @param then the value where the condition holds
 * @param otherwise the value where it does not
 * @param sourceLocation The source location for diagnostics.
 */
@NonNullByDefault
public record IfPlaceholder(@Nullable Object condition, @Nullable Object then, @Nullable Object otherwise,
        @NonNull String sourceLocation) implements Placeholder {
}
