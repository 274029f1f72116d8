/*
 * Exposes a "learn_recipe" MCP tool that looks up one recipe by exact name in the marketplace and
 * returns its details as JSON: name, optional display name and description, configurable options,
 * and data table schemas with their columns. The tool is offered only when the context reports
 * that LSTs are available. When the lookup returns null, recipeNotFound turns the last dotted
 * segment of the name into search words and lists suggestions from the recipe search, falling back
 * to a plain message if the search finds nothing or throws. Null or empty fields are left out of
 * the JSON, and LinkedHashMap keeps keys in the order they are added.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.marketplace.RecipeListing;

public class LearnRecipeTool implements McpTool {

    private final McpToolContext ctx;

    public LearnRecipeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Reads the context passed in, which shadows the ctx field inside this method.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // Although the schema marks "recipe" as required, handle still checks for a null or blank
        // value.
        McpSchema.Tool tool = new McpSchema.Tool(
                "learn_recipe",
                null,
                "Retrieves full details for a specific DorleRio recipe, including its description, configurable options, " +
                "and DataTable schemas (structured tabular outputs the recipe produces). Use search_recipes to discover " +
                "recipe names if you don't already know the exact fully-qualified name. " +
                "Do NOT guess or infer recipe names from partial information — only use names you have seen returned " +
                "by search_recipes or that you already know to be valid.",
                new McpSchema.JsonSchema("object",
                        Map.of("recipe", Map.of("type", "string", "description", "Exact fully-qualified recipe name (from search_recipes results or prior knowledge)")),
                        List.of("recipe"),
                        null, null, null),
                null, null, null);

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    /**
     * Build a "recipe not found" error with suggestions from search.
     */
    static McpSchema.CallToolResult recipeNotFound(String recipeName, McpToolContext ctx) {
        // Extract the last portion after the final dot as a search term
        String[] parts = recipeName.split("\\.");
        // "org.example.style.UseParentheses" yields "UseParentheses"; a name with no dots yields
        // the whole name, and trailing dots add no empty segment because split drops trailing
        // empty strings.
        String lastPart = parts[parts.length - 1];
        // Split camelCase into words for better matching: "UseParentheses" → "Use Parentheses"
        String searchTerm = lastPart.replaceAll("_", " ").replaceAll("([a-z])([A-Z])", "$1 $2");
        try {
            // The term is split on whitespace so each word goes to the search as a separate
            // element.
            List<RecipeListing> matches = ctx.getRecipeSearch().search(List.of(searchTerm.split("\\s+")), 5)
                    .recipes();
            if (!matches.isEmpty()) {
                // Each suggestion reads "name — displayName", joined with a newline and two spaces
                // to match the indent placed before the first one.
                String suggestions = matches.stream()
                        .map(r -> r.getName() + " — " + r.getDisplayName())
                        .collect(Collectors.joining("\n  "));
                return ctx.error("Recipe '" + recipeName +
                        "' not found. Did you mean one of these?\n  " + suggestions +
                        "\nUse search_recipes to find available recipes. Do not guess recipe names.");
            }
        } catch (Exception e) {
            // If we can't search, still give a helpful message
        }
        // Reached when the search returns no recipes or throws.
        return ctx.error("Recipe '" + recipeName +
                "' not found. Use search_recipes to find available recipes. Do not guess recipe names.");
    }

    /**
     * The static form takes the context explicitly, so it can be used without a LearnRecipeTool
     * instance; this overload supplies the field.
     */
    private McpSchema.CallToolResult recipeNotFound(String recipeName) {
        return recipeNotFound(recipeName, ctx);
    }

    @SuppressWarnings("unchecked")
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> args = request.arguments();
        // A missing arguments map is treated like a missing name and gets the same error.
        String recipe = args != null ? (String) args.get("recipe") : null;
        if (recipe == null || recipe.isBlank()) {
            return ctx.error("Provide a fully-qualified recipe name in the 'recipe' parameter.");
        }

        try {
            // A null result leads to suggestions; an exception from the lookup or from building
            // the map ends in the generic failure message below.
            RecipeListing listing = ctx.getMarketplace().findRecipe(recipe);
            if (listing == null) {
                return recipeNotFound(recipe);
            }

            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("name", listing.getName());
            if (listing.getDisplayName() != null) {
                detail.put("displayName", listing.getDisplayName());
            }
            if (listing.getDescription() != null) {
                detail.put("description", listing.getDescription());
            }

            // The options key is left out entirely when there are none, rather than written as an
            // empty list.
            if (listing.getOptions() != null && !listing.getOptions().isEmpty()) {
                List<Map<String, Object>> options = new ArrayList<>();
                for (OptionDescriptor opt : listing.getOptions()) {
                    Map<String, Object> optMap = new LinkedHashMap<>();
                    optMap.put("name", opt.getName());
                    if (opt.getType() != null) {
                        optMap.put("type", opt.getType());
                    }
                    if (opt.getDescription() != null) {
                        optMap.put("description", opt.getDescription());
                    }
                    // Written for every option because isRequired returns a primitive, so it is
                    // never absent.
                    optMap.put("required", opt.isRequired());
                    if (opt.getExample() != null) {
                        optMap.put("example", opt.getExample());
                    }
                    if (opt.getValid() != null && !opt.getValid().isEmpty()) {
                        optMap.put("valid", opt.getValid());
                    }
                    if (opt.getValue() != null) {
                        // The option's value is reported under the key "default".
                        optMap.put("default", opt.getValue());
                    }
                    options.add(optMap);
                }
                detail.put("options", options);
            }

            // Each data table becomes a map with an optional nested columns list, built the same
            // way as the options above.
            if (listing.getDataTables() != null && !listing.getDataTables().isEmpty()) {
                List<Map<String, Object>> dataTables = new ArrayList<>();
                for (DataTableDescriptor dt : listing.getDataTables()) {
                    Map<String, Object> dtMap = new LinkedHashMap<>();
                    dtMap.put("name", dt.getName());
                    if (dt.getDisplayName() != null) dtMap.put("displayName", dt.getDisplayName());
                    if (dt.getDescription() != null) dtMap.put("description", dt.getDescription());
                    if (dt.getColumns() != null && !dt.getColumns().isEmpty()) {
                        List<Map<String, Object>> columns = new ArrayList<>();
                        for (ColumnDescriptor col : dt.getColumns()) {
                            Map<String, Object> colMap = new LinkedHashMap<>();
                            colMap.put("name", col.getName());
                            if (col.getType() != null) colMap.put("type", col.getType());
                            if (col.getDescription() != null) colMap.put("description", col.getDescription());
                            columns.add(colMap);
                        }
                        dtMap.put("columns", columns);
                    }
                    dataTables.add(dtMap);
                }
                detail.put("dataTables", dataTables);
            }

            // The whole detail map is handed to ctx.toJson as one result.
            return ctx.toJson(detail);
        } catch (Exception e) {
            return ctx.error("Failed to get recipe details: " + e.getMessage());
        }
    }
}
