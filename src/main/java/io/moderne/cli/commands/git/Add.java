/*
 * Stages, in every fully cloned repository, the files touched by a recipe run's fix.patch, so the
 * changes can be committed next. For each repository it reads the patch's file headers, turns each
 * header into a path relative to the repository root and calls JGit's add twice per path: once for
 * new and changed files, once for deletions. Repositories cloned with metadata only, or with no
 * patch for the selected run, are skipped with a note. Any IO or Git failure aborts the whole
 * command instead of moving on to the next repository.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "add",
        header = "Performs the equivalent of @|bold git add|@ on multiple repositories.",
        description = "Rather than applying @|bold git add|@ one at a time, this operates on multiple repositories.")
public class Add extends PostRecipeRunCommand {


    @Override
    @SneakyThrows
    public void run() {

        String runSelector = requireRecipeRun();

        List<Repository> repos = listRepositories();

        printStep("Adding files to index");

        // Counts repositories whose patch was staged, not files; used only in the final summary.
        int count = 0;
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

                // The patch sits under the repository's run directory in a folder named by the run
                // selector, e.g. <runDir>/<selector>/fix.patch.
                Path pathToPatch = repo.runDir().resolve(runSelector).resolve("fix.patch");
                if (!Files.exists(pathToPatch)) {
                    progressBar.intermediateResult("No results to commit");
                    progressBar.unindent().step();
                    continue;
                }
                int actualCount = 0;
                try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(repo.getRootDir().toFile())) {
                    String oldPath = null;
                    for (String line : Files.readAllLines(pathToPatch)) {
                        if (line.startsWith("---")) {
                            // Keeps everything after the first slash, so "--- a/src/Foo.java"
                            // gives "src/Foo.java"; it is remembered so a later deletion header
                            // can fall back to it.
                            oldPath = line.substring(line.indexOf('/') + 1);
                        }
                        if (line.startsWith("+++")) {
                            String relativePath = line.substring(line.indexOf('/') + 1);
                            // A deleted file has "/dev/null" here, so use the pre-change header.
                            if (line.startsWith("+++ /dev/null") && oldPath != null) {
                                // Without this swap, "+++ /dev/null" would yield "dev/null",
                                // because the substring above starts right after the slash that
                                // opens "/dev".
                                relativePath = oldPath;
                            }

                            //Add creation and modification of files to the index
                            git.add().addFilepattern(relativePath).call();

                            //Add deletion of files in the index
                            git.add().setUpdate(true).addFilepattern(relativePath).call();
                            // One file is counted per "+++" header, whether it was created,
                            // modified or deleted.
                            actualCount++;
                        }
                    }
                    progressBar.intermediateResult("Added " + actualCount + " files to index");
                    count++;
                } catch (IOException e) {
                    throw new CommandException("Git metadata missing or corrupt", e);
                } catch (GitAPIException e) {
                    throw new CommandException("Failed to add to index", e);
                } finally {
                    // Runs whether staging succeeded or threw, so the indent stays balanced and
                    // the bar advances once per repository.
                    progressBar.unindent().step();
                }
            }
            progressBar.finish("Added files to index in " + count + " repositories");
            // The hints reuse the command's path and run selector; requireNonNull throws
            // NullPointerException if no selector is set.
            printNextSteps(Arrays.asList(Ansi.ansi().a("Run ").bold().a(String.format("mod git checkout %s <branch-name> -b %s", path, Objects.requireNonNull(recipeRunSelector).toArgument())).boldOff().a(" to create a new branch for your changes"),
                    Ansi.ansi().a("Run ").bold().a(String.format("mod git commit %s -m \"<commit message>\" %s", path, Objects.requireNonNull(recipeRunSelector).toArgument())).boldOff().a(" to commit your changes to the current branch")));
        }
    }
}
