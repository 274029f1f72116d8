/*
 * Builds a command line step by step, then runs it as a child process either collecting its output
 * as a string or appending it to a log file. The builder methods add entries to a shared command
 * list and environment map; each run first passes the list through commandLine, which may prepend
 * a cmd or sh wrapper, and createProcessBuilder then applies the environment and working
 * directory. readString and run(Duration) drain merged output on a pooled thread and throw Failed
 * on timeout or non-zero exit. runAndLog writes a masked header block to the log, sends both
 * streams there and returns the exit code, or -1 on timeout.
 */
package io.moderne.cli;

import io.moderne.cli.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;

/**
 * Builds and executes a command line from a given execution directory.
 */
@SuppressWarnings("unused")
public final class ExecShell {

    /**
     * Frames each block that logCommand writes, so several runs appended to one log stay apart.
     */
    public static final String LOG_START =
            "\n\n------------------------------------\n";
    public static final String LOG_END =
            "------------------------------------\n\n";
    /**
     * Shared by every instance and only used to drain process output; a cached pool reuses idle
     * threads rather than keeping a fixed count.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Entry 0 is always the executable; commandLine may insert "cmd /c" or "sh" before it in
     * place.
     */
    private final List<String> cmd = new ArrayList<>();
    private final Path executionDirectory;
    private final Map<String, String> env = new HashMap<>();
    private @Nullable Path log;
    private @Nullable String tool;
    /**
     * Used by readString and run(); the public runAndLog overloads pass one hour instead.
     */
    private Duration timeout = Duration.ofSeconds(60);

