/*
 * Tests the repository listing command against real git repositories made under a temporary
 * directory, and holds helpers that the other command tests reuse. git runs the git executable
 * against one repository and requires a zero exit. repo makes a repository with an origin remote
 * and one commit on main. run executes any picocli command with its output captured, checks the
 * exit code and returns the text, which the tests then search for expected messages.
 */
package io.moderne.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class ListRepositoriesTest {

    @TempDir
    Path dir;

    /**
     * Builds the command as git -C <repo> followed by args, so each call acts on the given
     * repository without changing the working directory; those three leading words are why the
     * array is three longer than args.
     */
    static void git(Path repo, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "git";
        cmd[1] = "-C";
        cmd[2] = repo.toString();
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Merging stderr into stdout and reading it all before waitFor keeps the child from
        // blocking on a full pipe; the joined command line becomes the failure message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
    }

    static Path repo(Path parent, String name, String origin) throws Exception {
        Path repo = Files.createDirectories(parent.resolve(name));
        git(repo, "init", "-q", "-b", "main");
        git(repo, "remote", "add", "origin", origin);
        Files.writeString(repo.resolve("README.md"), "# " + name + "\n");
        git(repo, "add", ".");
        // The author identity is given with -c on this call only, so the commit does not depend on
        // any git configuration of the machine running the tests.
        git(repo, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "init");
        return repo;
    }

    /**
     * Output and errors go to one writer, so the returned text keeps both in the order written,
     * and a wrong exit code fails with that whole text as the message.
     */
    static String run(Object command, int expectedExit, String... args) {
        StringWriter out = new StringWriter();
        CommandLine cmd = new CommandLine(command);
        cmd.setOut(new PrintWriter(out));
        cmd.setErr(new PrintWriter(out));
        int exit = cmd.execute(args);
        assertEquals(expectedExit, exit, out.toString());
        return out.toString();
    }

    @Test
    void listsRepositoriesUnderAPath() throws Exception {
        repo(dir, "one", "https://github.com/acme/one.git");
        // One repository sits a level deeper and a plain directory sits beside them, so the
        // expected count of 2 shows the search descends into subdirectories and skips directories
        // that are not repositories.
        repo(dir.resolve("nested"), "two", "https://github.com/acme/two.git");
        Files.createDirectories(dir.resolve("not-a-repo"));

        String out = run(new ListRepositories(), 0, dir.toString());

        assertTrue(out.contains("acme/one"), out);
        assertTrue(out.contains("acme/two"), out);
        assertTrue(out.contains("Selected 2 repositories"), out);
        assertTrue(out.contains("MOD SUCCEEDED"), out);
    }

    @Test
    void selectorsKeepMatchingRepositories() throws Exception {
        repo(dir, "one", "https://github.com/acme/one.git");
        repo(dir, "two", "https://gitlab.com/other/two.git");
        // Only the second repository gets the feature branch, so the branch pattern feat.* must
        // select exactly that one and leave out the first.
        git(dir.resolve("two"), "checkout", "-q", "-b", "feature");

        String byOrigin = run(new ListRepositories(), 0, dir.toString(), "--repository-origin", "gitlab.com");
        assertTrue(byOrigin.contains("Selected 1 repositories") && byOrigin.contains("other/two"), byOrigin);
        // Both the bare host and the whole origin after the scheme select the one repository, so
        // the origin filter is not limited to matching the host alone.
        String byWholeOrigin = run(new ListRepositories(), 0, dir.toString(), "--repository-origin", "gitlab.com/other/two.git");
        assertTrue(byWholeOrigin.contains("Selected 1 repositories"), byWholeOrigin);

        String byPath = run(new ListRepositories(), 0, dir.toString(), "--repository-path", "acme/one");
        assertTrue(byPath.contains("Selected 1 repositories") && byPath.contains("acme/one"), byPath);

        String byBranch = run(new ListRepositories(), 0, dir.toString(), "--repository-branch", "feat.*");
        assertTrue(byBranch.contains("Selected 1 repositories") && !byBranch.contains("acme/one"), byBranch);
    }

    @Test
    void missingPathFailsWithItsMessage() throws IOException {
        // A path that does not exist makes the command end with exit code -1, and the output still
        // carries the exception text and the failed banner.
        String out = run(new ListRepositories(), -1, dir.resolve("nowhere").toString());

        assertTrue(out.contains("FAILURE: mod failed with an exception"), out);
        assertTrue(out.contains("does not exist"), out);
        assertTrue(out.contains("MOD FAILED"), out);
    }
}
