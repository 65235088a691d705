package org.openhab.io.yamlcomposer.internal.placeholders;

import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * An interface for placeholders that can be considered for interpolation.
 * <p>
 * An `InterpolablePlaceholder` is a specialized `Placeholder` that holds a
 * `value()`. This value can be substituted into other text patterns, allowing
 * for dynamic values to be used in strings.
 * </p>
 * <p>
 * The interface also provides a self-bounded generic for the "withValue" pattern,
 * which returns an immutable, new instance of the same type with an updated
 * value. This approach prevents direct in-place modification of objects that
 * may be shared across different contexts, a common source of hard-to-find bugs.
 * </p>
 *
 */
@NonNullByDefault
public interface InterpolablePlaceholder<R extends InterpolablePlaceholder<R>> extends Placeholder {

    /**
     * Returns the value of the placeholder, which will be substituted in text.
     *
     * @return The value of the placeholder.
     */
    @Nullable
    Object value();

    /**
     * Factory behind withValue; returns a new instance of the implementing type built from exactly
     * these arguments.
     */
    R recreate(@Nullable Object value, String sourceLocation);

    /**
     * Creates a new instance of the placeholder with an updated value. This
     * immutable approach is crucial for the placeholder processor system, as it
     * prevents unintended side effects when a placeholder object is referenced in
     * multiple places.
     *
     * @param value The new value to return.
     * @return This instance if the value is unchanged, otherwise a new placeholder
     *         instance with the updated value.
     */
    @SuppressWarnings("unchecked")
    default R withValue(@Nullable Object value) {
        // Objects.equals also covers null on either side; an equal value returns this instance and
        // makes no copy.
        if (Objects.equals(value(), value)) {
            // The cast holds when the implementing type names itself as R, as InsertPlaceholder
            // does.
            return (R) this;
        }
        // Source location is carried over so diagnostics still point at the original tag.
        return recreate(value, sourceLocation());
    }

    /**
     * This method determines whether the argument of the placeholder should be
     * processed
     * by other processors before this placeholder is handled.
     *
     * @return True if arguments should be processed first, false otherwise.
     */
    default boolean eagerArgumentProcessing() {
        // By default arguments are processed first; override to return false to defer them.
        return true;
    }
}
