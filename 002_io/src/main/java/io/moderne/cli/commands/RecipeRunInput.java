/*
 * Holds the two picocli options for choosing a recipe to run: an explicit recipe ID, or a flag
 * that selects the IDE's active recipe.
 */
package io.moderne.cli.commands;

import picocli.CommandLine.Option;

public class RecipeRunInput {
    @Option(names = "--recipe", description = "The recipe ID of the recipe that should be run.")
    private String recipe;

    @Option(names = "--active-recipe", description = "If this flag is included, the recipe specified as the active recipe in your IDE will be run (assuming you have the Moderne plugin installed and configured).")
    private boolean activeRecipe;
}
