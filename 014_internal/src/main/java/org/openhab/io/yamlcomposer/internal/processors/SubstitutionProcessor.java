package org.openhab.io.yamlcomposer.internal.processors;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.placeholders.SubstitutionPlaceholder;

/**
 * A {@link PlaceholderProcessor} that substitutes each variable ({@code ${name}}) in the text of a
 * {@link SubstitutionPlaceholder} with the variable's value.
 */
@NonNullByDefault
public class SubstitutionProcessor implements PlaceholderProcessor<SubstitutionPlaceholder> {

    /** A variable in text; its name is the first group. */
    public static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    @Override
    public Class<SubstitutionPlaceholder> getPlaceholderType() {
        return SubstitutionPlaceholder.class;
    }

    @Override
    public @Nullable Object process(SubstitutionPlaceholder node, RecursiveTransformer transformer) {
        return VARIABLE.matcher(node.value()).replaceAll(match -> Matcher
                .quoteReplacement(String.valueOf(transformer.getVariable(match.group(1).trim(), node))));
    }
}
