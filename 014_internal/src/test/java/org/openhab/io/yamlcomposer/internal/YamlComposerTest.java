/*
 * Writes a main YAML file and its included files into a temporary directory, then composes them
 * with YamlComposer.load. Each test checks the result, the order in which included files are
 * reported, and the message of the IOException that a failure becomes.
 */
package org.openhab.io.yamlcomposer.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the tags, through {@link YamlComposer#load}.
 */
class YamlComposerTest {

    @TempDir
    Path dir;

    private final List<Path> included = new ArrayList<>();

    /**
     * The other files come as pairs of relative path and content, with subfolders created as
     * needed, and main.yaml is written last. The include callback appends every reported path to
     * included.
     */
    private Object compose(String main, String... files) throws IOException {
        for (int i = 0; i < files.length; i += 2) {
            Path path = dir.resolve(files[i]);
            Files.createDirectories(path.getParent());
            Files.writeString(path, files[i + 1]);
        }
        Files.writeString(dir.resolve("main.yaml"), main);
        return YamlComposer.load(dir.resolve("main.yaml"), included::add);
    }

    private String failure(String main, String... files) {
        // Each failure tested here reaches the caller as an IOException: an unreadable file, an
        // unknown variable, a self-include or a YAML error. That is why the tests match on its
        // message.
        return assertThrows(IOException.class, () -> compose(main, files)).getMessage();
    }

    @Test
    void substitutesVariablesIntoTextAndKeys() throws IOException {
        String part = """
                ${name}_x: "${name} is ${n}"
                tagged: !sub ${n}
                plain: no variable
                """;
        assertEquals(Map.of("a", Map.of("Lamp_x", "Lamp is 5", "tagged", "5", "plain", "no variable")),
                compose("a: !include {file: p.inc.yaml, vars: {name: Lamp, n: 5}}", "p.inc.yaml", part));
        assertTrue(failure("a: !include p.inc.yaml", "p.inc.yaml", "x: ${missing}")
                .contains("Unknown variable 'missing' at " + dir.resolve("p.inc.yaml") + ":1:4"));
    }

    @Test
    void picksTheBranchOfTheCondition() throws IOException {
        String part = """
                yes: !if {condition: "${flag}", then: 1, else: 2}
                no: !if {condition: false, then: 1, else: 2}
                gone: !if {condition: false, then: 1}
                list: [a, !if {condition: false, then: b}, c]
                """;
        // gone and the middle list item pick a missing else branch and vanish. The root of
        // main.yaml is itself an include, so the result is the included mapping.
        assertEquals(Map.of("yes", 1, "no", 2, "list", List.of("a", "c")),
                compose("!include {file: p.inc.yaml, vars: {flag: true}}", "p.inc.yaml", part));
    }

    @Test
    void includesFilesRelativeToTheIncludingFile() throws IOException {
        Object result = compose("a: !include sub/one.inc.yaml\nb: !include empty.inc.yaml\n", "sub/one.inc.yaml",
                ".hidden: 1\nx: !include ../two.inc.yaml\n", "two.inc.yaml", "[1, 2]", "empty.inc.yaml", "");
        // The dotted key .hidden is dropped, and ../two.inc.yaml resolves from sub back to the
        // directory. b disappears because the empty file composes to nothing.
        assertEquals(Map.of("a", Map.of("x", List.of(1, 2))), result);
        // Paths are reported in the order they are met, so two.inc.yaml, included from inside
        // one.inc.yaml, comes before empty.inc.yaml.
        assertEquals(List.of(dir.resolve("sub/one.inc.yaml"), dir.resolve("two.inc.yaml"),
                dir.resolve("empty.inc.yaml")), included);

        assertTrue(failure("a: !include missing.inc.yaml").contains("Cannot read included file"));
        // main.yaml is already on the include chain when loop.inc.yaml includes it back.
        assertTrue(failure("a: !include loop.inc.yaml", "loop.inc.yaml", "b: !include main.yaml")
                .contains("includes itself"));
    }

    @Test
    void insertsTheValueOfAVariable() throws IOException {
        assertEquals(Map.of("a", Map.of("n", 5, "l", List.of("x"))),
                compose("a: !include {file: p.inc.yaml, vars: {n: 5, l: [x]}}", "p.inc.yaml",
                        "n: !insert n\nl: !insert l\n"));
        assertTrue(failure("a: !insert nothing").contains("Unknown variable 'nothing'"));
    }

    @Test
    void mergesPackagesWithRemoveAndReplace() throws IOException {
        String main = """
                packages:
                  - !include one.inc.yaml
                  - {items: {D: {label: later}}, extra: 1}
                items:
                  A: {label: own}
                  B: !replace {type: Color}
                  C: !remove
                """;
        // C is removed whatever the package gives it, and B keeps only type Color, losing label
        // one.
        String one = "items: {A: {label: one, type: Switch}, B: {label: one}, C: {}, D: {label: one, type: Dimmer}}";
        // the file's own values win, a later package wins over an earlier one, mappings are merged key by key
        assertEquals(Map.of("items", Map.of("A", Map.of("label", "own", "type", "Switch"), "B",
                Map.of("type", "Color"), "D", Map.of("label", "later", "type", "Dimmer")), "extra", 1),
                compose(main, "one.inc.yaml", one));
    }

    @Test
    void turnsYamlErrorsIntoIOExceptions() {
        assertTrue(failure("a: 1\na: 2\n").contains("found duplicate key a"));
        // SnakeYAML's own messages pass through for a repeated key and for a tag with no
        // registered constructor.
        assertTrue(failure("a: !unknown 1\n").contains("could not determine a constructor for the tag !unknown"));
    }
}
