/*
 * Looks up recipes in the installed marketplace from a free-text query, lets the user pick one,
 * prints its details and can store it as the active recipe. run tries an exact lookup for a single
 * argument and falls back to a limited text search. It then labels the results so that equal
 * display names can be told apart. One result goes straight to displayRecipe; several are numbered
 * for a 1-based choice. displayRecipe offers to save the choice through saveActiveRecipe and ends
 * by printing next steps.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;

import picocli.CommandLine;

@CommandLine.Command(
        name = "search",
        header = "Finds recipes based on free form text search.",
        description = "The found recipes may then be set as the active recipe. Multiple word searches may, but don't need to surrounded by quotes on the command line.",
        optionListHeading = "%n@|bold,underline Options|@:%n%n")
public class Search extends StandardCommand {
    /**
     * At least one argument is required; several arguments are joined with single spaces for the
     * text search.
     */
    @CommandLine.Parameters(arity = "1..*")
    List<String> query;

    /**
     * Passed only to the text search; an exact match yields at most one result.
     */
    @CommandLine.Option(names = "--limit", defaultValue = "20",
            description = "The maximum total number of results that will be returned.")
    int limit;

    @Override
    public void run() {
        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.assertInstalled();

        List<RecipeDescriptor> foundRecipes = new ArrayList<>();
        // Exact lookup is tried only for a single argument, so a quoted multi-word phrase also
        // qualifies.
        if (query.size() == 1) {
            RecipeDescriptor exactRecipe = marketplace.findRecipe(query.get(0));
            if (exactRecipe != null) {
                foundRecipes.add(exactRecipe);
            }
        }

        // The text search runs only when the exact lookup found nothing.
        if (foundRecipes.isEmpty()) {
            foundRecipes.addAll(marketplace.findRecipes(String.join(" ", query), limit));
        }

        PrintWriter out = spec.commandLine().getOut();
        if (foundRecipes.isEmpty()) {
            out.println("Could not find any recipes that matched the provided query");
            return;
        }

        int i = 0;
        // Insertion order keeps the labels in the order the recipes were found, and the printed
        // numbering follows that order.
        Map<RecipeDescriptor, String> recipeDescriptors = new LinkedHashMap<>();
        for (RecipeDescriptor foundRecipe : foundRecipes) {
            boolean isIncluded = false;
            // Add recipe name to display names of any recipes already in the list with the same display name
            for (Map.Entry<RecipeDescriptor, String> entry : recipeDescriptors.entrySet()) {
                // Example: if "Format" from a.One is already listed and b.Two also has the display
                // name "Format", a.One's label becomes "Format (a.One)" and b.Two is added as
                // "Format (b.Two)".
                if (entry.getKey().getDisplayName().equals(foundRecipe.getDisplayName())) {
                    recipeDescriptors.put(entry.getKey(), String.format("%s (%s)", entry.getKey().getDisplayName(), entry.getKey().getName()));
                    isIncluded = true;
                }
            }
            // Add recipe name to display name of the recipe being added to the list if it matches any display names
            // of recipes already in the list
            if (isIncluded) {
                recipeDescriptors.put(foundRecipe, String.format("%s (%s)", foundRecipe.getDisplayName(), foundRecipe.getName()));
            } else {
                recipeDescriptors.put(foundRecipe, foundRecipe.getDisplayName());
            }
        }

        // A single result is shown directly, with no selection prompt.
        if (recipeDescriptors.size() == 1) {
            displayRecipe(foundRecipes.get(0));
            return;
        }

        for (String formattedDisplayName : recipeDescriptors.values()) {
            out.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, formattedDisplayName)));
        }

        // The selection is 1-based. Input of 0 or above the list size is rejected. Non-numeric
        // input is treated as out of range.
        promptUser("Select a recipe [1-" + foundRecipes.size() + "]:").ifPresent(selection -> {
            // Runs only when promptUser returns a value; with none, nothing is shown.
            int selectedIdx;
            try {
                // Input "3" becomes index 2 of foundRecipes.
                selectedIdx = Integer.parseInt(selection.trim()) - 1;
            } catch (NumberFormatException e) {
                selectedIdx = -1;
            }
            if (foundRecipes.size() > selectedIdx && selectedIdx >= 0) {
                displayRecipe(foundRecipes.get(selectedIdx));
            } else {
                throw new CommandException("Select a recipe in the range [1-" + foundRecipes.size() + "]");
            }
        });
    }

    /**
     * Prints the recipe's underlined display name and its description, then its options with
     * required ones marked, if it has any. It then offers to make the recipe active.
     */
    private void displayRecipe(RecipeDescriptor recipeDescriptor) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipeDescriptor.getDisplayName() + "|@").toString());
        out.println(recipeDescriptor.getDescription());
        out.println();
        if (!recipeDescriptor.getOptions().isEmpty()) {
            out.println(Ansi.ansi().render("@|underline Options|@").toString());
            for (OptionDescriptor option : recipeDescriptor.getOptions()) {
                out.println(Ansi.ansi().render(String.format("@|bold %s|@ %s- %s",
                        option.getName(), option.isRequired() ? "(required) " : "", option.getDisplayName())).toString());
            }
            out.println();
        }

        Collection<String> nextSteps = new ArrayList<>();
        // No answer defaults to yes; any answer other than y or Y declines and skips the save.
        if (promptUser("Set as active recipe [Yn]?").orElse("Y").equalsIgnoreCase("y")) {
            // The log path is resolved before the save so that the error message can point the
            // user at it.
            Path activeRecipeLog = ConfigurationDirectory.dotModerne().resolve("recipes.log");
            try {
                saveActiveRecipe(recipeDescriptor.getName());
                nextSteps.add(Ansi.ansi().render("Run @|bold mod run . --active-recipe|@ to run the recipe you just set as active").toString());
            } catch (UncheckedIOException e) {
                throw new CommandException("Could not set the active recipe",
                        "Please have a look at the log file for details: " + activeRecipeLog.toUri());
            }
        }
        // This hint is added whether or not the recipe was made active.
        nextSteps.add(Ansi.ansi().render("Run @|bold mod run . --recipe=%s|@ to run the recipe without first setting it as the active recipe", recipeDescriptor.getName()).toString());
        printNextSteps(nextSteps);
    }

    /**
     * Writes the recipe id under the key "recipe" to active.recipe in the configuration directory.
     * Files.newOutputStream with no options creates or truncates the file, so each call replaces
     * the previous active recipe.
     */
    @SneakyThrows
    private static void saveActiveRecipe(String recipeId) {
        try {
            Path activeRecipeConfigPath = ConfigurationDirectory.dotModerne().resolve("active.recipe");
            try (OutputStream os = Files.newOutputStream(activeRecipeConfigPath)) {
                Properties properties = new Properties();
                properties.setProperty("recipe", recipeId);
                properties.store(os, null);
            }
        } catch (IOException e) {
            // The IOException is wrapped as an unchecked exception so that displayRecipe can catch
            // it as UncheckedIOException.
            throw new UncheckedIOException("Failed to write active recipe configuration", e);
        }
    }
}
