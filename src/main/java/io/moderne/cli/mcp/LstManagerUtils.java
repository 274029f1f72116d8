package io.moderne.cli.mcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Log helpers shared by {@link LstManager} and {@link LstCache}.
 */
class LstManagerUtils {
    private LstManagerUtils() {
    }

    /**
     * Appends one time-stamped line to the log, creating the log and its directory when missing.
     * Logging is best-effort: callers log from catch blocks, so a failure here is ignored.
     */
    static void appendLog(Path log, String message) {
        try {
            Files.createDirectories(log.toAbsolutePath().getParent());
            Files.write(log, (Instant.now() + " " + message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Best effort
        }
    }

    /**
     * The reason reported for a failed build: the failure's type and message, and where the build
     * log is when one was written.
     */
    static String buildFailureReason(Throwable t, Path buildLog) {
        String reason = t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
        return Files.exists(buildLog) ? reason + " (see " + buildLog + ")" : reason;
    }
}
