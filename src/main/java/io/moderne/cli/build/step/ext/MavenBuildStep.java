/*
 * Walks the repository tree and creates one Maven per topmost included pom.xml, skipping
 * directories excluded by default, git-ignored, or reported by job.directoryIsClaimed. Each found
 * Maven is validated before it is kept and its directory claimed for this step. The subtree below
 * every included pom.xml is skipped, so module poms nested under it get no Maven of their own,
 * while a pom.xml the inclusion filter rejects does not stop the descent.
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

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class MavenBuildStep extends ExternalBuildToolStep<Maven> {
    private final FileInclusion inclusion;

    public MavenBuildStep(boolean deferToPriorBuildTool, FileInclusion inclusion) {
        super(deferToPriorBuildTool);
        this.inclusion = inclusion;
    }

    @Override
    public String getDisplayName() {
        return "build with Maven";
    }

    @Override
    protected List<Maven> findTools(BuildJob job) throws IOException {
        List<Maven> mavens = new ArrayList<>();
        Repository repository = job.getRepository();
        Path rootDir = repository.getRootDir();
        RemoteProgressBarReceiver progressBar = job.getProgressBar();
        Files.walkFileTree(rootDir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // Checked before the pom lookup, so an excluded, ignored or claimed directory
                // hides every pom beneath it.
                if (Repository.directoryExcludedByDefault(dir) || repository.isGitIgnored(dir) || job.directoryIsClaimed(dir, MavenBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                progressBar.setExtraMessage(dir.toString());
                Path pomFile = dir.resolve("pom.xml");
                if (Files.exists(pomFile) && inclusion.isIncluded(rootDir.relativize(pomFile))) {
                    // A pom listed among the job's manifest paths is skipped along with its
                    // subtree and gets no Maven.
                    if (job.getManifestPaths().contains(rootDir.relativize(pomFile))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    Maven maven = new Maven(repository.getRootDir(), dir, job.getMavenCacheFile());
                    try {
                        maven.validate(job.getBuildLog());
                        mavens.add(maven);
                        job.getClaimedDirectories().put(dir, MavenBuildStep.this);
                    } catch (Throwable t) {
                        initializationError = t;
                    }
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return mavens;
    }
}
