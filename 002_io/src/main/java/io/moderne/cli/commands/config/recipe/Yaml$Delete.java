/*
 * Removes a recipe-supplying YAML file from the recipe marketplace, using the file's canonical
 * path as the key that `uninstall` receives.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(
        name = "delete",
        header = "Removes an artifact supplying recipes to the marketplace.",
        description = "The recipes defined by this artifact will then no longer be available to run."
)
public class Yaml$Delete extends StandardCommand {
    @CommandLine.Parameters(description = "The path to the YAML file to uninstall.")
    Path path;

    @Override
    public void run() {
        printStep("Removing recipes from the marketplace");

        try {
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Canonicalizing makes relative paths and `.`/`..` segments name the same file;
            // `getCanonicalFile` can throw IOException, which is rethrown unchecked below.
            marketplace.uninstall("", path.toFile().getCanonicalFile().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
