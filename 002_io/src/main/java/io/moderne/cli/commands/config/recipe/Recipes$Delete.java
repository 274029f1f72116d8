/*
 * Announces the action, then empties the entire local recipe marketplace through
 * RecipeMarketplace.clear. There is no confirmation prompt, and nothing is kept for recovery.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import picocli.CommandLine.Command;

@Command(name = "delete",
        header = "Clear the whole recipe marketplace.",
        description = "No recipes will be available to run until they are installed again.")
public class Recipes$Delete extends StandardCommand {
    @Override
    public void run() {
        announce("Clearing the recipe marketplace");
        new RecipeMarketplace().clear();
    }
}
