/*
 * Switches every fully cloned repository to a named branch, optionally creating it, so recipe
 * changes can be committed there. When a recipe run is selected, repositories with no fix.patch
 * for that run are left alone, and so are repositories already on the branch. A repository with
 * uncommitted changes is skipped unless -b was given. Two flags set in the loop decide afterwards
 * between printing commit instructions and raising a warning that suggests -b. A Git or IO failure
 * stops the command with a hint to run git checkout by hand.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.fusesource.jansi.Ansi;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;

import picocli.CommandLine;

@CommandLine.Command(name = "checkout",
        header = "Performs the equivalent of @|bold git checkout|@ on multiple repositories.",
        description = "Rather than checking out one repository at a time, this operates on multiple repositories.")
public class Checkout extends PostRecipeRunCommand {

    /**
     * Besides creating the branch when it is absent, this flag lets repositories with uncommitted
     * changes be checked out instead of skipped.
     */
    @CommandLine.Option(names = {"-b", "-B"},
            description = "Causes a new branch to be created as if git-branch were called and then checked out.")
    private boolean createBranch;

    @CommandLine.Parameters(index = "1", description = "The branch to checkout.")
    private String branch;

    @Override
    @SneakyThrows
    public void run() {
        // May be null; then the patch check below is skipped and every full clone is considered.
        String runSelector = findRecipeRun();
        List<Repository> repos = listRepositories();

        printStep("Checkout");
        boolean checkoutExistingBranch = false;
        boolean skippedForUncommittedChanges = false;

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

                if (runSelector != null) {
                    Path pathToPatch = repo.runDir().resolve(runSelector).resolve("fix.patch");
                    if (!Files.exists(pathToPatch)) {
                        progressBar.intermediateResult("No results to commit");
                        progressBar.unindent().step();
                        continue;
                    }
                }

                try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.open(repo.getRootDir().toFile())) {
                    // Repositories already on the target branch need no action and leave both
                    // flags unchanged.
                    if (!git.getRepository().getBranch().equals(branch)) {
                        if (GitUtils.hasUncommittedChanges(git) && !createBranch) {
                            progressBar.intermediateResult(Icons.WARNING + " Skipping because of uncommitted changes");
                            skippedForUncommittedChanges = true;
                            // The finally block below still unindents and steps the bar for this
                            // skipped repository.
                            continue;
                        }

                        boolean branchExists = false;
                        List<Ref> refs = git.branchList().call();
                        for (Ref ref : refs) {
                            // Only local branches are matched, by full ref name; e.g. branch "fix"
                            // matches "refs/heads/fix".
                            if (ref.getName().equals("refs/heads/" + branch)) {
                                branchExists = true;
                                break;
                            }
                        }

                        if (branchExists) {
                            // An existing branch is checked out without asking JGit to create it,
                            // so -b with an existing name simply switches to it.
                            git.checkout()
                                    .setName(branch)
                                    .call();
                            progressBar.intermediateResult("Switched to branch " + branch);
                            checkoutExistingBranch = true;
                        } else {
                            // A missing branch is created only when -b was given; the flag is
                            // passed straight to JGit.
                            git.checkout()
                                    .setCreateBranch(createBranch)
                                    .setName(branch)
                                    .call();
                            progressBar.intermediateResult("Switched to branch " + branch);
                            checkoutExistingBranch = true;
                        }
                    }
                } catch (IOException | GitAPIException e) {
                    throw new CommandException("Failed to checkout repository", e,
                            String.format("Run `git checkout %s` on %s", branch, repo.getRootDir()));
                } finally {
                    progressBar.unindent().step();
                }
            }
        }
        // Any successful switch wins: instructions are printed and no warning is set, even if
        // other repositories were skipped.
        if (checkoutExistingBranch) {
            printNextSteps(Collections.singletonList(Ansi.ansi().render("Commit your changes using @|bold mod git commit %s -m \"commit message\" %s|@.",
                    path, recipeRunSelector == null ? "" : recipeRunSelector.toArgument())));
            return;
        }
        // Reached only when no repository switched; if any were skipped for uncommitted changes
        // without -b, a warning suggests rerunning with -b.
        if (skippedForUncommittedChanges && !createBranch) {
            setWarning(CommandException.builder("You are trying to checkout an existing branch with uncommitted changes, do you mean to create a new branch instead?")
                    .showStack(false)
                    .showCause(false)
                    .suggest(Ansi.ansi().render("use @|bold mod git checkout %s %s -b %s|@", path, branch, recipeRunSelector == null ? "" : recipeRunSelector.toArgument()))
                    .build());

        }
    }
}
