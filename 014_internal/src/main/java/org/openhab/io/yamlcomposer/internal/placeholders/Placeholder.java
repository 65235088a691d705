package org.openhab.io.yamlcomposer.internal.placeholders;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A common interface for a special object within a YAML file that requires
 * custom processing.
 * <p>
 * All placeholder types, such as {@link InterpolablePlaceholder} or complex
 * structural placeholders like {@link IncludePlaceholder} and
 * {@link IfPlaceholder}, should extend this interface. This provides a common
 * base for identifying and handling these custom-tagged YAML elements during
 * the processing pipeline.
 * </p>
 *
 */
@NonNullByDefault
public interface Placeholder {
    /**
     * Returns a string representation of the location of this placeholder in the
     * source file, e.g., "1:5". This is used for diagnostic purposes like
     * debugging or detailed error messages.
     *
     * @return A non-null string representing the source location.
     */
    String sourceLocation();
}
