/*
 * Builds a repository's Python sources into LST output by wrapping a PythonParser in a
 * NativeBuild. No NativeBuild is kept between calls. hasWork builds one around a plainly built
 * PythonParser only to ask whether any paths are accepted. build creates another around a parser
 * from the remoting installation cached under "python-packages", which logs to the job's build log
 * and is given a parse timeout. validate requires python3 to start and exit with status zero.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.dorlerio.python.PythonParser;

public class PythonBuildStep implements BuildStep {
    @Getter
    private final FileInclusion inclusion;

    public PythonBuildStep(FileInclusion inclusion) {
        this.inclusion = inclusion;
    }

    @Override
    public String getDisplayName() {
        return "build with Python";
    }

    @Override
    public boolean hasWork(BuildJob buildJob) {
        // Only path acceptance matters here, so the remoting installation, its cache and the log
        // file are set up only in build.
        return new NativeBuild(OmniParser.builder(
                PythonParser.builder().build()),
                inclusion
        ).hasWork(buildJob);
    }

    @Override
    public void build(BuildJob buildJob, Path buildDirectory, RemoteProgressBarReceiver buildProgressBar) {
        Path cache = ConfigurationDirectory.dotModerne().resolve("python-packages");
        PythonParser parser = PythonParser.usingRemotingInstallation(cache)
                .logFile(buildJob.getBuildLog())
                .parseTimeout(10, TimeUnit.SECONDS)
                .build();

        NativeBuild nativeBuild = new NativeBuild(
                OmniParser.builder(parser),
                inclusion
        );
        // Output goes into a "python" subdirectory of the build directory, created through the
        // job's repository.
        Path templateTarget = buildJob.getRepository().mkdir(buildDirectory.resolve("python"));
        nativeBuild.build(buildJob, templateTarget, buildProgressBar);
    }

    @Override
    @SneakyThrows
    public void validate(BuildJob buildJob) {
        // A python3 that cannot be started makes start() throw an IOException, rethrown unchecked
        // by @SneakyThrows rather than the message below.
        Process process = new ProcessBuilder("python3", "--version")
                .start();

        if (process.waitFor() == 0) {
            return;
        }

        throw new IllegalStateException("`python3` is not on the PATH");
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog) {
        // Both overloads return null, so this step supplies no JavaRuntime.
        return null;
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog, ProgressBar progressBar) {
        return null;
    }

}
