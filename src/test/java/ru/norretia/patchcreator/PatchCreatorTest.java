/*
 * Tests drive PatchCreator.main with -s (source), -t (target) and -o (output) arguments over files
 * written into a per-test temporary directory, then inspect what was produced. They check that
 * changed and added files are copied but identical ones are not, that an existing output is
 * removed first, that single files work, that a missing source throws with a not-found message and
 * creates no output, and that --version or missing options only print messages.
 */
package ru.norretia.patchcreator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchCreatorTest {
    /**
     * JUnit injects a fresh temporary directory for each test, and every path below resolves
     * against it, so tests never see each other's files.
     */
    @TempDir
    Path dir;

    /**
     * Creates parent folders first so nested paths like "new/lib/sub/added.txt" can be written,
     * then returns the written file's path.
     */
    private Path write(String path, String content) throws IOException {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private void run(String... args) {
        PatchCreator.main(args);
    }

    @Test
    void copiesChangedAndAddedFilesOnly() throws IOException {
        write("old/same.txt", "same");
        write("new/same.txt", "same");
        write("old/lib/changed.txt", "v1");
        write("new/lib/changed.txt", "v2");
        write("new/lib/sub/added.txt", "added");
        write("old/keep/x.txt", "x");
        write("new/keep/x.txt", "x");
        run("-s", dir + "/old", "-t", dir + "/new", "-o", dir + "/patch");
        assertEquals("v2", Files.readString(dir.resolve("patch/lib/changed.txt")));
        assertEquals("added", Files.readString(dir.resolve("patch/lib/sub/added.txt")));
        assertFalse(Files.exists(dir.resolve("patch/same.txt")));
        // keep/x.txt is identical in both trees, so not even an empty keep directory may appear in
        // the patch.
        assertFalse(Files.exists(dir.resolve("patch/keep")));
    }

    @Test
    void deletesExistingOutputFirst() throws IOException {
        write("old/a.txt", "1");
        write("new/a.txt", "2");
        write("patch/stale.txt", "stale");
        run("-s", dir + "/old", "-t", dir + "/new", "-o", dir + "/patch");
        assertFalse(Files.exists(dir.resolve("patch/stale.txt")));
        assertTrue(Files.exists(dir.resolve("patch/a.txt")));
    }

    @Test
    void singleFileBuilds() throws IOException {
        write("old.txt", "1");
        write("new.txt", "2");
        run("-s", dir + "/old.txt", "-t", dir + "/new.txt", "-o", dir + "/out.txt");
        assertEquals("2", Files.readString(dir.resolve("out.txt")));
    }

    @Test
    void missingSourceStopsTheRun() throws IOException {
        write("new/a.txt", "2");
        String missing = dir + "/old";
        Exception e = assertThrows(Exception.class, () -> run("-s", missing, "-t", dir + "/new", "-o", dir + "/patch"));
        boolean found = false;
        // Walks the whole cause chain because the expected message may sit on a wrapped exception
        // rather than the thrown one.
        for (Throwable t = e; t != null; t = t.getCause()) {
            found |= String.valueOf(t.getMessage()).contains("File " + missing + " not found");
        }
        assertTrue(found);
        assertFalse(Files.exists(dir.resolve("patch")));
    }

    @Test
    void versionAndMissingOptions() {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams share one buffer, since the version text and the missing-option error may
        // go to either.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            run("--version");
            run("-s", dir + "/old");
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("patchcreator 1.0"));
        assertTrue(printed.toString().contains("Missing required options"));
        assertEquals(0, dir.toFile().list().length);
    }
}
