/*
 * Runs each ModJava operation by launching the bundled modjava jar as a separate Java process. The
 * constructor checks that the bundled resource exists, picks a Java runtime and obtains the jar
 * path. javaCommand starts every command line with the JVM options and -jar, and each operation
 * then appends its subcommand and arguments. runProcess adds the shared progress-bar, log and
 * metrics arguments, applies a timeout, and turns a nonzero exit code into a CommandException.
 * Timeouts are one hour, except that afterburner and both recipe runs use the configured
 * modJavaTimeout, and buildBazel uses its own timeout when one is given.
 */
package io.moderne.cli;

import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.MavenLocalInstaller;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.NoopProgressBar;

final class ShellModJava implements ModJava {
    private final BuildPartitionConfig config;

    private final Path repositoryDir;
    private final Path targetDir;
    private final Path logFile;

    private final @Nullable Path metricsFile;

    /**
     * May be null when the builder got no JVM options; javaCommand checks for that.
     */
    private final List<String> jvmOptions;

    private final JavaRuntime javaRuntime;
    private final Path modJavaJar;

    private final int progressBarPort;

    /**
     * Read from config once in the constructor, so later config changes do not affect this
     * instance.
     */
    private final Duration defaultTimeout;

    @SneakyThrows
    public ShellModJava(BuildPartitionConfig config,
                        Path repositoryDir,
                        Path targetDir,
                        Path log,
                        @Nullable Path metrics,
                        List<String> jvmOpts,
                        @Nullable Path javaHome,
                        int progressBarPort) throws IOException {
        this.config = config;
        this.repositoryDir = repositoryDir;
        this.targetDir = targetDir;
        this.logFile = log;
        this.metricsFile = metrics;
        this.jvmOptions = jvmOpts;
        this.progressBarPort = progressBarPort;
        this.defaultTimeout = config.modJavaTimeout().get();

        // A missing bundled modjava resource is reported as FileNotFoundException
        try (InputStream modJavaJar = ModJava.class.getResourceAsStream("/META-INF/modjava/manifest.txt")) {
            if (modJavaJar == null) {
                throw new FileNotFoundException("/META-INF/modjava/modjava-all.jar doesn't exist.");
            }
            if (javaHome == null) {
                this.javaRuntime = JavaRuntime.selectModJavaHome(new NoopProgressBar(), null, null);
            } else {
                this.javaRuntime = JavaRuntime.javaHome(javaHome).orElseThrow(() -> new CommandException("Invalid JAVA_HOME " + javaHome));
            }
            this.modJavaJar = MavenLocalInstaller.buildModJava();
        }
    }

    @Override
    public final void appendBuildLogManifest(Path logManifest, String buildId) {
        runProcess(javaCommand().params("append-build-log-manifest",
                logManifest,
                buildId));
    }

    @Override
    public final void appendRunLogManifest(Path logManifest, String runId, String organizationName) {
        runProcess(javaCommand().params("append-run-log-manifest",
                logManifest,
                runId,
                organizationName));
    }

    @Override
    public final void build2(List<Path> manifests, String inclusion, Path outputDir) {
        // Positional order is build, the target directory, the Base64 inclusion text (default
        // charset, so "a" becomes "YQ=="), then each manifest path as its own argument.
        // "ModJavaBuild" is passed as the progress bar stage.
        runProcess(javaCommand()
                .params("build",
                        targetDir,
                        new String(Base64.getEncoder().encode(inclusion.getBytes())))
                .params(manifests.toArray())
                .arg("--output-dir", outputDir), "ModJavaBuild", Duration.ofHours(1L)
        );
    }

    @Override
    public final void buildBazel(String targetExpression, Path outputDir, String bazelExecutable, @Nullable Duration timeout, @Nullable List<String> jvmOptions, @Nullable List<String> buildArguments) {
        try {
            ExecShell bazelCommand = javaCommand()
                    .params("build-bazel",
                            repositoryDir,
                            targetDir,
                            targetExpression,
                            bazelExecutable)
                    .arg("--timeout", timeout)
                    .arg("--output-dir", outputDir);
            // The same timeout is sent as --timeout, and below it also bounds the process itself,
            // which falls back to one hour when the timeout is null.
            if (jvmOptions != null) {
                for (String jvmArg : jvmOptions) {
                    bazelCommand = bazelCommand.arg("--jvm-options", jvmArg);
                }
            }
            if (buildArguments != null) {
                for (String bazelArg : buildArguments) {
                    // Each build argument becomes its own --build-args pair with double quotes
                    // escaped, so a"b is sent as a\"b.
                    bazelCommand = bazelCommand.arg("--build-args", bazelArg.replace("\"", "\\\""));
                }
            }
            runProcess(bazelCommand, "Bazel", Optional.ofNullable(timeout).orElse(Duration.ofHours(1L)));
        } catch (Throwable e) {
            throw CommandException.builder("Bazel build failed")
                    .cause(e)
                    .showCause(true)
                    .build();
        }
    }

    @Override
    public final void generateDevcenter(Path excelInputCsv, Path excelFile, Path htmlContextJson, Path htmlFile) {
        runProcess(javaCommand()
                .params("generate-devcenter",
                        excelInputCsv,
                        htmlContextJson)
                .arg("--excel-file", excelFile)
                .arg("--html-file", htmlFile));
    }

