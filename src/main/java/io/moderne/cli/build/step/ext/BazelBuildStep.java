/*
 * Finds Bazel workspaces in a repository by walking its directory tree and creates one validated
 * Bazel tool per workspace root. The first directory that is not pruned and holds a BUILD or
 * BUILD.bazel file becomes a root, and its subtree is not searched further, so nested packages
 * belong to the enclosing workspace. Each root is recorded in the job's claimed-directory map.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.config.BuildPartitionConfig;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class BazelBuildStep extends ExternalBuildToolStep<Bazel> {
    /**
     * Bazel target pattern for every target in the root package.
     */
    public static final String DEFAULT_TARGET_EXPRESSION = "//:all";

    private final String targetExpression;

    public BazelBuildStep(boolean deferToPriorBuildTool, String targetExpression) {
        super(deferToPriorBuildTool);
        this.targetExpression = targetExpression;
    }

    @Override
    protected List<Bazel> findTools(BuildJob job) throws IOException {
        List<Bazel> buildTools = new ArrayList<>();
        Repository repository = job.getRepository();
        Path rootDir = repository.getRootDir();
        RemoteProgressBarReceiver progressBar = job.getProgressBar();
        Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Excluded, git-ignored and already claimed directories are pruned along with
                // their whole subtree.
                if (Repository.directoryExcludedByDefault(dir) ||
                        repository.isGitIgnored(dir) ||
                        job.directoryIsClaimed(dir, BazelBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                progressBar.setExtraMessage(dir.toString());

                Path buildFile = findBuildFiles(repository, dir, path -> Bazel.BAZEL_BUILD_FILES.contains(path.getFileName().toString()));
                if (buildFile == null) {
                    return FileVisitResult.CONTINUE;
                }
                // A build file listed among the job's manifest paths stops the descent without
                // creating a tool.
                if (job.getManifestPaths().contains(rootDir.relativize(buildFile))) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Bazel buildTool = new Bazel(dir, targetExpression, BuildPartitionConfig.getInstance().bazelExecutable().forRepository(repository));
                try {
                    buildTool.validate(job.getBuildLog());
                    buildTools.add(buildTool);
                    job.getClaimedDirectories().put(dir, BazelBuildStep.this);
                } catch (Throwable e) {
                    initializationError = e;
                }
                return FileVisitResult.SKIP_SUBTREE;
            }
        });
        return buildTools;
    }

    @Override
    public String getDisplayName() {
        return "build with Bazel (" + targetExpression + ")";
    }
}
