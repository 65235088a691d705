package org.openhab.io.yamlcomposer.internal;

import java.nio.file.Path;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.OpenHAB;

/**
 * The folders of the composer: the sources in {@code yamlcomposer} under the host's configuration folder, the
 * generated output in {@code yaml/generated} under it, with the same relative paths.
 */
@NonNullByDefault
public final class ComposerConfig {

    private static final Path CONFIG_ROOT = Path.of(OpenHAB.getConfigFolder()).toAbsolutePath().normalize();

    /** The source folder, watched for changes. */
    public static final Path SOURCE_ROOT_DIRECTORY = CONFIG_ROOT.resolve("yamlcomposer");

    private static final Path OUTPUT_ROOT = CONFIG_ROOT.resolve("yaml").resolve("generated");

    private ComposerConfig() {
    }

    public static Path configRoot() {
        return CONFIG_ROOT;
    }

    public static Path sourceRoot() {
        return SOURCE_ROOT_DIRECTORY;
    }

    public static Path outputRoot() {
        return OUTPUT_ROOT;
    }

    /**
     * @param sourcePath a file under the source folder
     * @return the file under the output folder with the same relative path
     */
    public static Path resolveOutputPath(Path sourcePath) {
        return OUTPUT_ROOT.resolve(SOURCE_ROOT_DIRECTORY.relativize(sourcePath));
    }
}
