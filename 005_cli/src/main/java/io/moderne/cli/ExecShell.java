/*
 * Builds an external command from tokens, runs it as a child process through the platform shell,
 * and either captures its output as a string or lets it write to a log file and returns the exit
 * code. Callers obtain a Builder from shellCommand, add arguments, environment entries, a log
 * path, timeout and tool name, and then call run or readString, which first build an immutable
 * ExecShell. Every token has two renderings: toProcessBuilder feeds the real command line, while
 * toString masks sensitive values for logs and for this object's own toString. Output pumping in
 * readString runs on a shared static thread pool.
 */
package io.moderne.cli;

import io.moderne.cli.http.HttpEnvironmentConfig;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Value;

import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.Nls;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

@Value
@SuppressWarnings("SameParameterValue")
public class ExecShell {

    /**
     * A cached pool reuses idle threads across calls; readString submits one output-reading task
     * per process to it.
     */
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Keys are compared case-insensitively by substring, so API_TOKEN or db.password count as
     * sensitive because they contain "token" or "password".
     */
    private static final List<String> SENSITIVE_ARGUMENTS = Arrays.asList("authorization", "password", "private", "secret", "token", "moderne.license.key");

    /**
     * Used only to read the log file when scanning it after a failed run; it falls back to UTF-8
     * when the native.encoding property is absent.
     */
    private static final Charset NATIVE_CHARSET = Charset.forName(System.getProperty("native.encoding", "UTF-8"));

    /**
     * One element of the command line; toProcessBuilder gives the text passed to the shell, and
     * toString, where overridden, gives a masked form for logging.
     */
    private interface Token {
        String toProcessBuilder();
    }

    /**
     * Always the first token, placed there by Builder.build; commandLine casts the first element
     * to this type.
     */
    private static class Executable implements Token {
        final String cmd;

        public Executable(String cmd) {
            this.cmd = cmd;
        }

        @Override
        public String toProcessBuilder() {
            return quote(cmd);
        }

        @Override
        public String toString() {
            return toProcessBuilder();
        }
    }

    /**
     * A key=value argument whose value is quoted for the shell; null values never reach here
     * because Builder.arg drops them.
     */
    private static class Arg implements Token {
        final String key;
        final Object value;

        public Arg(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toProcessBuilder() {
            // Escape the value if it contains double quotes
            String strValue = value.toString();
            // A value holding double quotes is Java-escaped and wrapped in them, and quote then
            // wraps the result again: on Unix, x"y becomes "x\"y" and then '"x\"y"'.
            String escaped = strValue.contains("\"") ? "\"" + StringEscapeUtils.escapeJava(strValue) + "\"" : strValue;
            return key + "=" + quote(escaped);
        }

        @Override
        public String toString() {
            // A sensitive key hides the whole value; otherwise mask hides only nested key=value
            // pieces whose keys are sensitive.
            if (SENSITIVE_ARGUMENTS.stream().anyMatch(arg -> key.toLowerCase().contains(arg))) {
                return key + "=********";
            } else {
                String original = value.toString();
                String masked = mask(original);
                if (!masked.equals(original)) {
                    return key + "=" + quote(masked);
                }
                return toProcessBuilder();
            }
        }
    }

    /**
     * Holds a piece produced by parseArgs and passes it to the command line exactly as given,
     * without quoting, so the shell interprets it.
     */
    private static class EscapedArg implements Token {
        final String keyValue;

        public EscapedArg(String keyValue) {
            this.keyValue = keyValue;
        }

        @Override
        public String toProcessBuilder() {
            return keyValue;
        }

        @Override
        public String toString() {
            // Splitting on the first '=' only keeps any further '=' inside the value; a piece
            // without '=' is shown unchanged.
            String[] parts = keyValue.split("=", 2);
            String key = parts[0];
            if (parts.length < 2) {
                return keyValue;
            }
            if (SENSITIVE_ARGUMENTS.stream().anyMatch(arg -> key.toLowerCase().contains(arg))) {
                return key + "=********";
            } else {
                String original = parts[1];
                String masked = mask(original);
                if (!masked.equals(original)) {
                    return key + "=" + quote(masked);
                }
                return keyValue;
            }
        }
    }

