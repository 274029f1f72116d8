/*
 * Locates an MCP tray process on the same machine and sends it fire-and-forget JSON over HTTP
 * about a CLI session: registration, status, tool calls and parsing events. The tray counts as
 * running when another process holds a lock on the lock file, and its HTTP port is read from the
 * port file. ensureRunning may launch the tray as a separate JVM and wait for both files to
 * appear. Every send first rechecks the port file's modification time, so a tray that restarts on
 * a new port is picked up, and once registerSession has run, the session is registered with it
 * again. All failures are swallowed, and sends are skipped while the port is 0.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Lightweight HTTP client for the MCP tray.
 * Finds the tray by checking its lock file, then the port file.
 * All operations are fire-and-forget — failures are silently ignored.
 */
public class TrayClient {
    /**
     * Used both as the connect timeout of the HTTP client and as the per-request timeout in
     * sendAsync.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(2);

    private static final Path TRAY_DIR = ConfigurationDirectory.dotModerne("tray");
    private static final Path PORT_FILE = TRAY_DIR.resolve("server.port");

    private static final Path LOCK_FILE = TRAY_DIR.resolve("server.lock");

    private static final Path LOG_FILE = TRAY_DIR.resolve("tray.log");

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .build();

    /**
     * Tray port, 0 while unknown; sendAsync drops requests while it is 0. Volatile so a value
     * written by readPort on one thread is seen by senders on another.
     */
    private volatile int port;
    /**
     * Modification time of the port file at the last successful port read; because it starts at 0,
     * the first send made while a port file exists reads that file.
     */
    private volatile long portFileLastModified;
    /**
     * Last registered session details, kept so refreshPortIfNeeded can repeat the registration to
     * a restarted tray.
     */
    private volatile @Nullable String registeredSessionId;
    private volatile @Nullable String registeredRepoRoot;
    private volatile int registeredSideChannelPort;

    /**
     * Check if the tray is running by trying to acquire the lock file.
     * If we get the lock, nobody holds it — tray is not running.
     */
    public boolean isRunning() {
        // Without the lock file there is nothing to test, and opening it below would fail because
        // the channel is opened without CREATE.
        if (!Files.exists(LOCK_FILE)) {
            return false;
        }
        try (FileChannel channel = FileChannel.open(LOCK_FILE, StandardOpenOption.WRITE)) {
            // tryLock returns null when another process holds the lock, which means the tray is
            // alive. If we acquired the lock instead, it is released straight away so the tray can
            // still take it.
            FileLock lock = channel.tryLock();
            boolean held = lock == null;
            if (lock != null) {
                lock.close();
            }
            return held;
        } catch (IOException ignored) {
            // This also covers the lock file vanishing between the exists check and the open.
            return false;
        }
    }

