package org.openhab.io.yamlcomposer.internal.processors;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.core.RemovalSignal;
import org.openhab.io.yamlcomposer.internal.placeholders.IncludePlaceholder;

/**
 * A {@link PlaceholderProcessor} that transforms an {@link IncludePlaceholder} into the composed content of the
 * included file, which sees the including file's variables and the ones the include gives. An empty file includes
 * nothing and removes the entry.
 */
@NonNullByDefault
public class IncludeProcessor implements PlaceholderProcessor<IncludePlaceholder> {

    @Override
    public Class<IncludePlaceholder> getPlaceholderType() {
        return IncludePlaceholder.class;
    }

    @Override
    public @Nullable Object process(IncludePlaceholder node, RecursiveTransformer transformer) {
        Object file = node.value();
        Map<String, @Nullable Object> variables = new HashMap<>(transformer.getVariables());
        if (node.value() instanceof Map<?, ?> arguments) {
            file = arguments.get("file");
            if (arguments.get("vars") instanceof Map<?, ?> vars) {
                vars.forEach((name, value) -> variables.put(String.valueOf(name), value));
            }
        }
        if (!(file instanceof String fileName)) {
            throw new IllegalArgumentException("!include needs a file name at " + node.sourceLocation());
        }
        Path includePath = transformer.getSourcePath().resolveSibling(fileName).normalize();
        Object content = transformer.include(includePath, variables, node);
        return content == null ? RemovalSignal.REMOVE : content;
    }
}