    /**
     * A positional parameter, quoted for the shell when it contains special characters and never
     * masked.
     */
    private static class Param implements Token {
        final String param;

        public Param(String param) {
            this.param = param;
        }

        @Override
        public String toProcessBuilder() {
            return quote(param);
        }

        @Override
        public String toString() {
            return toProcessBuilder();
        }
    }

    /**
     * Immutable list built by Builder.build, with the Executable at index 0 followed by the tokens
     * in the order they were added.
     */
    private final List<Token> cmd;
    private final Path executionDirectory;
    private final Map<String, String> env;
    private final Set<String> unsetEnv;
    /**
     * When null, nothing is logged and run writes output to a temporary file instead.
     */
    private final @Nullable Path log;
    private final @Nullable String tool;
    /**
     * Applied by readString in milliseconds and by run in whole seconds via getSeconds.
     */
    private final Duration timeout;

    /**
     * Any one of these characters in a token makes quote wrap it; the Windows set is chosen when
     * OperatingSystem reports Windows.
     */
    private static final String UNIX_SHELL_SPECIAL_CHARS = " |&;()<>$`\\\"'*?[]{}!#~";
    private static final String WINDOWS_SHELL_SPECIAL_CHARS = " &<>[]|{}^;!'`+,()\"";

    /**
     * Returns the string unchanged unless it contains a special character; on Unix, it's a becomes
     * 'it'\''s a', and on Windows a"b c becomes "a""b c".
     */
    private static String quote(String str) {
        String specialChars = OperatingSystem.isWindows() ? WINDOWS_SHELL_SPECIAL_CHARS : UNIX_SHELL_SPECIAL_CHARS;
        boolean needsQuoting = false;
        for (int i = 0; i < str.length(); i++) {
            if (specialChars.indexOf(str.charAt(i)) >= 0) {
                needsQuoting = true;
                break;
            }
        }

        if (!needsQuoting) {
            return str;
        }

        if (OperatingSystem.isWindows()) {
            // Windows escaping
            String escaped = str;
            if (escaped.contains("\"")) {
                escaped = escaped.replace("\"", "\"\"");
            }
            return "\"" + escaped + "\"";
        } else {
            // Unix-like escaping
            if (str.contains("'")) {
                // Single quotes can't appear inside a single-quoted string, so each one closes the
                // quote, adds an escaped quote and reopens it.
                str = str.replace("'", "'\\''");
            }
            return "'" + str + "'";
        }
    }

    /**
     * Masks nested assignments inside a space-separated value: "-Dx=1 -Dtoken=abc" becomes "-Dx=1
     * -Dtoken=********".
     */
    private static String mask(String str) {
        String[] values = str.split(" ");
        // A value without a space is returned as is, so a lone key=value string is not masked
        // here; callers check the outer key separately.
        if (values.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                String nestedArg = values[i];
                if (nestedArg.contains("=")) {
                    String[] nestedKeyValue = nestedArg.split("=", 2);
                    String nestedKey = nestedKeyValue[0];
                    sb.append(nestedKey).append("=");
                    if (SENSITIVE_ARGUMENTS.stream().anyMatch(arg -> nestedKey.toLowerCase().contains(arg))) {
                        sb.append("********");
                    } else {
                        sb.append(nestedKeyValue[1]);
                    }
                    if (i + 1 < values.length) {
                        sb.append(" ");
                    }
                } else {
                    sb.append(nestedArg);
                    if (i + 1 < values.length) {
                        sb.append(" ");
                    }
                }
            }
            return sb.toString();
        } else {
            return str;
        }
    }