    @Override
    public final void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository, boolean includeDefaultRepositories, String jobId, Path installDir) {
        // The group, artifact and version are always sent. Each optional flag goes through argIf
        // with a boolean or null check, and the authorization key and value share the same
        // getAuthorization() != null condition, so they travel as a pair.
        ExecShell command = javaCommand()
                .param("install-recipes")
                .arg("--job-id", jobId)
                .arg("--group-id", artifact.getGroupId())
                .arg("--artifact-id", artifact.getArtifactId())
                .arg("--version", artifact.getVersion())
                .argIf(() -> "--include-default-repositories", includeDefaultRepositories)
                .argIf("--dated-snapshot-version", artifact::getDatedSnapshotVersion, artifact.getDatedSnapshotVersion() != null)
                .arg("--output-dir", installDir)
                .argIf("--repository", artifactRepository::getUrl, artifactRepository.getUrl() != null)
                .argIf(() -> "--skip-ssl", artifactRepository.isSkipSsl())
                .argIf("--authorization-header-key", () -> Objects.requireNonNull(artifactRepository.getAuthorization()).getName(), artifactRepository.getAuthorization() != null)
                .argIf("--authorization-header-value", () -> Objects.requireNonNull(artifactRepository.getAuthorization()).getValue(), artifactRepository.getAuthorization() != null);
        runProcess(command, null, Duration.ofHours(1L));
    }

    @Override
    public final void afterburner(Path lstJar) {
        runProcess(javaCommand()
                        .params("afterburner",
                                lstJar),
                null,
                defaultTimeout);
    }

    @Override
    public final void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options,
                                @Nullable Path mavenSettings,
                                @Nullable String dotnetExecutable, boolean streaming) {
        // The runFlag value is passed positionally as returned by config, without the
        // null-to-false mapping applied to noMavenCentral.
        ExecShell shell = javaCommand()
                .params("run",
                        targetDir,
                        lstJar,
                        config.runFlag().get())
                .arg("--recipe", recipe)
                .arg("--maven-settings", mavenSettings)
                .argIf(() -> "--no-maven-central", Boolean.TRUE.equals(config.noMavenCentral().get()))
                .arg("--dotnet-executable", dotnetExecutable)
                .argIf(() -> "--streaming", streaming);
        if (options != null) {
            // Each option becomes an argument named -P plus its key, followed by its value; for
            // example, key depth with value 3 gives -Pdepth and 3. The lambda cannot reassign
            // shell, so this relies on arg adding to the same ExecShell.
            options.forEach((s, o) -> shell.arg("-P" + s, o));
        }
        runProcess(shell, null, defaultTimeout);
    }

    @Override
    public final void runActiveRecipe(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, @Nullable String dotnetExecutable, boolean streaming) {
        // Differs from runRecipe by sending --active-recipe as a trailing positional token instead
        // of a --recipe option.
        ExecShell shell = javaCommand()
                .params("run",
                        targetDir,
                        lstJar,
                        config.runFlag().get(),
                        "--active-recipe")
                .arg("--maven-settings", mavenSettings)
                .argIf(() -> "--no-maven-central", Boolean.TRUE.equals(config.noMavenCentral().get()))
                .arg("--dotnet-executable", dotnetExecutable)
                .argIf(() -> "--streaming", streaming);
        if (options != null) {
            options.forEach((s, o) -> shell.arg("-P" + s, o));
        }
        runProcess(shell, null, defaultTimeout);
    }

    @Override
    public final void study(Path recipeRunDir, String recipeRun, String dataTableName, @Nullable List<String> jsonFields, boolean isCsvOutput, @Nullable Path outputFile) {
        // JSON fields are joined with commas, so [a, b] becomes a,b. The output file is made
        // absolute before it is passed.
        runProcess(javaCommand()
                .params("study",
                        recipeRunDir)
                .arg("--recipe-run", recipeRun)
                .arg("--data-table", dataTableName)
                .argIf("--json", () -> String.join(",", Objects.requireNonNull(jsonFields)), jsonFields != null)
                .argIf(() -> "--csv", isCsvOutput)
                .argIf("--output-file", () -> Objects.requireNonNull(outputFile).toAbsolutePath(), outputFile != null));
    }

    /**
     * Shorthand for commands with no progress bar stage and a one-hour limit.
     */
    private void runProcess(ExecShell command) {
        runProcess(command, null, Duration.ofHours(1L));
    }

    private void runProcess(ExecShell command, @Nullable String progressBarStage, Duration timeout) {
        // The shared arguments are appended after each operation's own arguments. The same logFile
        // is given to the child as --log and to ExecShell.log.
        int exitCode = command
                .timeout(timeout)
                .arg("--progress-bar-port", progressBarPort)
                .arg("--log", logFile)
                .arg("--metrics", metricsFile)
                .log(logFile)
                .tool(progressBarStage)
                .run();
        // Only exit code 0 counts as success; any other value raises a CommandException whose hint
        // points at the log file.
        if (exitCode != 0) {
            throw new CommandException("ModJava process returned exit code " + exitCode,
                    "Examine the log output at " + Links.link(logFile));
        }
    }

    private ExecShell javaCommand() {
        // JVM options are joined with spaces into one argsIf entry, so [-Xmx2g, -Xss4m] gives
        // "-Xmx2g -Xss4m", and are left out when null or empty. They come before -jar because the
        // java launcher treats arguments after the jar path as program arguments.
        return javaRuntime.execJava(targetDir)
                .argsIf(() -> String.join(" ", jvmOptions), jvmOptions != null && !jvmOptions.isEmpty())
                .params("-jar", modJavaJar);
    }
}
