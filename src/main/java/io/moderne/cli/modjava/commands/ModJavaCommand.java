package io.moderne.cli.modjava.commands;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarSender;

/**
 * A mod-java command. In a child JVM the shared fields come from the trailing --progress-bar-port,
 * --log and --metrics arguments (see ShellModJava); in this JVM CommandModJava sets them before
 * {@link #run()}.
 */
public abstract class ModJavaCommand implements Runnable {
    /**
     * Where the calling command's progress bar listens.
     */
    public int progressBarPort;

    /**
     * The log of the command that started this one; what this command does is appended to it.
     */
    public @Nullable Path buildLog;

    public @Nullable Path metricsPath;

    /**
     * Progress and messages shown by the calling command's progress bar.
     */
    protected final ProgressBar progressBar() {
        return new RemoteProgressBarSender(progressBarPort);
    }

    protected final void log(String line) {
        if (buildLog == null) {
            return;
        }
        try {
            Files.write(buildLog, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
