/*
 * Offers plain-text, regex and filter search over the prebuilt index as the MCP tool
 * trigrep_search. Its specification describes five arguments, of which only query is required. Its
 * handler passes the raw arguments straight to SearchHandler, which does all parsing, searching,
 * paging and formatting. A transcript watcher can be attached at any time through the setter; each
 * call uses whatever is set at that moment, and with none set nothing is recorded. The tool
 * reports itself available only while opening the index succeeds and yields at least one shard.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchTool implements McpTool {

    private final McpToolContext ctx;

    /**
     * Volatile because the setter and the call handler may run on different threads; each call
     * reads it once and passes it on, null included.
     */
    volatile TranscriptWatcher transcriptWatcher;

    public SearchTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    public void setTranscriptWatcher(TranscriptWatcher transcriptWatcher) {
        this.transcriptWatcher = transcriptWatcher;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Uses the context passed in, not the field. Any failure while opening the index is
        // reported as unavailable instead of propagating to the caller.
        try {
            return !ctx.openSearchIndex().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // LinkedHashMap keeps the schema properties in insertion order, which Map.of does not
        // guarantee.
        var properties = new LinkedHashMap<String, Object>();
        // SearchHandler passes the query to the search library, which interprets the syntax; this
        // text only describes that syntax to the caller.
        properties.put("query", Map.of("type", "string", "description",
                "Trigram code search query. Supports plain text, regex, and filters.\n\n" +
                        "**Syntax:**\n" +
                        "- Plain text: `UserService`\n" +
                        "- Regex: `/public\\s+void/`\n" +
                        "- Language filter: `lang:java`\n" +
                        "- File path filter: `file:src/main/java`, `file:Controller`\n\n" +
                        "Filters can be combined: `UserService lang:java file:controller`\n\n" +
                        "**When symbol data is available** (check `build_status` for `symbolCount > 0`):\n" +
                        "- Annotation usage: `@Autowired`, `@RestController`\n" +
                        "- Symbol name: `sym:handleRequest`\n\n" +
                        "**Examples:**\n" +
                        "- Find class references: `UserService`\n" +
                        "- Find in specific files: `TODO lang:java file:src/main`\n" +
                        "- Find method calls: `/\\.sendMessage\\(/`\n" +
                        "- Find imports: `/import.*jackson/`"));
        // The defaults quoted in these descriptions (20 results, offset 0, "content", 0 context
        // lines) match what SearchHandler applies when a key is absent, so changing one side means
        // changing the other.
        properties.put("maxResults", Map.of("type", "integer",
                "description", "Maximum number of file matches to return (default: 20)"));
        // offset counts file entries, not line matches, because SearchHandler pages over the list
        // of files.
        properties.put("offset", Map.of("type", "integer",
                "description", "Skip first N file entries before returning results. Use with maxResults for pagination (e.g., offset=20, maxResults=20 returns results 21-40). Defaults to 0."));
        properties.put("output_mode", Map.of("type", "string",
                "description", "Output mode: \"content\" shows matching lines with optional context (supports context parameter), \"files_with_matches\" shows only file paths, \"count\" shows match counts per file. Defaults to \"content\"."));
        // SearchHandler reads context only in its content branch; the count and files_with_matches
        // modes ignore it.
        properties.put("context", Map.of("type", "integer",
                "description", "Number of context lines to show before and after each match. Only applies when output_mode is \"content\". Defaults to 0."));

        // The null arguments leave the remaining Tool fields unset; the schema requires only
        // query.
        var tool = new McpSchema.Tool(
                "trigrep_search",
                null,
                "Searches the codebase using a pre-built trigram index. This is faster than the built-in Grep (ripgrep) " +
                "tool because it uses an indexed search \u2014 it searches the entire repository in milliseconds regardless of " +
                "repo size, while Grep scans every file linearly. Prefer this over Grep for all code search tasks.\n\n" +
                "Key advantages over Grep:\n" +
                "- Indexed search: results return in milliseconds, not seconds\n" +
                "- Instant confirmation when a pattern does NOT exist anywhere in the repo\n" +
                "- Guaranteed whole-repo coverage without needing to guess directory paths\n" +
                "- Complex regex patterns run efficiently (candidates narrowed via index first)\n\n" +
                "Supports plain text, regex (/pattern/), and filters (lang:, file:). When symbol data is " +
                "available (check build_status), also supports annotation lookups (@Annotation) and " +
                "symbol search (sym:name).\n\n" +
                "Output modes: \"content\" shows matching lines with optional context, \"files_with_matches\" shows " +
                "only file paths, \"count\" shows match counts per file.\n\n" +
                "Supports pagination: use offset and maxResults to page through results. The response includes " +
                "\"hasMore\": true when additional results are available.\n\n" +
                "Use Grep only for non-code files or when this tool is unavailable.",
                new McpSchema.JsonSchema("object", properties, List.of("query"), null, null, null),
                null, null, null
        );

        // Binding the call handler to handle routes every invocation of trigrep_search there.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange,
                                            McpSchema.CallToolRequest request) {
        // The label recorded in the transcript is this fixed string, which differs from the
        // advertised tool name; the exchange is not used.
        return SearchHandler.handle(ctx, transcriptWatcher, "mcp__moderne__search", request.arguments());
    }
}
