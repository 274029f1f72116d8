/*
 * Runs `mod exec` through the shared run helper on repositories made by the shared repo helper in
 * a per-test directory, then checks the console text and the files each command leaves behind. One
 * case writes a file in every repository and finds one log per repository, one limits the command
 * to repositories whose last recipe run left a patch, and one checks that a failing command fails
 * the whole run.
 */
package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.repo;
import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * `mod exec` as Mod joins it: the command runs in each repository root, with the MODERNE_*
 * variables substituted and a log per repository with -o File.
 */
class ExecTest {

    @TempDir
    static Path home;

    @TempDir
    Path dir;

    @BeforeAll
    static void home() {
        // Code that reads user.home during these tests sees this temporary directory.
        System.setProperty("user.home", home.toString());
    }

    @Test
    void runsInEachRepositoryRootWithVariablesAndALog() throws Exception {
        Path one = repo(dir, "one", "https://github.com/acme/one.git");
        Path two = repo(dir, "two", "https://github.com/acme/two.git");

        // The command after "--" runs through sh so the redirect works, and the expected "none" in
        // tool.txt shows the variable name was replaced before the command ran.
        String out = run(new Exec(), 0, dir.toString(), "-o", "File", "--", "sh", "-c", "echo MODERNE_BUILD_TOOL > tool.txt");

        assertTrue(out.contains("After substitution, the command is: "), out);
        assertTrue(out.contains("Executed command on 2 repositories"), out);
        assertEquals("none\n", Files.readString(one.resolve("tool.txt")));
        assertEquals("none\n", Files.readString(two.resolve("tool.txt")));
        // With -o File the log lands somewhere under .moderne/exec, so the walk looks for exactly
        // one exec.log at any depth.
        try (Stream<Path> logs = Files.walk(one.resolve(".moderne/exec"))) {
            List<Path> found = logs.filter(p -> p.endsWith("exec.log")).toList();
            assertEquals(1, found.size());
            assertTrue(Files.readString(found.get(0)).startsWith("Execution log for acme/one@main"));
        }
    }

    @Test
    void withARecipeRunOnlyRepositoriesWithResultsRunTheCommand() throws Exception {
        Path one = repo(dir, "one", "https://github.com/acme/one.git");
        Path two = repo(dir, "two", "https://github.com/acme/two.git");
        // Only the first repository's run folder holds a patch; the second's run folder is empty,
        // so the second is the one skipped.
        Files.createDirectories(one.resolve(".moderne/run/20250101000000-abc"));
        Files.writeString(one.resolve(".moderne/run/20250101000000-abc/search.patch"), "");
        Files.createDirectories(two.resolve(".moderne/run/20240101000000-old"));

        // The command is given as one argument, yet both files appear, so its text is split into
        // words.
        String out = run(new Exec(), 0, dir.toString(), "--last-recipe-run", "--", "touch marker other");

        assertTrue(out.contains("skipped command execution for 1 repository"), out);
        assertTrue(Files.exists(one.resolve("marker")) && Files.exists(one.resolve("other")));
        assertFalse(Files.exists(two.resolve("marker")));
    }

    @Test
    void aFailingCommandFailsTheRun() throws Exception {
        repo(dir, "one", "https://github.com/acme/one.git");

        // false exits nonzero; the tests pass -1 where the run should fail and 0 where it should
        // succeed.
        String out = run(new Exec(), -1, dir.toString(), "--", "false");

        assertTrue(out.contains("1 repository failed to execute the command false"), out);
    }
}