    /**
     * Create a new command for an executable file, which must be executable.
     */
    public ExecShell(Path executable, Path executionDirectory) {
        this(executable.toString(), executionDirectory);

        // The check runs after delegation, so the object is built before a non-executable path
        // throws.
        if (!Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    /**
     * Create a new command line command to be executed, and executed from
     * the executionDirectory.
     *
     * @param executable         Executable to run, either on the $PATH, or with a path
     * @param executionDirectory Path to the directory to run the command from.
     */
    public ExecShell(String executable, Path executionDirectory) {
        cmd.add(executable);
        this.executionDirectory = executionDirectory;
    }

    /**
     * A command whose line and output go to the given log, when there is one.
     */
    public ExecShell(String executable, Path executionDirectory, @Nullable Path log) {
        this(executable, executionDirectory);
        this.log = log;
    }

    /**
     * A relative executable, such as a bare name found on the PATH, is not checked here.
     */
    public ExecShell(Path executable, Path executionDirectory, @Nullable Path log) {
        this(executable.toString(), executionDirectory, log);
        // A relative path like "./build.sh" skips the check and is left for commandLine to resolve
        // against the execution directory.
        if (executable.isAbsolute() && !Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    public ExecShell log(@Nullable Path log) {
        this.log = log;
        return this;
    }

    public ExecShell tool(@Nullable String tool) {
        this.tool = tool;
        return this;
    }

    /**
     * Null keeps the current value, so a caller can pass an optional setting straight through.
     */
    public ExecShell timeout(@Nullable Duration timeout) {
        if (timeout != null) {
            this.timeout = timeout;
        }
        return this;
    }

    public ExecShell env(String key, @Nullable Object value) {
        // Null or blank values are dropped, so the child keeps whatever value it inherits for that
        // key.
        if (value != null && !StringUtils.isBlank(value.toString())) {
            env.put(key, value.toString());
        }
        return this;
    }

    public ExecShell param(@Nullable Object param) {
        if (param != null) // Adding a null parameter makes it fail
        {
            cmd.add(param.toString());
        }
        return this;
    }

    public ExecShell params(@Nullable Object... params) {
        for (Object param : params) {
            param(param);
        }
        return this;
    }

    public ExecShell arg(String key) {
        cmd.add(key);
        return this;
    }

    public ExecShell arg(String key, @Nullable Object value) {
        if (value == null)
            return this;

        String strValue = value.toString();
        // Only values with a double quote are wrapped and Java-escaped: key "-Dx" with value a"b
        // gives -Dx="a\"b", while value 1 gives -Dx=1.
        String escaped = strValue.contains("\"") ?
                '"' + StringEscapeUtils.escapeJava(strValue) + '"' :
                strValue;
        escapedArg(key + "=" + escaped);
        return this;
    }

    public ExecShell argsIf(Supplier<String> args, boolean condition) {
        if (condition) {
            args(args.get());
        }

        return this;
    }

    public ExecShell args(@Nullable String args) {
        if (StringUtils.isBlank(args))
            return this;

        // Splits a free-form string into arguments at whitespace and quotes; a token ending in a
        // quote, such as -Dk=", starts a quoted group.
        Scanner scanner = new Scanner(args.trim());
        scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");

        StringBuilder quotedArg = null;
        while (scanner.hasNext()) {
            String next = scanner.next().trim();
            if (quotedArg != null) {
                // The group's body is read up to the next unescaped quote and closed with a quote,
                // so the quoted text stays one argument with its quotes.
                quotedArg.append(next).append('"');
                escapedArg(quotedArg.toString());
                quotedArg = null;
                scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
                // Restores the normal delimiters and skips the closing quote and any whitespace,
                // so the next token starts cleanly.
                scanner.skip("\"?\\s*");
            } else if (next.endsWith("\"")) {
                // Switches to splitting only at a quote not preceded by a backslash, so the next
                // token is the whole quoted body, spaces included.
                scanner.useDelimiter("(?<!\\\\)\"");
                quotedArg = new StringBuilder(next);
            } else {
                escapedArg(next);
            }
        }

        return this;
    }

    /**
     * Command line arguments are assumed to arrive already escaped wherever `escaped` is invoked, this method merely
     * adds them to the command line.
     *
     * @param arg Fully escaped argument to be added to the command line that will be executed.
     */
    private void escapedArg(String arg) {
        cmd.add(arg);
    }

    private List<String> commandLine() {
        // Mutates cmd; because both branches skip when entry 0 is already "cmd" or "sh", later
        // calls leave the list as the first call left it. On Windows, .cmd/.bat files, and names
        // that are not an executable file in the execution directory, run through "cmd /c".
        if (OperatingSystem.isWindows() && !"cmd".equals(cmd.get(0))) {
            // run Windows scripts and non-executable files through cmd
            if (cmd.get(0).endsWith(".cmd") || cmd.get(0).endsWith(".bat") ||
                    !executionDirectory.resolve(cmd.get(0)).toFile().canExecute()) {
                cmd.add(0, "/c");
                cmd.add(0, "cmd");
            }
        } else if (!"sh".equals(cmd.get(0)) && cmd.get(0).startsWith("." + File.separator)) {
            // resolve "./" -prepended scripts
            if (!executionDirectory.resolve(cmd.get(0)).toFile().canExecute()) {
                // strip the leading "./" and run the script through sh
                cmd.set(0, cmd.get(0).substring(2));
                // Elsewhere a non-executable "./name" becomes "sh name", with the two-character
                // prefix stripped.
                cmd.add(0, "sh");
            }
        }

        return cmd;
    }

    private static final List<String> SENSITIVE_ARGUMENTS =
            Arrays.asList("authorization", "password", "private", "secret", "token");

    private List<String> commandLineSanitizedForLog() {
        // Any argument containing a listed word keeps only its text up to the first character that
        // is not a word character or hyphen: -Dtoken=xyz becomes -Dtoken=********. The match is
        // case-sensitive here, unlike the environment masking in logCommand.
        return commandLine().stream()
                .map(arg -> SENSITIVE_ARGUMENTS.stream().anyMatch(arg::contains) ?
                        arg.split("[^\\w-]", 2)[0] + "=********" :
                        arg)
                .collect(Collectors.toList());
    }

    /**
     * Runs the command within the timeout and returns its trimmed output, which is also appended to
     * the log when there is one.
     */
    public String readString() {
        // The header is written before the run, so it stays in the log even if the run throws.
        if (log != null) {
            logCommand(log, toolField());
        }
        String out = run(timeout);
        if (log != null) {
            try {
                // Reached only when run succeeds; on failure the output is carried in the Failed
                // message instead.
                Files.write(log, out.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out.trim();
    }

    /**
     * Runs the command within the timeout, its output appended to the log (or dropped when there is
     * none), and returns the exit code.
     */
    public int run() {
        try {
            Path out = log;
            // Without a log the output goes to a temporary file removed at JVM exit, so nothing is
            // kept.
            if (out == null) {
                out = Files.createTempFile("exec-shell-", ".log");
                out.toFile().deleteOnExit();
            }
            return runAndLog(out, toolField(), timeout);
        } catch (IOException e) {
            throw new Failed(e);
        }
    }

    private Map<String, String> toolField() {
        return tool == null ? Collections.emptyMap() : Collections.singletonMap("Tool", tool);
    }

    public String run(Duration timeout) {
        try {
            Process proc = createProcessBuilder()
                    .redirectErrorStream(true)
                    .start();

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The pipe is read while waiting, so a child with a lot of output does not block on a
            // full buffer; stderr arrives here too, merged at start.
            Future<?> future = executorService.submit(() -> {
                new BufferedReader(new InputStreamReader(proc.getInputStream()))
                        .lines()
                        .forEach(pw::println);
            });
            // On timeout the process is killed and a Failed is thrown with the raw command list.
            if (!proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                proc.destroyForcibly();
                throw new IOException("Execution timed out for command: " + cmd);
            }
            // Waits at most ten more seconds for the reader to reach end of stream, so sw holds
            // the complete output.
            future.get(10, TimeUnit.SECONDS);
            if (proc.exitValue() != 0) {
                // Each output line is indented with "    > " and becomes the exception message,
                // which Failed passes through unchanged.
                throw new IOException("\n" + Arrays.stream(sw.toString().split("\\R"))
                        .map(line -> "    > " + line)
                        .collect(Collectors.joining("\n")));
            }

            return sw.toString();
        } catch (IOException e) {
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public void logCommand(Path buildLog) {
        logCommand(buildLog, Collections.emptyMap());
    }

    public void logCommand(Path buildLog, Map<String, String> extraFields) {
        try {
            StringBuilder builder = new StringBuilder(512)
                    .append(LOG_START);

            //Add in any extra fields
            extraFields.forEach((field, value) -> builder.append(field)
                    .append(": ")
                    .append(value)
                    .append('\n'));

            // Values are masked when the lower-cased key contains a listed word. With an empty map
            // the joining still yields "\n  - \n", so the header shows one empty bullet.
            String envVars = env.entrySet().stream()
                    .filter(e -> !e.getKey().equals("MODERNE_CLI_PORT"))
                    .map(e -> e.getKey() + "=" + (SENSITIVE_ARGUMENTS.stream()
                            .anyMatch(e.getKey().toLowerCase(Locale.ROOT)::contains) ? "********" : e.getValue()))
                    .collect(Collectors.joining("\n  - ", "\n  - ", "\n"));

            String command = String.join(" ", commandLineSanitizedForLog());

            builder.append("Environment:").append(envVars)
                    .append("Command: ").append(command)
                    .append('\n')
                    .append("Ran from: ").append(executionDirectory)
                    .append('\n')
                    .append(LOG_END);
            //Create or append to the file
            Files.write(buildLog,
                    builder.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int runAndLog(Path buildLog) {
        return runAndLog(buildLog, Collections.emptyMap());
    }

    public int runAndLog(Path buildLog, Map<String, String> extraFields) {
        // Public callers get a one-hour limit, not the timeout field.
        return runAndLog(buildLog, extraFields, Duration.ofHours(1));
    }

    private int runAndLog(Path buildLog, Map<String, String> extraFields, Duration timeout) {
        //Log out what is being run
        logCommand(buildLog, extraFields);
        ProcessBuilder processBuilder = createProcessBuilder();
        //Append the process output and errors to the buildLog
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        // Both streams append, so output follows the header block already written to the same
        // file.
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        try {
            Process process = processBuilder.start();
            //A run that does not finish within the timeout returns -1
            int returnCode = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS) ? process.exitValue() : -1;
            // Only a timed-out run is still alive here; it is killed and reported as -1.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
            if (returnCode != 0) {
                // Runs only on failure and may replace the exit code with an
                // IllegalStateException.
                isDorleRioConflict(buildLog);
            }

            return returnCode;
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine());
        // The environment starts as a copy of this process's environment; entries set through env
        // override matching keys.
        processBuilder.environment().putAll(this.env);
        processBuilder.directory(executionDirectory.toFile());
        return processBuilder;
    }

    private void isDorleRioConflict(Path file) throws IOException {
        try (var read = Files.lines(file)) {
            // Scans the whole log, so a matching line from an earlier run in the same file also
            // triggers the exception.
            if(read.anyMatch(line -> line.contains("java.lang.NoSuchMethodException: org.dorlerio.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with DorleRio. Please, update the dorlerio build plugin version in your build configuration file and try again.");
            }
        }
    }

    public ExecShell argIf(Supplier<String> key, boolean condition) {
        if (condition) {
            arg(key.get());
        }

        return this;
    }

    /**
     * The value supplier is called only when the condition holds, so a costly or failing lookup is
     * skipped otherwise.
     */
    public ExecShell argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
        if (condition) {
            arg(key, value.get());
        }

        return this;
    }

    /**
     * Unchecked so builder chains need no try/catch.
     */
    public static class Failed extends UncheckedIOException {
        public Failed(IOException cause) {
            super(cause);
        }

        @Override
        public String getMessage() {
            // Exposes the cause's message directly, so callers see the indented process output or
            // the timeout text.
            return getCause().getMessage();
        }
    }

    @Override
    public String toString() {
        // Environment values are printed unmasked, followed by cmd as it stands, including any
        // wrapper commandLine has inserted.
        StringBuilder sb = new StringBuilder();
        env.forEach((k, v) -> {
            sb.append(k).append("=").append(v).append(" ");
        });
        return sb.append(String.join(" ", cmd)).toString();
    }
}
