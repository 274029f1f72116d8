/*
 * Picocli options naming the recipe to run: either an explicit recipe ID or the IDE's active
 * recipe.
 */
package io.moderne.cli.commands;

import picocli.CommandLine.Option;

public class Run$RecipeRunInput {
    @Option(names = "--recipe", description = "The recipe ID of the recipe that should be run.")
    public String recipe;

    /**
     * False unless the flag appears on the command line.
     */
    @Option(names = "--active-recipe", description = "If this flag is included, the recipe specified " +
            "as the active recipe in your IDE will be run (assuming you have the Moderne plugin " +
            "installed and configured).")
    public boolean activeRecipe;

    public boolean isActiveRecipe() {
        return activeRecipe;
    }
}
