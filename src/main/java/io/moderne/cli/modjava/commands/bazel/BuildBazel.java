/*
 * Runs a Bazel build for one target expression. Only when Bazel exits with zero does it write the
 * LST of the target directory's files, tagged with Bazel provenance. The command line is built in
 * a fixed order: extra build arguments, the build verb, one --jvmopt per JVM option, then the
 * target expression.
 */
package io.moderne.cli.modjava.commands.bazel;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.modjava.commands.Build;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.LstProvenance;

/**
 * Asks Bazel to build the target expression in the workspace, then writes the LST of the
 * workspace's files with Bazel provenance.
 */
@RequiredArgsConstructor
public class BuildBazel extends ModJavaCommand {
    private final Path repositoryDir;
    private final Path targetDir;
    private final String targetExpression;
    private final String bazelExecutable;
    private final @Nullable List<String> jvmOptions;
    private final @Nullable List<String> buildArguments;
    private final @Nullable Duration timeout;
    private final Path outputDir;

    @Override
    public void run() {
        // The process runs in the target directory, not the repository directory. A null timeout
        // falls back to one hour.
        ExecShell bazel = new ExecShell(bazelExecutable, targetDir, buildLog)
                .timeout(timeout == null ? Duration.ofHours(1) : timeout);
        // Extra build arguments go ahead of the build verb on the command line. A null list adds
        // nothing.
        if (buildArguments != null) {
            bazel.params(buildArguments.toArray());
        }
        bazel.param("build");
        if (jvmOptions != null) {
            for (String jvmOption : jvmOptions) {
                // Each JVM option becomes its own flag; for example, -Xmx2g becomes
                // --jvmopt=-Xmx2g.
                bazel.param("--jvmopt=" + jvmOption);
            }
        }
        // The target expression is always the last argument. A nonzero exit ends the command with
        // a CommandException, so no LST is written for a failed build.
        int exitCode = bazel.param(targetExpression).run();
        if (exitCode != 0) {
            throw new CommandException("Bazel exited with code " + exitCode + " building " + targetExpression);
        }
        try {
            // Every file under the target directory is included, with no extra exclusions.
            Build.write(targetDir, FileInclusion.ALL, Collections.emptyList(), outputDir, LstProvenance.Type.Bazel);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
