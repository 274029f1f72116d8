package io.moderne.cli.commands;

import io.moderne.cli.repository.Repository;
import io.moderne.cli.repository.RepositoryGroup;
import io.moderne.cli.ui.ProgressBarFactory;
import io.moderne.commons.ModerneColors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.SneakyThrows;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Base class for commands that act on every Git repository under a path. The RepositoryGroup mixin
 * supplies the path and the selector options.
 */
public abstract class MultiRepositoryCommand extends StandardCommand {

    @CommandLine.Mixin
    public RepositoryGroup repositoryGroup;

    /**
     * Calls refresh() before printing, unlike the listing, which prints each repository as it was
     * found.
     */
    public void printRepository(ProgressBar pb, Repository repository) {
        pb.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.refresh().toAnsi());
    }

    public List<Repository> listRepositories() {
        printAction("Selecting repositories");
        return listRepositories(ProgressBarFactory.create(spec));
    }

    /**
     * The given bar is closed when this method returns, so callers must not reuse it.
     */
    @SneakyThrows
    public List<Repository> listRepositories(ProgressBar pb) {
        List<Repository> repositories = new ArrayList<>();
        try (ProgressBar progressBar = pb) {
            Files.walkFileTree(repositoryGroup.getNormalizedPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    progressBar.setExtraMessage(dir.toString());
                    Path relative = dir.relativize(repositoryGroup.getNormalizedPath());
                    // A matching exclusion skips the directory together with its whole subtree.
                    for (PathMatcher exclusion : Repository.REPOSITORY_EXCLUSIONS) {
                        if (exclusion.matches(relative)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    }

                    // Only a directory containing a .git entry, whether a file or a directory,
                    // counts as a repository root. Other directories are descended into.
                    if (!Files.exists(dir.resolve(".git"))) {
                        return FileVisitResult.CONTINUE;
                    }

                    GitProvenance gitProvenance = GitProvenance.fromProjectDirectory(dir, Repository.BUILD_ENVIRONMENT);
                    // Directories without readable provenance or without an origin are not
                    // selected, but their subdirectories are still searched.
                    if (gitProvenance == null || gitProvenance.getOrigin() == null) {
                        return FileVisitResult.CONTINUE;
                    }
                    Repository repository = new Repository(dir, gitProvenance);
                    // Whether or not the repository matches the selector, its subtree is never
                    // walked, so repositories nested inside it are not found.
                    if (repository.matches(repositoryGroup.getRepositorySelector())) {
                        repositories.add(repository);
                        return FileVisitResult.SKIP_SUBTREE;
                    } else {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // An unreadable entry is skipped so the walk goes on.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });

            // Sorting by origin makes the order independent of filesystem traversal. Every
            // collected entry has a non-null origin because of the check above.
            repositories.sort(Comparator.comparing(r -> r.getGitProvenance().getOrigin()));
            for (Repository repository : repositories) {
                pb.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.toAnsi());
            }
            pb.finish("Selected " + repositories.size() + " repositories");
            return repositories;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
