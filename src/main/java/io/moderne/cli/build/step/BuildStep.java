package io.moderne.cli.build.step;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.build.step.resource.ResourceBuildStep;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public interface BuildStep {
    /**
     * Order matters: a step built with deferToPriorBuildTool true reports no work when an earlier
     * external build tool step in the job has work. Gradle therefore outranks Bazel, Maven and
     * dotnet.
     */
    static List<BuildStep> defaultBuildPipeline() {
        return Arrays.asList(
                new GradleBuildStep(true, FileInclusion.ALL),
                new BazelBuildStep(true, BazelBuildStep.DEFAULT_TARGET_EXPRESSION),
                new MavenBuildStep(true, FileInclusion.ALL),
                new DotNetBuildStep(true, FileInclusion.ALL),
                new ResourceBuildStep(FileInclusion.ALL)
        );
    }

    /**
     * A short description of this build step for display in user interfaces.
     */
    String getDisplayName();

    /**
     * @return Whether there is any work to do to build this type of subproject.
     */
    default boolean hasWork(BuildJob job) {
        // Always claims work by default. ExternalBuildToolStep overrides this based on discovered
        // tools and earlier steps.
        return true;
    }

    /**
     * Build the repository to the provided {@code outputDir}.
     */
    void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar);

    /**
     * Checks the local machine for the availability of any build tool dependencies.
     *
     * @param job       the build job
     * @throws io.moderne.cli.CommandException if a condition occurs that will definitely fail the build
     */
    void validate(BuildJob job);

    /**
     * @return Version of the build tool(s) used to build the repository
     */
    String getVersion();

    /**
     * Null when no Java runtime applies; for example, dotnet tools always return null.
     */
    @Nullable
    JavaRuntime getJavaRuntime(BuildJob job, Path path);

    @Nullable
    JavaRuntime getJavaRuntime(BuildJob job, Path path, ProgressBar progressBar);
}
