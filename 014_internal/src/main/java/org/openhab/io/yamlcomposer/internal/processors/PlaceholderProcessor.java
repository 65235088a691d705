package org.openhab.io.yamlcomposer.internal.processors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.placeholders.Placeholder;

/**
 * Interface for processing different types of {@link Placeholder} objects.
 * <p>
 * The {@link RecursiveTransformer} uses a handler chain to
 * process different placeholder types. This interface is the contract for
 * handlers of a specific placeholder type (like {@code if} or {@code tags}).
 * </p>
 *
 * @param <E> The specific {@link Placeholder} type this processor handles.
 */
@NonNullByDefault
public interface PlaceholderProcessor<E extends Placeholder> {
    /**
     * Transforms a node based on the logic of this processor.
     *
     * @param placeholder The node to process, which is guaranteed to be
     *                    an instance of type {@code E}.
     * @param transformer The {@link RecursiveTransformer} executing
     *                    the pipeline. This provides context for the current
     *                    item path and the source content.
     * @return The transformed value, or {@code null} if no action was taken.
     */
    @Nullable
    Object process(E placeholder, RecursiveTransformer transformer);

    /**
     * Returns the specific {@link Class} of placeholder this processor is designed
     * to handle.
     *
     * @return The class of placeholder type {@code E}.
     */
    Class<E> getPlaceholderType();
}
