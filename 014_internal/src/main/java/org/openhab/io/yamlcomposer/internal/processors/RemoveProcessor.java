/*
 * Turns each RemovePlaceholder into RemovalSignal.REMOVE without reading the placeholder or the
 * transformer, so the walker drops the placeholder's entry from its mapping or list.
 */
package org.openhab.io.yamlcomposer.internal.processors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.core.RemovalSignal;
import org.openhab.io.yamlcomposer.internal.placeholders.RemovePlaceholder;

/**
 * A {@link PlaceholderProcessor} that removes the entry of a {@link RemovePlaceholder}.
 */
@NonNullByDefault
public class RemoveProcessor implements PlaceholderProcessor<RemovePlaceholder> {

    @Override
    public Class<RemovePlaceholder> getPlaceholderType() {
        // The walker finds a processor by the exact class of the placeholder, so this key must be
        // the record's class.
        return RemovePlaceholder.class;
    }

    @Override
    public @Nullable Object process(RemovePlaceholder node, RecursiveTransformer transformer) {
        return RemovalSignal.REMOVE;
    }
}