    /**
     * Start the tray if agent tools are enabled and not already running.
     */
    public void ensureRunning() {
        // Only an explicit TRUE enables the tray; a null or false value returns without doing
        // anything.
        if (!Boolean.TRUE.equals(ArtifactStore.AGENT_TOOLS_TRAY.get())) {
            return;
        }

        // Tray is macOS-only
        if (!isMac() || GraphicsEnvironment.isHeadless()) {
            return;
        }

        // When the tray is already running, only its port needs to be learned.
        if (isRunning()) {
            readPort();
            return;
        }

        try {
            // Launch tray as a detached JVM process
            String javaBin = System.getProperty("java.home") + "/bin/java";
            String jarPath = System.getProperty("mod.jar");

            // Falls back to the first class path entry, e.g. "mod.jar:lib.jar" gives "mod.jar".
            // With no separator, or a separator at index 0, the whole class path string is used.
            if (jarPath == null) {
                String classPath = System.getProperty("java.class.path");
                if (classPath != null) {
                    int separatorIndex = classPath.indexOf(File.pathSeparatorChar);
                    jarPath = separatorIndex > 0 ? classPath.substring(0, separatorIndex) : classPath;
                }
            }

            if (jarPath == null) {
                return;
            }

            File jar = new File(jarPath);
            if (!jar.isAbsolute()) {
                jar = jar.getAbsoluteFile();
            }
            jarPath = jar.getPath();
            // A class path entry that is a directory or a missing file ends the launch here
            // instead of starting a JVM with it.
            if (!jar.isFile()) {
                return;
            }

            ProcessBuilder pb = new ProcessBuilder(
                    javaBin,
                    "-Dapple.awt.UIElement=true", // no dock icon on macOS
                    "-jar", jarPath,
                    "tray"
            );

            // Redirect output to a log file for diagnostics
            Files.createDirectories(TRAY_DIR);
            // Appends, so output from earlier tray runs is kept; stderr is merged into the same
            // log by the next line.
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(LOG_FILE.toFile()));
            pb.redirectErrorStream(true);
            pb.directory(TRAY_DIR.toFile());

            pb.start();

            // Wait for tray to create the lock file and port file (up to 5 seconds)
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                if (Files.exists(PORT_FILE) && isRunning()) {
                    readPort();
                    return;
                }
                Thread.sleep(200);
            }
        } catch (Exception ignored) {
            // Best-effort launch
        }
    }

    private void readPort() {
        try {
            String content = Files.readString(PORT_FILE).trim();
            // If the read or parse fails, port becomes 0 and the stored mtime is left unchanged,
            // so the next refresh tries again.
            this.port = Integer.parseInt(content);
            this.portFileLastModified = Files.getLastModifiedTime(PORT_FILE).toMillis();
        } catch (Exception ignored) {
            this.port = 0;
        }
    }

    /**
     * Check if the port file has been updated (e.g., tray restarted on a different port)
     * and re-register the session if so.
     */
    private void refreshPortIfNeeded() {
        try {
            if (!Files.exists(PORT_FILE)) {
                return;
            }
            long currentMtime = Files.getLastModifiedTime(PORT_FILE).toMillis();
            // Any change in mtime triggers a reread, even when the port number stays the same;
            // re-registration below happens only if the number actually changed.
            if (currentMtime != portFileLastModified) {
                int oldPort = this.port;
                readPort();
                // postJson calls back into refreshPortIfNeeded, but the mtime now matches, so the
                // check does not fire a second time. A null repo root is sent as an empty string
                // because Map.of rejects null values.
                if (this.port != oldPort && this.port != 0 && registeredSessionId != null) {
                    // Tray restarted on a new port — re-register so it can reach us
                    postJson("/sessions", Map.of(
                            "id", registeredSessionId,
                            "repoRoot", registeredRepoRoot != null ? registeredRepoRoot : "",
                            "sideChannelPort", registeredSideChannelPort,
                            "pid", ProcessHandle.current().pid()
                    ));
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void registerSession(String sessionId, String repoRoot, int sideChannelPort) {
        // Stored before posting, so re-registration after a tray restart can still happen even if
        // this first post is dropped because the port is 0.
        this.registeredSessionId = sessionId;
        this.registeredRepoRoot = repoRoot;
        this.registeredSideChannelPort = sideChannelPort;
        postJson("/sessions", Map.of(
                "id", sessionId,
                "repoRoot", repoRoot,
                "sideChannelPort", sideChannelPort,
                "pid", ProcessHandle.current().pid()
        ));
    }

    public void deregisterSession(String sessionId) {
        // No body is passed, so sendAsync attaches an empty body and no Content-Type header.
        sendAsync("DELETE", "/sessions/" + sessionId, null);
    }

    public void updateStatus(String sessionId, Map<String, Object> status) {
        postJson("/sessions/" + sessionId + "/status", status);
    }

    public void recordToolCall(String sessionId, String toolName, @Nullable String argsSummary,
                               long durationMs, boolean isError) {
        // Map.of rejects null values, so a missing argsSummary is sent as an empty string.
        postJson("/sessions/" + sessionId + "/tools", Map.of(
                "toolName", toolName,
                "argsSummary", argsSummary != null ? argsSummary : "",
                "durationMs", durationMs,
                "isError", isError,
                "timestamp", Instant.now().toString()
        ));
    }

    public void recordParsingEvent(String sessionId, String filePath, String sourceFileType,
                                    long durationMs, @Nullable String buildStep) {
        // A LinkedHashMap lets buildStep be left out entirely when it is null, and it keeps the
        // JSON fields in insertion order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("filePath", filePath);
        payload.put("sourceFileType", sourceFileType);
        payload.put("durationMs", durationMs);
        payload.put("timestamp", Instant.now().toString());
        if (buildStep != null) {
            payload.put("buildStep", buildStep);
        }
        postJson("/sessions/" + sessionId + "/parsing", payload);
    }

    private void postJson(String path, Object body) {
        try {
            // If serialization fails, the event is dropped silently.
            String json = new ObjectMapper().writeValueAsString(body);
            sendAsync("POST", path, json);
        } catch (Exception ignored) {
        }
    }

    private void sendAsync(String method, String path, @Nullable String jsonBody) {
        // Runs before every request so that a restarted tray's new port is used.
        refreshPortIfNeeded();
        if (port == 0) {
            return;
        }
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create("http://127.0.0.1:" + port + path))
                    .timeout(TIMEOUT);

            if (jsonBody != null) {
                builder.method(method, HttpRequest.BodyPublishers.ofString(jsonBody))
                        .header("Content-Type", "application/json");
            } else {
                builder.method(method, HttpRequest.BodyPublishers.noBody());
            }

            // Fire-and-forget: don't wait for response
            http.sendAsync(builder.build(), HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
            // Best-effort
        }
    }

    private static boolean isMac() {
        // Substring match on the os.name system property; if the property is unset, the default
        // empty string counts as not Mac.
        return System.getProperty("os.name", "").contains("Mac");
    }
}
