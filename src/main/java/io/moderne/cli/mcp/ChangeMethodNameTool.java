/*
 * Exposes a change_method_name tool over MCP that renames methods matched by an AspectJ-style
 * pattern by running a rename recipe through RecipeRunner. specification declares the two required
 * string arguments and routes calls to handle. handle passes both arguments to the recipe and
 * sends the result through enrichZeroChangeResult. When the recipe reports zero changes, that
 * method appends diagnostics listing likely causes and pointing to find_methods; other results are
 * returned unchanged.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to rename a method across the entire codebase.
 * Equivalent to an IDE's "rename method" refactoring but applied across the whole repository.
 */
public class ChangeMethodNameTool implements McpTool {

    /**
     * Context handed to each RecipeRunner that handle creates.
     */
    private final McpToolContext ctx;

    public ChangeMethodNameTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // The tool is offered only when the LST manager of the given context reports an LST
        // available.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Both properties are listed as required in the schema; the remaining Tool and schema
        // fields are passed as null.
        McpSchema.Tool tool = new McpSchema.Tool(
                "change_method_name",
                null,
                "Rename a method across the entire codebase. Updates all call sites, declarations, and references. " +
                "Equivalent to an IDE's \"rename method\" refactoring but applied across the whole repository.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "methodPattern", Map.of(
                                        "type", "string",
                                        "description", "AspectJ-style method pattern identifying the method to rename (e.g., \"com.example.UserService getUser(..)\")"
                                ),
                                "newMethodName", Map.of(
                                        "type", "string",
                                        "description", "New method name (simple name, not fully qualified)"
                                )
                        ),
                        List.of("methodPattern", "newMethodName"),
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
        // The casts rely on the schema's string types, and Map.of rejects null values, so a
        // missing argument throws before the recipe is run.
        String methodPattern = (String) args.get("methodPattern");
        String newMethodName = (String) args.get("newMethodName");

        McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.ChangeMethodName",
                        Map.of("methodPattern", methodPattern, "newMethodName", newMethodName),
                        null, request);
        // The pattern is passed along so the diagnostic text can quote what the caller searched
        // for.
        return enrichZeroChangeResult(result, methodPattern);
    }

    private McpSchema.CallToolResult enrichZeroChangeResult(
            McpSchema.CallToolResult result, String methodPattern) {
        // Results with no content, or with a non-text first item, pass through untouched because
        // only text can be checked for the change count.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }
        McpSchema.Content first = result.content().getFirst();
        if (!(first instanceof McpSchema.TextContent tc)) {
            return result;
        }
        String text = tc.text();
        // Zero changes are detected by substring, with or without a space after the colon; text
        // containing "changeCount":3 matches neither and is returned as is.
        if (!text.contains("\"changeCount\":0") && !text.contains("\"changeCount\": 0")) {
            return result;
        }
        String enriched = text + "\n\n--- Diagnostics (0 changes) ---\n" +
                "No methods matching '" + methodPattern + "' were found in the codebase.\n" +
                "Possible reasons:\n" +
                "  - The method pattern is incorrect (must be AspectJ format: \"com.example.Type methodName(..)\")\n" +
                "  - The method has already been renamed\n" +
                "  - The type owning the method exists only in dependencies, not in source code\n" +
                "Use find_methods to verify the method exists before running change_method_name.";
        // The new result holds only the enriched text and keeps the original error flag; content
        // items after the first are not copied.
        return new McpSchema.CallToolResult(
                List.of(new McpSchema.TextContent(enriched)),
                result.isError());
    }
}
