/*
 * Binds the command's first positional argument as the directory to search for Git repositories,
 * alongside a mixed-in repository selector. getNormalizedPath expands a leading "~/" or "~\" to
 * the user's home, makes the path absolute and normalized, and rejects a path that does not exist;
 * getPath returns the argument unexpanded.
 */
package io.moderne.cli.repository;

import io.moderne.cli.CommandException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;

import picocli.CommandLine;

public class RepositoryGroup {

    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. " +
            "This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered by recursively scanning the initial provided directory.")
    private Path path;

    @CommandLine.Mixin
    private RepositorySelector repositorySelector;

    public Path getNormalizedPath() {
        // Do tilde substitution.
        Path path = this.path;
        if (path.toString().startsWith("~/") || path.toString().startsWith("~\\")) {
            String homeDir = System.getProperty("user.home");
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(homeDir)));
        }

        path = path.toAbsolutePath().normalize();

        if (!Files.exists(path)) {
            // The message shows the argument as typed, before tilde expansion and normalization.
            throw new CommandException("The search directory '" + this.path + "' does not exist.");
        }

        return path;
    }

    public Path getPath() {
        return path;
    }

    public RepositorySelector getRepositorySelector() {
        return repositorySelector;
    }
}
