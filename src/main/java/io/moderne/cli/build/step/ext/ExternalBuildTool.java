package io.moderne.cli.build.step.ext;

import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.utils.LogUtils;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public abstract class ExternalBuildTool {
    private static final Set<String> LOGGED_WARNINGS = new HashSet<>();

    private JavaRuntime javaRuntime;

    public abstract String getVersion();

    public abstract Path getBuildDir();

    /**
     * Lazily cached. A null result is not cached, so findJavaRuntime runs again on the next call.
     */
    public @Nullable JavaRuntime getJavaRuntime(Repository repository, ProgressBar progressBar, Path log) {
        if (this.javaRuntime == null) {
            this.javaRuntime = findJavaRuntime(repository, progressBar, log);
        }
        return this.javaRuntime;
    }

    /**
     * Find the Java runtime that a build tool should be configured for use with.
     *
     * @return the Java runtime that the build tool should use, or null if none applies
     */
    protected abstract @Nullable JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path log);

    /**
     * Get the path to the build tool executable.
     * <p>
     * For example, for Bazel this would be `bazel` or `bazelisk` on the path.
     *
     * @return the path to the build tool executable
     */
    public abstract Path getExecutablePath();

    public abstract void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar);

    /**
     * Checks the local machine for the availability of any build tool dependencies.
     *
     * @param buildLog path to the build log file
     * @throws io.moderne.cli.CommandException if a condition occurs that will definitely fail the build
     */
    public abstract void validate(@Nullable Path buildLog);

    /**
     * Deduplicates by exact message text across all tools for the life of the process.
     */
    protected static void logWarningOnce(@Nullable Path buildLog, String message) {
        if (!LOGGED_WARNINGS.contains(message)) {
            LogUtils.logWarning(buildLog, message);
            LOGGED_WARNINGS.add(message);
        }
    }

    /**
     * Covers the JVM's "Cannot run program" failure and the Windows shell's unknown-command text.
     * Assumes the exception carries a cause with a message.
     */
    protected boolean isCannotFindOrExecuteCommandException(UncheckedIOException e) {
        String message = e.getCause().getMessage();
        return message.startsWith("Cannot run program") || message.contains("is not recognized as an internal or external command");
    }
}
