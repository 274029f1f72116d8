/*
 * Runs one shell command in each selected repository root, after filling per-repository Java and
 * build-tool values into the command text and its environment. run lists the repositories, skips
 * any that lack results from a recipe run it finds, and can open a log file per repository. It
 * then builds a Variables object for each repository; that object loads the latest LST build to
 * choose a Java runtime and build-tool commands. A failure is recorded for its repository and the
 * loop goes on. After the summary, the first failure is rethrown as a CommandException, marked as
 * partial success when any repository succeeded.
 */
package io.moderne.cli.commands;

import io.moderne.cli.Build2;
import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.version.VersionConstraint;
import io.moderne.cli.version.VersionRange;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.ext.Bazel;
import io.moderne.cli.build.step.ext.DotNet;
import io.moderne.cli.build.step.ext.ExternalBuildTool;
import io.moderne.cli.build.step.ext.Gradle;
import io.moderne.cli.build.step.ext.Maven;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.NoopProgressBar;

import picocli.CommandLine;

@CommandLine.Command(
        name = "exec",
        header = "Execute an arbitrary shell command recursively on selected repository roots.",
        description = "If you want to execute a command that contains positional " +
                      "parameters, please ensure that you use the end-of-options " +
                      "POSIX delimiter (@|bold --|@) before your command, such as in " +
                      "the following example: \n\n" +
                      "@|bold mod exec /path/to/project -- gh pr create --title \"Test PR\" --body \"Test PR\"" +
                      "|@.\n\n" +
                      "Commands can take advantage of a set of variables computed by @|bold mod exec|@ " +
                      "specific to the repository the command is executed on. For " +
                      "example, @|bold mod exec . MODERNE_BUILD_TOOL_CHECK|@ will substitute " +
                      "@|bold MODERNE_BUILD_TOOL_CHECK|@ with the build tool command " +
                      "to execute verification tasks specific to the repository. " +
                      "This would expand to @|bold gradle check|@ and @|bold mvn verify|@ " +
                      "for Gradle and Maven projects, respectively. Additionally, " +
                      "each computed variable is added to the environment the command " +
                      "is run in.\n\n" +

                      "The list of computed variables include @|bold MODERNE_JAVA_HOME|@, " +
                      "@|bold MODERNE_JAVA_VERSION|@, @|bold MODERNE_JAVA_JDK|@, " +
                      "@|bold MODERNE_BUILD_TOOL|@, @|bold MODERNE_BUILD_TOOL_COMPILE|@, " +
                      "@|bold MODERNE_BUILD_TOOL_CHECK|@, and @|bold MODERNE_BUILD_TOOL_DIR|@"
)
public class Exec extends PostRecipeRunCommand {
    // For each repository this text is substituted and then split on spaces. The raw,
    // unsubstituted text is what the summary and the failure message quote.
    @CommandLine.Parameters(
            index = "1",
            description = "The shell command that you wish to run on the selected repository roots."
    )
    String cmd;

    // Null when no arguments follow the command. Each argument is substituted on its own and
    // passed as one argument, so its inner spaces are never split, unlike cmd.
    @CommandLine.Parameters(
            index = "2..*",
            description = "Arguments for the command, if any exist."
    )
    @Nullable
    List<String> args;

    // File and Console can be given together. File creates exec.log per repository; Console takes
    // the readString path. When this is null or has no Console, the exit status decides success.
    @CommandLine.Option(names = {"-o", "--out", "--output"},
            description = "The output type for the command. " +
                          "If not specified, the output will be printed to the console.")
    @Nullable
    List<OutputOptions> output;

    enum OutputOptions {
        File,
        Console
    }

