/*
 * Exposes a change_type tool over MCP that renames or moves a type from an old to a new fully
 * qualified name by running a type-change recipe through RecipeRunner. specification publishes a
 * schema with both names required and routes calls to handle. handle forwards the names unchanged
 * and passes the result to enrichZeroChangeResult. On a zero-change result that method appends
 * diagnostics naming both types, suggesting find_types and warning against reversing the
 * operation; other results come back untouched.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to rename or move a type across the entire codebase.
 * Equivalent to an IDE's "rename type" refactoring but applied across the whole repository.
 */
public class ChangeTypeTool implements McpTool {

    /**
     * Context handed to each RecipeRunner that handle creates.
     */
    private final McpToolContext ctx;

    public ChangeTypeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // The tool is offered only when the given context's LST manager reports an LST available.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The schema requires both type names; the remaining Tool and schema fields are passed as
        // null.
        McpSchema.Tool tool = new McpSchema.Tool(
                "change_type",
                null,
                "Rename or move a type across the entire codebase. Updates all imports, references, " +
                "declarations, and usages. Equivalent to an IDE's \"rename type\" refactoring but " +
                "applied across the whole repository.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "oldFullyQualifiedTypeName", Map.of(
                                        "type", "string",
                                        "description", "Current fully qualified type name (e.g., \"com.example.OldService\")"
                                ),
                                "newFullyQualifiedTypeName", Map.of(
                                        "type", "string",
                                        "description", "New fully qualified type name (e.g., \"com.example.NewService\")"
                                )
                        ),
                        List.of("oldFullyQualifiedTypeName", "newFullyQualifiedTypeName"),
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

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange,
                                             McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        // Both values are cast to String as the schema declares, and Map.of throws on a null
        // value, so an omitted name stops the call before the recipe runs.
        String oldType = (String) args.get("oldFullyQualifiedTypeName");
        String newType = (String) args.get("newFullyQualifiedTypeName");

        McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.ChangeType",
                        Map.of("oldFullyQualifiedTypeName", oldType, "newFullyQualifiedTypeName", newType),
                        null, request);
        // Both names are passed on so the diagnostics can suggest that the code may already use
        // the new type.
        return enrichZeroChangeResult(result, oldType, newType);
    }

    private McpSchema.CallToolResult enrichZeroChangeResult(
            McpSchema.CallToolResult result, String oldType, String newType) {
        // Empty content, or a first item that is not text, leaves nothing to inspect, so the
        // result is returned unchanged.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }
        McpSchema.Content first = result.content().getFirst();
        if (!(first instanceof McpSchema.TextContent tc)) {
            return result;
        }
        String text = tc.text();
        // Matches the zero count with or without a space after the colon; any other count, such as
        // "changeCount":2, returns the original result.
        if (!text.contains("\"changeCount\":0") && !text.contains("\"changeCount\": 0")) {
            return result;
        }
        // The last sentence tells the caller that zero changes means nothing was modified, so
        // there is nothing to undo.
        String enriched = text + "\n\n--- Diagnostics (0 changes) ---\n" +
                "The type '" + oldType + "' was not found in the codebase.\n" +
                "Possible reasons:\n" +
                "  - The type has already been migrated to '" + newType + "'\n" +
                "  - The fully qualified name is incorrect (check package + class name)\n" +
                "  - The type exists only in dependencies, not in source code\n" +
                "Use find_types to verify whether '" + oldType + "' exists before running change_type.\n" +
                "Do NOT reverse this operation — if 0 changes, nothing was modified.";
        // Only the enriched text is kept in the new result, together with the original error flag.
        return new McpSchema.CallToolResult(
                List.of(new McpSchema.TextContent(enriched)),
                result.isError());
    }
}
