package org.openhab.io.yamlcomposer.internal.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A utility class to find the line and column of a key path in the original
 * YAML content
 */
@NonNullByDefault
public class SourceLocator {
    private final byte[] yamlBytes;

    /**
     * Represents a position (line and column) within a text file.
     *
     * @param line         The line number (1-indexed).
     * @param column       The column number (1-indexed).
     */
    public static record FilePosition(int line, int column) {
        @Override
        public String toString() {
            // A negative line marks empty(), which prints as an empty string so messages carry no
            // bogus position.
            if (line < 0) {
                return "";
            }
            return line + ":" + column;
        }

        public static FilePosition empty() {
            return new FilePosition(-1, -1);
        }
    }

    public SourceLocator(byte[] yamlBytes) {
        this.yamlBytes = yamlBytes;
    }

    /**
     * Finds the line:column position of a sequence of keys in a YAML file.
     * <p>
     * This implementation searches for sequence of keys, using the colon
     * as the terminator for each key.
     * </p>
     *
     * @param keys The sequence of keys to find, e.g., ("items", "Light_Kitchen",
     *             "type").
     * @return A {@link FilePosition} containing the line and column, or
     *         {@link FilePosition#empty()} if not found.
     */
    public FilePosition findPosition(String... keys) {
        // With no keys there is nothing to match.
        if (keys.length == 0) {
            return FilePosition.empty();
        }

        try (Scanner scanner = new Scanner(new ByteArrayInputStream(yamlBytes), StandardCharsets.UTF_8)) {
            int currentLine = 1;
            int keyIndex = 0;

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                int lineOffset = 0;
                String searchIn = line;
                do {
                    // Keys match as plain substrings ending in a colon, not by indentation.
                    // keyIndex survives across lines, so later keys may be found on later lines.
                    String targetKey = keys[keyIndex] + ":";
                    int keyPosInLine = searchIn.indexOf(targetKey);

                    if (keyPosInLine != -1) {
                        // Column is 1-indexed and points just past the colon: for "  type: x" and
                        // key "type", index 2 plus length 5 gives 7, so column 8.
                        int currentPos = lineOffset + keyPosInLine + targetKey.length();
                        if (keyIndex == keys.length - 1) {
                            // Found the exact key
                            return new FilePosition(currentLine, currentPos + 1);
                        }

                        // Partial match, need to search for the next key on the same line,
                        // continuing right after the matched key.
                        lineOffset += keyPosInLine + targetKey.length();
                        // Searching only the rest of the line lets "a: b:" match two keys on one
                        // line; lineOffset keeps columns relative to the whole line.
                        searchIn = searchIn.substring(keyPosInLine + targetKey.length());
                        keyIndex++;
                    } else {
                        // On a miss, go to the next line; keys already matched stay matched.
                        break;
                    }
                } while (true);
                currentLine++;
            }
        }

        // Input ran out before the last key matched.
        return FilePosition.empty();
    }
}
