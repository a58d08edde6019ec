/*
 * JUnit 5 dynamic tests that replay each run file through Host.run while Out.out is redirected
 * into a buffer. The printed text is then split into lines and checked against the file's expect
 * and absent lists.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/**
 * Runs every run file under src/test/resources/runs through the runner. Each file lists the lines
 * it must print, in order ("expect"), and text that no line may hold ("absent").
 */
class RunFilesTest {

    @TestFactory
    Stream<DynamicTest> runFiles() throws IOException {
        // One dynamic test per file, sorted by name so the run order and test names stay stable.
        return Files.list(Path.of("src/test/resources/runs")).sorted()
                .map(path -> DynamicTest.dynamicTest(path.getFileName().toString(), () -> check(path.toFile())));
    }

    @SuppressWarnings("unchecked")
    private static void check(File file) throws Exception {
        // A file without an expect or absent key is treated as having an empty list for it.
        Map<String, Object> run = Meta.JSON.readValue(file, Map.class);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream old = Out.out;
        Out.out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        // The old stream is restored in finally, so a run that throws still leaves output
        // undirected for the next test.
        try {
            Host.run(file);
        } finally {
            Out.out = old;
        }
        // split drops trailing empty strings, so blank lines at the end of the output are not
        // counted as lines.
        List<String> lines = Arrays.asList(buffer.toString(StandardCharsets.UTF_8).split("\n"));
        int at = 0;
        // Expected lines form an ordered subsequence: each must equal a whole line after the
        // previous match, and other lines may sit between. For printed [a, x, b] and expect [a,
        // b], a is found at 0 so at becomes 1, then b is found at offset 1 so at becomes 3; expect
        // [b, a] fails.
        for (String expected : (List<String>) run.getOrDefault("expect", List.of())) {
            int found = lines.subList(at, lines.size()).indexOf(expected);
            if (found < 0) {
                fail(file.getName() + ": missing (in order) line: " + expected + "\n--- printed:\n" + String.join("\n", lines));
            }
            at += found + 1;
        }
        for (String absent : (List<String>) run.getOrDefault("absent", List.of())) {
            // Absent text fails on a substring match anywhere in any line, not only on a whole
            // line.
            assertFalse(lines.stream().anyMatch(l -> l.contains(absent)), file.getName() + ": printed " + absent);
        }
    }
}
