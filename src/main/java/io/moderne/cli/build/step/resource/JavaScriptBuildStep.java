/*
 * Builds a repository's JavaScript sources into LST output by handing the work to a NativeBuild
 * around a JavaScript parser installed under the configuration directory's "javascript-packages"
 * cache. That NativeBuild is created once in the constructor and is shared by hasWork and build
 * for every job this step handles. validate only checks that a node executable starts and exits
 * with status zero.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;

import lombok.Getter;
import lombok.SneakyThrows;

import org.dorlerio.javascript.JavaScriptParser;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class JavaScriptBuildStep implements BuildStep {

    @Getter
    private final NativeBuild nativeBuild;

    public JavaScriptBuildStep(FileInclusion inclusion) {
        Path cache = ConfigurationDirectory.dotModerne().resolve("javascript-packages");
        OmniParser.Builder builder = OmniParser.builder(
                JavaScriptParser.usingRemotingInstallation(cache).build()
        );
        this.nativeBuild = new NativeBuild(builder, inclusion);
    }

    @Override
    public String getDisplayName() {
        return "build with JavaScript";
    }

    @Override
    public boolean hasWork(BuildJob buildJob) {
        return nativeBuild.hasWork(buildJob);
    }

    @Override
    public void build(BuildJob buildJob, Path buildDirectory, RemoteProgressBarReceiver buildProgressBar) {
        // Output goes into a "javascript" subdirectory of the build directory, created through the
        // job's repository.
        Path templateTarget = buildJob.getRepository().mkdir(buildDirectory.resolve("javascript"));
        nativeBuild.build(buildJob, templateTarget, buildProgressBar);
    }

    @Override
    @SneakyThrows
    public void validate(BuildJob buildJob) {
        // If node cannot be started at all, start() throws an IOException, which @SneakyThrows
        // rethrows unchecked instead of the IllegalStateException below.
        Process node = new ProcessBuilder("node", "--version")
                .start();

        if (node.waitFor() != 0) {
            throw new IllegalStateException("Node is not available");
        }
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    @Override
    public JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog) {
        // Both overloads return null, so this step supplies no JavaRuntime.
        return null;
    }

    @Override
    public JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog, ProgressBar progressBar) {
        return null;
    }
}
