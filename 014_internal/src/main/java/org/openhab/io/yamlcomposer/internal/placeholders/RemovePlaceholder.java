package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Removes its key where packages are merged, whatever value a package gives it.
 *
 * @param sourceLocation The source location for diagnostics.
 */
@NonNullByDefault
public record RemovePlaceholder(@NonNull String sourceLocation) implements Placeholder {
}
