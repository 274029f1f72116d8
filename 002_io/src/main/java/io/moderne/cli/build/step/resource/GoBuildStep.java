package io.moderne.cli.build.step.resource;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.GoInstallation;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.ParseExceptionResult;
import org.dorlerio.SourceFile;
import org.dorlerio.golang.GolangParser;
import org.dorlerio.golang.rpc.GoRewriteRpc;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParseError;

/**
 * Parses each Go module found under the repository and writes its LSTs. When there is more than
 * one module, each gets its own numbered output subdirectory.
 */
@RequiredArgsConstructor
@Getter
public class GoBuildStep implements BuildStep {
    private final FileInclusion inclusion;

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    /**
     * Lombok's generated constructor takes the final fields in declaration order: (inclusion,
     * continueOnError). installation is not final, so it is not a constructor parameter.
     */
    private final boolean continueOnError;

    /**
     * Set by validate. It stays null when no Go installation is found, and getVersion then reports
     * "standalone".
     */
    @Nullable
    private GoInstallation installation;

    @Override
    public String getDisplayName() {
        return "build with Go";
    }

    @Override
    public String getVersion() {
        if (installation != null) {
            return installation.getVersion();
        }

        return "standalone";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // findGoRoots claims every root it returns, so this check also has that side effect.
        List<Path> goRoots = findGoRoots(job);
        if (!goRoots.isEmpty()) {
            return true;
        }
        return false;
    }

    @Override
    public void validate(BuildJob job) {
        // Uses the first detected installation and never fails. With none found, the field is
        // null.
        installation = GoInstallation.installed(job.getRepositoryDirectory()).stream()
                .findFirst()
                .orElse(null);
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        List<Path> goRoots = findGoRoots(job);
        if (goRoots.isEmpty()) {
            return;
        }

        Path rootDir = job.getRootDir();

        try {
            // Configure the RPC factory with a 10 minute timeout
            GoRewriteRpc.setFactory(GoRewriteRpc.builder()
                    .log(job.getBuildLog())
                    .timeout(Duration.ofMinutes(10))
            );

            for (int i = 0; i < goRoots.size(); i++) {
                Path goRoot = goRoots.get(i);

                // Output directories are numbered by the root's position in the list. For example,
                // three roots write to outputDir/0, outputDir/1 and outputDir/2. A root that is
                // skipped further down still uses up its number.
                Path outputPath = goRoots.size() > 1 ?
                        outputDir.resolve(Integer.toString(i)) : outputDir;
                FileUtils.createDirectoriesIfNotExists(outputPath);

                String relativePath = rootDir.relativize(goRoot).toString();
                // Relativizing the root against itself gives an empty path, so "." is shown
                // instead.
                if (relativePath.isEmpty()) {
                    relativePath = ".";
                }
                progressBar.setExtraMessage("Parsing Go project: " + relativePath);

                // Collect all .go source files under this Go root
                List<Path> goSources = collectGoSources(goRoot, job.getRepositoryDirectory());
                // The output directory for this root has already been created, so it stays behind
                // empty.
                if (goSources.isEmpty()) {
                    continue;
                }

                // The map to logParseErrors runs as the writer pulls elements from the stream.
                // ParseError entries pass through and are written along with the rest.
                Stream<SourceFile> parsedFiles = GolangParser.builder()
                        .build()
                        .parse(goSources, rootDir, ProgressExecutionContext.build(progressBar))
                        .map(parsed -> logParseErrors(job, parsed));

                job.getLstWriter().write(new Autodetections(parsedFiles).enableResources(),
                        rootDir, outputPath, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Log the RPC command if one was started, then shut down the RPC server
            GoRewriteRpc rpc = GoRewriteRpc.get();
            if (rpc != null) {
                LogUtils.logCommand(job.getBuildLog(), null, Collections.emptyMap(), "rewrite-go-rpc", job.getBuildDir());
            }
            // Runs on success and on any exception from the loop, so the RPC server is always shut
            // down.
            GoRewriteRpc.shutdownCurrent();
        }
    }

    /**
     * Find Go project roots by looking for go.mod files.
     * For nested go.mod files: shallowest only - deeper go.mod files are skipped.
     * Also skips directories that have already been claimed by other build steps.
     */
    private List<Path> findGoRoots(BuildJob job) {
        List<Path> roots = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();

        try {
            // Symbolic links are followed at unlimited depth. The directory walk reports a link
            // cycle to visitFileFailed, which skips it.
            Files.walkFileTree(rootDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The exclusion checks run before the go.mod test, so a go.mod inside an
                    // ignored directory never becomes a root.
                    if (RepositoryDirectory.directoryExcludedByDefault(dir) ||
                            repository.isGitIgnored(dir)) {
                        // Skip gitignored directories and default excluded directories
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    // Skip if this directory has already been claimed by another build step
                    if (job.directoryIsClaimed(dir, GoBuildStep.this)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    Path goMod = dir.resolve("go.mod");
                    // The repository root relativizes to an empty path. When go.mod exists but is
                    // not included, the walk keeps descending, so a deeper included go.mod can
                    // still become a root.
                    if (Files.exists(goMod) && inclusion.isIncluded(rootDir.relativize(dir))) {
                        roots.add(dir);
                        job.claimDirectory(dir, GoBuildStep.this);
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Roots are listed in walk order, which the file system decides. That order sets the
        // numbered output directories.
        return roots;
    }

    /**
     * Collect all .go source files under a Go project root directory.
     * Skips vendor, testdata and hidden directories, default excluded directories and gitignored directories.
     */
    private static List<Path> collectGoSources(Path goRoot, RepositoryDirectory repository) {
        List<Path> goFiles = new ArrayList<>();
        try {
            // Unlike findGoRoots, links are not followed here, so a symbolic link to a directory
            // is never entered.
            Files.walkFileTree(goRoot, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // goRoot itself passes through this check too. A module root named "vendor",
                    // "testdata" or starting with "." yields no sources.
                    String dirName = dir.getFileName().toString();
                    if (dirName.equals("vendor") || dirName.equals("testdata") ||
                            dirName.startsWith(".") ||
                            RepositoryDirectory.directoryExcludedByDefault(dir) ||
                            repository.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // This is a case-sensitive suffix test on the whole path, so _test.go files
                    // are included.
                    if (file.toString().endsWith(".go")) {
                        goFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An IOException from the walk ends it early and is rethrown, so a partial list is never
        // returned.
        return goFiles;
    }

    /**
     * Write the parse failure message to the build log for any output that was a ParseError.
     */
    private SourceFile logParseErrors(BuildJob job, SourceFile sourceFile) {
        // Only ParseErrors carrying a ParseExceptionResult marker are logged. Every element is
        // returned unchanged.
        if (sourceFile instanceof ParseError) {
            sourceFile.getMarkers().findFirst(ParseExceptionResult.class).ifPresent(result -> {
                // A log writer is opened and closed for each failed file. Its IOException reaches
                // the stream's consumer as an UncheckedIOException.
                try (PrintWriter writer = LogUtils.createLogWriter(job.getBuildLog())) {
                    writer.println("Failed to parse: " + sourceFile.getSourcePath());
                    writer.println(result.getMessage());
                    writer.println();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        return sourceFile;
    }
}
