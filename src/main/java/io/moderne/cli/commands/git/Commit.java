/*
 * Requires a recipe run, then walks the listed repositories in order and commits in each full
 * clone whose run directory holds a fix.patch for that run. Metadata-only clones and repositories
 * without the patch are reported and stepped past without opening git. Each commit goes through
 * JGit, and the first I/O or git failure ends the command. At the end the bar reports how many
 * repositories were committed and, if any were, suggests the push command for the same run.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

/**
 * Commits the current index in every repository that has a fix.patch for the selected run.
 */
@CommandLine.Command(name = "commit",
        header = "Performs the equivalent of @|bold git commit|@ on multiple repositories.",
        description = "Rather than applying one commit at a time, this operates on multiple repositories.")
public class Commit extends PostRecipeRunCommand {

    /**
     * Marked required, so picocli rejects the command when -m is missing.
     */
    @CommandLine.Option(names = {"-m", "--message"},
            description = "The commit message to use.",
            required = true)
    private String message;

    @Override
    @SneakyThrows
    public void run() {

        // The selector names a subdirectory of each repository's run directory, and fix.patch is
        // looked for there below.
        String runSelector = requireRecipeRun();

        List<Repository> repos = listRepositories();

        printStep("Committing");

        // Incremented only after a commit call returns, so skipped repositories never add to it.
        int actualCount = 0;

        try (IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repos.size());
            for (Repository repo : repos) {
                printRepository(progressBar, repo);
                progressBar.indent();

                if (repo.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. " +
                            "Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                // For example, with selector R the file checked is <runDir>/R/fix.patch.
                Path pathToPatch = repo.runDir().resolve(runSelector).resolve("fix.patch");
                if (!Files.exists(pathToPatch)) {
                    progressBar.intermediateResult("Does not match the recipe run selector, skipping");
                    progressBar.unindent().step();
                    continue;
                }

                // Only what is already staged in the index is committed, because nothing is added
                // to the index here.
                try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(repo.getRootDir().toFile())) {
                    // The message is followed by a blank line and a Co-authored-by trailer. For
                    // example, "Fix" becomes "Fix\n\nCo-authored-by: ...".
                    git.commit().setMessage(message + "\n\nCo-authored-by: Moderne <team@moderne.io>").call();
                    // Counts repositories committed.
                    actualCount++;
                } catch (IOException e) {
                    // The first failure aborts the rest of the repositories.
                    throw new CommandException("Git metadata missing or corrupt", e);
                } catch (GitAPIException e) {
                    throw new CommandException("Failed to commit", e);
                }

                // Reached only after a successful commit. The skip paths step the bar themselves
                // before continuing.
                progressBar.unindent().step();
            }
            // A count of zero means no repository had a patch for this run.
            if (actualCount == 0) {
                progressBar.finish("Found nothing to commit");
            } else {
                progressBar.finish("\nCommitted to " + repositoryCount(actualCount));
                // The suggested push reuses this command's path and run selector argument, so it
                // targets the same repositories.
                printNextSteps(Collections.singleton(Ansi.ansi().a("Run ").bold().a(String.format("mod git push %s %s", path, Objects.requireNonNull(recipeRunSelector).toArgument())).boldOff().a(" to push the changes to your remote repository")));
            }
        }
    }
}
