package io.moderne.cli;

import io.moderne.cli.commands.RepositorySelector;
import io.moderne.cli.commands.git.GitRemoteParseService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.polyglot.ProgressBar;

/**
 * The Git repositories under a path that a selector keeps.
 */
public class RepositoryGroup {
    private final Path path;
    private final RepositorySelector repositorySelector;

    public RepositoryGroup(Path path, RepositorySelector repositorySelector) {
        this.path = path;
        this.repositorySelector = repositorySelector;
    }

    public Path getNormalizedPath() {
        // Do tilde substitution.
        Path path = this.path;
        if (path.toString().startsWith("~/") || path.toString().startsWith("~\\")) {
            String homeDir = System.getProperty("user.home");
            path = Paths.get(path.toString().replaceFirst("^~", Matcher.quoteReplacement(homeDir)));
        }

        path = path.toAbsolutePath().normalize();

        if (!Files.exists(path)) {
            throw new CommandException("The search directory '" + this.path + "' does not exist.");
        }

        return path;
    }

    /**
     * Reports each repository found on the bar, sorted by origin, and finishes the bar.
     */
    public List<Repository> findRepositories(ProgressBar pb) {
        Path root = getNormalizedPath();
        List<Repository> repositories = new ArrayList<>();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    pb.setExtraMessage(dir.toString());
                    // An excluded directory is skipped together with its whole subtree.
                    if (!dir.equals(root) && Repository.directoryExcludedByDefault(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    // Only a directory containing a .git entry, whether a file or a directory, or
                    // the .moderne/git.properties of a metadata-only clone counts as a repository
                    // root. Other directories are descended into.
                    boolean metadataOnly = !Files.exists(dir.resolve(".git"));
                    Properties metadata = metadataOnly ? metadata(dir) : new Properties();
                    if (metadataOnly && metadata.isEmpty()) {
                        return FileVisitResult.CONTINUE;
                    }

                    GitProvenance gitProvenance = metadataOnly ?
                            metadataProvenance(metadata) :
                            GitProvenance.fromProjectDirectory(dir, Repository.BUILD_ENVIRONMENT);
                    // Directories without readable provenance or without an origin are not
                    // selected, but their subdirectories are still searched.
                    if (gitProvenance == null || gitProvenance.getOrigin() == null) {
                        return FileVisitResult.CONTINUE;
                    }
                    Repository repository = new Repository(dir, gitProvenance, metadataOnly,
                            Boolean.parseBoolean(metadata.getProperty("no-lst")));
                    // Whether or not the repository matches the selector, its subtree is never
                    // walked, so repositories nested inside it are not found.
                    if (repositorySelector.matches2(repository)) {
                        repositories.add(repository);
                    }
                    return FileVisitResult.SKIP_SUBTREE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // An unreadable entry is skipped so the walk goes on.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Sorting by origin makes the order independent of filesystem traversal. Every collected
        // entry has a non-null origin because of the check above.
        repositories.sort(Comparator.comparing(r -> r.getGitProvenance().getOrigin()));
        for (Repository repository : repositories) {
            pb.intermediateResult(ModerneColors.Yellow.highlight(">") + " " + repository.toAnsi());
        }
        pb.finish("Selected " + repositories.size() + " repositories");
        return repositories;
    }

    /**
     * What a metadata-only clone records in .moderne/git.properties; empty when the file is missing or unreadable.
     */
    private static Properties metadata(Path dir) {
        Properties metadata = new Properties();
        try (InputStream is = Files.newInputStream(dir.resolve(".moderne/git.properties"))) {
            metadata.load(is);
        } catch (IOException e) {
            metadata.clear();
        }
        return metadata;
    }

    /**
     * The provenance of a metadata-only clone: its uri as origin, its branch and its changeset; null without a uri.
     */
    private static @Nullable GitProvenance metadataProvenance(Properties metadata) {
        String uri = metadata.getProperty("uri");
        return uri == null ? null : new GitProvenance(Tree.randomId(), uri, metadata.getProperty("branch"),
                metadata.getProperty("changeset"), null, null, GitRemoteParseService.getParser().parse(uri));
    }
}
