/*
 * Shared base for steps that find external build tools in a repository and run them. Discovery
 * runs once through findTools and is cached in tools. validate triggers discovery and rethrows any
 * error a subclass stored in initializationError. build then runs every found tool, giving each
 * its own numbered output directory when there are several.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.BuildStep;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

@FieldDefaults(level = AccessLevel.PROTECTED)
@RequiredArgsConstructor
public abstract class ExternalBuildToolStep<T extends ExternalBuildTool> implements BuildStep {
    /**
     * Set by subclasses during discovery instead of aborting the walk.
     */
    @Nullable
    Throwable initializationError;

    final boolean deferToPriorBuildTool;

    /**
     * Null until getTools first runs. getVersion and getJavaRuntime read it directly, so discovery
     * must have happened first.
     */
    @Getter
    @Nullable
    List<T> tools;

    /**
     * SneakyThrows lets a checked initialization error be rethrown as it is.
     */
    @Override
    @SneakyThrows
    public void validate(BuildJob buildJob) {
        getTools(buildJob);
        if (initializationError != null) {
            throw initializationError;
        }
    }

    protected abstract List<T> findTools(BuildJob buildJob) throws IOException;

    public List<T> getTools(BuildJob buildJob) {
        // Caches even an empty list, so a repository with no tools is walked only once.
        if (this.tools == null) {
            try {
                this.tools = findTools(buildJob);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return tools;
    }

    @Override
    public boolean hasWork(BuildJob buildJob) {
        // Only steps listed before this one are consulted, and only other external build tool
        // steps. For example, a deferring step placed after a Bazel step that found a workspace
        // reports no work.
        if (deferToPriorBuildTool) {
            for (BuildStep maybePriorBuildTool : buildJob.getSteps()) {
                if (maybePriorBuildTool == this) {
                    break;
                }
                if (maybePriorBuildTool instanceof ExternalBuildToolStep &&
                        maybePriorBuildTool.hasWork(buildJob)) {
                    return false;
                }
            }
        }
        return !getTools(buildJob).isEmpty();
    }

    @Override
    public void build(BuildJob buildJob, Path outputPath, RemoteProgressBarReceiver progressBar) {
        List<T> tools = getTools(buildJob);
        for (int i = 0; i < tools.size(); i++) {
            ExternalBuildTool externalBuildTool = tools.get(i);
            // With two tools the outputs go to subdirectories 0 and 1 of the output path; a single
            // tool writes straight into it.
            if (tools.size() > 1) {
                externalBuildTool.build(buildJob, buildJob.getRepository().mkdir(outputPath.resolve(Integer.toString(i))), progressBar);
            } else {
                externalBuildTool.build(buildJob, outputPath, progressBar);
            }
        }
    }

    protected static @Nullable Path findBuildFiles(Repository repository, Path dir, Predicate<Path> condition) {
        // The filter drops git-ignored entries before they reach the loop, which returns the first
        // remaining one. An unreadable directory counts as having no build file.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, path -> condition.test(path) && !repository.isGitIgnored(path))) {
            for (Path path : dirStream) {
                return path;
            }
        } catch (IOException ignored) {
            //Ignore IO issues.
        }
        return null;
    }

    @Override
    public String getVersion() {
        // Reports the first tool's version, or unknown when no tool was found.
        return tools.stream().map(ExternalBuildTool::getVersion).findFirst().orElse("unknown");
    }


    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog) {
        return getJavaRuntime(buildJob, buildLog, buildJob.getProgressBar());
    }

    @Override
    public @Nullable JavaRuntime getJavaRuntime(BuildJob buildJob, Path buildLog, ProgressBar progressBar) {
        // Only the first tool is asked; a null answer from it becomes null here.
        return tools.stream()
                .findFirst()
                .flatMap(tool -> Optional.ofNullable(tool.getJavaRuntime(buildJob.getRepository(), progressBar, buildLog)))
                .orElse(null);
    }
}
