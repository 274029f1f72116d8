package io.moderne.cli.build.step.ext;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.dorlerio.SourceFile;
import org.dorlerio.java.JavaParser;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.scala.ScalaParser;

/**
 * Build step for SBT (Scala Build Tool) projects.
 * <p>
 * Walks the repository for build.sbt files and collects all Scala and Java sources
 * from each project hierarchy in a single pass, parsing them together.
 */
public class SbtBuildStep implements BuildStep {
    private final FileInclusion inclusion;

    private final boolean continueOnError;

    public SbtBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with SBT";
    }

    @Override
    public String getVersion() {
        return "standalone";
    }

    @Override
    public boolean hasWork(BuildJob job) {
        return !findSbtRoots(job).isEmpty();
    }

    @Override
    public void validate(BuildJob job) {
        // No external tool validation needed for standalone mode
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        List<Path> sbtRoots = findSbtRoots(job);
        Path rootDir = job.getRootDir();

        for (int rootIndex = 0; rootIndex < sbtRoots.size(); rootIndex++) {
            Path sbtRoot = sbtRoots.get(rootIndex);
            Path projectOutputDir = sbtRoots.size() > 1 ? outputDir.resolve(Integer.toString(rootIndex)) : outputDir;
            FileUtils.createDirectoriesIfNotExists(projectOutputDir);
            progressBar.setExtraMessage("Parsing SBT project: " + rootDir.relativize(sbtRoot));

            // Collect all SourceFiles from this SBT project
            List<SourceFile> parsedSources = new ArrayList<>();

            // Collect unmanaged JARs from lib/ directory
            List<Path> unmanagedJars = collectUnmanagedJars(sbtRoot);

            // Collect all .scala/.sc and .java source files from the entire SBT project hierarchy
            List<Path> scalaSources = new ArrayList<>();
            List<Path> javaSources = new ArrayList<>();
            collectAllSources(sbtRoot, job.getRepositoryDirectory(), scalaSources, javaSources);

            // Parse Scala sources in a single pass
            if (!scalaSources.isEmpty()) {
                List<SourceFile> scalaParsed = ScalaParser.builder()
                        .classpath(unmanagedJars)
                        .build()
                        .parse(scalaSources, rootDir, ProgressExecutionContext.build(progressBar))
                        .toList();
                parsedSources.addAll(scalaParsed);
            }

            // Parse .java files
            if (!javaSources.isEmpty()) {
                List<SourceFile> javaParsed = JavaParser.fromJavaVersion()
                        .classpath(unmanagedJars)
                        .logCompilationWarningsAndErrors(false)
                        .build()
                        .parse(javaSources, rootDir, ProgressExecutionContext.build(progressBar))
                        .toList();
                parsedSources.addAll(javaParsed);
            }

            // Write all parsed LSTs
            if (!parsedSources.isEmpty()) {
                try {
                    job.getLstWriter().write(
                            new Autodetections(parsedSources.stream()).enableAll().enableScala(),
                            rootDir, projectOutputDir, null);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * Find all directories containing a build.sbt file.
     * Stops recursing into SBT project subdirectories once found.
     */
    private List<Path> findSbtRoots(BuildJob job) {
        List<Path> roots = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();

        try {
            Files.walkFileTree(rootDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (RepositoryDirectory.directoryExcludedByDefault(dir)
                            || repository.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    if (job.directoryIsClaimed(dir, SbtBuildStep.this)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    Path buildFile = dir.resolve("build.sbt");
                    if (Files.exists(buildFile) && inclusion.isIncluded(rootDir.relativize(dir))) {
                        roots.add(dir);
                        job.claimDirectory(dir, SbtBuildStep.this);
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

        return roots;
    }

    /**
     * Collect all .scala/.sc and .java source files from the entire SBT project hierarchy.
     * <p>
     * Excludes target/, .bsp/ and other hidden directories, as well as directories
     * excluded by default or ignored by git.
     */
    private static void collectAllSources(Path sbtRoot, RepositoryDirectory repository,
                                          List<Path> scalaFiles, List<Path> javaFiles) {
        try {
            Files.walkFileTree(sbtRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    String dirName = dir.getFileName().toString();
                    if (dirName.equals("target") ||
                            dirName.equals(".bsp") ||
                            dirName.startsWith(".") ||
                            RepositoryDirectory.directoryExcludedByDefault(dir) ||
                            repository.isGitIgnored(dir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String pathStr = file.toString();
                    if (pathStr.endsWith(".scala") || pathStr.endsWith(".sc")) {
                        scalaFiles.add(file);
                    } else if (pathStr.endsWith(".java")) {
                        javaFiles.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Ignore: best-effort directory traversal
        }
    }

    /**
     * Recursively collect files matching the given extension under a directory.
     */
    private static void collectSourcesFromDir(Path dir, String extension, List<Path> target) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (file.toString().endsWith(extension)) {
                        target.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Ignore: best-effort file collection
        }
    }

    /**
     * Collect JAR files from the lib/ directory of an SBT project (unmanaged dependencies).
     */
    private static List<Path> collectUnmanagedJars(Path sbtRoot) {
        Path libDir = sbtRoot.resolve("lib");
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(libDir)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(libDir, "*.jar")) {
                for (Path jar : stream) {
                    jars.add(jar);
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        return jars;
    }
}
