package io.moderne.cli.commands;

import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.ui.Icons;

import java.nio.file.Path;
import java.util.List;

import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Base class for commands that act on every Git repository under a path, chosen by the selector
 * options.
 */
public abstract class MultiRepositoryCommand extends StandardCommand {

    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. " +
            "This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory.")
    public Path path;

    @CommandLine.Mixin
    public RepositorySelector repositorySelector = new RepositorySelector();

    /**
     * Calls refresh() before printing, unlike the listing, which prints each repository as it was
     * found.
     */
    public void printRepository(ProgressBar pb, Repository repository) {
        pb.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.refresh().toAnsi());
    }

    /**
     * For example, 1 gives "1 repository" and 3 gives "3 repositories".
     */
    public String repositoryCount(int count) {
        return count + (count == 1 ? " repository" : " repositories");
    }

    /**
     * In streaming mode each repository starts with one line of its position and path, for
     * example "[2/5] org/repo".
     */
    protected final void printStreamingHeader(Repository repository, int repositoryIndex, int repositoryCount) {
        spec.commandLine().getOut().println(String.format("[%d/%d] %s", repositoryIndex + 1, repositoryCount, repository.getRepositoryPath()));
    }

    /**
     * One line for a repository that failed, with its number among the failures so far and the
     * log holding the stack trace.
     */
    protected static String errorMessage(String message, Repository repository, Path log, int failureNumber) {
        return String.format("%s %s (failure %d, see %s)", Icons.FAILURE, message, failureNumber, Links.link(log, repository.getRootDir()));
    }

    public List<Repository> listRepositories() {
        printStep("Selecting repositories");
        return listRepositories(createProgressBar());
    }

    /**
     * The given bar is closed when this method returns, so callers must not reuse it.
     */
    public List<Repository> listRepositories(ProgressBar pb) {
        try (ProgressBar progressBar = pb) {
            return new RepositoryGroup(path, repositorySelector).findRepositories(progressBar);
        }
    }
}
