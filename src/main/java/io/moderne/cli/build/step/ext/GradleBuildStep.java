/*
 * Walks the repository tree to find Gradle builds and returns one `Gradle` tool for each root
 * build that reports subprojects, or for the single configured root directory. Subproject
 * directories reported by a root are recorded so the walk skips them later. A found root claims
 * its directory for this step on the job, so the walk also skips directories claimed earlier. A
 * tool whose detection fails is still returned, with the failure stored in `initializationError`.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.config.BuildPartitionConfig;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class GradleBuildStep extends ExternalBuildToolStep<Gradle> {
    private final FileInclusion inclusion;

    public GradleBuildStep(boolean deferToPriorBuildTool, FileInclusion fileInclusion) {
        super(deferToPriorBuildTool);
        this.inclusion = fileInclusion;
    }

    @Override
    public String getDisplayName() {
        return "build with Gradle";
    }

    @Override
    protected List<Gradle> findTools(BuildJob job) throws IOException {
        List<Gradle> buildTools = new ArrayList<>();
        // Collects project directories reported by roots found earlier in the walk;
        // `preVisitDirectory` prunes any of them it reaches later.
        Set<Path> gradleSubprojects = new HashSet<>();
        // Becomes true once the configured Gradle root has been found; every later build directory
        // is then validated but not added.
        AtomicBoolean skipFurtherGradleRoots = new AtomicBoolean(false);

        Repository repository; Path rootDir = (repository = job.getRepository()).getRootDir();
        RemoteProgressBarReceiver progressBar = job.getProgressBar();
        Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Parents are visited before children, so a directory already claimed as a
                // subproject or by this or another step is pruned with its whole subtree.
                if (gradleSubprojects.contains(dir) || Repository.directoryExcludedByDefault(dir) || repository.isGitIgnored(dir) || job.directoryIsClaimed(dir, GradleBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                progressBar.setExtraMessage(dir.toString());
                Path buildFile;
                if ((buildFile = findBuildFiles(repository, dir, it -> !Files.isDirectory(it) && Gradle.GRADLE_BUILD_SCRIPTS.contains(it.getFileName()))) != null &&
                        inclusion.isIncluded(rootDir.relativize(buildFile))) {
                    // A build file already listed among the job's manifest paths stops the search
                    // in this subtree.
                    if (job.getManifestPaths().contains(rootDir.relativize(buildFile))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    Gradle gradle = new Gradle(repository.getRootDir(), dir);
                    try {
                        // Validation runs before the skip check, so a broken Gradle setup still
                        // throws and is recorded even after the configured root is found.
                        gradle.validate(job.getBuildLog());
                        if (skipFurtherGradleRoots.get()) {
                            return FileVisitResult.CONTINUE;
                        }

                        String configuredRoot = BuildPartitionConfig.getInstance().gradleRootDirectory().get(repository);
                        // When a root directory is configured, subproject discovery is skipped
                        // entirely: only the directory equal to that normalized path relative to
                        // the repository root is added.
                        if (configuredRoot != null) {
                            if (dir.equals(rootDir.resolve(Paths.get(configuredRoot).normalize()))) {
                                skipFurtherGradleRoots.set(true);
                                job.getClaimedDirectories().put(dir, GradleBuildStep.this);
                                buildTools.add(gradle);
                            }
                            return FileVisitResult.CONTINUE;
                        }

                        progressBar.setExtraMessage("Looking for Gradle subprojects in " + rootDir.getParent().relativize(dir));
                        List<Path> subprojectDirectories = gradle.getSubprojectDirectories(new NoopProgressBar(), repository, dir, job.getBuildLog(), job.isOffline());

                        // A root that reports no projects is not added and claims nothing, so
                        // deeper build files are still examined.
                        if (!subprojectDirectories.isEmpty()) {
                            buildTools.add(gradle);
                            job.getClaimedDirectories().put(dir, GradleBuildStep.this);
                            gradleSubprojects.addAll(subprojectDirectories);
                        }

                        // A buildSrc build is handled by its enclosing build, so nothing beneath
                        // it is searched.
                        if (dir.endsWith("buildSrc")) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                    } catch (Throwable t) {
                        // Catches every failure, including ones from validation or subproject
                        // listing, and still adds the tool so the stored error goes with it.
                        initializationError = t;
                        buildTools.add(gradle);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        return buildTools;
    }
}
