/*
 * Walks the listed repositories and, in each full clone with uncommitted changes, resets to HEAD
 * through JGit, in mixed mode by default or in hard mode with --hard. Metadata-only clones are
 * reported and stepped past without opening git. Each reset prints the commit that HEAD points at,
 * and the finish line gives how many repositories were reset. The first I/O or git error ends the
 * command.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;

import picocli.CommandLine;

/**
 * Without --hard, JGit's reset uses its default mixed mode, which resets the index and keeps the
 * working tree.
 */
@CommandLine.Command(name = "reset", header = "Performs the equivalent of @|bold git reset|@ on multiple repositories.", description = "Rather than applying one stash at a time, this operates on multiple repositories.")
public class Reset extends MultiRepositoryCommand{

    /**
     * Sets the reset mode to HARD. When it is false, no mode is set.
     */
    @CommandLine.Option(names = "--hard", description = "Resets the index and working tree.")
    private boolean hard;

    @Override
    public void run() {
        List<Repository> repositories = listRepositories();
        printStep("Resetting changes");

        int repoReset = 0;

        try(IndentProgressBar progressBar = createProgressBar()) {
            progressBar.setMax(repositories.size());

            for (Repository repository : repositories) {

                printRepository(progressBar, repository);
                progressBar.indent();
                // This check comes before the try block, so this path must step the bar itself.
                if (repository.isMetadataOnly()) {
                    progressBar.intermediateResult("This repository was cloned with metadata only. Git operations require a full clone.");
                    progressBar.unindent().step();
                    continue;
                }

                try (Git git = Git.open(repository.getRootDir().toFile())) {
                    // Clean repositories are not counted. continue still runs the finally block,
                    // so the bar steps exactly once.
                    if (!GitUtils.hasUncommittedChanges(git)) {
                        progressBar.intermediateResult("No changes to reset");
                        continue;
                    }
                    ResetCommand resetCommand = git.reset();
                    if (hard) {
                        resetCommand.setMode(ResetCommand.ResetType.HARD);
                    }

                    // No target ref is set, so this resets to HEAD and returns the HEAD ref.
                    Ref ref = resetCommand.call();
                    // name() gives the full hexadecimal id of the commit that HEAD now points at.
                    var message = "HEAD is now at " + ref.getObjectId().name();
                    progressBar.intermediateResult(message);
                    repoReset++;
                } catch (IOException e) {
                    // Either error stops the remaining repositories, and those already reset stay
                    // reset.
                    throw new CommandException("Git metadata missing or corrupt", e);
                } catch (GitAPIException e) {
                    throw new CommandException("Failed to reset", e);
                } finally {
                    progressBar.unindent().step();
                }
            }

            // The count leaves out clean and metadata-only repositories, so it can be lower than
            // the number listed.
            progressBar.finish("Reset " + repoReset + " repositories.");
        }
    }
}
