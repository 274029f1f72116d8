/*
 * Exposes a find_methods tool over MCP that runs a method-invocation search recipe through
 * RecipeRunner for one required AspectJ-style pattern and returns the runner's result unchanged.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to find method invocations across the codebase.
 */
public class FindMethodsTool implements McpTool {

    /**
     * Context used to build the RecipeRunner for each call.
     */
    private final McpToolContext ctx;

    public FindMethodsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Offered only when the given context's LST manager reports an LST available.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The examples in the schema show wildcards such as get*(..) and exact parameter lists
        // such as println(java.lang.String).
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_methods",
                null,
                "Find all invocations of a method across the codebase. Uses AspectJ-style method patterns to match method calls. " +
                "Returns the list of files containing matches. If the recipe produces a DataTable, " +
                "use query_datatable with the returned runId to explore structured results via SQL.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "methodPattern", Map.of(
                                        "type", "string",
                                        "description", "AspectJ-style method pattern (e.g., \"java.util.List add(..)\", \"com.example.UserService get*(..)\", \"java.io.PrintStream println(java.lang.String)\")"
                                )
                        ),
                        List.of("methodPattern"),
                        null,
                        null,
                        null
                ),
                null,
                null,
                null
        );

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        // An absent pattern becomes null here, and Map.of then throws instead of running the
        // recipe.
        String methodPattern = (String) request.arguments().get("methodPattern");

        // The result is passed straight back; DataTable output, when present, is reached through
        // query_datatable using the runId.
        return new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.search.FindMethods",
                        Map.of("methodPattern", methodPattern),
                        null, request);
    }
}