    @SneakyThrows
    @Override
    public void run() {
        // Used for display and to detect whether substitution changed anything; for example, cmd
        // "mvn" with args ["-q", "verify"] gives "mvn -q verify".
        String commandLineWithArgs = args == null ?
                cmd :
                cmd + " " + String.join(" ", args);

        List<Repository> rs = listRepositories();
        printStep("Executing " + ModerneColors.Blue.highlight(commandLineWithArgs));

        // Insertion order is kept, so the failure reported after the loop is the first one met in
        // repository order.
        Map<Repository, Throwable> repositoryExecFailures = new LinkedHashMap<>();
        int executed = 0;
        int skipped = 0;
        // A non-null run id turns on the result check below, which skips repositories without
        // patches from that run.
        String recipeRunId = findRecipeRun();

        // One id is shared by every repository in this invocation, so all their logs land under
        // execDir/<execId>.
        String execId = IdGenerator.randomId();
        try (IndentProgressBar progressBar = createProgressBar().setMax(rs.size())) {
            // The label lets the partition loop below skip the whole repository, not just one
            // partition.
            repositories:
            for (Repository repo : rs) {
                printRepository(progressBar, repo);

                if (recipeRunId != null) {
                    // A single partition with neither fix.patch nor search.patch in its run
                    // directory is enough to skip the repository, so every partition needs at
                    // least one of them.
                    for (Repository p : repo.getPartitions()) {
                        if (!Files.exists(p.recipeRunDir(recipeRunId).resolve("fix.patch")) &&
                            !Files.exists(p.recipeRunDir(recipeRunId).resolve("search.patch"))) {
                            progressBar.intermediateResult(Icons.WARNING + " No results found for recipe run; skipping command execution");
                            skipped++;
                            progressBar.blankLine();
                            // The skip path steps the bar itself because continue jumps past the
                            // blankLine and step at the end of the loop.
                            progressBar.step();
                            continue repositories;
                        }
                    }
                }

                // The execution output is written to a log in the repository's exec directory when requested
                Path logFile = null;
                boolean logToFile = output != null && output.contains(OutputOptions.File);
                if (logToFile) {
                    // writeLog runs outside the try below, so if the log cannot be written the
                    // whole run ends instead of one failure being recorded.
                    Path logDir = repo.mkdir(repo.execDir().resolve(execId));
                    logFile = writeLog(repo, progressBar, logDir);
                }

                try {
                    // Built inside the try, so an error from build-tool validation in the
                    // constructor is recorded as this repository's failure.
                    Variables variables = new Variables(repo, logFile);
                    StringJoiner commandJoiner = new StringJoiner(" ");
                    String substituted = variables.substitute(cmd);
                    commandJoiner.add(substituted);
                    // Spaces split the substituted command. The first token becomes the program
                    // and each remaining token becomes its own argument, so "mvn -q verify" runs
                    // "mvn" with the arguments "-q" and "verify".
                    String[] split = substituted.split(" +");
                    // Each repository's command runs in that repository's root and is limited to
                    // one hour.
                    ExecShell exec = new ExecShell(split[0], repo.getRootDir(), logFile)
                            .timeout(Duration.ofHours(1));
                    // The environment gets every computed variable, whether or not the command
                    // text used a placeholder.
                    variables.configureEnv(exec);
                    for (int i = 1; i < split.length; i++) {
                        exec.arg(split[i]);
                    }
                    // These arguments come after the tokens split from cmd, so the program sees
                    // cmd's tokens first.
                    if (args != null) {
                        for (String arg : args) {
                            arg = variables.substitute(arg);
                            commandJoiner.add(arg);
                            exec.arg(arg);
                        }
                    }

                    // Notify the user that the command has been changed
                    if (!commandJoiner.toString().equals(commandLineWithArgs)) {
                        progressBar.intermediateResult("After substitution, the command is: " + ModerneColors.Blue.highlight(commandJoiner.toString()));
                    }

                    // This branch shows the captured output and counts the repository as executed;
                    // it checks no exit status itself.
                    if (output != null && output.contains(OutputOptions.Console)) {
                        progressBar.intermediateResult(exec.readString());
                        executed++;
                    } else {
                        int status = exec.run();
                        if (status == 0) {
                            progressBar.intermediateResult(Icons.SUCCESS + " Execution succeeded");
                            executed++;
                        } else {
                            // A non-zero exit becomes an exception so the catch below records it
                            // like any other failure.
                            throw new IOException("Command failed with exit code " + status);
                        }
                    }
                } catch (Throwable t) {
                    // Catching Throwable stops one repository's failure from ending the loop for
                    // the rest.
                    repositoryExecFailures.put(repo, t);
                    progressBar.intermediateResult(Icons.FAILURE + " Execution failed");
                }
                progressBar.blankLine();
                progressBar.step();
            }

            int totalFails = repositoryExecFailures.size();
            int totalSkipped = skipped;
            int totalSuccess = executed;

            // With 3 successes, 1 failure and 2 skips this reads "Executed command on" 3, then the
            // failed clause for 1, then the skipped clause for 2, with each count formatted by
            // repositoryCount.
            StringBuilder summary = new StringBuilder(64).append("Executed command on ").append(this.repositoryCount(totalSuccess));

            if (totalFails > 0) {
                summary.append(", ").append(this.repositoryCount(totalFails)).append(" failed to execute command");
            }
            if (totalSkipped > 0) {
                summary.append(", skipped command execution for ").append(this.repositoryCount(totalSkipped));
            }
            progressBar.finish(summary.toString());
        }

        // The throw comes after the try-with-resources, so the progress bar has already closed.
        // Only the first failure's cause is attached.
        if (repositoryExecFailures.size() > 0) {
            Map.Entry<Repository, Throwable> firstFailureEntry = repositoryExecFailures.entrySet().iterator().next();
            String message = String.format(
                    "%s failed to execute the command %s. " +
                    "The exception for the failure on %s is shown above.",
                    repositoryCount(repositoryExecFailures.size()), commandLineWithArgs, firstFailureEntry.getKey().toAnsi());
            throw CommandException.builder(message)
                    .cause(firstFailureEntry.getValue())
                    .partialSuccess(executed > 0)
                    .showCause(true)
                    .build();
        }
    }

