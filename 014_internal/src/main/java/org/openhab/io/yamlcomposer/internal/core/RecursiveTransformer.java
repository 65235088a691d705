package org.openhab.io.yamlcomposer.internal.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.YamlComposer;
import org.openhab.io.yamlcomposer.internal.placeholders.InterpolablePlaceholder;
import org.openhab.io.yamlcomposer.internal.placeholders.Placeholder;
import org.openhab.io.yamlcomposer.internal.processors.IfProcessor;
import org.openhab.io.yamlcomposer.internal.processors.IncludeProcessor;
import org.openhab.io.yamlcomposer.internal.processors.InsertProcessor;
import org.openhab.io.yamlcomposer.internal.processors.PlaceholderProcessor;
import org.openhab.io.yamlcomposer.internal.processors.RemoveProcessor;
import org.openhab.io.yamlcomposer.internal.processors.ReplaceProcessor;
import org.openhab.io.yamlcomposer.internal.processors.SubstitutionProcessor;

/**
 * Walks the tree of one YAML file (mappings, lists and scalars) and hands each placeholder of the running phase
 * (see {@link ProcessingPhase}) to its processor. The processor's result takes the placeholder's place and is
 * walked in turn; {@code null} means no change, {@link RemovalSignal#REMOVE} deletes the entry from its mapping or
 * list. The argument of an {@link InterpolablePlaceholder} that asks for it is walked first, in every phase.
 * <p>
 * It also holds the context of the file for the processors: its path, its variables and the files including it.
 * </p>
 */
@NonNullByDefault
public class RecursiveTransformer {

    private static final Map<Class<?>, PlaceholderProcessor<?>> PROCESSORS = new HashMap<>();

    static {
        for (PlaceholderProcessor<?> processor : List.of(new SubstitutionProcessor(), new IfProcessor(),
                new IncludeProcessor(), new InsertProcessor(), new RemoveProcessor(), new ReplaceProcessor())) {
            PROCESSORS.put(processor.getPlaceholderType(), processor);
        }
    }

    private final Path sourcePath;
    private final Map<String, @Nullable Object> variables;
    private final Consumer<Path> includeCallback;
    private final Set<Path> includeChain;
    private Set<Class<? extends Placeholder>> phase = Set.of();

    /**
     * @param sourcePath the file
     * @param variables its variables
     * @param includeCallback told of each file it includes
     * @param includeChain the files that include it, and itself
     */
    public RecursiveTransformer(Path sourcePath, Map<String, @Nullable Object> variables,
            Consumer<Path> includeCallback, Set<Path> includeChain) {
        this.sourcePath = sourcePath;
        this.variables = variables;
        this.includeCallback = includeCallback;
        this.includeChain = includeChain;
    }

    /**
     * Runs the processors of one phase over the tree.
     *
     * @return the new tree, or {@link RemovalSignal#REMOVE}
     */
    public @Nullable Object transform(@Nullable Object node, Set<Class<? extends Placeholder>> phase) {
        this.phase = phase;
        return transform(node);
    }

    /**
     * Walks a node in the running phase; processors call this for the parts they read themselves.
     */
    public @Nullable Object transform(@Nullable Object node) {
        if (node instanceof Map<?, ?> map) {
            Map<@Nullable Object, @Nullable Object> result = new LinkedHashMap<>();
            map.forEach((key, value) -> {
                Object newValue = transform(value);
                if (newValue != RemovalSignal.REMOVE) {
                    result.put(transform(key), newValue);
                }
            });
            return result;
        }
        if (node instanceof List<?> list) {
            List<@Nullable Object> result = new ArrayList<>();
            for (Object item : list) {
                Object newItem = transform(item);
                if (newItem != RemovalSignal.REMOVE) {
                    result.add(newItem);
                }
            }
            return result;
        }
        if (node instanceof Placeholder placeholder) {
            Placeholder current = placeholder;
            if (placeholder instanceof InterpolablePlaceholder<?> interpolable
                    && interpolable.eagerArgumentProcessing()) {
                current = interpolable.withValue(transform(interpolable.value()));
            }
            if (!phase.contains(current.getClass())) {
                return current;
            }
            Object result = process(current);
            return result == null ? current : transform(result);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private <E extends Placeholder> @Nullable Object process(E placeholder) {
        PlaceholderProcessor<E> processor = (PlaceholderProcessor<E>) PROCESSORS.get(placeholder.getClass());
        return processor.process(placeholder, this);
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public Map<String, @Nullable Object> getVariables() {
        return variables;
    }

    /**
     * @throws IllegalArgumentException where the file has no such variable
     */
    public @Nullable Object getVariable(String name, Placeholder placeholder) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("Unknown variable '" + name + "' at " + placeholder.sourceLocation());
        }
        return variables.get(name);
    }

    /**
     * Composes an included file with the given variables and reports it to the include callback.
     *
     * @throws IllegalArgumentException where the file includes itself, directly or not
     * @throws UncheckedIOException where it cannot be read
     */
    public @Nullable Object include(Path includePath, Map<String, @Nullable Object> variables,
            Placeholder placeholder) {
        if (includeChain.contains(includePath)) {
            throw new IllegalArgumentException(
                    "'" + includePath + "' includes itself, at " + placeholder.sourceLocation());
        }
        includeCallback.accept(includePath);
        Set<Path> chain = new HashSet<>(includeChain);
        chain.add(includePath);
        try {
            return YamlComposer.compose(includePath, variables, includeCallback, chain);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Cannot read included file '" + includePath + "' at " + placeholder.sourceLocation(), e);
        }
    }
}
