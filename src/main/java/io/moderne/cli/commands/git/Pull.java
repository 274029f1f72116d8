/*
 * Runs git pull in each selected repository and reports one progress-bar step per repository. run
 * skips metadata-only clones and delegates each pull to pullRepository. pullRepository refuses
 * repositories with uncommitted changes or on a branch other than the expected one, then shells
 * out to git. It turns git's text output into a PullResult that says whether the pull was skipped
 * or updated, with an optional message.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

import picocli.CommandLine;

@CommandLine.Command(name = "pull", header = "Performs the equivalent of @|bold git pull|@ on multiple repositories.", description = "Rather than pulling one repository at a time, this operates on multiple repositories.")
public class Pull extends MultiRepositoryCommand {

    @CommandLine.Option(names = "--rebase", description = "Pull with rebase or not.")
    private boolean rebase;

    @Override
    public void run() {
        List<Repository> repositories = listRepositories();

        printStep("Pull");

        int successfulPulls = 0;

        @SuppressWarnings("ConstantConditions") @Nullable String progressBarMessage = null;
        try(IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repositories.size());

            for (Repository repository : repositories) {
                printRepository(progressBar, repository);
                progressBar.indent();
                // The try/finally below is not reached for metadata-only clones, so the bar is
                // unindented and stepped here.
                if (repository.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                try {
                    // The branch recorded in the repository's provenance is passed so that a
                    // checkout on a different branch is skipped rather than pulled.
                    PullResult pullResult = pullRepository(repository.getRootDir(), repository.toAnsi(), rebase, repository.getGitProvenance().getBranch(), null);
                    progressBarMessage = pullResult.progressBarMessage;
                    if (progressBarMessage != null) {
                        progressBar.intermediateResult(progressBarMessage);
                    }
                } catch (ExecShell.Failed e) {
                    progressBarMessage = Icons.WARNING + " Pull failed because: " + ModerneColors.Grey.highlight(e.getMessage());
                    progressBar.intermediateResult(progressBarMessage);
                    // A failed pull goes to the next repository without increasing
                    // successfulPulls; the finally block still steps the bar.
                    continue;
                } finally {
                    progressBar.unindent().step();
                }
                // Any pull that did not throw is counted, including ones skipped for uncommitted
                // changes or a branch mismatch and ones already up to date.
                successfulPulls++;
            }

            progressBar.finish("Successfully pulled " + successfulPulls + " repositories");
        }
    }

    /**
     * Opens the repository with JGit only to check its state, while the pull itself runs through
     * the git executable. IOException or GitAPIException is wrapped in a CommandException with a
     * hint to run git pull by hand. ExecShell.Failed is not caught here, so it reaches the caller.
     */
    public static PullResult pullRepository(Path repositoryRootDir, String repositoryDescription, boolean rebase, @Nullable String branch, @Nullable Path outPath) {
        try(Git git = Git.open(repositoryRootDir.toFile())) {
            if (GitUtils.hasUncommittedChanges(git)) {
                return new PullResult(true, false, Icons.WARNING + " Skipping because of uncommitted changes");
            }

            // A null branch turns this check off.
            if (branch != null  && !git.getRepository().getBranch().equals(branch)) {
                return new PullResult(true, false, Icons.WARNING + " Skipping because the current branch '" + git.getRepository().getBranch() + "' is not the expected branch '" + branch + "'");
            }

            String output = new ExecShell("git", repositoryRootDir, outPath)
                .param("pull")
                .argIf(() -> "--rebase", rebase)
                .readString();

            if (output.contains("Already up to date.")) {
                return new PullResult(false, false, "Already up to date");
            }

            // For example, "Updating 1a2b3c..4d5e6f\nFast-forward ..." yields the message
            // "Updating 1a2b3c..4d5e6f". Git's "From <remote>" lines on stderr come first in the
            // merged output, so the line is looked for anywhere.
            int updating = output.indexOf("Updating ");
            if (updating >= 0) {
                // The split limit of 2 keeps only the text up to the end of the "Updating" line.
                String updateLine = output.substring(updating).split("\n", 2)[0];
                return new PullResult(false, true, updateLine);
            }

            // Output that has neither marker counts as neither skipped nor updated and carries no
            // message.
            return new PullResult(false, false, null);
        } catch (IOException | GitAPIException e) {
            throw new CommandException("Failed to pull repository " + repositoryDescription,
                    e, String.format("Run `git pull` on %s", repositoryRootDir));
        }
    }

    @Value
    public static class PullResult {
        boolean skipped;
        boolean updated;
        @Nullable
        String progressBarMessage;
    }
}
