package org.openhab.io.yamlcomposer.internal.processors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.core.RemovalSignal;
import org.openhab.io.yamlcomposer.internal.placeholders.IfPlaceholder;

/**
 * A {@link PlaceholderProcessor} that transforms an {@link IfPlaceholder} into the branch its condition picks, and
 * removes the entry where that branch is missing.
 */
@NonNullByDefault
public class IfProcessor implements PlaceholderProcessor<IfPlaceholder> {

    @Override
    public Class<IfPlaceholder> getPlaceholderType() {
        return IfPlaceholder.class;
    }

    @Override
    public @Nullable Object process(IfPlaceholder node, RecursiveTransformer transformer) {
        boolean holds = Boolean.parseBoolean(String.valueOf(transformer.transform(node.condition())));
        Object branch = holds ? node.then() : node.otherwise();
        return branch == null ? RemovalSignal.REMOVE : branch;
    }
}
