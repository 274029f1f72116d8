/*
 * Exposes a find_annotations tool over MCP that runs an annotation search recipe through
 * RecipeRunner with one required pattern argument and returns the runner's result unchanged.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to find annotations on classes, methods, fields, etc.
 */
public class FindAnnotationsTool implements McpTool {

    /**
     * Context used to build the RecipeRunner for each call.
     */
    private final McpToolContext ctx;

    public FindAnnotationsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Listed only while the given context's LST manager reports an LST available.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The description directs callers to query_datatable with the returned runId when the
        // recipe produces a DataTable.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_annotations",
                null,
                "Find all usages of an annotation across the codebase — on classes, methods, fields, parameters, etc. " +
                "Returns the list of files containing matches. If the recipe produces a DataTable, " +
                "use query_datatable with the returned runId to explore structured results via SQL.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "annotationPattern", Map.of(
                                        "type", "string",
                                        "description", "Fully qualified annotation pattern with @ prefix (e.g., \"@java.lang.Override\", \"@org.springframework.web.bind.annotation.GetMapping\", \"@org.junit.jupiter.api.Test\")"
                                )
                        ),
                        List.of("annotationPattern"),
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
        // The schema asks for a fully qualified pattern with the @ prefix; a missing value makes
        // Map.of throw a NullPointerException.
        String annotationPattern = (String) request.arguments().get("annotationPattern");

        // No post-processing: unlike the rename tools, a search with no matches comes back without
        // added diagnostics.
        return new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.search.FindAnnotations",
                        Map.of("annotationPattern", annotationPattern),
                        null, request);
    }
}
