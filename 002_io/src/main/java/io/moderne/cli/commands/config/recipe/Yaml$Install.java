/*
 * Adds the recipes declared in a user-supplied YAML file to the recipe marketplace. `run` checks
 * that the file exists, then parses it through `listRecipes` and reports the recipe count on a
 * progress bar. It then calls `installYaml`, `uninstall` and `save` in that order, and the index
 * file is the same one for the install and the save. I/O errors surface as unchecked exceptions,
 * and any other failure is reported as invalid recipe YAML.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.BuildDirectoryNames;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.progress.ProgressBarFactory;
import io.moderne.cli.CommandException;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.commons.ui.IndentProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Properties;

import org.dorlerio.config.Environment;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.config.YamlResourceLoader;

import picocli.CommandLine;

@CommandLine.Command(
        name = "install",
        header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined in this YAML file will then be available to run."
)
public class Yaml$Install extends StandardCommand {
    @CommandLine.Parameters(
            description = "The path to the YAML file to install. The YAML file will be copied, so if further modifications " +
                    "to it are made, make sure to reinstall it."
    )
    Path path;

    @Override
    public void run() {
        printStep("Installing recipes from a YAML file");

        // This check sits outside the try, so a missing file gives its own message instead of the
        // generic parse failure.
        if (!Files.exists(path)) {
            throw new CommandException("The file does not exist");
        }

        // The index location depends on the current build directory names, so the install and the
        // later save write to the same `recipe.index`.
        Path installDir = RecipeMarketplace.installDir(BuildDirectoryNames.current());

        try (IndentProgressBar progressBar = ProgressBarFactory.create(spec)) {
            // The stream is closed here, after all use of it, because `listRecipes` does not close
            // it.
            try (InputStream yaml = Files.newInputStream(path)) {
                Collection<RecipeDescriptor> recipes = listRecipes(yaml);
                progressBar.intermediateResult(String.format("Found %d recipes", recipes.size()));

                RecipeMarketplace marketplace = new RecipeMarketplace();
                marketplace.installYaml(path, recipes, installDir.resolve("recipe.index"));

                marketplace.uninstall("", path.toFile().getCanonicalFile().toString());
                marketplace.save(installDir.resolve("recipe.index"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Throwable e) {
            throw new CommandException("Failed to parse recipe YAML", e, "Ensure that the recipe YAML is valid");
        }
    }

    public Collection<RecipeDescriptor> listRecipes(InputStream yaml) {
        // The URI is only a fixed source label for the loader, and the empty Properties means no
        // extra properties are supplied.
        Environment env = Environment.builder().load(new YamlResourceLoader(yaml, URI.create("yaml"), new Properties())).build();
        return env.listRecipeDescriptors();
    }
}
