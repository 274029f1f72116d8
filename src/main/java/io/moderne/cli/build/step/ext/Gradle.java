/*
 * Finds and checks a Gradle installation for one build directory, then runs it to produce LSTs or
 * to list subprojects. `validate` must run first: it picks the executable, either the nearest
 * complete wrapper between the build directory and the repository root or a distribution under
 * GRADLE_HOME or on PATH, and records the version. `build`, `findJavaRuntime` and
 * `getSubprojectDirectories` all read that executable and version. The Java runtime, the extra
 * arguments and the timeout come from per-repository partition configuration.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.java.GradleJavaVersionDetector;
import io.moderne.cli.jdk.JavaVersionConstraint;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.MavenLocalInstaller;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

@RequiredArgsConstructor
public class Gradle extends ExternalBuildTool {
    /**
     * A directory holding any of these file names is treated as a Gradle build; matching is on the
     * bare file name.
     */
    public static final List<Path> GRADLE_BUILD_SCRIPTS = Arrays.asList(
            Paths.get("build.gradle"),
            Paths.get("build.gradle.kts"),
            Paths.get("settings.gradle"),
            Paths.get("settings.gradle.kts"));

    private static final String MINIMUM_GRADLE_VERSION = "4.10";
    /**
     * Read once when the class loads, so later changes to the environment variable are not seen.
     */
    private static final String GRADLE_HOME = System.getenv("GRADLE_HOME");

    private final Path rootDir;

    @Getter
    private final Path buildDir;

    /**
     * Bare launcher name used when no wrapper is found; it is also compared with `executable` to
     * tell a PATH lookup from an explicit path in error messages.
     */
    private final String executableName;
    private final String wrapperName = OperatingSystem.isWindows() ? "gradlew.bat" : "gradlew";

    /**
     * Both stay null until `validate` sets them; `executable` is an absolute wrapper path, a
     * GRADLE_HOME-based path or the bare launcher name.
     */
    private String executable;
    private String version;

    public Gradle(Path rootDir, Path gradleRoot) {
        this(rootDir, gradleRoot, OperatingSystem.isWindows() ? "gradle.bat" : "gradle");
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        // Reset before detection so a failed detection leaves an empty string rather than a
        // previous result.
        version = "";
        try {
            Optional<Path> wrapper;
            if ((wrapper = findWrapper(rootDir, buildDir, buildLog)).isPresent()) {
                Path path = wrapper.get();
                executable = path.toAbsolutePath().toString();

                // The version is read from gradle-wrapper.properties when possible, and only falls
                // back to running `--version` through the wrapper when that file yields nothing.
                version = extractVersionFromWrapperProperties(buildLog, path.getParent()).orElseGet(
                        this::extractVersionFromGradleVersionTask
                );
            } else {
                // With no usable wrapper, leftover wrapper files only produce warnings and do not
                // stop the fallback to an installed distribution.
                warnIfGradleWrapperDirectoryExists(rootDir, buildLog, wrapperName);

                // Search a Gradle distribution pinned by the "GRADLE_HOME" variable.
                executable = !StringUtils.isBlank(GRADLE_HOME) ? GRADLE_HOME + File.separator + "bin" + File.separator + executableName
                        : executableName;

                version = extractVersionFromGradleVersionTask();
            }
        } catch (UncheckedIOException e) {
            // Only launch failures become a user-facing error; the message says "not found on
            // PATH" when the bare name was used, otherwise it names the full path that failed.
            if (isCannotFindOrExecuteCommandException(e)) {
                throw CommandException.builder(executableName.equals(executable) ?
                                "'" + executableName + "' executable not found on PATH" :
                                executable + " not found")
                        .suggest("Visit https://gradle.org/install for steps to reinstall " +
                                "gradle for your project")
                        .build();
            }
            throw e;
        }

        // Compares as plain strings: "4.9" sorts below "5" and does not start with "4.10", so it
        // is rejected; "4.10.3" sorts below "5" but passes the prefix test; "6.1" sorts above "5"
        // and passes.
        if (0 < "5".compareTo(version) && !version.startsWith(MINIMUM_GRADLE_VERSION)) {
            throw new CommandException(
                    "Gradle wrapper version " + version + " is not compatible with init.gradle.",
                    String.format("Upgrade Gradle in the repository to at least version %s%n", MINIMUM_GRADLE_VERSION));
        }
    }

    @Override
    public String getVersion() {
        // A null value means `validate` never ran, because `validate` sets at least an empty
        // string.
        if (version == null) {
            throw new IllegalStateException("Gradle#validate must be called prior to Gradle#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        Path absoluteOrHomePath;

        // A wrapper path is already absolute and is returned as is. A relative value is tried
        // against the repository root and otherwise returned unchanged, so it is resolved on PATH.
        if ((absoluteOrHomePath = Paths.get(executable)).isAbsolute()) {
            return absoluteOrHomePath;
        }

        Path executablePath;
        if (Files.exists(executablePath = rootDir.resolve(executable))) {
            return executablePath;
        }
        return absoluteOrHomePath;
    }

    private Optional<Path> findWrapper(Path rootDir, Path dir, @Nullable Path buildLog) {
        Path wrapperPath;
        // Walks upward from the build directory, checking each level including the root itself.
        // From root/a/b it checks root/a/b/gradlew, then root/a/gradlew, then root/gradlew, and
        // then gives up.
        while (!Files.exists(wrapperPath = dir.resolve(wrapperName))) {
            // Stop looking for gradle wrapper at the root dir
            if (dir.equals(rootDir)) {
                return Optional.empty();
            }
            dir = dir.getParent();
        }
        // The nearest wrapper found is final; if it is incomplete, no higher wrapper is tried and
        // the caller falls back to GRADLE_HOME or PATH.
        if (!isGradleWrapperInstallComplete(wrapperPath, buildLog)) {
            return Optional.empty();
        }
        return Optional.of(wrapperPath);
    }

    @Override
    public void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        BuildPartitionConfig partitionConfig = BuildPartitionConfig.getInstance();

        Repository repository = job.getRepository();
        Path buildLog = job.getBuildLog();
        // Must come after `validate`, because the runtime choice depends on the detected Gradle
        // version.
        JavaRuntime javaRuntime = findJavaRuntime(repository, progressBar, buildLog);

        progressBar.setExtraMessage("Installing Gradle plugin for LST compilation.");
        // Installs the plugin into the configured local Maven repository; the returned version is
        // passed to the build both as an environment variable and as a system property.
        String gradlePluginVersion = MavenLocalInstaller.installToMavenLocal("modgradle",
                partitionConfig.mavenLocalRepository().get(repository));

        List<String> jvmOptions = job.getJvmOptions(javaRuntime);
        List<String> commonGradleArguments = partitionConfig.gradleArguments().get(repository);

        Path javaHome = javaRuntime == null ? null : javaRuntime.getJavaHome();

        // Puts the chosen JDK's bin directory first unless PATH already contains that JDK path.
        // With JAVA_HOME /jdk17 and PATH /usr/bin, the result is /jdk17/bin:/usr/bin on Unix. If
        // PATH is unset, it stays null.
        String path = System.getenv("PATH");
        if (path != null && javaHome != null && !path.contains(javaHome.toString())) {
            path = javaHome.resolve("bin") + File.pathSeparator + path;
        }

        ExecShell shell = new ExecShell(executable, buildDir, job.getBuildLog())
                .timeout(partitionConfig.buildTimeout().get(repository))
                .tool("Gradle")
                .env("PATH", path)
                .env("JAVA_HOME", javaHome)
                .env("MODERNE_CLI", Versions.getCliVersion())
                .env("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion())
                .env("MODERNE_CLI_PORT", progressBar.getPort())
                .env("MODERNE_GRADLE_PLUGIN", gradlePluginVersion)
                .param("moderneLst")
                .arg("-Dmoderne.gradle.plugin", gradlePluginVersion)
                .arg("-Dorg.gradle.configureondemand", false)
                .arg("-Pmoderne.lstOutputDirectory", outputDir.toAbsolutePath())
                .arg("--no-daemon")
                .arg("--stacktrace")
                .argIf(() -> "--no-configuration-cache", version.compareTo("6.6") >= 0)
                .arg("--init-script", ConfigurationDirectory.getClasspathResource("init-mod.gradle"))
                .argIf("-Dorg.gradle.jvmargs", () -> String.join(" ", jvmOptions), !jvmOptions.isEmpty())
                .argsIf(() -> String.join(" ", commonGradleArguments), commonGradleArguments != null)
                .argIf(() -> "--offline", job.isOffline());

        progressBar.setExtraMessage("Asking Gradle to build an LST.");
        int exitCode = shell.run();
        if (exitCode != 0) {
            // The message prints the shell command itself, so the user can rerun the exact
            // invocation from the build directory.
            throw new CommandException("The Gradle build failed.",
                    "Examine the log output at " + Links.link(buildLog, job.getRootDir()),
                    "Reproduce the Gradle build mod attempted with:\n" +
                        ModerneColors.Grey.highlight("    cd " + buildDir + " &&\\\n" + shell));
        }
    }

    @Override
    public @Nullable JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        // An explicitly configured runtime wins. Otherwise the Java constraints detected from the
        // build files and Gradle version are converted and used to select a JDK.
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() ->
                        JavaRuntime.selectJavaHome(
                                GradleJavaVersionDetector.getJavaVersionConstraints(buildDir, new Version(version), repository, buildLog).stream().map(JavaVersionConstraint::toVersionConstraint).toList(),
                                progressBar,
                                repository,
                                buildDir));
    }

    /**
     * Runs a dry run of the `:help` task with an init script that prints each project directory,
     * which avoids executing any real tasks. Returns an empty list when the directory is not a
     * Gradle build or lies outside the build defined by the settings file.
     */
    public List<Path> getSubprojectDirectories(ProgressBar progressBar, Repository repository, Path projectDir, Path buildLog, boolean offlineMode) {
        try {
            BuildPartitionConfig partitionConfig = BuildPartitionConfig.getInstance();

            // Uses only the constraint implied by the Gradle version, not the build-file detection
            // that `findJavaRuntime` uses.
            JavaRuntime jdk = (JavaRuntime.configuredJavaRuntime(repository).orElseGet(() ->
                    JavaRuntime.selectJavaHome(
                            Collections.singleton(GradleJavaVersionDetector.getGradleJavaVersionConstraint(new Version(version)).toVersionConstraint()),
                            progressBar,
                            repository,
                            projectDir)));

            List<String> commonGradleArguments = partitionConfig.gradleArguments().get(repository);
            ExecShell gradleTasks = new ExecShell(executable, buildDir, buildLog)
                    .timeout(partitionConfig.buildTimeout().get(repository))
                    .env("JAVA_HOME", jdk.getJavaHome())
                    .env("MODERNE_CLI", Versions.getCliVersion())
                    .env("MODERNE_CLI_PORT", "-1")
                    .arg("--continue")
                    .arg("--dry-run")
                    .arg("--init-script", ConfigurationDirectory.getClasspathResource("list-projects.gradle"))
                    .arg("--no-daemon")
                    .arg("--stacktrace")
                    .argIf(() -> "--no-configuration-cache", version.compareTo("6.6") >= 0)
                    .argIf(() -> "--offline", offlineMode)
                    .argsIf(() -> String.join(" ", Objects.requireNonNull(commonGradleArguments)), commonGradleArguments != null)
                    .tool("Gradle")
                    .param(":help");

            String gradleTaskResult = gradleTasks.readString();

            if (gradleTaskResult.contains("does not contain a Gradle build")) {
                return Collections.emptyList();
            }

            // Keeps only output lines marked with the project prefix and strips its 12 characters.
            // A line like "__PROJECT__:/repo/app" yields /repo/app. A buildSrc directory directly
            // under the build directory is dropped.
            return Arrays.stream(gradleTaskResult.split("\\R"))
                    .filter(it -> it.startsWith("__PROJECT__:"))
                    .map(it -> it.substring(12))
                    .map(Paths::get)
                    .filter(it -> !buildDir.relativize(it).toString().equals("buildSrc"))
                    .collect(Collectors.toList());
        } catch (ExecShell.Failed e) {
            String error = e.getMessage();
            if (error.contains("Project directory '") &&
                    error.contains("' is not part of the build defined by settings file")) {
                return Collections.emptyList();
            }
            // This message pattern arises when the wrapper's shebang line carries a trailing
            // carriage return, so it is turned into a hint about line endings.
            if (error.contains("env: sh") && error.contains("No such file or directory")) {
                throw new CommandException("Failed to execute " + executable + " script because the file contains Windows line endings.",
                        Ansi.ansi().render("Run @|bold dos2unix|@ on " + executable + " to remove Windows line endings and recommit the file.").toString());
            }
            throw e;
        }
    }

    /**
     * Takes the version from the wrapper's distribution URL. Load failures and a missing URL are
     * only logged as warnings and give an empty result, so the caller can fall back to running
     * `--version`.
     */
    public static Optional<String> extractVersionFromWrapperProperties(@Nullable Path buildLog, Path wrapperDir) {
        Path wrapperPropertiesPath = Paths.get(wrapperDir.toString(), "gradle", "wrapper", "gradle-wrapper.properties");

        Properties properties = new Properties();
        try (InputStream inputStream = Files.newInputStream(wrapperPropertiesPath)) {
            properties.load(inputStream);
        } catch (IllegalArgumentException | IOException | ArrayIndexOutOfBoundsException ex) {
            LogUtils.logWarning(buildLog, "Failed to load " + wrapperPropertiesPath + ": " + ex.getMessage());
            return Optional.empty();
        }

        String distributionUrl = "distributionUrl";
        String distributionUrlString = properties.getProperty(distributionUrl);

        if (distributionUrlString == null) {
            LogUtils.logWarning(buildLog, "No " + distributionUrl + " found inside " + wrapperPropertiesPath);
            return Optional.empty();
        }

        // The version is the first dash-separated part of the distribution file name that starts with a digit
        String fileName = distributionUrlString.substring(distributionUrlString.lastIndexOf('/') + 1);

        // For the file name gradle-8.5-bin.zip, the pieces are "gradle", "8.5" and "bin.zip", and
        // "8.5" is returned.
        for (String piece : fileName.split("-")) {
            if (Character.isDigit(piece.charAt(0))) {
                return Optional.of(piece);
            }
        }
        return Optional.empty();
    }

    String extractVersionFromGradleVersionTask() {
        // No build log is passed, so this probe's output is not written to the job log. The first
        // line starting with "Gradle", e.g. "Gradle 8.5", yields its second word.
        for (String line : new ExecShell(executable, buildDir, null).arg("--version").readString().split("\\R")) {
            if (line.startsWith("Gradle")) {
                return line.split(" ")[1].trim();
            }
        }
        throw new CommandException("Cannot determine a Gradle version.");
    }

    static boolean isGradleWrapperInstallComplete(Path gradle, @Nullable Path buildLog) {
        boolean installComplete = true;

        // Tries to set the executable bit before declaring the wrapper unusable, so a wrapper
        // checked out without that permission still works.
        if (!Files.isExecutable(gradle) && !gradle.toFile().setExecutable(true)) {
            LogUtils.logWarning(buildLog, gradle + " is not executable");
            installComplete = false;
        }

        Path wrapperDirectoryPath = Paths.get(gradle.getParent().toString(), "gradle", "wrapper");
        Path[] currentWrapperFiles = new Path[]{
                wrapperDirectoryPath.resolve("gradle-wrapper.jar"),
                wrapperDirectoryPath.resolve("gradle-wrapper.properties")
        };

        // Every expected file is checked, without stopping at the first missing one, so each
        // problem is logged.
        for (Path wrapperFilePath : currentWrapperFiles) {
            if (!Files.exists(wrapperFilePath)) {
                logWarningOnce(buildLog, wrapperFilePath + " is missing from project");
                installComplete = false;
            }
        }
        return installComplete;
    }

    /**
     * Only warns; it covers a wrapper directory committed without its launcher script at the
     * repository root.
     */
    private static void warnIfGradleWrapperDirectoryExists(Path projectPath, @Nullable Path buildLog, String wrapperName) {
        Path wrapperDirectoryPath = Paths.get(projectPath.toString(), "gradle", "wrapper");
        Path gradlewPath = projectPath.resolve(wrapperName);

        Path[] currentWrapperFiles = new Path[]{
                wrapperDirectoryPath.resolve("gradle-wrapper.jar"),
                wrapperDirectoryPath.resolve("gradle-wrapper.properties")
        };

        for (Path wrapperFilePath : currentWrapperFiles) {
            if (Files.exists(wrapperFilePath)) {
                logWarningOnce(buildLog, wrapperFilePath + " exists but " + gradlewPath + " not found");
            }
        }
    }
}
