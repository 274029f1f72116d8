/*
 * Applies each repository's fix.patch from the selected recipe run to its working tree with JGit,
 * then points the user to mod git add. A failure in one repository is recorded through reportError
 * and the loop goes on with the rest. Once all repositories are processed, the first recorded
 * error becomes the cause of a single summarizing CommandException. Repositories cloned with
 * metadata only, or with no patch for the run, are reported and skipped.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "apply",
        header = "Performs the equivalent of @|bold git apply|@ on multiple repositories.",
        description = "Rather than applying one patch at a time, this operates on multiple repositories.")
public class Apply extends PostRecipeRunCommand {

    @Override
    @SneakyThrows
    public void run() {

        String runSelector = requireRecipeRun();

        List<Repository> repos = listRepositories();

        // Holds one exception per failed repository; it is read only after the loop, to build the
        // summary error.
        ArrayList<CommandException> errors = new ArrayList<>();

        printStep("Applying patches");

        int patchCount = 0;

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

                Path pathToPatch = repo.runDir().resolve(runSelector).resolve("fix.patch");
                if (Files.exists(pathToPatch)) {
                    progressBar.intermediateResult("Applying patch " + Links.link(pathToPatch, repo.getRootDir()));
                    // Both the repository handle and the patch stream are closed by
                    // try-with-resources, even when apply throws.
                    try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(repo.getRootDir().toFile());
                         InputStream input = Files.newInputStream(pathToPatch)) {
                        git.apply().setPatch(input).call();
                        patchCount++;
                    } catch (IOException e) {
                        reportError(progressBar, "Git metadata missing or corrupt", e, null, errors);
                    } catch (GitAPIException e) {
                        // The JGit message goes into the text shown to the user, and the
                        // suggestion points at a patch that may already be applied.
                        reportError(progressBar, "Failed to apply patch: " + e.getMessage(), e, "Verify the patch was not already applied", errors);
                    }
                } else {
                    progressBar.intermediateResult("No patch to apply");
                }
                // Reached after success, after a recorded failure or when there is no patch, so
                // each repository advances the bar exactly once.
                progressBar.unindent().step();
            }
            progressBar.finish("\nApplied " + patchCount + " patch files");
            if (!errors.isEmpty()) {
                int count = errors.size();
                String message = String.format("Failed to apply patches to %d %s", count, count == 1 ? "repository" : "repositories");
                // Example: of 3 repositories, 2 apply and 1 fails, giving "Failed to apply patches
                // to 1 repository" with partialSuccess true; with 0 applied it would be false.
                throw CommandException.builder(message)
                        .cause(errors.get(0))
                        .showStack(false)
                        .partialSuccess(patchCount > 0)
                        .build();
            }
            // Reached only when nothing failed, and staging is suggested only if at least one
            // patch was applied.
            if (patchCount > 0) {
                printNextSteps(Collections.singleton(Ansi.ansi().a("Run ").bold().a(String.format("mod git add %s %s", path, Objects.requireNonNull(recipeRunSelector).toArgument())).boldOff().a(" to add the changes to the index")));
            }
        }
    }

    /**
     * Wraps the failure with an optional suggestion, adds it to errors for the final report and
     * prints a warning line under the current repository.
     */
    private static void reportError(IndentProgressBar progressBar, String message, Exception cause, @Nullable String suggestion, ArrayList<CommandException> errors) {
        errors.add(CommandException.builder(message)
                .cause(cause)
                .suggest(suggestion)
                .showStack(false)
                .build());
        progressBar.intermediateResult(Icons.WARNING + " " + message);
    }
}
