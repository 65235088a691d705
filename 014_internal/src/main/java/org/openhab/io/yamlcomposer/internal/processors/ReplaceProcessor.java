/*
 * Resolves each ReplacePlaceholder to the value it carries, without further transformation and
 * without using the transformer.
 */
package org.openhab.io.yamlcomposer.internal.processors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.placeholders.ReplacePlaceholder;

/**
 * A {@link PlaceholderProcessor} that transforms a
 * {@link ReplacePlaceholder} into its value.
 */
@NonNullByDefault
public class ReplaceProcessor implements PlaceholderProcessor<ReplacePlaceholder> {

    @Override
    public Class<ReplacePlaceholder> getPlaceholderType() {
        return ReplacePlaceholder.class;
    }

    @Override
    public @Nullable Object process(ReplacePlaceholder node, RecursiveTransformer transformer) {
        // If the stored value is null, this returns null, which callers read as no action taken
        // rather than as removal.
        return node.value();
    }
}
