package io.moderne.commons;

import io.moderne.commons.utils.OperatingSystem;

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
import java.util.HashMap;
import java.util.List;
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
import java.util.stream.Stream;

import org.apache.commons.text.StringEscapeUtils;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;

public final class ExecShell {
    private static final ExecutorService executorService = Executors.newCachedThreadPool();

    private final List<String> cmd = new ArrayList<>();
    private final Path executionDirectory;
    private final Map<String, String> env = new HashMap<>();

    public ExecShell(Path executable, Path executionDirectory) {
        this(executable.toString(), executionDirectory);
        if (!Files.isExecutable(executable)) {
            throw new CommandException(executable + " is not executable.");
        }
    }

    /**
     * @param executable   The command to run
     * @param executionDir A directory that the command executes in
     */
    public ExecShell(String executable, Path executionDir) {
        this.cmd.add(executable);
        this.executionDirectory = executionDir;
    }

    /**
     * If it's not null or blank store it.
     */
    public ExecShell env(String key, @Nullable Object val) {
        if (val != null && !StringUtils.isBlank(val.toString())) {
            env.put(key, val.toString());
        }
        return this;
    }

    /**
     * Adds a parameter or flag to the command line without escaping or segmenting.
     */
    public ExecShell param(Object param) {
        this.cmd.add(param.toString());
        return this;
    }

    /**
     * Adds parameters or flags to the command line without escaping or segmenting.
     */
    public ExecShell params(Object... params) {
        for (Object param : params) {
            param(param);
        }
        return this;
    }

    /**
     * Adds a flag to the command line without escaping or segmenting.
     */
    public ExecShell arg(String key) {
        this.cmd.add(key);
        return this;
    }

    /**
     * Adds a key=val to the command line
     *
     * @param val Escaped and quoted when it contains a double quote
     */
    public ExecShell arg(String key, @Nullable Object val) {
        if (val == null) {
            return this;
        }
        String value = val.toString();
        // No support for different shells
        value = value.contains("\"") ? "\"" + StringEscapeUtils.escapeJava(value) + "\"" : value;
        escapedArg(key + "=" + value);
        return this;
    }

    /**
     * We assume the pre-escaped shell argument are coming in.
     * Args that give values that need to be escaped are:
     * `key="value value\"quoted\""`
     *
     * @param preQuotedArgs All strings that need to be parsed must be valid quoted strings
     */
    public ExecShell args(@Nullable String preQuotedArgs) {
        if (StringUtils.isBlank(preQuotedArgs)) {
            return this;
        }
        Scanner scanner = new Scanner(preQuotedArgs.trim());
        // Ignore whitespace, but pick up any quoted phrases as full arg
        scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
        StringBuilder fullQuotedArg = null;
        while (scanner.hasNext()) {
            String next = scanner.next();
            next = next.trim();
            if (fullQuotedArg != null) {
                fullQuotedArg.append(next).append("\"");
                escapedArg(fullQuotedArg.toString());
                fullQuotedArg = null;
                // Step past the closing quote and return to whitespace splitting
                scanner.skip("\"?\\s*");
                scanner.useDelimiter("((?<=[\"\\s])|(?=[\"\\s]]))");
            } else if (next.endsWith("\"")) {
                // Read up to the next unescaped quote
                scanner.useDelimiter("(?<!\\\\)\"");
                // This is the start of a quoted value, which we treat as one token
                fullQuotedArg = new StringBuilder(next);
            } else {
                this.escapedArg(next);
            }
        }
        return this;
    }

    /**
     * Track args as they are transitioned to `Process` arguments
     */
    private void escapedArg(String arg) {
        this.cmd.add(arg);
    }

    private List<String> commandLine() {

        if (OperatingSystem.isWindows()) {
            // ensure correct shell
            cmd.add(0, "/c");
            cmd.add(0, "cmd");
        } else if (this.cmd.get(0).startsWith("." + File.separator) &&
                !executionDirectory.resolve(cmd.get(0)).toFile().canExecute()) {
            cmd.set(0, cmd.get(0).substring(2));
            cmd.add(0, "sh");
        }

        return cmd;
    }

    public String run() {
        return run(Duration.ofSeconds(60));
    }

    public String run(Duration duration) {
        try {
            Process proc = createProcessBuilder().redirectErrorStream(true).start();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            Future<?> future = executorService.submit(() -> {
                new BufferedReader(new InputStreamReader(proc.getInputStream())).lines().forEach(pw::println);
                new BufferedReader(new InputStreamReader(proc.getErrorStream())).lines().forEach(pw::println);
            });
            if (proc.waitFor(duration.toMillis(), TimeUnit.MILLISECONDS)) {
                // Wait up to 10 seconds for the output readers to finish
                future.get(10, TimeUnit.SECONDS);

                if (proc.exitValue() != 0) {
                    // A failing command is reported as Failed, carrying its output
                    throw new IOException("\n" + Arrays.stream(sw.toString().split("\n"))
                            .map(line -> "    > " + line)
                            .collect(Collectors.joining("\n")));
                }
                return sw.toString();
            } else {
                proc.destroyForcibly();
                throw new IOException("Execution timed out for command: " + cmd);
            }
        } catch (IOException e) {
            throw new Failed(e);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    public int runAndLog(Path buildLog) {
        try {
            Files.write(buildLog, ("\n\n" +
                    "------------------------------------\n" +
                    "Environment:" +
                    env.entrySet().stream()
                            .map(entry -> entry.getKey() + "=" + entry.getValue())
                            .collect(Collectors.joining("\n  - ", "\n  - ", "\n")) +
                    "Command: " + String.join(" ", commandLine()) + "\n" +
                    "Ran from: " + executionDirectory + "\n" +
                    "------------------------------------\n\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        ProcessBuilder processBuilder = createProcessBuilder();

        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        processBuilder.redirectError(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));

        try {
            Process process = processBuilder.start();
            int returnCode = process.waitFor(42, TimeUnit.HOURS) ? process.exitValue() : -1;
            if (process.isAlive()) {
                process.destroyForcibly();
            }

            if (returnCode != 0) {
                isDorleRioConflict(buildLog);
            }

            return returnCode;
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private ProcessBuilder createProcessBuilder() {
        ProcessBuilder pb = new ProcessBuilder(commandLine());
        pb.environment().putAll(env);
        pb.directory(executionDirectory.toFile());
        return pb;
    }

    private void isDorleRioConflict(Path file) throws IOException {
        try (Stream<String> lines = Files.lines(file)) {
            if (lines.anyMatch(line -> line.contains("java.lang.NoSuchMethodException: org.dorlerio.gradle.RewriteExtension"))) {
                throw new IllegalStateException("There is a conflict with DorleRio. Please, update the dorlerio build plugin version in your build configuration file and try again.");
            }
        }
    }

    public static class Failed extends UncheckedIOException {
        public Failed(IOException e) {
            super(e);
        }

        @Override
        public String getMessage() {
            return this.getCause().getMessage();
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        env.forEach((key, value) -> sb.append(key).append("=").append(value).append(" "));
        sb.append(String.join(" ", cmd));
        return sb.toString();
    }

    public ExecShell argIf(Supplier<String> arg, boolean predicate) {
        if (predicate) {
            arg(arg.get());
        }
        return this;
    }

    public ExecShell argIf(String key, Supplier<@Nullable Object> val, boolean predicate) {
        if (predicate) {
            arg(key, val.get());
        }
        return this;
    }
}
