/*
 * Exposes a find_types tool over MCP that runs a type-reference search recipe through RecipeRunner
 * for one required type name or glob pattern and returns the runner's result unchanged.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to find type references across the codebase.
 */
public class FindTypesTool implements McpTool {

    /**
     * Context used to build the RecipeRunner for each call.
     */
    private final McpToolContext ctx;

    public FindTypesTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Listed only while the given context's LST manager reports an LST available.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The schema examples show that the name may be a glob, with * and .. patterns as well as
        // exact names such as java.util.List.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_types",
                null,
                "Find all references to a type across the codebase — imports, field types, method parameters, " +
                "return types, type casts, instanceof checks, annotations, and generic type arguments. " +
                "Returns the list of files containing matches. If the recipe produces a DataTable, " +
                "use query_datatable with the returned runId to explore structured results via SQL.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "fullyQualifiedTypeName", Map.of(
                                        "type", "string",
                                        "description", "Fully qualified type name, supports glob patterns (e.g., \"java.util.List\", \"com.example.*.Service\", \"org.springframework..*\")"
                                )
                        ),
                        List.of("fullyQualifiedTypeName"),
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
        // The value is forwarded without validation; a missing argument gives null and makes
        // Map.of throw.
        String fullyQualifiedTypeName = (String) request.arguments().get("fullyQualifiedTypeName");

        // The result returns unchanged, so zero matches carry no extra diagnostics, unlike
        // change_type.
        return new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.search.FindTypes",
                        Map.of("fullyQualifiedTypeName", fullyQualifiedTypeName),
                        null, request);
    }
}