    /**
     * Renders each token for execution and then wraps the result for the platform shell.
     */
    List<String> commandLine() {
        List<String> cmds = new ArrayList<>(cmd.size());
        for (Token token : cmd) {
            cmds.add(token.toProcessBuilder());
        }
        return commandLine(cmds);
    }

    private List<String> commandLine(List<String> cmds) {
        // Only when the executable is already the shell are the tokens returned directly;
        // otherwise they are joined into one string for the shell to parse.
        Executable executable = (Executable) cmd.get(0);
        if (OperatingSystem.isWindows()) {
            if (!"cmd".equals(executable.cmd) &&
                !"cmd.exe".equals(executable.cmd) &&
                !"C:\\Windows\\System32\\cmd.exe".equals(executable.cmd)) {
                // On Windows the joined command is run through cmd /C inside one pair of double
                // quotes.
                return Arrays.asList("cmd", "/C", "\"" + String.join(" ", cmds) + "\"");
            }
        } else {
            // Uses the user's SHELL, or /bin/sh when it is unset; with SHELL=/bin/bash and
            // executable git this returns [/bin/bash, -c, "git ..."].
            String shell = System.getenv("SHELL") != null ? System.getenv("SHELL") : "/bin/sh";
            // Both the full shell path and its last path segment count as the shell itself, so
            // executable bash with SHELL=/bin/bash runs without -c wrapping.
            if (!shell.equals(executable.cmd) &&
                !shell.substring(shell.lastIndexOf("/") + 1).equals(executable.cmd)) {
                return Arrays.asList(shell, "-c", String.join(" ", cmds));
            }
        }
        return cmds;
    }

    /**
     * Same wrapping as commandLine but built from masked token strings, so it is only fit for
     * display.
     */
    private List<String> commandLineSanitizedForLog() {
        List<String> cmds = new ArrayList<>(cmd.size());
        for (Token token : cmd) {
            cmds.add(token.toString());
        }
        return commandLine(cmds);
    }