    // Creates or truncates exec.log in targetDir with a header line and prints a link to it
    // relative to the repository root. run hands the returned path to ExecShell and to Variables.
    // An IOException is rethrown unchecked.
    private static Path writeLog(Repository r, IndentProgressBar progressBar, Path targetDir) {
        Path logFile = targetDir.resolve("exec.log");
        try {
            Files.write(logFile, ("Execution log for " + r + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        progressBar.intermediateResult("Execution output will be written to " + Links.link(logFile, r.getRootDir()));
        return logFile;
    }

    // Holds the values for the MODERNE_ placeholders of one repository. The field defaults stay
    // when no build loads or the build tool is not recognized.
    private static class Variables {
        private Repository repository;
        private @Nullable JavaRuntime javaRuntime;
        /**
         * With no recognized build tool the tool is "none", and both commands only echo a notice.
         */
        private String buildTool = "none";
        private String compileCommand = "echo 'no build tool in this repository'";
        private String checkCommand = "echo 'no build tool in this repository'";
        /**
         * Starts as the repository root and moves to the root resolved with the build's build-tool
         * directory when one is given.
         */
        private Path workDir;

        Variables(Repository repository, @Nullable Path logFile) {
            this.repository = repository;
            // Acquire the latest LST, primarily to obtain the Java version and build tool
            Build2 build = null;
            try {
                // A load failure is only logged; build stays null, so the defaults and the
                // fallback runtime below apply.
                build = repository.latestBuild();
            } catch (Throwable t) {
                LogUtils.logStackTrace(logFile, "Error: LST could not be loaded", t);
            }

            // Compute the Java runtime to use
            Optional<JavaRuntime> jr = Optional.empty();
            workDir = repository.getRootDir();
            if (build != null) {
                if (build.javaVersion() != null) {
                    // Picks a Java home for a single constraint: the version range built from the
                    // build's Java version.
                    jr = Optional.of(JavaRuntime.selectJavaHome(
                            Collections.singletonList(new VersionConstraint("required by build", VersionRange.of(build.javaVersion()))),
                            new NoopProgressBar(),
                            repository,
                            workDir));
                }

                // Compute the build tool command to use
                if (build.buildTool() != null) {
                    if (build.buildToolDir() != null) {
                        workDir = repository.getRootDir().resolve(build.buildToolDir());
                    }
                    // Any tool name not listed leaves the defaults in place. A validate call that
                    // throws makes the constructor throw.
                    switch (build.buildTool()) {
                        case "maven":
                            ExternalBuildTool mvn = new Maven(repository.getRootDir(), workDir, Paths.get("doesnotmatter"));
                            mvn.validate(logFile);
                            Path mvnPath = mvn.getExecutablePath();
                            buildTool = "maven";
                            compileCommand = mvnPath + " compile";
                            checkCommand = mvnPath + " verify";
                            break;
                        case "gradle":
                            ExternalBuildTool grl = new Gradle(repository.getRootDir(), workDir);
                            grl.validate(logFile);
                            Path grlPath = grl.getExecutablePath();
                            buildTool = "gradle";
                            compileCommand = grlPath + " testClasses";
                            checkCommand = grlPath + " check";
                            break;
                        case "bazel":
                            // The Bazel setting is looked up for this repository in the shared
                            // BuildPartitionConfig.
                            ExternalBuildTool bzl = new Bazel(repository.getRootDir(), "doesnotmatter", BuildPartitionConfig.getInstance().bazelSetting().get(repository));
                            bzl.validate(logFile);
                            Path bzlPath = bzl.getExecutablePath();
                            buildTool = "bazel";
                            compileCommand = bzlPath + " build";
                            checkCommand = bzlPath + " test";
                            break;
                        case "dotnet":
                            ExternalBuildTool dotnet = new DotNet(repository.getRootDir(), workDir, Paths.get("doesnotmatter"));
                            dotnet.validate(logFile);
                            Path dotnetPath = dotnet.getExecutablePath();
                            buildTool = "dotnet";
                            compileCommand = dotnetPath + " build";
                            checkCommand = dotnetPath + " test";
                            break;
                    }
                }
            }

            // If the build did not determine a runtime, fall back to the configured or first installed one
            this.javaRuntime = jr.orElseGet(() ->
                    JavaRuntime.configuredJavaRuntime(repository)
                            .orElseGet(() -> JavaRuntime.installed(repository).stream().findFirst().orElse(null)));
        }

        /**
         * When the runtime has no Java home, the parent directory of its java path is used
         * instead.
         */
        private @Nullable String javaHomePath() {
            if (javaRuntime != null) {
                if (javaRuntime.getJavaHome() == null) {
                    return canonicalPath(javaRuntime.getJava().getParent());
                }
                return canonicalPath(javaRuntime.getJavaHome());
            }
            return null;
        }

        private @Nullable String javaVersion() {
            return javaRuntime != null ? Integer.toString(javaRuntime.getMajorVersion()) : null;
        }

        private @Nullable String javaJdkPath() {
            return javaRuntime == null ? null : canonicalPath(javaRuntime.getJava());
        }

        /**
         * Java placeholders stay as they are when no runtime was found. MODERNE_BUILD_TOOL is
         * replaced last because it is a prefix of the three longer names. Replacing it first would
         * turn "MODERNE_BUILD_TOOL_CHECK" into "maven_CHECK" for a Maven repository, when it
         * should become "<mvn> verify".
         */
        public final String substitute(String value) {
            String jh = javaHomePath();
            if (jh != null) {
                value = value.replace("MODERNE_JAVA_HOME", jh);
            }
            String jdk = javaJdkPath();
            if (jdk != null) {
                value = value.replace("MODERNE_JAVA_JDK", jdk);
            }
            String jv = javaVersion();
            if (jv != null) {
                value = value.replace("MODERNE_JAVA_VERSION", jv);
            }
            value = value.replace("MODERNE_BUILD_TOOL_COMPILE", compileCommand);
            value = value.replace("MODERNE_BUILD_TOOL_CHECK", checkCommand);
            // Path.resolve returns workDir itself when workDir is absolute, so this matches the
            // root-relative form only for a relative workDir.
            value = value.replace("MODERNE_BUILD_TOOL_DIR", canonicalPath(
                    repository.getRootDir().resolve(workDir)
            ));
            return value.replace("MODERNE_BUILD_TOOL", buildTool);
        }

        /**
         * Canonical form resolves symlinks and "." or ".." segments. An IOException becomes
         * unchecked and fails this repository's execution.
         */
        private static String canonicalPath(Path p) {
            try {
                return p.toFile().getCanonicalFile().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * These values mirror what substitute inserts, but the build-tool directory here is
         * workDir canonicalized directly, without resolving against the root.
         */
        public final void configureEnv(ExecShell exec) {
            exec.env("MODERNE_JAVA_VERSION", javaVersion());
            exec.env("MODERNE_JAVA_HOME", javaHomePath());
            exec.env("MODERNE_JAVA_JDK", javaJdkPath());
            exec.env("MODERNE_BUILD_TOOL", buildTool);
            exec.env("MODERNE_BUILD_TOOL_COMPILE", compileCommand);
            exec.env("MODERNE_BUILD_TOOL_CHECK", checkCommand);
            exec.env("MODERNE_BUILD_TOOL_DIR", canonicalPath(workDir));
        }
    }
}
