package io.moderne.cli.mcp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Records the search tool calls of a session in a transcript file, one JSON object per line, so
 * the searches made can be looked at afterwards.
 */
public class TranscriptWatcher {
    private final ObjectMapper json = new ObjectMapper();
    private final Path transcript;

    public TranscriptWatcher(Path transcript) {
        this.transcript = transcript;
    }

    /**
     * Appends one line for a search call. Recording is best-effort: a failure to write is ignored
     * so that it never fails the search itself.
     */
    public synchronized void recordSearchToolCall(String toolName, String query, int matchCount, int fileCount, long durationMs) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("time", Instant.now().toString());
        call.put("tool", toolName);
        call.put("query", query);
        call.put("matchCount", matchCount);
        call.put("fileCount", fileCount);
        call.put("durationMs", durationMs);
        try {
            Files.createDirectories(transcript.toAbsolutePath().getParent());
            Files.write(transcript, (json.writeValueAsString(call) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Best effort
        }
    }
}
