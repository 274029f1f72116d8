/*
 * Defines the `yaml` command group, whose `install` and `delete` subcommands add and remove YAML
 * recipe files in the CLI's recipe marketplace. `install` loads each file into a recipe
 * environment and requires every recipe to have a name, display name and description. It then
 * records the recipes in an index unique to this run and uninstalls the entry keyed by an empty
 * group and the file's canonical path. Per-file failures are collected while the loop continues.
 * The index is saved only if any file succeeded, and the first failure is rethrown at the end.
 * `delete` maps its argument to an installed YAML entry by exact canonical path, or else by a
 * unique file-name match.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.config.Environment;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.config.YamlResourceLoader;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "yaml", header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined in this YAML file will then be available to run.", subcommands = {
        Yaml.Install.class,
        Yaml.Delete.class
})
public class Yaml extends StandardCommand {

    @CommandLine.Command(name = "install", header = "Adds or updates a YAML file that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined in this YAML file will then be available to run.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends StandardCommand {
        /**
         * Picocli requires at least one path.
         */
        @CommandLine.Parameters(arity = "1..*", description = "The path to the YAML file to install. The YAML file will be copied, so if further modifications to it are made, make sure to reinstall it.")
        List<Path> paths;

        @Override
        @SneakyThrows
        public void run() {
            printStep("Installing recipes from YAML files");

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            String jobId = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(jobId);
            // A single index path is shared by every `installYaml` call and the final `save`, so
            // all files of one run land in one index.
            Path installIndex = installDir.resolve("recipe.index");

            // Insertion order makes the reported "first failure" the earliest failing path on the
            // command line.
            Map<Path, Throwable> exceptionByFile = new LinkedHashMap<>();
            boolean updated = false;

            IndentProgressBar progressBar = newProgressBar();
            try (progressBar) {
                progressBar.setMax(paths.size());
                for (Path path : paths) {
                    progressBar.intermediateResult(Icons.STEP + " " + path);
                    progressBar.indent();
                    // A missing file is recorded as `FileNotFoundException` without being opened,
                    // and the loop moves to the next path.
                    if (!Files.exists(path)) {
                        exceptionByFile.put(path, new FileNotFoundException(path.toString()));
                        progressBar.intermediateResult(Icons.FAILURE + " File not found");
                    } else {
                        try (InputStream in = Files.newInputStream(path)) {
                            Environment e = Environment.builder()
                                    .load(new YamlResourceLoader(in, URI.create("yaml"), new Properties()))
                                    .build();
                            List<RecipeDescriptor> recipes = new ArrayList<>(e.listRecipeDescriptors());
                            // Validation finishes before `installYaml`, so one recipe missing a
                            // field fails the whole file and installs none of its recipes. Only
                            // the first missing field found is reported.
                            for (RecipeDescriptor recipe : recipes) {
                                if (recipe.getName() == null) {
                                    throw new CommandException("Failed to parse recipe YAML. Each recipe must have a 'name'.",
                                            "Add a 'name' to each recipe.");
                                }
                                if (recipe.getDisplayName() == null) {
                                    throw new CommandException("Failed to parse recipe YAML. Each recipe must have a 'displayName'.",
                                            "Add a 'displayName' to each recipe.");
                                }
                                if (recipe.getDescription() == null) {
                                    throw new CommandException("Failed to parse recipe YAML. Each recipe must have a 'description'.",
                                            "Add a 'description' to each recipe.");
                                }
                            }
                            progressBar.intermediateResult(String.format("Found %d recipes", recipes.size()));
                            recipeMarketplace.installYaml(path, recipes, installIndex);

                            // Cleanup old version (if there was one).
                            recipeMarketplace.uninstall("", path.toFile().getCanonicalFile().toString());

                            updated = true;
                        } catch (Throwable t) {
                            exceptionByFile.put(path, t);
                            progressBar.intermediateResult(Icons.FAILURE + " Failed to install");
                        }
                    }

                    // These lines sit outside any `finally`, but every branch above catches its
                    // errors, so each path still unindents and steps once.
                    progressBar.unindent();
                    progressBar.step();
                }
                if (updated) {
                    recipeMarketplace.save(installIndex);
                }
                progressBar.finish("Finished installing recipes");
                // The error is thrown inside the try-with-resources after `finish`, so the bar is
                // closed as the exception leaves.
                if (!exceptionByFile.isEmpty()) {
                    Map.Entry<Path, Throwable> firstFailure = exceptionByFile.entrySet().iterator().next();
                    throw CommandException.builder(
                                    (exceptionByFile.size() == 1 ? "A recipe YAML" : exceptionByFile.size() + " recipe YAMLs") +
                                            " failed to install. The exception for the failure on " + firstFailure.getKey() + " is shown above.")
                            .cause(firstFailure.getValue())
                            .partialSuccess(updated)
                            .showCause(true)
                            .suggest("Ensure that the recipe YAML is valid")
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes an artifact supplying recipes to the marketplace.", description = "The recipes defined by this artifact will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "The path to the YAML file to uninstall.")
        Path path;

        @Override
        public void run() {
            printStep("Removing recipes from the marketplace");
            try {
                // The canonical form is needed to compare equal to the ids `Install` stores.
                String artifactId = this.path.toFile().getCanonicalFile().toString();
                String fileName = this.path.getFileName().toString();
                Map<ResolvedGroupArtifactVersion, Long> recipesByArtifact = new RecipeMarketplace().countByArtifact();
                String resolvedArtifactId = null;
                // Only entries with an empty group are considered, which is how YAML installs are
                // keyed. An exact path match stops the search at once.
                for (ResolvedGroupArtifactVersion version : recipesByArtifact.keySet()) {
                    if (!version.getGroupId().isEmpty()) {
                        continue;
                    }
                    String id = version.getArtifactId();
                    if (id.equals(artifactId)) {
                        resolvedArtifactId = id;
                        break;
                    }
                    // The fallback compares the last path segment. Example: argument "recipes.yml"
                    // from another directory matches "/repo/recipes.yml". A second entry with that
                    // file name throws the ambiguity error as soon as it is seen, even if an exact
                    // match would come later.
                    int sep = id.lastIndexOf(File.separatorChar);
                    if (sep != -1) {
                        String name = id.substring(sep + 1);
                        if (name.equals(fileName)) {
                            if (resolvedArtifactId != null) {
                                throw CommandException.builder("Multiple YAML recipes found with file name " + fileName)
                                        .suggest(Ansi.ansi().render("Run @|bold mod config recipes list|@ to list all installed recipes"))
                                        .suggest("Specify the full path of the YAML recipe")
                                        .showStack(false)
                                        .build();
                            } else {
                                resolvedArtifactId = id;
                            }
                        }
                    }
                }
                // Neither an exact match nor a file-name match was found among the installed YAML
                // entries.
                if (resolvedArtifactId == null) {
                    throw CommandException.builder("YAML recipe '" + this.path + "' not installed")
                            .suggest(Ansi.ansi().render("Run @|bold mod config recipes list|@ to list all installed recipes"))
                            .showStack(false)
                            .build();
                }
                new RecipeMarketplace().uninstall("", resolvedArtifactId);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
