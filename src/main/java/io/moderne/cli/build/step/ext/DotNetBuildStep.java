/*
 * Finds solution files in a repository and creates one DotNet tool per directory holding an
 * included one. Unlike the Bazel walk, the search continues below a matched directory, so nested
 * solutions each get their own tool. Excluded, git-ignored or claimed directories are pruned.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class DotNetBuildStep extends ExternalBuildToolStep<DotNet> {

    private final FileInclusion inclusion;

    /**
     * Matches any name ending in .sln, e.g. App.sln but not App.sln.bak.
     */
    private static final Pattern PATTERN = Pattern.compile(".*\\.sln$");

    public DotNetBuildStep(boolean deferToPriorBuildTool, FileInclusion fileInclusion) {
        super(deferToPriorBuildTool);
        this.inclusion = fileInclusion;
    }

    @Override
    public String getDisplayName() {
        return "build with dotnet";
    }

    @Override
    protected List<DotNet> findTools(BuildJob job) throws IOException {
        List<DotNet> buildTools = new ArrayList<>();
        Repository repository = job.getRepository();
        Path rootDir = repository.getRootDir();
        RemoteProgressBarReceiver progressBar = job.getProgressBar();

        Files.walkFileTree(rootDir, new SimpleFileVisitor<>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (Repository.directoryExcludedByDefault(dir)
                        || repository.isGitIgnored(dir)
                        || job.directoryIsClaimed(dir, DotNetBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                progressBar.setExtraMessage(dir.toString());

                // Only the first matching non-directory entry is used, so a directory with two
                // solution files yields one tool, picked in directory listing order.
                Path buildFile = findBuildFiles(repository, dir, path -> !path.toFile().isDirectory() &&
                        DotNetBuildStep.PATTERN.matcher(path.getFileName().toString()).matches());
                // The inclusion filter sees the solution path relative to the repository root.
                if (buildFile != null && inclusion.isIncluded(rootDir.relativize(buildFile))) {
                    DotNet buildTool = new DotNet(repository.getRootDir(), dir, buildFile);
                    try {
                        buildTool.validate(job.getBuildLog());
                        buildTools.add(buildTool);
                        job.getClaimedDirectories().put(dir, DotNetBuildStep.this);
                    } catch (Throwable t) {
                        // Kept for validate to rethrow; the walk goes on, and a later failure
                        // replaces this one.
                        initializationError = t;
                    }
                }
                // Continues into subdirectories even after a match.
                return FileVisitResult.CONTINUE;
            }
        });
        return buildTools;
    }
}
