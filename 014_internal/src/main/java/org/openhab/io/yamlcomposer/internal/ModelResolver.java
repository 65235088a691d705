package org.openhab.io.yamlcomposer.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.io.yamlcomposer.internal.processors.SubstitutionProcessor;
import org.snakeyaml.engine.v2.nodes.Tag;
import org.snakeyaml.engine.v2.resolver.CoreScalarResolver;

/**
 * The core schema's scalar resolver, which also gives the substitution tag to every scalar without a tag that
 * holds a variable ({@code ${name}}), so that such text is substituted without writing the tag.
 */
@NonNullByDefault
public class ModelResolver extends CoreScalarResolver {

    public static final Tag SUBSTITUTION_TAG = new Tag("!sub");

    public ModelResolver() {
        super(true);
    }

    @Override
    public Tag resolve(String value, Boolean implicit) {
        return SubstitutionProcessor.VARIABLE.matcher(value).find() ? SUBSTITUTION_TAG : super.resolve(value, implicit);
    }
}
