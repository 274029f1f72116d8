/*
 * Exposes a find_implementations tool over MCP that runs a type-hierarchy search recipe through
 * RecipeRunner for one required type name and returns the runner's result unchanged.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

/**
 * MCP tool to find all classes that implement an interface or extend a class.
 */
public class FindImplementationsTool implements McpTool {

    /**
     * Context used to build the RecipeRunner for each call.
     */
    private final McpToolContext ctx;

    public FindImplementationsTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Available only when the given context's LST manager reports an LST.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The description promises indirect implementations too, so callers need not walk the
        // hierarchy themselves.
        McpSchema.Tool tool = new McpSchema.Tool(
                "find_implementations",
                null,
                "Find all classes that implement an interface or extend a class. " +
                "Searches the entire type hierarchy, including indirect implementations. " +
                "Returns the list of files containing implementing classes.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "typeName", Map.of(
                                        "type", "string",
                                        "description", "Fully qualified name of the interface or base class (e.g., \"java.util.List\", \"org.dorlerio.Recipe\", \"com.example.service.UserService\")"
                                )
                        ),
                        List.of("typeName"),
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
        // Expected to be a fully qualified interface or class name; if it is absent, Map.of throws
        // on the null value.
        String typeName = (String) request.arguments().get("typeName");

        // The recipe's result is returned as is, with no zero-match diagnostics.
        return new RecipeRunner(ctx, exchange)
                .run("org.dorlerio.java.search.FindImplementations",
                        Map.of("typeName", typeName),
                        null, request);
    }
}
