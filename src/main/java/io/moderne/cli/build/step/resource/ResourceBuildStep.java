package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;

import lombok.Getter;

import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

/**
 * Builds, in this process, the files of the repository that no build tool step covered: JSON, XML,
 * YAML, properties, protobuf and HCL as their own trees, listed text files as plain text, and any
 * other file as a quark. The last step of the default pipeline.
 */
public class ResourceBuildStep implements BuildStep {

    @Getter
    private final NativeBuild nativeBuild;

    public ResourceBuildStep(FileInclusion inclusion) {
        // The default parsers, built from the job's root directory.
        this.nativeBuild = new NativeBuild(inclusion);
    }

    @Override
    public String getDisplayName() {
        return "build resources";
    }

    @Override
    public boolean hasWork(BuildJob buildJob) {
        return nativeBuild.hasWork(buildJob);
    }

    @Override
    public void build(BuildJob buildJob, Path buildDirectory, RemoteProgressBarReceiver buildProgressBar) {
        nativeBuild.build(buildJob, buildDirectory, buildProgressBar);
    }

    /**
     * Parsing happens in this process, so there is nothing on the machine to check.
     */
    @Override
    public void validate(BuildJob buildJob) {
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    /**
     * No Java runtime applies to this step, so both overloads return null.
     */
    @Override
    public JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog) {
        return null;
    }

    @Override
    public JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog, ProgressBar progressBar) {
        return null;
    }
}
