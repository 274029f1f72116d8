/*
 * Exposes recipe search to MCP clients as the search_recipes tool. specification() pairs a JSON
 * schema, which requires a string query and takes an optional integer maxResults, with handle as
 * the call handler. handle splits the query into words, passes them to the context's RecipeSearch
 * and turns each listing into a small ordered map, which the context serialises as the JSON
 * result. Failures, including a missing query, come back as error results built by the context
 * rather than as exceptions.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.cli.recipe.RecipeSearch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.marketplace.RecipeListing;

/**
 * MCP tool "search_recipes". It finds recipes of the marketplace by words of their names and
 * returns their names, display names and descriptions, best match first.
 */
public class SearchRecipesTool implements McpTool {

    /**
     * Supplies the recipe search and the builders of JSON and error results.
     */
    private final McpToolContext ctx;

    public SearchRecipesTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Only query is listed as required; when maxResults is absent, handle falls back to 20.
        McpSchema.Tool tool = new McpSchema.Tool(
                "search_recipes",
                null,
                "Searches the installed DorleRio recipes by words of their names and display names, best match " +
                "first. Returns each recipe's fully-qualified name, display name and description. Use " +
                "learn_recipe for a recipe's options and data tables, and run_recipe to run it.",
                new McpSchema.JsonSchema("object",
                        Map.of("query", Map.of("type", "string", "description", "Words to search for, e.g. \"change type\""),
                                "maxResults", Map.of("type", "integer", "description", "Maximum number of recipes to return (default: 20)")),
                        List.of("query"),
                        null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        // The arguments may be absent altogether; a null map is treated like a missing query, so
        // args is non-null past the check below.
        String query = args != null ? (String) args.get("query") : null;
        if (query == null || query.isBlank()) {
            return ctx.error("'query' parameter is required");
        }
        // A missing or non-numeric maxResults gives 20; a number such as 5.7 is truncated to 5 by
        // intValue.
        int maxResults = args.get("maxResults") instanceof Number n ? n.intValue() : 20;

        try {
            // The query is trimmed and split on runs of whitespace, so "  change   type " searches
            // the words [change, type].
            RecipeSearch.SearchResult found = ctx.getRecipeSearch().search(List.of(query.trim().split("\\s+")), maxResults);
            List<Map<String, Object>> recipes = new ArrayList<>();
            for (RecipeListing listing : found.recipes()) {
                Map<String, Object> recipe = new LinkedHashMap<>();
                recipe.put("name", listing.getName());
                // Null display names and descriptions are left out of the map instead of being
                // written as null.
                if (listing.getDisplayName() != null) {
                    recipe.put("displayName", listing.getDisplayName());
                }
                if (listing.getDescription() != null) {
                    recipe.put("description", listing.getDescription());
                }
                recipes.add(recipe);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            // The LinkedHashMap keeps totalHits ahead of recipes in the JSON.
            result.put("totalHits", found.totalHits());
            result.put("recipes", recipes);
            return ctx.toJson(result);
        } catch (Exception e) {
            return ctx.error("Recipe search failed: " + e.getMessage());
        }
    }
}
