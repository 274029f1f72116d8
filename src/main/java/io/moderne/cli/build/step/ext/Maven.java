/*
 * Locates a Maven launcher for one project directory, records its version, and runs the LST
 * compile goal there. validate must run first: it sets executable and version, which getVersion,
 * getExecutablePath, build and extractVersionFromMaven all read. It prefers a complete mvnw
 * wrapper found by walking from buildDir up to rootDir, reading the version from the wrapper's
 * properties before running the launcher with --version. Otherwise it tries MAVEN_HOME, MVN_HOME,
 * the SDKMAN current install, two system bin directories, and finally the bare command name.
 * Versions below 3.3.1 are rejected, and build then installs the modmaven plugin locally and
 * invokes its compileLst goal with a fixed set of plugin-skipping properties.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.java.MavenJavaVersionDetector;
import io.moderne.cli.jdk.JavaVersionConstraint;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.MavenLocalInstaller;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.Version;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import static java.lang.System.getProperty;
import static java.lang.System.getenv;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.isExecutable;
import static java.nio.file.Files.newInputStream;

public class Maven extends ExternalBuildTool {
    private static final String MINIMUM_MAVEN_VERSION = "3.3.1";

    /**
     * Used with find, so the first x.y.z anywhere in the URL wins, even one in a path segment
     * before the Maven version itself.
     */
    private static final Pattern MAVEN_VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

    private final Path rootDir;

    @Getter
    private final Path buildDir;

    /**
     * Set by validate and null until then; every method that launches Maven or resolves its path
     * reads it.
     */
    private @Nullable String executable;

    private final String executableName;

    private final String wrapperName = OperatingSystem.isWindows() ? "mvnw.cmd" : "mvnw";

    /**
     * Null until validate runs, which is how getVersion detects a call made out of order.
     */
    @Nullable
    private String version;

    /**
     * Passed both to the build as -Dmoderne.mavenCacheFile and to MavenJavaVersionDetector when
     * choosing a JDK.
     */
    private final Path mavenCacheFile;

    public Maven(Path rootDir, Path mavenRoot, Path mavenCacheFile) {
        this(rootDir, mavenRoot, mavenCacheFile, OperatingSystem.isWindows() ? "mvn.cmd" : "mvn");
    }

    /**
     * Package-private so the launcher name can be given directly instead of being derived from the
     * operating system.
     */
    Maven(Path rootDir, Path mavenRoot, Path mavenCacheFile, String executableName) {
        this.rootDir = rootDir;
        this.buildDir = mavenRoot;
        this.mavenCacheFile = mavenCacheFile;
        this.executableName = executableName;
    }

    @Override
    public void validate(@Nullable Path buildLog) {
        // Cleared to empty before probing, so once validate has run getVersion no longer throws,
        // even if the probe below fails.
        version = "";
        try {
            Optional<Path> wrapper;
            // A wrapper that exists but is incomplete yields empty here, and control falls through
            // to the system installs.
            if ((wrapper = findWrapper(rootDir, buildDir, buildLog)).isPresent()) {
                Path w = wrapper.get();
                executable = w.toAbsolutePath().toString();
                // The wrapper's parent directory is the project base holding .mvn/wrapper; if its
                // properties name no version, the wrapper itself is run with --version.
                version = extractVersionFromWrapperProperties(w.getParent(), buildLog)
                        .orElseGet(this::extractVersionFromMaven);
            } else {
                String mavenHome = getenv("MAVEN_HOME");
                String mvnHome = getenv("MVN_HOME");
                Path sdkman = Paths.get(getProperty("user.home")).resolve(".sdkman/candidates/maven/current/bin/" + executableName);

                // Environment homes win over SDKMAN and the system paths, and a blank value counts
                // as unset.
                if (!StringUtils.isBlank(mavenHome)) {
                    executable = mavenHome + File.separator + "bin" + File.separator + executableName;
                } else if (!StringUtils.isBlank(mvnHome)) {
                    executable = mvnHome + File.separator + "bin" + File.separator + executableName;
                } else if (exists(sdkman)) {
                    executable = sdkman.toString();
                } else if (exists(Paths.get("/usr/local/bin/" + executableName))) {
                    executable = "/usr/local/bin/mvn";
                } else if (exists(Paths.get("/usr/bin/" + executableName))) {
                    executable = "/usr/bin/mvn";
                } else {
                    // Bare name, left for the process launcher to find on PATH; the error message
                    // below checks for exactly this value.
                    executable = executableName;
                }
                version = extractVersionFromMaven();
            }
        } catch (UncheckedIOException e) {
            // Only a failure to find or run the command becomes a user-facing error naming the
            // launcher; any other I/O failure propagates unchanged.
            if (isCannotFindOrExecuteCommandException(e)) {
                throw CommandException.builder(
                                executableName.equals(executable) ?
                                        "'" + executableName + "' executable not found on PATH" :
                                        (executable + " not found"))
                        .suggest(Ansi.ansi().a("Set ").bold().a("MAVEN_HOME").reset().a(" to your maven2 installation directory").toString())
                        .build();
            } else {
                throw e;
            }
        }

        // Versions compare numerically part by part, so "3.2.5" is rejected and "3.6.3" is accepted.
        if (new Version(MINIMUM_MAVEN_VERSION).compareTo(new Version(version)) > 0) {
            throw new CommandException(
                    "Maven version " + version + " is not compatible with jvm.config",
                    String.format("Upgrade Maven in the repository to at least version %s%n", MINIMUM_MAVEN_VERSION)
            );
        }
    }

    @Override
    public String getVersion() {
        if (version == null) {
            throw new IllegalStateException("Maven#validate must be called prior to Maven#getVersion");
        }
        return version;
    }

    @Override
    public Path getExecutablePath() {
        // Absolute values (wrapper, environment homes, SDKMAN) come back unchanged; a relative
        // value is first tried under rootDir, otherwise returned as given so a bare "mvn" keeps
        // its PATH meaning.
        Path exec = Paths.get(executable);
        if (exec.isAbsolute()) {
            return exec;
        } else {
            Path inRepo = rootDir.resolve(executable);
            if (exists(inRepo)) {
                return inRepo;
            }
            return exec;
        }
    }

    /**
     * Starts at the build directory and climbs one parent at a time, stopping once rootDir has
     * been checked, so path should be rootDir or below it. For buildDir root/a/b the checks are
     * root/a/b/mvnw, root/a/mvnw, then root/mvnw.
     */
    private Optional<Path> findWrapper(Path rootDir, Path path, @Nullable Path buildLog) {
        while (true) {
            Path wrapper = path.resolve(wrapperName);
            if (exists(wrapper)) {
                // The nearest wrapper decides: if it is incomplete the search stops instead of
                // trying wrappers higher up.
                if (isMavenWrapperInstallComplete(wrapper, buildLog)) {
                    return Optional.of(wrapper);
                } else {
                    return Optional.empty();
                }
            }

            if (path.equals(rootDir)) {
                return Optional.empty();
            }
            path = path.getParent();
        }
    }


    @Override
    public void build(BuildJob job, Path lstJarDirectory, RemoteProgressBarReceiver progressBar) {
        // Settings file, extra arguments and timeout are all looked up per repository from the
        // shared partition config.
        BuildPartitionConfig config = BuildPartitionConfig.getInstance();
        Path settingsFilePath = config.mavenSettings().get(job.getRepository());
        JavaRuntime javaRuntime = findJavaRuntime(job.getRepository(), progressBar, job.getBuildLog());

        progressBar.setExtraMessage("Installing Maven plugin for LST compilation.");
        // Installs the modmaven plugin into the local repository using the same settings file the
        // build gets; the returned prefix forms the goal, so prefix "x" gives "x:compileLst".
        String pluginPrefix = MavenLocalInstaller.installToMavenLocal(
                "modmaven",
                settingsFilePath,
                "META-INF/maven/plugin.xml");

        Path javaHome = javaRuntime == null ? null : javaRuntime.getJavaHome();
        String path = getenv("PATH");
        // Puts the selected JDK's bin first on PATH unless PATH already mentions that home; e.g.
        // home /opt/jdk17 and PATH /usr/bin become /opt/jdk17/bin:/usr/bin on Unix. A missing PATH
        // or runtime leaves the value unchanged.
        if (path != null && javaHome != null && !path.contains(javaHome.toString())) {
            path = javaHome.resolve("bin") + File.pathSeparator + path;
        }

        // The launcher runs in buildDir, so Maven uses that directory's pom.xml; MAVEN_OPTS
        // carries the JVM options for the chosen runtime and MODERNE_CLI_PORT passes the progress
        // receiver's port.
        ExecShell exec = new ExecShell(executable, buildDir, job.getBuildLog())
                .timeout(config.buildTimeout().get(job.getRepository()))
                .tool("Maven")
                .env("PATH", path)
                .env("JAVA_HOME", javaHome)
                .env("MODERNE_CLI", Versions.getCliVersion())
                .env("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion())
                .env("MODERNE_CLI_PORT", progressBar.getPort())
                .env("MAVEN_OPTS", String.join(" ", job.getJvmOptions(javaRuntime)))

                .param(String.format("%s:compileLst", pluginPrefix))

                .arg("-e")
                .arg("-Dmoderne.lstOutputDirectory", lstJarDirectory.toAbsolutePath())
                .arg("-Dmoderne.mavenCacheFile", mavenCacheFile)
                .param("--batch-mode")

                // Skip plugins that shouldn't run during LST build.
                .arg("-Darchetype.test.skip", true)
                .arg("-Darchunit.skip", true)
                .arg("-Dcheckstyle.skip", true)
                .arg("-Dcpd.skip", true)
                .arg("-Denforcer.skip", true)
                .arg("-Dfindbugs.skip", true)
                .arg("-Dgpg.skip", true)
                .arg("-Dlicense.skipCheckLicense", true)
                .arg("-Dlicense.skip", true)
                .arg("-Dmaven.findbugs.enable", false)
                .arg("-Dmaven.javadoc.skip", true)
                .arg("-Dpgpverify.skip", true)
                .arg("-Dpmd.skip", true)
                .arg("-Drat.numUnapprovedLicenses", 1000)
                .arg("-Drat.skip", true)
                .arg("-Dskip.bower")
                .arg("-Dskip.grunt")
                .arg("-Dskip.gulp")
                .arg("-DskipITs")
                .arg("-Djacoco.skip", true)
                .arg("-Dskip.jspm")
                .arg("-Dskip.karma")
                .arg("-Dskip.npm")
                .arg("-DskipSource")
                .arg("-DskipTests")
                .arg("-Dskip.webpack")
                .arg("-Dskip.yarn")
                .arg("-Dspotbugs.skip", true)
                .arg("-Dspotless.check.skip", true)
                .arg("-Dspotless.apply.skip", true)
                .arg("-Dspring-javaformat.skip", true)
                .arg("-Dsurefire.skip", true)
                .arg("-Dtest.skip", true)
                .arg("-DupdatePomFile", false)
                .arg("-DuseDependencyReducedPomInJar", false)

                .arg("--settings", settingsFilePath)
                .args(Optional.ofNullable(config.mavenArgs().get(job.getRepository())).map(args -> String.join(" ", args)).orElse(""))
                .argIf(() -> "--offline", job.isOffline());

        progressBar.setExtraMessage("Asking Maven to build an LST.");

        // A non-zero exit is fatal; the message includes a cd-and-run line built from buildDir and
        // the command's string form so the user can repeat the exact invocation.
        if (exec.run() != 0) {
            throw new CommandException("The Maven build failed.",
                    "Examine the log output at " + Links.link(job.getBuildLog(), job.getRootDir()),
                    "Reproduce the Maven build mod attempted with:\n" + ModerneColors.Grey.highlight("    cd " + getBuildDir() + " &&\\\n" + exec));
        }
    }

    @Override
    public JavaRuntime findJavaRuntime(Repository repository, ProgressBar progressBar, Path buildLog) {
        // A runtime configured for the repository wins; only otherwise are the JDK constraints
        // detected from buildDir converted and passed to selectJavaHome.
        return JavaRuntime.configuredJavaRuntime(repository)
                .orElseGet(() -> JavaRuntime.selectJavaHome(
                        new MavenJavaVersionDetector(mavenCacheFile).getJavaVersionConstraints(buildDir, repository, buildLog).stream().map(JavaVersionConstraint::toVersionConstraint).toList(),
                        progressBar,
                        repository,
                        buildDir));
    }

    /**
     * Order is the first x.y.z in distributionUrl, then the same in wrapperUrl, then
     * wrapperVersion. For example, ".../maven/3.9.6/maven-3.9.6-bin.zip" gives "3.9.6". Empty means
     * the caller runs Maven to ask.
     */
    static Optional<String> extractVersionFromWrapperProperties(Path mavenBase, @Nullable Path buildLog) {
        Path f = Paths.get(mavenBase.toString(), ".mvn", "wrapper", "maven-wrapper.properties");
        if (!exists(f)) {
            return Optional.empty();
        }

        Properties p = new Properties();
        try (InputStream is = newInputStream(f)) {
            p.load(is);
            String distributionUrl = (String) p.get("distributionUrl");
            if (StringUtils.isBlank(distributionUrl)) {
                // wrapperUrl is read only when distributionUrl is blank; a distributionUrl with no
                // x.y.z skips straight to wrapperVersion.
                distributionUrl = (String) p.get("wrapperUrl");
            }
            if (!StringUtils.isBlank(distributionUrl)) {
                Matcher matcher = MAVEN_VERSION_PATTERN.matcher(distributionUrl);
                if (matcher.find()) {
                    return Optional.of(matcher.group(1));
                }
            }

            String wrapperVersion = (String) p.get("wrapperVersion");
            if (!StringUtils.isBlank(wrapperVersion)) {
                // wrapperVersion is returned as written, without the x.y.z check applied to the
                // URLs.
                return Optional.of(wrapperVersion);
            }
        } catch (IllegalArgumentException | IOException | ArrayIndexOutOfBoundsException e) {
            LogUtils.logWarning(buildLog, "Failed to load " + f + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Runs the launcher with --version and takes the third space-separated word of the first line
     * mentioning "Apache Maven"; for "Apache Maven 3.9.6 (abc)" that is "3.9.6". Output with no
     * such line raises an error quoting the command and its output.
     */
    String extractVersionFromMaven() {
        ExecShell showVersionCommand = new ExecShell(executable, buildDir, null)
                .arg("--version")
                .arg("--batch-mode");

        String versionOutput = showVersionCommand.readString();
        String[] lines = versionOutput.split("\\R");
        for (String l : lines) {
            // strip ANSI escape sequences
            l = l.replaceAll("[\\u001b\u009b]\\[[()#;?]*(?:[0-9]{1,4}(?:;[0-9]{0,4})*)?[0-9A-ORZcf-nqry=><]", "");
            if (l.contains("Apache Maven")) {
                String[] tokens = l.split(" ");
                return tokens[2];
            }
        }
        throw new CommandException(String.format("Cannot determine a Maven version from '%s' output '%s'", showVersionCommand,
                versionOutput));
    }

    static boolean isMavenWrapperInstallComplete(Path mavenWrapperScript, @Nullable Path buildLog) {
        // A non-executable wrapper is made executable in place; only if that fails is the wrapper
        // rejected.
        if (!isExecutable(mavenWrapperScript)) {
            if (!mavenWrapperScript.toFile().setExecutable(true)) {
                LogUtils.logWarning(buildLog, mavenWrapperScript + " is not executable");
                return false;
            }
        }

        // Wrapper support files live in .mvn/wrapper beside the script.
        Path mavenWrapperDir = Paths.get(mavenWrapperScript.getParent().toString(), ".mvn", "wrapper");
        Path propertiesFile = mavenWrapperDir.resolve("maven-wrapper.properties");
        if (!exists(propertiesFile)) {
            LogUtils.logWarning(buildLog, propertiesFile + " is missing from project");
            return false;
        }

        Properties p = new Properties();
        try (InputStream is = newInputStream(propertiesFile)) {
            p.load(is);
        } catch (IOException e) {
            LogUtils.logWarning(buildLog, "Failed to load " + propertiesFile + ": " + e.getMessage());
            return false;
        }

        String distributionType = p.getProperty("distributionType");
        // A missing distributionType is treated like "bin": the wrapper jar is required.
        if (distributionType == null || "bin".equals(distributionType) || "script".equals(distributionType)) {
            Path jar = mavenWrapperDir.resolve("maven-wrapper.jar");
            boolean exists = exists(jar);
            if (!exists) {
                LogUtils.logWarning(buildLog, jar + " is missing from project");
            }
            return exists;
        } else if ("source".equals(distributionType)) {
            Path downloaderSource = mavenWrapperDir.resolve("MavenWrapperDownloader.java");
            boolean exists = exists(downloaderSource);
            if (!exists) {
                LogUtils.logWarning(buildLog, downloaderSource + " is missing from project");
            }
            return exists;
        }
        // Any other distributionType is accepted without checking further files.
        return true;
    }
}
