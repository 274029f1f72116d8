/*
 * Builds the fixed list of MCP tools the server exposes, each constructed around the same
 * McpToolContext so all of them share one repository root, one LST manager and one set of cached
 * marketplace and search data.
 */
package io.moderne.cli.mcp;

import java.util.List;

/**
 * Registry of MCP tool implementations.
 */
public class McpTools {

    public static List<McpTool> all(McpToolContext ctx) {
        // Each call creates fresh tool instances, and List.of returns an unmodifiable list that
        // rejects null entries.
        return List.of(
                new BuildInfoTool(ctx),
                new BuildStatusTool(ctx),
                new ChangeMethodNameTool(ctx),
                new ChangeTypeTool(ctx),
                new FindAnnotationsTool(ctx),
                new FindImplementationsTool(ctx),
                new FindMethodsTool(ctx),
                new FindTypesTool(ctx),
                new GrepTool(ctx),
                new LearnRecipeTool(ctx),
                new LstStatusTool(ctx),
                new PatternReplaceTool(ctx),
                new QueryDataTableTool(ctx),
                new RunRecipeTool(ctx),
                new SearchTool(ctx),
                new SearchRecipesTool(ctx),
                new StructuralSearchTool(ctx),
                new SymbolsOverviewTool(ctx)
        );
    }
}
