/*
 * Exposes a "grep" tool over MCP that runs an external search process in the repository and
 * returns its output lines as text. Whether ripgrep or plain grep is used is decided once, when
 * the class loads, by running "rg --version"; buildCommand then builds the argument list for
 * whichever was found. handle reads the arguments, keeps an optional subdirectory inside the
 * repository root, starts the process and reads its output up to maxResults lines, while a daemon
 * watchdog thread kills the process once the time limit passes. Timeouts, truncation and empty
 * output are reported in the returned text, not as tool errors.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GrepTool implements McpTool {

    /**
     * Used both by the watchdog and by the final waitFor in handle.
     */
    private static final int TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_MAX_RESULTS = 50;

    private final McpToolContext ctx;

    /**
     * Evaluated once during class initialization, so a change in whether rg is on the PATH is not
     * seen until the class is loaded again.
     */
    private static final boolean HAS_RIPGREP = detectRipgrep();

    /**
     * Returns true only if rg starts, exits within 5 seconds and exits with status 0; any
     * exception, such as an IOException when rg cannot be started, yields false, and a process
     * still running after the wait is killed.
     */
    private static boolean detectRipgrep() {
        try {
            Process p = new ProcessBuilder("rg", "--version")
                    .redirectErrorStream(true)
                    .start();
            boolean finished = p.waitFor(5, TimeUnit.SECONDS);
            if (finished && p.exitValue() == 0) {
                return true;
            }
            p.destroyForcibly();
        } catch (Exception ignored) {
        }
        return false;
    }

    public GrepTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("pattern", Map.of("type", "string", "description",
                "Regular expression pattern to search for"));
        props.put("path", Map.of("type", "string", "description",
                "Subdirectory to search in, relative to repository root. Defaults to the entire repo."));
        props.put("glob", Map.of("type", "string", "description",
                "File pattern filter (e.g. \"*.java\", \"*.xml\"). Limits search to matching files."));
        props.put("maxResults", Map.of("type", "integer", "description",
                "Maximum number of matching lines to return (default: 50)"));
        props.put("context", Map.of("type", "integer", "description",
                "Number of context lines before and after each match (default: 0)"));

        // Only "pattern" is required by the schema; every other property falls back to a default
        // in handle.
        McpSchema.Tool tool = new McpSchema.Tool(
                "grep",
                null,
                "Linear file-content search using ripgrep (rg) or grep. Scans files directly without an index.\n\n" +
                        "PREFER trigrep_search or trigrep_structural_search over this tool — those use a pre-built trigram " +
                        "index and return results in milliseconds. Use grep only when:\n" +
                        "- The search index is not yet available\n" +
                        "- You need to search non-indexed content (build output, log files, etc.)\n" +
                        "- You need regex features not supported by the trigram index\n\n" +
                        "Returns matching lines with file paths and line numbers. " +
                        "Respects .gitignore automatically when ripgrep is available.",
                new McpSchema.JsonSchema("object", props, List.of("pattern"), null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    @SuppressWarnings("unchecked")
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        String pattern = (String) args.get("pattern");
        String path = args.containsKey("path") ? (String) args.get("path") : null;
        String glob = args.containsKey("glob") ? (String) args.get("glob") : null;
        // Any JSON number is accepted and cut to an int by intValue, so 12.9 becomes 12; a context
        // of 0 or less adds no context flag in buildCommand.
        int maxResults = args.containsKey("maxResults") ? ((Number) args.get("maxResults")).intValue() : DEFAULT_MAX_RESULTS;
        int context = args.containsKey("context") ? ((Number) args.get("context")).intValue() : 0;

        // Resolve search directory
        Path repoRoot = ctx.getRepoRoot();
        Path searchDir = repoRoot;
        // A null or blank path searches the whole repository root and skips both checks below.
        if (path != null && !path.isBlank()) {
            searchDir = repoRoot.resolve(path);
            Path normalizedRoot = repoRoot.toAbsolutePath().normalize();
            // Normalizing both sides makes "../other" resolve to a sibling of the root and be
            // rejected; an absolute path replaces the root in resolve and passes only if it lies
            // under it.
            if (!searchDir.toAbsolutePath().normalize().startsWith(normalizedRoot)) {
                return ctx.error("Path must be within the repository: " + path);
            }
            if (!Files.isDirectory(searchDir)) {
                return ctx.error("Directory not found: " + path);
            }
        }

        try {
            List<String> command = buildCommand(pattern, searchDir, glob, context);
            // Merging stderr into stdout means messages from rg or grep, such as a bad-regex
            // report, come back as result lines and count toward maxResults.
            ProcessBuilder pb = new ProcessBuilder(command)
                    .directory(ctx.getRepoRoot().toFile())
                    .redirectErrorStream(true);
            Process proc = pb.start();

            // Kills the child once the time limit passes, so a blocked read below ends.
            AtomicBoolean timedOut = new AtomicBoolean(false);
            Thread watchdog = new Thread(() -> {
                try {
                    if (!proc.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                        timedOut.set(true);
                        proc.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                }
            });
            // A daemon thread does not keep the JVM alive if the server shuts down while a search
            // is running.
            watchdog.setDaemon(true);
            watchdog.start();

            StringBuilder output = new StringBuilder();
            int lineCount = 0;
            boolean truncated = false;

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (lineCount >= maxResults) {
                        truncated = true;
                        // Drain remaining output so process can exit cleanly
                        while (reader.readLine() != null) {
                            // discard
                        }
                        break;
                    }
                    output.append(line).append('\n');
                    lineCount++;
                }
            }

            // The exit code is never checked, so grep's status 1 for "no matches" ends in the
            // empty-output branch below, not in an error.
            boolean finished = proc.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // timedOut covers the case where the watchdog already killed the process, which ends
            // the read loop early and lets this waitFor return at once.
            if (!finished || timedOut.get()) {
                proc.destroyForcibly();
                output.append("\n[grep timed out after ").append(TIMEOUT_SECONDS).append(" seconds]");
            }

            // Trimming drops the trailing newline; output holding only the timeout notice is still
            // non-empty and is returned as is.
            String result = output.toString().trim();
            if (result.isEmpty()) {
                return new McpSchema.CallToolResult("No matches found.", false);
            }

            if (truncated) {
                result += "\n\n[truncated — " + maxResults + " lines shown, more available. " +
                        "Increase maxResults or narrow your search.]";
            }

            return new McpSchema.CallToolResult(result, false);
        } catch (Exception e) {
            // Covers start failures, for example when neither rg nor grep can be run, as well as
            // interruption while waiting.
            return ctx.error("grep failed: " + e.getMessage());
        }
    }

    /**
     * Both branches put "--" before the pattern so a pattern starting with '-' is read as the
     * pattern, not as an option; rg's --no-heading prints the file path on every line, giving the
     * same path:line:text layout as grep -rn.
     */
    private static List<String> buildCommand(String pattern, Path searchDir, String glob, int context) {
        List<String> command = new ArrayList<>();
        if (HAS_RIPGREP) {
            command.add("rg");
            command.add("--no-heading");
            command.add("-n"); // line numbers
            command.add("--color=never");
            if (glob != null && !glob.isBlank()) {
                command.add("-g");
                command.add(glob);
            }
            if (context > 0) {
                command.add("-C");
                command.add(String.valueOf(context));
            }
            command.add("--");
            command.add(pattern);
            command.add(searchDir.toString());
        } else {
            command.add("grep");
            command.add("-rn");
            command.add("-E"); // extended regex
            command.add("--color=never");
            if (glob != null && !glob.isBlank()) {
                command.add("--include=" + glob);
            }
            if (context > 0) {
                command.add("-C");
                command.add(String.valueOf(context));
            }
            command.add("--");
            command.add(pattern);
            command.add(searchDir.toString());
        }
        return command;
    }
}
