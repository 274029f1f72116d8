/*
 * Wraps a Bazel workspace rooted at one directory so that it can be validated and then asked to
 * build an LST. validate probes candidate executables by running their version command. The first
 * one that answers fixes both the executable name and the version string that getExecutablePath,
 * getVersion and build later read, so validate must run before those. build hands the target
 * expression, executable, per-repository timeout, JVM options and startup options to a ModJava
 * launcher that reports progress over the receiver's port.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.ModJava;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.BuildPartitionConfig;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public class Bazel extends ExternalBuildTool {
    /**
     * File names that mark a directory as a Bazel package; the step's directory walk compares
     * entry names against this list exactly.
     */
    public static final List<String> BAZEL_BUILD_FILES = Arrays.asList("BUILD", "BUILD.bazel");

    @Getter
    private final Path buildDir;

    /**
     * Passed unchanged to the build; the step supplies it, with "//:all" as its default.
     */
    private final String targetExpression;

    /**
     * Explicitly specific executable name. If left null, the tool will detect
     * 'bazel' or 'bazelisk' from the PATH.
     */
    private String executableName;

    /**
     * Bazel version that is available
     */
    private String version;

    public Bazel(Path bazelRoot, String targetExpression, @Nullable String executableName) {
        this.buildDir = bazelRoot;
        this.targetExpression = targetExpression;
        this.executableName = executableName;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        // Reset first so a repeated validate never keeps a version from an earlier probe; a
        // successful probe overwrites it.
        version = "";
        // Insertion order is probe order. With no configured name and bazelisk detected, the order
        // is bazelisk then bazel; otherwise it is bazel then bazelisk. A configured name is the
        // only candidate.
        Set<String> toTestExecutables = new LinkedHashSet<>();
        if (executableName != null) {
            toTestExecutables.add(executableName);
        } else {
            boolean bazeliskInstalled = bazeliskInstalled();
            toTestExecutables.add(bazeliskInstalled ? "bazelisk" : "bazel");
            toTestExecutables.add(bazeliskInstalled ? "bazel" : "bazelisk");
        }

        // Holds the error of the latest failed probe. The loop stops at the first success, so when
        // every candidate fails, the error thrown is the last one's, e.g. bazelisk's when bazel
        // was tried first.
        CommandException ex = null;
        for (String executable : toTestExecutables) {
            ex = tryValidateExecutable(buildLog, executable);
            if (ex == null) {
                break;
            }
        }
        if (ex != null) {
            throw ex;
        }
    }

    /**
     * Returns the failure instead of throwing so validate can move on to the next candidate. Null
     * means success, and version and executableName then describe this executable.
     */
    private @Nullable CommandException tryValidateExecutable(@Nullable Path buildLog, String executable) {
        try {
            String versionString = new ExecShell(Paths.get(executable), buildDir, buildLog)
                    .arg("version")
                    .readString();
            // Splits on any line-break sequence, so output with either Unix or Windows line
            // endings is scanned.
            for (String line : versionString.split("\\R")) {
                if (line.startsWith("Build label:")) {
                    // A line like "Build label: X.Y.Z" gives "X.Y.Z".
                    version = line.substring("Build label:".length()).trim();
                    this.executableName = executable;
                    return null;
                }
            }
            // The command ran but printed no build label, which still counts as a usable
            // executable.
            version = "unknown";
            this.executableName = executable;
            return null;
        } catch (UncheckedIOException e) {
            // A missing or non-executable command gets an install hint; any other I/O failure is
            // reported as an unknown version with the original cause.
            if (isCannotFindOrExecuteCommandException(e)) {
                return CommandException.builder(executable + " not found.")
                        .suggest("Visit https://bazel.build/install for steps to install bazel for your project")
                        .build();
            }
            return new CommandException("Cannot determine a Bazel version.", e);
        }
    }

    /**
     * Assume <a href="https://github.com/bazelbuild/bazelisk">Bazelisk</a> if the project has a .bazeliskrc or the users
     * environment has USE_BAZEL_VERSION defined or USE_BAZEL_FALLBACK_VERSION defined or the build root or one of its
     * parents contains a .bazelversion file, or if an entry of the user's PATH contains "bazelisk".
     */
    boolean bazeliskInstalled() {
        // Cheap checks come first: a config file in the build root or either environment variable
        // settles it.
        if (Files.exists(buildDir.resolve(".bazeliskrc"))
                || System.getenv("USE_BAZEL_VERSION") != null
                || System.getenv("USE_BAZEL_FALLBACK_VERSION") != null) {
            return true;
        }

        // Walks from the build root up through every parent to the filesystem root, so a version
        // file anywhere above the workspace counts.
        Path searchDir = buildDir;
        do {
            if (Files.exists(searchDir.resolve(".bazelversion")))
                return true;
        } while ((searchDir = searchDir.getParent()) != null);

        String pathEnviron = System.getenv("PATH");
        if (pathEnviron != null) {
            // Any PATH entry whose text contains the word counts; the entry itself is not checked
            // for an executable.
            for (String pathEntry : pathEnviron.split(File.pathSeparator)) {
                if (pathEntry.contains("bazelisk")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Bazel#validate must be called prior to Bazel#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        // executableName is null only when no name was configured and validate has not yet
        // succeeded.
        if (executableName == null) {
            throw new IllegalStateException("Bazel#validate must be called prior to Bazel#getExecutablePath");
        }
        return Paths.get(executableName);
    }

    @Override
    public JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path log) {
        // A Java runtime configured for the repository wins; otherwise selectJavaHome picks one,
        // given an empty list and the build directory.
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() -> JavaRuntime.selectJavaHome(Collections.emptyList(), progressBar, repository, buildDir));
    }

    @Override
    public void build(BuildJob job, Path outputPath, RemoteProgressBarReceiver progressBar) {
        // The launcher runs from the job's root directory, targets this workspace and writes
        // metrics to metrics.txt inside the output path.
        ModJava mavenWrapper = ModJava.builder(
                        job.getRootDir(),
                        job.getBuildLog(),
                        progressBar.getPort()
                )
                .withTargetDir(buildDir)
                .withMetrics(outputPath.resolve("metrics.txt"))
                .build();

        progressBar.setExtraMessage("Asking Bazel to build an LST.");
        BuildPartitionConfig buildPartitionConfig = BuildPartitionConfig.getInstance();
        // Timeout and startup options are looked up per repository in the shared partition
        // configuration; JVM options come from the job.
        mavenWrapper.buildBazel(
                targetExpression,
                outputPath,
                executableName,
                buildPartitionConfig.bazelTimeout().forRepository(job.getRepository()),
                job.getJvmOptions(null),
                buildPartitionConfig.bazelStartupOptions().forRepository(job.getRepository())
        );
        // Clearing the progress message goes through the remote receiver; a remote failure there
        // is reported as a failed Bazel build that points at the build log.
        try {
            progressBar.setExtraMessage("");
        } catch (RemoteException e) {
            throw CommandException.builder("The Bazel build failed.")
                    .cause(e)
                    .suggest("Examine the log output at " + Links.link(job.getBuildLog(), buildDir))
                    .build();
        }
    }
}
