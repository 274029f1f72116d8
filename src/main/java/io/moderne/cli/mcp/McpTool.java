package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;

/**
 * One tool of the MCP server. {@link McpTools#all} lists every implementation.
 */
public interface McpTool {

    /**
     * Whether the tool is offered now. Tools that need a built LST or a search index override
     * this; the others are always offered.
     */
    default boolean isAvailable(McpToolContext ctx) {
        return true;
    }

    /**
     * The tool's name, description, input schema and call handler.
     */
    McpServerFeatures.SyncToolSpecification specification();
}
