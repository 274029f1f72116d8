/*
 * Offers structural pattern search as the MCP tool trigrep_structural_search, using hole
 * placeholders that match balanced code structures. It mirrors the plain search tool, with the
 * same availability check, the same five arguments and defaults, and the same SearchHandler for
 * parsing, searching, paging and formatting. Only the tool name, the descriptions and the
 * transcript label differ. SearchHandler parses every query with the same QueryLanguage setting,
 * so recognizing a structural pattern is left to the search library.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StructuralSearchTool implements McpTool {

    private final McpToolContext ctx;

    /**
     * Volatile so that a watcher set from another thread is seen by later calls; null means no
     * transcript recording.
     */
    volatile TranscriptWatcher transcriptWatcher;

    public StructuralSearchTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    public void setTranscriptWatcher(TranscriptWatcher transcriptWatcher) {
        this.transcriptWatcher = transcriptWatcher;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        try {
            // Uses the context passed in, not the field. A failure to open the index reports the
            // tool as unavailable instead of throwing.
            return !ctx.openSearchIndex().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Keeps the five properties in insertion order in the schema.
        var properties = new LinkedHashMap<String, Object>();
        // The hole variants and examples only document syntax for the caller; neither this class
        // nor SearchHandler checks that a query contains holes.
        properties.put("query", Map.of("type", "string", "description",
                "A Comby structural search pattern. Uses `:[hole]` syntax to match code structures " +
                        "across line boundaries, respecting balanced delimiters (parentheses, braces, brackets, strings).\n\n" +
                        "**Hole variants:**\n" +
                        "- `:[name]` \u2014 wildcard, matches anything (including across lines)\n" +
                        "- `:[name:e]` \u2014 single expression or token\n" +
                        "- `:[[name]]` \u2014 match within balanced delimiters\n" +
                        "- `:[name\\n]` \u2014 match including newlines (explicit)\n" +
                        "- `:[~regex]` \u2014 match a regex pattern inside a structural context\n\n" +
                        "**Filters:**\n" +
                        "- `lang:java`, `lang:python`, `lang:go`, etc.\n" +
                        "- `file:src/main/java`, `file:Controller`\n\n" +
                        "**Examples \u2014 finding code smells and patterns:**\n" +
                        "- Redundant variable before return: `:[type] :[var] = :[expr]; return :[var]; lang:java`\n" +
                        "- Index-based loop that could be enhanced for-each: `for (int :[i] = 0; :[i] < :[list].size(); :[i]++) { :[body] } lang:java`\n" +
                        "- Null-check that could use Optional: `if (:[obj] != null) { return :[obj].:[method](); } lang:java`\n" +
                        "- Overly broad exception handling: `catch (Exception :[e]) { :[e].printStackTrace(); } lang:java`\n" +
                        "- Constructor calls: `new :[type](:[args])`\n" +
                        "- Try-with-resources candidates: `:[type] :[v] = new :[impl](:[args]); try { :[body] } finally { :[v].close(); }`\n" +
                        "- Synchronized methods (review locking): `public synchronized :[type] :[name](:[args]) { :[body] } lang:java`\n" +
                        "- Empty catch blocks: `catch (:[type] :[e]) { }`"));
        // The default of 20 and the pagination rules are those applied in SearchHandler, shared
        // with trigrep_search.
        properties.put("maxResults", Map.of("type", "integer",
                "description", "Maximum number of file matches to return (default: 20)"));
        properties.put("offset", Map.of("type", "integer",
                "description", "Skip first N file entries before returning results. Use with maxResults for pagination (e.g., offset=20, maxResults=20 returns results 21-40). Defaults to 0."));
        // The same three output modes as plain search; any other value falls back to content in
        // SearchHandler.
        properties.put("output_mode", Map.of("type", "string",
                "description", "Output mode: \"content\" shows matching lines with optional context (supports context parameter), \"files_with_matches\" shows only file paths, \"count\" shows match counts per file. Defaults to \"content\"."));
        properties.put("context", Map.of("type", "integer",
                "description", "Number of context lines to show before and after each match. Only applies when output_mode is \"content\". Defaults to 0."));

        // The description points callers to trigrep_search for plain text, regex, symbol and
        // annotation queries, keeping the two tools' uses apart.
        var tool = new McpSchema.Tool(
                "trigrep_structural_search",
                null,
                "Searches the codebase using Comby structural matching over a trigram index. " +
                "Use this tool when you need to find code patterns that span multiple tokens or lines " +
                "and where simple text or regex search would be too fragile.\n\n" +
                "Structural patterns use :[hole] placeholders that match code structures while respecting " +
                "balanced delimiters (parentheses, braces, brackets, strings). This makes them ideal for " +
                "finding code smells, anti-patterns, API usage patterns, and refactoring candidates.\n\n" +
                "For example, \":[type] :[v] = :[expr]; return :[v];\" finds redundant variables before " +
                "return statements \u2014 something regex cannot reliably match because it would need to handle " +
                "arbitrary expressions in :[expr].\n\n" +
                "Supports pagination: use offset and maxResults to page through results. The response includes " +
                "\"hasMore\": true when additional results are available.\n\n" +
                "Use the regular \"trigrep_search\" tool instead for simple text lookups, regex patterns, " +
                "symbol search, or annotation lookups. Use this tool when the query involves matching " +
                "code structure (method signatures, call patterns, control flow, etc.).",
                new McpSchema.JsonSchema("object", properties, List.of("query"), null, null, null),
                null, null, null
        );

        // Binding the call handler to handle routes every invocation of trigrep_structural_search
        // there.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange,
                                            McpSchema.CallToolRequest request) {
        // The transcript label here separates structural searches from plain ones in recorded
        // calls, even though both run through the same handler.
        return SearchHandler.handle(ctx, transcriptWatcher, "mcp__moderne__structural_search", request.arguments());
    }
}
