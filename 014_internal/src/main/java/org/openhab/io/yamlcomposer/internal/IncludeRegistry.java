package org.openhab.io.yamlcomposer.internal;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Remembers which files each main file includes, so that a change of an included file recompiles its mains.
 */
@NonNullByDefault
public class IncludeRegistry {

    private final Map<Path, Set<Path>> includesByMain = new HashMap<>();

    public void registerInclude(Path mainPath, Path includePath) {
        includesByMain.computeIfAbsent(mainPath, main -> new LinkedHashSet<>()).add(includePath);
    }

    public void removeMain(Path mainPath) {
        includesByMain.remove(mainPath);
    }

    public boolean hasInclude(Path includePath) {
        return includesByMain.values().stream().anyMatch(includes -> includes.contains(includePath));
    }

    /**
     * @return a copy: the caller recompiles each main, which changes the registry
     */
    public Set<Path> getMainsForInclude(Path includePath) {
        Set<Path> mains = new LinkedHashSet<>();
        includesByMain.forEach((main, includes) -> {
            if (includes.contains(includePath)) {
                mains.add(main);
            }
        });
        return mains;
    }

    public Set<Path> getIncludesForMain(Path mainPath) {
        return Set.copyOf(includesByMain.getOrDefault(mainPath, Set.of()));
    }

    public void clear() {
        includesByMain.clear();
    }
}
