/*
 * Runs the multi-repository `mod git` jobs through the shared run helper on working repositories
 * under dir/work, each tracking a bare origin under dir/origins, and checks results with plain git
 * through out. A hand-made recipe run folder, a patch whose change was undone, drives the jobs
 * limited by --last-recipe-run, so only repositories with a patch take part. Other cases cover
 * pull, status, rev-parse and reset, a stash set pushed and applied across repositories, and the
 * failure when no recipe run exists.
 */
package io.moderne.cli.commands;

import static io.moderne.cli.commands.ListRepositoriesTest.git;
import static io.moderne.cli.commands.ListRepositoriesTest.repo;
import static io.moderne.cli.commands.ListRepositoriesTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.moderne.cli.commands.git.Git;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The multi-repository git jobs through `mod git` as Git joins them, on local repositories whose
 * origins are local bare repositories.
 */
class GitCommandsTest {

    @TempDir
    static Path home;

    @TempDir
    Path dir;

    @BeforeAll
    static void home() {
        // Code that reads user.home during these tests sees this temporary directory.
        System.setProperty("user.home", home.toString());
    }

    static String out(Path repo, String... args) throws Exception {
        // Prefixes the arguments with git -C and the repository, so out(repo, "rev-parse", "HEAD")
        // runs git -C <repo> rev-parse HEAD.
        String[] cmd = new String[args.length + 3];
        cmd[0] = "git";
        cmd[1] = "-C";
        cmd[2] = repo.toString();
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Error output is merged in and read in full before waiting, so a large output cannot
        // stall the process; trimming drops the final newline.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        return out;
    }

    /**
     * A working repository under dir/work whose origin is a bare repository under dir/origins,
     * with main pushed and tracked.
     */
    Path cloned(String name) throws Exception {
        Path bare = Files.createDirectories(dir.resolve("origins").resolve(name + ".git"));
        // Initialising with -b main makes main the bare repository's default branch.
        git(bare, "init", "-q", "--bare", "-b", "main");
        Path repo = repo(dir.resolve("work"), name, bare.toString());
        // -u gives main an upstream, so a later plain pull knows what to fetch.
        git(repo, "push", "-q", "-u", "origin", "main");
        return repo;
    }

    /**
     * A recipe run folder made by hand: .moderne/run/<id>/fix.patch holding the diff of a change
     * to README.md, which is then undone.
     */
    static void recipeRun(Path repo, String id) throws Exception {
        Files.writeString(repo.resolve("README.md"), "# fixed\n");
        Path runDir = Files.createDirectories(repo.resolve(".moderne/run/" + id));
        // The diff is taken while the change is in place; out trims its output, so the newline is
        // added back, and the checkout then undoes the change, leaving only the patch.
        Files.writeString(runDir.resolve("fix.patch"), out(repo, "diff") + "\n");
        git(repo, "checkout", "-q", "--", "README.md");
    }

    @Test
    void recipeResultsLandOnABranchAndArePushed() throws Exception {
        Path one = cloned("one");
        Path two = cloned("two");
        recipeRun(one, "20250101000000-abc");
        Path work = dir.resolve("work");

        // Each step carries --last-recipe-run, so only the repository with a patch goes through
        // branch fix, apply, add, commit and push.
        run(new Git(), 0, "checkout", work.toString(), "fix", "-b", "--last-recipe-run");
        run(new Git(), 0, "apply", work.toString(), "--last-recipe-run");
        run(new Git(), 0, "add", work.toString(), "--last-recipe-run");
        String commit = run(new Git(), 0, "commit", work.toString(), "-m", "Apply fix", "--last-recipe-run");
        String push = run(new Git(), 0, "push", work.toString(), "origin", "fix", "--last-recipe-run");

        assertTrue(commit.contains("Committed to 1 repository"), commit);
        assertTrue(push.contains("Successfully pushed 1 repositories"), push);
        Path bareOne = dir.resolve("origins/one.git");
        // The bare origin's fix branch must hold the commit and the patched README.md, proving the
        // push happened.
        assertEquals("Apply fix", out(bareOne, "log", "-1", "--format=%s", "fix"));
        assertEquals("# fixed", out(bareOne, "show", "fix:README.md"));
        // The repository without a patch for the run is left alone.
        assertEquals("main", out(two, "branch", "--show-current"));
        assertFalse(out(dir.resolve("origins/two.git"), "branch").contains("fix"));
    }

    @Test
    void pullStatusRevParseAndReset() throws Exception {
        Path one = cloned("one");
        Path work = dir.resolve("work");
        Path other = dir.resolve("other");
        // A second clone of the first origin pushes a new commit, so the working repository falls
        // behind and pull must bring NEW.md.
        git(dir, "clone", "-q", dir.resolve("origins/one.git").toString(), other.toString());
        Files.writeString(other.resolve("NEW.md"), "new\n");
        git(other, "add", ".");
        git(other, "-c", "user.name=t", "-c", "user.email=t@example.com", "commit", "-q", "-m", "new");
        git(other, "push", "-q");

        String pull = run(new Git(), 0, "pull", work.toString());
        assertTrue(pull.contains("Updating ") && Files.exists(one.resolve("NEW.md")), pull);

        Files.writeString(one.resolve("README.md"), "changed\n");
        String status = run(new Git(), 0, "status", work.toString());
        assertTrue(status.contains("Unstaged changes: 1 modified file"), status);

        String revParse = run(new Git(), 0, "rev-parse", work.toString(), "HEAD");
        assertTrue(revParse.contains(out(one, "rev-parse", "HEAD")), revParse);
        // rev-parse with no revision only has to succeed.
        run(new Git(), 0, "rev-parse", work.toString());

        // --hard puts README.md back to its committed text.
        String reset = run(new Git(), 0, "reset", work.toString(), "--hard");
        assertTrue(reset.contains("Reset 1 repositories."), reset);
        assertEquals("# one\n", Files.readString(one.resolve("README.md")));
    }

    @Test
    void stashsetPushThenApply() throws Exception {
        Path one = cloned("one");
        Path two = cloned("two");
        Path work = dir.resolve("work");
        Files.writeString(one.resolve("README.md"), "one changed\n");
        Files.writeString(two.resolve("README.md"), "two changed\n");
        Files.writeString(one.resolve("NEW.md"), "new\n");

        // -u takes the untracked NEW.md into the stash as well, as its absence afterwards shows.
        String push = run(new Git(), 0, "stashset", "push", work.toString(), "-u");
        assertTrue(push.contains("Stashed 2 repositories"), push);
        assertEquals("# one\n", Files.readString(one.resolve("README.md")));
        assertFalse(Files.exists(one.resolve("NEW.md")));

        String apply = run(new Git(), 0, "stashset", "apply", work.toString());
        assertTrue(apply.contains("Applied stash changeset to 2 repositories."), apply);
        assertEquals("one changed\n", Files.readString(one.resolve("README.md")));
        assertEquals("new\n", Files.readString(one.resolve("NEW.md")));
        assertEquals("two changed\n", Files.readString(two.resolve("README.md")));

        // A second apply finds nothing, so after an apply no stash remains for it.
        String again = run(new Git(), -1, "stashset", "apply", work.toString());
        assertTrue(again.contains("No stash found"), again);
    }

    @Test
    void recipeRunCommandsNeedARun() throws Exception {
        cloned("one");
        // The only repository has no run folder, so the command fails.
        String out = run(new Git(), -1, "apply", dir.resolve("work").toString(), "--last-recipe-run");
        assertTrue(out.contains("Unable to find the recipe run to use for this command"), out);
    }
}