    /**
     * Merges stderr into stdout, collects all output, and returns it trimmed; a timeout throws
     * Failed, and a non-zero exit throws FailedByExitCode carrying the output.
     */
    public String readString() {
        try {
            maybeLogCommand();
            Process proc = createProcessBuilder()
                    .redirectErrorStream(true)
                    .start();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Output is read on another thread so the child can't block on a full pipe while this
            // thread waits for it to exit; when a log is set, each line also goes to that file.
            Future<?> future = executorService.submit(() -> {
                Stream<String> lines = new BufferedReader(new InputStreamReader(proc.getInputStream())).lines();
                if (log != null) {
                    try (PrintWriter logOut = LogUtils.createLogWriter(log)) {
                        lines.forEach(line -> {
                            logOut.println(line);
                            pw.println(line);
                        });
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                } else {
                    lines.forEach(pw::println);
                }
            });
            // On timeout the process is destroyed and the IOException becomes Failed in the catch
            // below.
            if (!proc.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                proc.destroy();
                throw new IOException("Execution timed out after " + DurationUtils.formatDuration(timeout));
            }
            // After exit, the reader gets up to ten more seconds to drain remaining output before
            // sw is read; otherwise a TimeoutException surfaces as RuntimeException.
            future.get(10, TimeUnit.SECONDS);
            if (proc.exitValue() != 0) {
                // Each output line is indented with "    > " so the captured output reads as a
                // block beneath the exception message.
                String message = "\n" + Arrays.stream(sw.toString().split("\\R"))
                        .map(line -> "    > " + line)
                        .collect(Collectors.joining("\n"));
                throw new FailedByExitCode(proc.exitValue(), new IOException(message));
            }
            return sw.toString().trim();
        } catch (IOException e) {
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs with output and error appended to a file rather than captured, and returns the exit
     * code; it throws Failed on timeout or I/O failure.
     */
    public int run() {
        maybeLogCommand();
        ProcessBuilder processBuilder = createProcessBuilder();
        try {
            File logFile;
            if (log != null) {
                logFile = log.toFile();
            } else {
                // Without a log path, output still needs a destination, so a temp file is created
                // and marked for deletion when the JVM exits.
                logFile = Files.createTempFile("exec-shell-", ".log").toFile();
                logFile.deleteOnExit();
            }
            // Appending rather than truncating keeps the command header that maybeLogCommand has
            // already written to the same log.
            processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
            processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(logFile));
            Process process = processBuilder.start();

            // Add shutdown hook to forcibly destroy the process on JVM shutdown (e.g., SIGTERM)
            Thread shutdownHook = new Thread(process::destroyForcibly);
            // The hook kills the child if the JVM shuts down while waiting; removing it after the
            // wait keeps hooks from piling up across runs.
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            // getSeconds drops the fractional part, so the wait is in whole seconds.
            boolean finished = process.waitFor(timeout.getSeconds(), TimeUnit.SECONDS);
            Runtime.getRuntime().removeShutdownHook(shutdownHook);

            if (!finished) {
                process.destroy();
                throw new IOException("Execution timed out");
            }
            int returnCode = process.exitValue();
            // The log is scanned only for failed runs that have a real log file; the temp file is
            // never scanned.
            if (returnCode != 0 && log != null) {
                isDorleRioConflict(log);
            }
            return returnCode;
        } catch (IOException e) {
            throw new Failed(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the masked command line and environment before the process starts; does nothing when
     * no log path is set.
     */
    private void maybeLogCommand() {
        if (log != null) {
            String command = String.join(" ", commandLineSanitizedForLog());
            Map<String, String> environment = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : env.entrySet()) {
                String key = entry.getKey();
                if (SENSITIVE_ARGUMENTS.stream().anyMatch(arg -> key.toLowerCase().contains(arg))) {
                    environment.put(key, "********");
                } else {
                    String original = entry.getValue();
                    String masked = mask(original);
                    if (!masked.equals(original)) {
                        environment.put(key, masked);
                    } else {
                        environment.put(key, original);
                    }
                }
            }
            LogUtils.logCommand(log, tool, environment, command, executionDirectory);
        }
    }

    /**
     * Environment entries are added to the inherited environment first and the unset keys removed
     * afterwards, so a key both set and unset ends up absent.
     */
    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine());
        processBuilder.environment().putAll(env);
        processBuilder.environment().keySet().removeAll(unsetEnv);
        processBuilder.directory(executionDirectory.toFile());
        return processBuilder;
    }

    /**
     * Turns one known NoSuchMethodException in the log into an IllegalStateException asking the
     * user to update a build plugin; it returns normally if the text is absent.
     */
    private void isDorleRioConflict(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file, NATIVE_CHARSET)) {
            // anyMatch stops at the first matching line, so the rest of the file is not read.
            if (lines.anyMatch(line -> line.contains("java.lang.NoSuchMethodException: org.dorlerio.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with DorleRio. Please, update the DorleRio build plugin version in your build configuration file and try again.");
            }
        } catch (UncheckedIOException e) {
            //Ignore
        }
    }

    /**
     * Prints each environment entry as KEY=value (masked where needed), then the masked command
     * line, with credentials in URLs redacted by LogUtils.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> iterator = env.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            sb.append(key).append("=");
            if (SENSITIVE_ARGUMENTS.stream().anyMatch(arg -> key.toLowerCase().contains(arg))) {
                sb.append("********");
            } else {
                String original = entry.getValue();
                String masked = mask(original);
                if (!masked.equals(original)) {
                    sb.append(masked);
                } else {
                    sb.append(original);
                }
            }
            sb.append(" ");
        }
        return LogUtils.redactUrlCredentials(sb
                .append(String.join(" ", commandLineSanitizedForLog()))
                .toString());
    }

    /**
     * Collects tokens, environment and options in insertion order; the Executable is kept apart
     * and placed first only when build runs.
     */
    public static class Builder {
        private final List<Token> cmd = new ArrayList<>();
        private final Map<String, String> env = new LinkedHashMap<>();
        private final Set<String> unsetEnv = new LinkedHashSet<>();

        private final Executable executable;
        private final Path executionDirectory;
        private @Nullable Path log;
        /**
         * Default wait is sixty seconds; timeout(null) keeps whatever value is current.
         */
        private Duration timeout = Duration.ofSeconds(60L);
        private @Nullable String tool;

        private Builder(Executable executable, Path executionDirectory) {
            this.executable = executable;
            this.executionDirectory = executionDirectory;
        }

        /**
         * Despite the name, this adds a quoted positional Param, not a key=value Arg.
         */
        public Builder arg(String key) {
            cmd.add(new Param(key));
            return this;
        }

        public Builder args(Iterable<String> args) {
            for (String arg : args) {
                arg(arg);
            }
            return this;
        }

        /**
         * A null value skips the argument entirely, so optional settings can be passed without
         * checks at the call site.
         */
        public Builder arg(String key, @Nullable Object value) {
            if (value == null) {
                return this;
            }
            cmd.add(new Arg(key, value));
            return this;
        }

        /**
         * The Supplier is called only when condition is true, so its value need not be computable
         * otherwise.
         */
        public Builder parseArgsIf(Supplier<String> args, boolean condition) {
            if (condition) {
                return parseArgs(args.get());
            }
            return this;
        }

        public Builder argIf(Supplier<String> key, boolean condition) {
            if (condition) {
                return arg(key.get());
            }
            return this;
        }

        public Builder argIf(String key, Supplier<@Nullable Object> value, boolean condition) {
            if (condition) {
                return arg(key, value.get());
            }
            return this;
        }

        /**
         * Splits a free-form argument string into raw EscapedArg pieces; blank or null input adds
         * nothing.
         */
        public Builder parseArgs(@Nullable String args) {
            if (StringUtils.isBlank(args)) {
                return this;
            }
            Scanner scanner = new Scanner(args.trim());
            // Zero-width delimiters split right after a double quote or whitespace character, so
            // quotes stay attached to the text before them.
            scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
            StringBuilder quotedArg = null;
            while (scanner.hasNext()) {
                String next = scanner.next().trim();
                // This branch finishes a quoted argument: the next token is the text up to the
                // closing quote, which is appended with a closing quote, and the delimiter is
                // restored.
                if (quotedArg != null) {
                    scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
                    quotedArg.append(next).append("\"");
                    scanner.skip("\"");
                    if (scanner.hasNext("\\s")) {
                        scanner.skip("\\s");
                    }
                    cmd.add(new EscapedArg(quotedArg.toString()));
                    quotedArg = null;
                    continue;
                }
                // A token ending in a double quote opens a quoted argument, and the delimiter
                // switches to an unescaped double quote so the next token reads up to the closing
                // one.
                if (next.endsWith("\"")) {
                    scanner.useDelimiter("(?<!\\\\)\"");
                    quotedArg = new StringBuilder(next);
                    continue;
                }
                // Unquoted pieces are added verbatim and reach the shell without quoting.
                cmd.add(new EscapedArg(next));
            }
            return this;
        }

        /**
         * Copies tokens and unset keys into new collections and prepends the executable, so the
         * built command always starts with it.
         */
        public ExecShell build() {
            List<Token> fullCommand = new ArrayList<>(cmd);
            fullCommand.add(0, executable);
            return new ExecShell(Collections.unmodifiableList(fullCommand), executionDirectory, Collections.unmodifiableMap(env), Collections.unmodifiableSet(new LinkedHashSet<>(unsetEnv)), log, tool, timeout);
        }

        public int run() {
            return build().run();
        }

        public String readString() {
            return build().readString();
        }

        /**
         * Null values and values whose string form is blank are ignored, so an empty setting never
         * overrides the inherited environment.
         */
        public Builder env(String key, @Nullable Object value) {
            if (value != null && !StringUtils.isBlank(value.toString())) {
                env.put(key, value.toString());
            }
            return this;
        }

        public Builder env(Map<String, ?> variables) {
            for (Map.Entry<String, ?> entry : variables.entrySet()) {
                env(entry.getKey(), entry.getValue());
            }
            return this;
        }

        /**
         * Keys are removed from the child's environment after env entries are applied; duplicates
         * collapse in the set.
         */
        public Builder unsetEnv(String... keys) {
            Collections.addAll(unsetEnv, keys);
            return this;
        }

        public Builder unsetEnv(Collection<String> keys) {
            unsetEnv.addAll(keys);
            return this;
        }

        public Builder envIf(String key, @Nullable Object value, boolean condition) {
            if (condition) {
                return env(key, value);
            } else {
                return this;
            }
        }

        public Builder log(@Nullable Path log) {
            this.log = log;
            return this;
        }

        /**
         * A null parameter is skipped; any other object is added through its toString.
         */
        public Builder param(@Nullable Object param) {
            if (param != null) {
                cmd.add(new Param(param.toString()));
            }
            return this;
        }

        public Builder paramIf(Supplier<@Nullable String> param, boolean condition) {
            if (condition) {
                return param(param.get());
            } else {
                return this;
            }
        }

        public Builder paramIf(@Nullable String param, boolean condition) {
            if (condition) {
                return param(param);
            } else {
                return this;
            }
        }

        /**
         * A null array element is skipped by param, just as in the Iterable overload.
         */
        public Builder params(@Nullable Object... params) {
            return params(Arrays.asList(params));
        }

        public Builder params(Iterable<? extends @Nullable Object> params) {
            for (Object param : params) {
                param(param);
            }
            return this;
        }

        /**
         * Null keeps the current timeout, which is sixty seconds unless set earlier.
         */
        public Builder timeout(@Nullable Duration timeout) {
            if (timeout != null) {
                this.timeout = timeout;
            }
            return this;
        }

        public Builder tool(@Nls(capitalization = Nls.Capitalization.Title) @Nullable String tool) {
            this.tool = tool;
            return this;
        }
    }

    /**
     * Entry point for building a command; the string is used as the executable as given.
     */
    public static Builder shellCommand(String executable, Path executionDirectory) {
        return new Builder(new Executable(executable), executionDirectory);
    }

    /**
     * An absolute path must be executable; a relative path is passed on unchecked and resolved by
     * the shell.
     */
    public static Builder shellCommand(Path executable, Path executionDirectory) {
        if (executable.isAbsolute() && !Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
        return ExecShell.shellCommand(executable.toString(), executionDirectory);
    }

    public static class CustomShell {
        /**
         * Returns a git Builder whose environment stops credential prompts, so a command needing
         * credentials fails rather than waiting for input.
         */
        public static Builder executeGit(Path executionDirectory) {
            ExecShell.Builder builder = shellCommand("git", executionDirectory);
            // GIT_TERMINAL_PROMPT=0 makes git fail instead of asking on the terminal;
            // GCM_GUI_PROMPT is set to 0 as well.
            builder.env("GIT_TERMINAL_PROMPT", "0");
            builder.env("GCM_GUI_PROMPT", "0");
            builder.env(HttpEnvironmentConfig.externalToolHttpClientConfigVars());
            return builder;
        }
    }

    /**
     * Unchecked wrapper for I/O failures and timeouts from run and readString.
     */
    public static class Failed extends UncheckedIOException {
        public Failed(IOException cause) {
            super(cause);
        }

        /**
         * Returns the cause's message unchanged, so no class-name prefix is added.
         */
        @Override
        public String getMessage() {
            return getCause().getMessage();
        }
    }

    /**
     * Thrown by readString when the process exits non-zero; the cause's message holds the indented
     * process output.
     */
    @Getter
    public static class FailedByExitCode extends Failed {
        private final int exitCode;

        public FailedByExitCode(int exitCode, IOException cause) {
            super(cause);
            this.exitCode = exitCode;
        }
    }
}
