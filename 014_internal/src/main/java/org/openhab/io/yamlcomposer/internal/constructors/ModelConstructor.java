package org.openhab.io.yamlcomposer.internal.constructors;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.ModelResolver;
import org.openhab.io.yamlcomposer.internal.placeholders.IfPlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.IncludePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.InsertPlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.RemovePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.ReplacePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.SubstitutionPlaceholder;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.constructor.StandardConstructor;
import org.snakeyaml.engine.v2.nodes.Node;
import org.snakeyaml.engine.v2.nodes.ScalarNode;
import org.snakeyaml.engine.v2.nodes.SequenceNode;
import org.snakeyaml.engine.v2.nodes.Tag;

/**
 * The standard constructor, which also makes each of the composer's tags into its placeholder:
 * {@code !sub text}, {@code !if {condition: c, then: a, else: b}}, {@code !include file} or
 * {@code !include {file: f, vars: {name: value}}}, {@code !insert name}, {@code !remove} and {@code !replace value}.
 */
@NonNullByDefault
public class ModelConstructor extends StandardConstructor {

    private final String sourcePath;

    public ModelConstructor(LoadSettings settings, String sourcePath) {
        super(settings);
        this.sourcePath = sourcePath;
        tagConstructors.put(ModelResolver.SUBSTITUTION_TAG,
                node -> new SubstitutionPlaceholder(constructScalar((ScalarNode) node), null, location(node)));
        tagConstructors.put(new Tag("!if"), node -> {
            if (!(constructValue(node) instanceof Map<?, ?> branches)) {
                throw new IllegalArgumentException("!if needs a mapping at " + location(node));
            }
            return new IfPlaceholder(branches.get("condition"), branches.get("then"), branches.get("else"),
                    location(node));
        });
        tagConstructors.put(new Tag("!include"), node -> new IncludePlaceholder(constructValue(node), location(node)));
        tagConstructors.put(new Tag("!insert"), node -> new InsertPlaceholder(constructValue(node), location(node)));
        tagConstructors.put(new Tag("!remove"), node -> new RemovePlaceholder(location(node)));
        tagConstructors.put(new Tag("!replace"), node -> new ReplacePlaceholder(constructValue(node), location(node)));
    }

    /**
     * Constructs the node as if it had no tag: a mapping, a sequence or a resolved scalar.
     */
    private @Nullable Object constructValue(Node node) {
        node.setTag(node instanceof ScalarNode scalar
                ? settings.getSchema().getScalarResolver().resolve(scalar.getValue(), scalar.isPlain())
                : node instanceof SequenceNode ? Tag.SEQ : Tag.MAP);
        return findConstructorFor(node).orElseThrow().construct(node);
    }

    private String location(Node node) {
        return node.getStartMark().map(mark -> sourcePath + ":" + (mark.getLine() + 1) + ":" + (mark.getColumn() + 1))
                .orElse(sourcePath);
    }
}
