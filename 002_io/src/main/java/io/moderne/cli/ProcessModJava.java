/*
 * Runs each mod-java operation as a separate Java process. The constructor picks a JDK and
 * materialises the bundled mod-java jar, and then every public method builds a command line on top
 * of baseCommand and hands it to execute. baseCommand supplies the java executable for the target
 * directory, any JVM options and -jar with the jar path; execute appends the progress-bar port and
 * log file, runs the process while logging to that file, and turns a nonzero exit code into a
 * CommandException. Recipe options from a map become -P arguments.
 */
package io.moderne.cli;

import io.moderne.cli.build.JavaHomeResolver;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.Versions;
import io.moderne.cli.jdk.ToolSpec;
import io.moderne.cli.jdk.UnsupportedJdkException;
import io.moderne.cli.jdk.VersionRange;
import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

final class ProcessModJava implements ModJava {
    private final Path targetDir;
    private final Path logFile;
    private final List<String> jvmOptions;
    private final JavaHomeResolver shellBuilder;
    private final Path modJavaJar;
    private final int progressBarPort;

    /**
     * SneakyThrows lets checked exceptions from reading or extracting the resource escape
     * undeclared, including the FileNotFoundException raised when the jar is not on the classpath.
     * With no javaHome, a JDK in the 8 to 21 range is resolved; an explicit javaHome that cannot
     * be resolved fails with an Invalid JAVA_HOME error.
     */
    @SneakyThrows
    public ProcessModJava(Path targetDir, Path log, List<String> jvmOpts, @Nullable Path javaHome, int progressBarPort) {
        this.targetDir = targetDir;
        this.logFile = log;
        this.jvmOptions = jvmOpts;
        this.progressBarPort = progressBarPort;

        try (InputStream resource = ModJava.class.getResourceAsStream("/META-INF/modjava/modjava-all.jar")) {
            if (resource == null) {
                throw new FileNotFoundException("/META-INF/modjava/modjava-all.jar doesn't exist.");
            }

            if (javaHome == null) {
                this.shellBuilder = JavaHomeResolver.resolve(Collections.singletonList(new ToolSpec("mod-java", VersionRange.between(8, 21))), null);
            } else {
                this.shellBuilder = JavaHomeResolver.fromJavaHome(javaHome)
                        .orElseThrow(() -> new CommandException("Invalid JAVA_HOME " + javaHome));
            }

            // The jar is stored through ConfigurationDirectory under a name containing the CLI
            // version, and the returned path is what baseCommand passes after -jar.
            this.modJavaJar = ConfigurationDirectory.getResource(resource, "modjava-" + Versions.getCliVersion() + ".jar");
        } catch (UnsupportedJdkException e) {
            throw new CommandException("Commands that require mod-java requires a JDK 8 or greater.", e);
        }
    }

    @Override
    public final void build(List<Path> manifests, Path outputDir) {
        // Positional order matters: the subcommand, the target directory, then each manifest, for
        // example build, targetDir, a, b, followed by the output directory option.
        execute(
                baseCommand()
                        .params("build", targetDir)
                        .params(manifests.toArray())
                        .arg("--output-dir", outputDir));
    }

    @Override
    public final void buildBazel(String rule, Path outputDir) {
        try {
            execute(baseCommand().params("build-bazel", targetDir, rule).arg("--output-dir", outputDir));
        } catch (Throwable e) {
            throw new CommandException("Bazel Build Failed", e);
        }
    }

    @Override
    public final void installRecipes(ResolvedGroupArtifactVersion artifact,
                                     String jobId,
                                     Path installDir,
                                     @Nullable Path mavenSettings) {
        // The dated snapshot version and repository are added only when non-null; the remaining
        // coordinates are always sent.
        execute(baseCommand()
                .param("install-recipes")
                .arg("--job-id", jobId)
                .arg("--maven-settings", mavenSettings)
                .arg("--group-id", artifact.getGroupId())
                .arg("--artifact-id", artifact.getArtifactId())
                .arg("--version", artifact.getVersion())
                .argIf("--dated-snapshot-version", artifact::getDatedSnapshotVersion, artifact.getDatedSnapshotVersion() != null)
                .argIf("--repository", artifact::getRepository, artifact.getRepository() != null)
                .arg("--output-dir", installDir));
    }

    @Override
    public final void moderneSync(Tenant tenant, Path installDir) {
        // The skip-SSL switch is a bare flag with no value, added only when the tenant enables it;
        // the API token travels as a command-line argument.
        execute(baseCommand()
                .param("moderne-sync")
                .arg("--host", tenant.getHost())
                .arg("--api-host", tenant.getApiHost())
                .arg("--api-token", tenant.getApiToken())
                .argIf(() -> "--skip-ssl", tenant.isSkipSsl())
                .arg("--output-dir", installDir));
    }

    @Override
    public final void run(Path lstJar, String recipe, @Nullable Map<String, Object> options,
                          @Nullable Path mavenSettings) {
        ExecShell command = baseCommand()
                .params("run", targetDir, lstJar)
                .arg("--recipe", recipe)
                .arg("--maven-settings", mavenSettings);

        // Each map entry becomes one argument named -P plus the key, carrying the entry's value; a
        // null map adds nothing.
        if (options != null) {
            options.forEach((key, value) -> command.arg("-P" + key, value));
        }

        execute(command);
    }

    @Override
    public final void runActiveRecipe(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings) {
        // The active recipe is requested with a positional flag instead of the recipe option used
        // by run.
        ExecShell command = baseCommand()
                .params("run", targetDir, lstJar, "--active-recipe")
                .arg("--maven-settings", mavenSettings);

        if (options != null) {
            options.forEach((key, value) -> command.arg("-P" + key, value));
        }

        execute(command);
    }

    @Override
    public final void study(Path runDir,
                            String recipeRun,
                            String dataTableName,
                            @Nullable List<String> jsonFields,
                            @Nullable Path outputFile) {
        // JSON fields are joined with commas, so a list of a and b gives a,b. The output file is
        // made absolute so it does not depend on the child process's working directory, and
        // requireNonNull only matters on the branch where the guard is true.
        execute(baseCommand()
                .params("study", runDir)
                .arg("--recipe-run", recipeRun)
                .arg("--data-table", dataTableName)
                .argIf("--json", () -> String.join(",", Objects.requireNonNull(jsonFields)), jsonFields != null)
                .argIf("--output-file", () -> Objects.requireNonNull(outputFile).toAbsolutePath(), outputFile != null));
    }

    private void execute(ExecShell exec) {
        // Progress-bar port and log file are appended last, after every subcommand argument, and
        // the process output is logged to the same file.
        int exitCode = exec
                .arg("--progress-bar-port", progressBarPort)
                .arg("--log", logFile)
                .runAndLog(logFile);
        if (exitCode != 0) {
            throw new CommandException("ModJava process returned exit code " + exitCode);
        }
    }

    /**
     * JVM options are joined with spaces into one argsIf call and placed before -jar, so they
     * apply to the JVM rather than to mod-java; they are skipped when the list is null or empty.
     */
    private ExecShell baseCommand() {
        return shellBuilder.execShell(targetDir)
                .argsIf(() -> String.join(" ", jvmOptions), (jvmOptions != null) && !jvmOptions.isEmpty())
                .params("-jar", modJavaJar);
    }
}
