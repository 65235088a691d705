package org.openhab.io.yamlcomposer.internal.processors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.placeholders.InsertPlaceholder;

/**
 * A {@link PlaceholderProcessor} that transforms an {@link InsertPlaceholder} into the value of the variable it
 * names, as it is (a mapping, a list, a number, ...), where a substitution would give text.
 */
@NonNullByDefault
public class InsertProcessor implements PlaceholderProcessor<InsertPlaceholder> {

    @Override
    public Class<InsertPlaceholder> getPlaceholderType() {
        return InsertPlaceholder.class;
    }

    @Override
    public @Nullable Object process(InsertPlaceholder node, RecursiveTransformer transformer) {
        return transformer.getVariable(String.valueOf(node.value()), node);
    }
}
