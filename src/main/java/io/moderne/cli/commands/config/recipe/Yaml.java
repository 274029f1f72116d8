package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.dorlerio.config.Environment;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.config.YamlResourceLoader;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

/**
 * This command will manage YAML files that control which recipes are available
 * in the CLI.
 */
@SuperBuilder
@NoArgsConstructor
@Command(name = "yaml", header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined in this YAML file will then be available to run.",
        subcommands = { Yaml.Install.class, Yaml.Delete.class })
public class Yaml extends StandardCommand {

    /**
     * This command will install a YAML file that contains recipes into the CLI recipe
     * marketplace provided they can be loaded successfully.
     */
    @SuperBuilder
    @NoArgsConstructor
    @Command(name = "install", header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined in this YAML file will then be available to run.")
    public static class Install extends StandardCommand {

        @Parameters(description = "The path to the YAML file to install. The YAML file will be copied, so if further modifications to it are made, make sure to reinstall it.")
        Path path;

        /**
         * Loads the recipes from the YAML file, checks that each has a name, display name
         * and description, and adds them to the list of available recipes in the CLI.
         */
        @Override
        public void run() {
            printStep("Installing recipes from a YAML file");
            if (!Files.exists(path)) {
                throw new CommandException("The file does not exist");
            }
            // Each install gets its own directory under a fresh random id, so repeated installs of
            // the same file never share an index location.
            Path installDir = RecipeMarketplace.installDir(IdGenerator.randomId());
            try (IndentProgressBar progress = createProgressBar();
                 InputStream inputStream = Files.newInputStream(path)) {
                // The resource source URI is the fixed value "yaml", not the file's path. Recipes
                // are read straight from the input stream.
                Environment env = Environment.builder().load(new YamlResourceLoader(inputStream, URI.create("yaml"), new Properties())).build();
                Collection<RecipeDescriptor> recipesInYaml = new ArrayList<>(env.listRecipeDescriptors());
                // Every recipe is checked before anything is installed, so one incomplete recipe
                // leaves the marketplace untouched. This CommandException is caught below as a
                // Throwable, so the user sees "Failed to parse recipe YAML" with this message as
                // the cause.
                for (RecipeDescriptor r : recipesInYaml) {
                    if (r.getName() == null) {
                        throw new CommandException("Each recipe must have a 'name' mapping.");
                    } else if (r.getDisplayName() == null) {
                        throw new CommandException("Each recipe must have a 'displayName' mapping.");
                    } else if (r.getDescription() == null) {
                        throw new CommandException("Each recipe must have a 'description' mapping.");
                    }
                }
                progress.intermediateResult(String.format("Found %d recipes", recipesInYaml.size()));
                RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
                // The YAML is recorded under the original path, and the new index is written to
                // this install's own directory.
                recipeMarketplace.installYaml(path, recipesInYaml, installDir.resolve("recipe.index"));
                // Entries are keyed by the canonical absolute path. Delete uses the same form, so
                // both commands must resolve the path the same way for removal to match.
                recipeMarketplace.uninstall("", path.toFile().getCanonicalFile().toString());
                recipeMarketplace.save(installDir.resolve("recipe.index"));
            } catch (IOException e) {
                // Read and write failures are rethrown as unchecked IO errors. This catch comes
                // before the Throwable catch, so they are not reported as parse failures.
                throw new UncheckedIOException(e);
            } catch (Throwable t) {
                throw new CommandException("Failed to parse recipe YAML", t, "Ensure that the recipe YAML is valid");
            }
        }
    }

    /**
     * This command will remove the recipes supplied by a YAML file from the
     * CLI recipe marketplace.
     */
    @SuperBuilder
    @NoArgsConstructor
    @Command(name = "delete", header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run.")
    public static class Delete extends StandardCommand {

        @Parameters(description = "The path to the YAML file to uninstall.")
        Path path;

        /**
         * This will remove the recipes that were installed from a YAML file with the
         * {@link Install} command from the list of available recipes in the CLI.
         */
        @Override
        public void run() {
            printStep("Removing recipes from the marketplace");
            try {
                RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
                // The canonical path must match the key used by Install, so a relative or
                // symlinked path still finds the same entry.
                recipeMarketplace.uninstall("", path.toFile().getCanonicalFile().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
