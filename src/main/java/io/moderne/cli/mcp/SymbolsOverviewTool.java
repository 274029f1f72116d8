/*
 * Lists declared symbols by running one fixed symbol-finding recipe through RecipeRunner, under
 * the MCP tool name symbols_overview. It is available only while an LST is loaded and takes a
 * single optional file argument. It returns whatever RecipeRunner produces for that run, and the
 * description tells callers to query the resulting SymbolsTable data table by runId.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SymbolsOverviewTool implements McpTool {

    private final McpToolContext ctx;

    public SymbolsOverviewTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Uses the same LST condition as run_recipe, since both run a recipe.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The empty required list makes every call valid, including one with no arguments.
        var tool = new McpSchema.Tool(
                "symbols_overview",
                null,
                "List all symbols (classes, interfaces, enums, methods, constructors, fields) " +
                "in a specific file or across the entire codebase. Returns structured symbol " +
                "information including kind, name, parent type, line number, signature, and " +
                "visibility. Results are stored in a DataTable \u2014 use query_datatable with the " +
                "returned runId to filter and explore via SQL (e.g., " +
                "\"SELECT * FROM SymbolsTable WHERE kind = 'METHOD' AND sourcePath LIKE '%Controller%'\").",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of("file", Map.of("type", "string",
                                "description", "Optional file path (relative to repo root) to limit the overview to a single file")),
                        List.of(),
                        null, null, null),
                null, null, null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        var args = request.arguments();
        var recipeOptions = new HashMap<String, Object>();
        // The requested file is passed to FindSymbols as its `sourcePath` option
        if (args.containsKey("file") && args.get("file") != null) {
            recipeOptions.put("sourcePath", args.get("file"));
        }
        // The same file also narrows the run through the paths list; a file value that is not a
        // string throws ClassCastException here. Without a file, the options stay empty and paths
        // is null, as in run_recipe when files is absent.
        List<String> paths = (args.containsKey("file") && args.get("file") != null)
                ? List.of((String) args.get("file"))
                : null;

        // The recipe name is fixed, so callers can narrow this tool only by file and cannot choose
        // a different recipe.
        return new RecipeRunner(ctx, exchange).run(
                "org.dorlerio.java.search.FindSymbols", recipeOptions, paths, request);
    }
}
