/*
 * Exposes recipe execution as an MCP tool named run_recipe. The tool is offered only while the
 * context's LST manager reports an LST. Its specification pairs a JSON schema with a call handler:
 * recipe is required, and options and files are optional. Each call unpacks the arguments and
 * hands them, with the exchange and the original request, to a fresh RecipeRunner, which builds
 * the result.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

public class RunRecipeTool implements McpTool {

    /**
     * Context captured at construction and used by every call; isAvailable instead checks
     * whichever context it is given.
     */
    private final McpToolContext ctx;

    public RunRecipeTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public boolean isAvailable(McpToolContext ctx) {
        // Returns false while the LST manager has no LST available, so run_recipe depends on a
        // loaded LST just as symbols_overview does.
        return ctx.getLstManager().isLstAvailable();
    }

    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        // The description is written for the calling model and sets out the workflow around this
        // tool. Of the three schema properties only recipe is listed as required, and the null
        // arguments leave the remaining Tool fields unset.
        var tool = new McpSchema.Tool(
                "run_recipe",
                null,
                "Runs an DorleRio recipe on the repository. Recipes perform automated code analysis, " +
                "refactoring, migration, and formatting. Use search_recipes to find recipes, then " +
                "learn_recipe to understand options before running. Search recipes return matches without " +
                "modifying files. Refactoring recipes apply changes to the filesystem. Do NOT guess or infer " +
                "recipe names from partial information \u2014 only use names you have seen returned by " +
                "search_recipes or that you already know to be valid. If the recipe produces DataTables, " +
                "the response includes a runId \u2014 use query_datatable with that runId to explore results via SQL." +
                "\n\n" +
                "After running a change recipe, follow this workflow:\n" +
                "1. Query the SourcesFileResults data table (query_datatable with \"SELECT DISTINCT recipe FROM SourcesFileResults\") " +
                "to understand which sub-recipes made changes.\n" +
                "2. Verify recipe changes as you would your own code: compile, run tests, and review the diffs. " +
                "Recipe changes are a starting point, not a final answer.\n" +
                "3. For complex migration recipes (e.g. UpgradeToJava21, SpringBoot3), expect that additional " +
                "manual changes will be needed beyond what the recipe handles. Simple refactoring recipes like " +
                "ChangeType are usually complete.\n" +
                "4. Track any additional manual fixes you make after the recipe. When done, save a summary to " +
                ".context/recipe-feedback/<runId>.md documenting what the recipe handled well and what needed " +
                "manual correction, with specific examples. This feedback helps recipe developers improve " +
                "future versions.",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "recipe", Map.of("type", "string", "description",
                                        "Exact fully-qualified recipe name (from search_recipes results or prior knowledge)"),
                                "options", Map.of("type", "object",
                                        "description", "Recipe-specific options as key-value pairs"),
                                "files", Map.of("type", "array",
                                        "items", Map.of("type", "string"),
                                        "description", "Optional list of specific file paths to operate on (relative to repo root)")
                        ),
                        List.of("recipe"),
                        null, null, null),
                null, null, null
        );

        // Binding the call handler to handle routes every invocation of run_recipe there.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        var args = request.arguments();
        var recipe = (String) args.get("recipe");
        // An absent options key becomes an immutable empty map, but a key present with a JSON null
        // yields null, because only containsKey is checked. A value that is not a map throws
        // ClassCastException here.
        var options = args.containsKey("options") ? (Map<String, Object>) args.get("options") : Map.<String, Object>of();
        // When files is absent, paths stays null and is passed to RecipeRunner as-is; neither
        // options nor paths is checked against the recipe here.
        List<String> paths = args.containsKey("files") ? (List<String>) args.get("files") : null;

        // A new RecipeRunner is built for each call, around the shared context and this call's
        // exchange.
        return new RecipeRunner(ctx, exchange).run(recipe, options, paths, request);
    }
}
