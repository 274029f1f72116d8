/*
 * Clears every recipe from the local marketplace by creating a RecipeMarketplace and calling
 * clear, after printing a step heading. Unlike ModerneSync, it saves no index file afterward.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", header = "Clear the whole recipe marketplace.",
        description = "No recipes will be available to run until they are installed again.")
public class RecipesDelete extends StandardCommand {
    @Override
    public void run() {
        printStep("Clearing the recipe marketplace");
        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.clear();
    }
}
