package org.openhab.io.yamlcomposer.internal.core;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A special token returned by processors to indicate that a node
 * should be removed from its parent's key-value mapping.
 * <p>
 * This signal is used by the
 * {@link RecursiveTransformer} and various processors to
 * communicate that a value, once fully processed, should not be included in
 * the final output.
 * </p>
 * <p>
 * Key use cases:
 * </p>
 * <ul>
 * <li><b>Conditional removal:</b> A conditional placeholder (like
 * {@code !{if}}) evaluates to a value that should be excluded from the
 * final map.</li>
 * <li><b>Value cleanup:</b> A placeholder processor determines that a key or
 * entry is no longer needed after all processing is complete.</li>
 * </ul>
 * <p>
 * It's important to distinguish this from a `null` value. A `null` returned by a
 * processor signifies that "no change has been made" to the transformation.
 * Returning `REMOVE` explicitly instructs the transformer to delete the
 * corresponding entry from its parent map or list.
 * </p>
 *
 */
@NonNullByDefault
public enum RemovalSignal {
    /**
     * The action to take is to remove the item from its parent's key-value mapping.
     */
    REMOVE
}
