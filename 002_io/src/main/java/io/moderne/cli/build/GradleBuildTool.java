/*
 * Wraps a Gradle build for the CLI. The constructor finds a wrapper script by walking up from the
 * project directory, or falls back to a plain gradle command (optionally under GRADLE_HOME). It
 * then fixes the Gradle version from the wrapper properties or from running --version, and rejects
 * versions older than 4.10. build runs the moderneLst task with an init script, exported
 * environment variables and a Java home chosen from the detected Java modules. listProjects
 * dry-runs a different init script and collects project paths from marker lines in its output.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.module.BuildModule;
import io.moderne.cli.build.gradle.GradleJavaVersionDetector;
import io.moderne.cli.config.ConfigStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.PluginCoordinates;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

public final class GradleBuildTool extends BuildTool {
    /**
     * File-name suffixes for Gradle build scripts, covering the Groovy and Kotlin DSL forms.
     */
    static final List<String> SCRIPT_NAMES = Arrays.asList(".gradle", ".gradle.kts");

    /**
     * Version string such as "7.4.2", fixed once in the constructor and compared as text in
     * several places.
     */
    private final String gradleVersion;
    private final String gradleExecutable;
    private final Path gradleRoot;

    /**
     * @param gradleRoot           The project directory containing the Gradle build.
     * @param gradleWrapperRootDir The directory up to which, inclusive, a Gradle wrapper is searched for, starting
     *                             at gradleRoot and walking up the parent directories.
     */
    public GradleBuildTool(Path gradleWrapperRootDir, Path gradleRoot) {
        this.gradleRoot = gradleRoot;
        // The wrapper may sit in a parent of gradleRoot, so its own directory, not gradleRoot, is
        // used below to find the wrapper properties.
        Optional<Path> gradleWrapper = findGradleWrapper(gradleWrapperRootDir, gradleRoot);
        if (gradleWrapper.isPresent()) {
            File gw = gradleWrapper.get().toFile();
            this.gradleExecutable = gw.getAbsolutePath();
            // A wrapper that exists but lacks the execute bit gets one set; only if that also
            // fails does construction abort.
            if (!gw.exists() || !(gw.canExecute() || gw.setExecutable(true))) {
                throw new CommandException(String.format("Unable to execute %s in %s%n", gw.getName(), gw.getParent()));
            }

            // The fallback runs detectGradleVersion, which uses gradleExecutable and gradleRoot,
            // so both must already be assigned at this point.
            this.gradleVersion = readWrapperVersion(gradleWrapper.get().getParent())
                    .orElseGet(this::detectGradleVersion);
        } else {
            // Without a wrapper the bare command is resolved from PATH unless GRADLE_HOME is set,
            // in which case its bin directory is used.
            String gradleExecutable = OperatingSystem.isWindows() ? "gradle.bat" : "gradle";

            String gradleHomeEnv = System.getenv("GRADLE_HOME");
            if (!StringUtils.isBlank(gradleHomeEnv)) {
                gradleExecutable = gradleHomeEnv + File.separator + "bin" + File.separator + gradleExecutable;
            }
            this.gradleExecutable = gradleExecutable;

            this.gradleVersion = detectGradleVersion();
        }

        // Lexical string comparison: "7.4" passes because '5' sorts before '7', "4.10.3" passes
        // through the prefix check, and "4.9" is rejected.
        if ("5".compareTo(gradleVersion) <= 0 || gradleVersion.startsWith("4.10")) {
            // 4.10 and newer are supported
        } else {
            throw new CommandException("The Gradle wrapper version is not compatible with init.gradle.",
                    String.format("Upgrade to at least version %s%n", "4.10"));
        }
    }

    @Override
    public final Path getRelativePath(BuildJob job) {
        return job.getBaseDir().relativize(gradleRoot);
    }

    /**
     * Checks gradlew.bat first on Windows, then gradlew, at each level. It stops after checking
     * gradleWrapperRootDir itself, so buildRoot is expected to equal or lie under it.
     */
    private Optional<Path> findGradleWrapper(Path gradleWrapperRootDir, Path buildRoot) {
        Path current = buildRoot;
        while (true) {
            Path wrapper;
            if (OperatingSystem.isWindows() && Files.exists(wrapper = current.resolve("gradlew.bat"))) {
                return Optional.of(wrapper);
            } else if (Files.exists(wrapper = current.resolve("gradlew"))) {
                return Optional.of(wrapper);
            } else if (current.equals(gradleWrapperRootDir)) {
                return Optional.empty();
            } else {
                current = current.getParent();
            }
        }
    }

    @Override
    public final String getDescription() {
        return "build with Gradle";
    }

    @Override
    public final void build(BuildJob job, Path lstDir, RemoteProgressBarReceiver progressBar) {
        ConfigStore configStore = ConfigStore.getInstance();
        // The Java versions the build needs decide which JAVA_HOME the Gradle process runs with.
        List<BuildModule> javaVersions = resolveModules(job.getRepository());
        Path javaPath = JavaRuntime.resolveJavaHome(javaVersions, progressBar, job.getRepository());

        // Runs the moderneLst task with the output directory as a project property. The daemon is
        // disabled, and the configuration cache is switched off only when the version string sorts
        // at or above "6.6". JVM args, per-repository extra arguments and offline mode are added
        // only when present.
        ExecShell shell = new ExecShell(gradleExecutable, gradleRoot)
                .env("JAVA_HOME", javaPath)
                .env("MODERNE_CLI", Versions.getCliVersion())
                .env("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion())
                .env("MODERNE_CLI_PORT", progressBar.getPort())
                .env("MODERNE_GRADLE_PLUGIN", PluginCoordinates.of("modgradle"))
                .param("moderneLst")
                .arg("-Pmoderne.lstOutputDirectory", lstDir.toAbsolutePath())
                .arg("--no-daemon")
                .arg("--stacktrace")
                .argIf(() -> "--no-configuration-cache", gradleVersion.compareTo("6.6") >= 0)
                .arg("--init-script", ConfigurationDirectory.getClasspathResource("init-mod.gradle"))
                .argIf("-Dorg.gradle.jvmargs", () -> String.join(" ", job.getJvmArgs()), !job.getJvmArgs().isEmpty())
                .args(Optional.ofNullable(configStore.getGradleBuildArguments().forRepository(job.getRepository())).map(args -> String.join(" ", args)).orElse(""))
                .argIf(() -> "--offline", job.isOffline());

        progressBar.setExtraMessage("Asking Gradle to build an LST.");
        // With a debug port set, the Gradle process will wait for a debugger, so the user is told
        // why progress stalls.
        if (job.getDebugPort() != null) {
            progressBar.intermediateResult(Icons.INFO + " Waiting for remote debugger to attach to port " + job.getDebugPort());
        }
        // runAndLog returns the exit code while the output goes to the job's log file.
        int result = shell.runAndLog(job.getLogFile());
        if (result != 0) {
            // The rendered shell command plus a cd into gradleRoot lets the user rerun exactly
            // what was attempted.
            throw new CommandException("The Gradle build failed.",
                    "Examine the log output at " + Links.link(job.getLogFile(), job.getBaseDir()),
                    "Reproduce the Gradle build mod attempted with:\n" +
                            ModerneColors.Grey.highlight("    cd " + gradleRoot + " &&\\\n" + shell));
        }
    }

    @Override
    public final List<BuildModule> resolveModules(@Nullable Repository repository) {
        // The version string is parsed into a Version for the detector, which inspects the build
        // under gradleRoot.
        return new GradleJavaVersionDetector().detectJavaVersions(gradleRoot, new Version(gradleVersion), repository);
    }

    /**
     * Returns a raw List whose elements are Paths of the build's projects, without buildSrc.
     */
    public final List listProjects(NoopProgressBar progressBar, Repository repository, boolean offline) {
        try {
            Path javaPath = JavaRuntime.resolveJavaHome(resolveModules(repository), progressBar, repository);
            // A --dry-run of :help evaluates the build without running tasks, so the init script
            // can print each project. --continue keeps going past failures, and the run is bounded
            // to fifteen minutes.
            String execResult = new ExecShell(gradleExecutable, gradleRoot)
                    .env("JAVA_HOME", javaPath)
                    .env("MODERNE_CLI", Versions.getCliVersion())
                    .env("MODERNE_CLI_PORT", "-1")
                    .arg("--continue")
                    .arg("--dry-run")
                    .arg("--init-script", ConfigurationDirectory.getClasspathResource("list-projects.gradle"))
                    .arg("--no-daemon")
                    .argIf(() -> "--offline", offline)
                    .param(":help")
                    .run(Duration.ofMinutes(15));

            // A directory without a Gradle build yields no projects rather than an error.
            if (execResult.contains("does not contain a Gradle build")) {
                return Collections.emptyList();
            }

            // Lines such as "__PROJECT__:/repo/app" become the Path /repo/app; any other output
            // line is ignored.
            return Arrays.stream(execResult
                            .split("\\R"))
                    .filter(line -> line.startsWith("__PROJECT__:"))
                    .map(line -> line.substring("__PROJECT__:".length()))
                    .map(Paths::get).filter(projectPath -> {
                        // Only a buildSrc directly under gradleRoot is excluded; a nested path
                        // like "sub/buildSrc" does not equal "buildSrc" and is kept.
                        Path result = gradleRoot.relativize(projectPath);
                        // "buildSrc" is Gradle's own directory for build logic, not a project
                        return !result.toString().equals("buildSrc");
                    })
                    .collect(Collectors.toList());
        } catch (ExecShell.Failed failed) {
            // A directory outside the build defined by an enclosing settings file counts as having
            // no projects; every other failure propagates.
            if (failed.getMessage().contains("Project directory '") && failed.getMessage().contains("' is not part of the build defined by settings file")) {
                return Collections.emptyList();
            }
            throw failed;
        }
    }

    /**
     * Returns empty whenever no version can be read, which makes the constructor fall back to
     * running the wrapper with --version.
     */
    private static Optional<String> readWrapperVersion(Path gradleWrapperRootDir) {
        Path wrapperPropertiesPath = gradleWrapperRootDir.resolve("gradle/wrapper/gradle-wrapper.properties");
        if (!Files.exists(wrapperPropertiesPath)) {
            return Optional.empty();
        }
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(wrapperPropertiesPath)) {
            props.load(is);
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            // Read errors are only printed, so a broken properties file still leads to version
            // detection by execution.
            System.err.println(e.getMessage());
            return Optional.empty();
        }

        String distributionUrl = props.getProperty("distributionUrl");
        if (distributionUrl != null) {
            // For ".../gradle-7.4.2-bin.zip" the file name splits on '-' into "gradle", "7.4.2"
            // and "bin.zip"; the first segment starting with a digit, "7.4.2", is taken.
            String gradleFileName = distributionUrl.substring(distributionUrl.lastIndexOf('/') + 1);
            for (String s : gradleFileName.split("-")) {
                if (Character.isDigit(s.charAt(0))) {
                    return Optional.of(s);
                }
            }
            return Optional.empty();
        }

        System.err.println("No distributionUrl found inside " + wrapperPropertiesPath);
        return Optional.empty();
    }

    final String detectGradleVersion() {
        // Runs --version and takes the second space-separated token of the first line starting
        // with "Gradle", so "Gradle 8.5" yields "8.5".
        String[] output = new ExecShell(gradleExecutable, gradleRoot).arg("--version").run().split("\\R");
        for (String line : output) {
            if (line.startsWith("Gradle")) {
                String[] version = line.split(" ");
                return version[1].trim();
            }
        }

        // Reached when no output line starts with "Gradle", which leaves the constructor unable to
        // check compatibility.
        throw new CommandException("Cannot determine a Gradle version.");
    }

    public final String getGradleVersion() {
        return gradleVersion;
    }

}
