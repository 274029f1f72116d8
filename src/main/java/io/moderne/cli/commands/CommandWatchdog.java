package io.moderne.cli.commands;

import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.Nullable;

/**
 * Monitors the execution of a single command via a heartbeat thread that writes the current
 * time every second to the {@code heartbeat} file in the command directory.
 * <p>
 * Checks for a {@code cancel} marker file in the command directory during each heartbeat cycle.
 * When the file is detected, a warning is logged to the command's log file and the thread
 * signals cancellation, which callers can check with {@link #isCancelled()}.
 * <p>
 * A shutdown hook cleans up the {@code cancel} and {@code heartbeat} marker files, stops the
 * watch thread, and writes the final state to the {@code state} file.
 */
public class CommandWatchdog {
    private final Path commandDir;
    private final Path cancelFile;
    private final Path heartbeatFile;
    private final Path stateFile;
    private final Path logFile;
    private final AtomicBoolean cancelRequested;
    private final Thread watchThread;

    /**
     * The constructor is private, so the thread is only built and started through create.
     */
    private CommandWatchdog(Path commandDir, String command) {
        this.commandDir = commandDir;
        this.cancelFile = commandDir.resolve("cancel");
        this.heartbeatFile = commandDir.resolve("heartbeat");
        this.stateFile = commandDir.resolve("state");
        this.logFile = commandDir.resolve(command + ".log");
        this.cancelRequested = new AtomicBoolean(false);

        // A heartbeat is written before the first check, so the file appears right away. After
        // that, each second checks for cancel and then heartbeats.
        this.watchThread = new Thread(() -> {
            writeHeartbeat();
            try {
                // The loop ends on interrupt or cancel, and no heartbeat is written after either.
                while (!Thread.currentThread().isInterrupted() && !cancelRequested.get()) {
                    if (Files.exists(cancelFile)) {
                        LogUtils.logWarning(logFile,
                                "Recipe run canceled by user request");
                        cancelRequested.set(true);
                        break;
                    }
                    writeHeartbeat();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that was cleared when the exception was thrown.
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Creates and starts a watchdog that heartbeats and monitors for a cancel marker file.
     * Returns {@code null} if the command directory cannot be created.
     */
    public static @Nullable CommandWatchdog create(Path commandDir, String command) {
        try {
            // If the directory cannot be made there is no watchdog, so callers must handle null.
            Files.createDirectories(commandDir);
        } catch (IOException ignored) {
            return null;
        }

        CommandWatchdog watchdog = new CommandWatchdog(commandDir, command);
        // RUNNING is written before the thread starts.
        watchdog.writeState(RunState.RUNNING);
        watchdog.watchThread.setName("recipe-run-watchdog-" + watchdog.commandDir.getFileName());
        // As a daemon, the thread never keeps the JVM alive.
        watchdog.watchThread.setDaemon(true);
        watchdog.watchThread.start();

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (watchdog.watchThread.isAlive()) {
                watchdog.watchThread.interrupt();
                try {
                    watchdog.watchThread.join();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                Files.deleteIfExists(watchdog.heartbeatFile);
                Files.deleteIfExists(watchdog.cancelFile);
            } catch (IOException ignored) {
            }
            // Any exit without a seen cancel file is recorded as COMPLETED, including a failed
            // run.
            watchdog.writeState(watchdog.cancelRequested.get() ? RunState.CANCELED : RunState.COMPLETED);
        }));

        return watchdog;
    }

    public boolean isCancelled() {
        return cancelRequested.get();
    }

    /**
     * Best effort: each write overwrites the file, and I/O errors are dropped.
     */
    private void writeHeartbeat() {
        try {
            String content = Instant.now().toString() + System.lineSeparator();
            Files.writeString(heartbeatFile, content);
        } catch (IOException ignored) {
        }
    }

    private void writeState(RunState state) {
        try {
            Files.writeString(stateFile, state.name());
        } catch (IOException ignored) {
        }
    }

    private enum RunState {
        RUNNING, COMPLETED, CANCELED
    }
}
