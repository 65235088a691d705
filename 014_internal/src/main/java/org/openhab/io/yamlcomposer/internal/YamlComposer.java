package org.openhab.io.yamlcomposer.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.io.yamlcomposer.internal.core.ProcessingPhase;
import org.openhab.io.yamlcomposer.internal.core.RecursiveTransformer;
import org.openhab.io.yamlcomposer.internal.core.RemovalSignal;
import org.openhab.io.yamlcomposer.internal.placeholders.Placeholder;

/**
 * Composes a YAML file: reads it, drops its hidden keys, runs the placeholder processors phase by phase and merges
 * the file's {@code packages} (a list of mappings, mostly included files) into it before the package overrides.
 * Where a package and the file hold the same key, the file's value wins, a later package wins over an earlier one,
 * and two mappings are merged key by key.
 */
@NonNullByDefault
public final class YamlComposer {

    private static final String PACKAGES = "packages";

    private YamlComposer() {
    }

    public static boolean isYamlFile(String fileName) {
        return fileName.endsWith(".yaml") || fileName.endsWith(".yml");
    }

    /**
     * Include files ({@code name.inc.yaml}) are read by the files that include them and give no output of their own.
     */
    public static boolean isIncludeFile(String fileName) {
        return fileName.endsWith(".inc.yaml") || fileName.endsWith(".inc.yml");
    }

    /**
     * Composes a main file.
     *
     * @param sourcePath the main file
     * @param includeCallback told of each file that the main file includes, directly or not
     * @return the composed object, or null where the file gives nothing
     * @throws IOException where the file or an included one cannot be read or composed
     */
    public static @Nullable Object load(Path sourcePath, Consumer<Path> includeCallback) throws IOException {
        try {
            return compose(sourcePath, Map.of(), includeCallback, Set.of(sourcePath));
        } catch (RuntimeException e) {
            // the YAML parser's errors and the processors' alike
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Composes a file with the given variables; includeChain holds the files that include it and itself.
     */
    public static @Nullable Object compose(Path sourcePath, Map<String, @Nullable Object> variables,
            Consumer<Path> includeCallback, Set<Path> includeChain) throws IOException {
        Object data = ComposerUtils.loadYaml(Files.readAllBytes(sourcePath), sourcePath);
        if (data instanceof Map<?, ?> map) {
            ComposerUtils.removeHiddenKeys(map);
        }
        RecursiveTransformer transformer = new RecursiveTransformer(sourcePath, variables, includeCallback,
                includeChain);
        for (Set<Class<? extends Placeholder>> phase : List.of(ProcessingPhase.SUBSTITUTION,
                ProcessingPhase.INCLUDES, ProcessingPhase.STANDARD)) {
            data = transformer.transform(data, phase);
        }
        data = transformer.transform(mergePackages(data), ProcessingPhase.PACKAGE_OVERRIDES);
        return data == RemovalSignal.REMOVE ? null : data;
    }

    private static @Nullable Object mergePackages(@Nullable Object data) {
        if (!(data instanceof Map<?, ?> map) || !map.containsKey(PACKAGES)) {
            return data;
        }
        if (!(map.get(PACKAGES) instanceof List<?> packages)) {
            throw new IllegalArgumentException("'" + PACKAGES + "' must be a list of mappings");
        }
        Map<Object, Object> merged = new LinkedHashMap<>(map);
        merged.remove(PACKAGES);
        for (Object pkg : packages.reversed()) {
            if (!(pkg instanceof Map<?, ?> pkgMap)) {
                throw new IllegalArgumentException("A package must be a mapping: " + pkg);
            }
            merged = merge(merged, pkgMap);
        }
        return merged;
    }

    private static Map<Object, Object> merge(Map<?, ?> own, Map<?, ?> pkg) {
        Map<Object, Object> merged = new LinkedHashMap<>(own);
        pkg.forEach((key, value) -> {
            if (!merged.containsKey(key)) {
                merged.put(key, value);
            } else if (merged.get(key) instanceof Map<?, ?> ownValue && value instanceof Map<?, ?> pkgValue) {
                merged.put(key, merge(ownValue, pkgValue));
            }
        });
        return merged;
    }
}
