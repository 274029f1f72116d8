/*
 * Runs a free-text recipe search against the installed marketplace and lists the matches under
 * numbered labels. It reads the user's choice, prints that recipe's description and options, and
 * on confirmation stores its id as the active recipe. run builds the labels and handles the
 * choice, and showRecipeDetails prints the details and asks about activation. saveActiveRecipe
 * writes the id to a properties file and rethrows its IOException unchecked, so showRecipeDetails
 * can report it as a CommandException. When there is one match, the numbered prompt is skipped.
 */
package io.moderne.cli.commands.config.recipe;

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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;

import picocli.CommandLine;

@SuperBuilder
@NoArgsConstructor
@CommandLine.Command(name = "search", header = "Finds recipes based on free form text search.",
        description = "The found recipes may then be set as the active recipe. " +
                "Multiple word searches may, but don't need to surrounded by quotes on the command line.",
        optionListHeading = "%n@|bold,underline Options|@:%n%n")
public class Search extends StandardCommand {

    /**
     * The words are joined with single spaces, so unquoted arguments find recipes and the quoted
     * "find recipes" give the same query.
     */
    @CommandLine.Parameters(arity = "1..*")
    List<String> query;

    /**
     * Passed unchanged to findRecipes as the cap on results; the default is 20.
     */
    @CommandLine.Option(names = "--limit", defaultValue = "20", description = "The maximum total number of results that will be returned.")
    int limit;

    @Override
    public void run() {
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
        recipeMarketplace.assertInstalled();

        List<RecipeDescriptor> recipeDescriptors = recipeMarketplace.findRecipes(String.join(" ", query), limit);
        PrintWriter out = spec.commandLine().getOut();
        if (recipeDescriptors.isEmpty()) {
            out.println("Could not find any recipes that matched the provided query");
            return;
        }

        // Maps each recipe to its label. When a display name repeats, the earlier entries and the
        // new one all get the id appended; for example, two "Upgrade" recipes with ids a.Up and
        // b.Up are listed as "Upgrade (a.Up)" and "Upgrade (b.Up)", while unique names stay bare.
        Map<RecipeDescriptor, String> selections = new LinkedHashMap<>();
        for (RecipeDescriptor recipe : recipeDescriptors) {
            boolean sameName = false;
            for (Map.Entry<RecipeDescriptor, String> selection : selections.entrySet()) {
                if (selection.getKey().getDisplayName().equals(recipe.getDisplayName())) {
                    // Replacing the value of a key already present is not a structural change to
                    // an insertion-ordered LinkedHashMap, so this put inside the entrySet loop
                    // leaves the iteration and its order intact.
                    selections.put(selection.getKey(), String.format("%s (%s)", selection.getKey().getDisplayName(), selection.getKey().getName()));
                    sameName = true;
                }
            }

            if (sameName) {
                selections.put(recipe, String.format("%s (%s)", recipe.getDisplayName(), recipe.getName()));
            } else {
                selections.put(recipe, recipe.getDisplayName());
            }
        }

        // With a single label there is nothing to choose, so the first result's details are shown
        // without a prompt.
        if (selections.size() == 1) {
            showRecipeDetails(recipeDescriptors.get(0));
            return;
        }

        // Numbers start at 1 and follow insertion order, which is the search result order, so
        // printed number n refers to index n-1 of the results.
        int i = 0;
        for (String option : selections.values()) {
            out.println(Ansi.ansi().render(String.format("@|bold [%d]|@ %s", ++i, option)));
        }

        // If promptUser yields no value, ifPresent does nothing and the command ends without
        // showing any details.
        promptUser("Select a recipe [1-" + recipeDescriptors.size() + "]:")
                .ifPresent(selection -> {
                    int selected;
                    try {
                        // Input "3" becomes index 2. Non-numeric input becomes -1 and fails the
                        // range check below, as do 0 and numbers above the result count.
                        selected = Integer.parseInt(selection.trim()) - 1;
                    } catch (NumberFormatException e) {
                        selected = -1;
                    }
                    if (recipeDescriptors.size() > selected && selected >= 0) {
                        showRecipeDetails(recipeDescriptors.get(selected));
                    } else {
                        throw new CommandException("Select a recipe in the range [1-" + recipeDescriptors.size() + "]");
                    }
                });
    }

    private void showRecipeDetails(RecipeDescriptor recipeDescriptor) {
        PrintWriter out = spec.commandLine().getOut();
        out.println();
        out.println(Ansi.ansi().render("@|underline " + recipeDescriptor.getDisplayName() + "|@").toString());
        out.println(recipeDescriptor.getDescription());
        out.println();

        if (!recipeDescriptor.getOptions().isEmpty()) {
            out.println(Ansi.ansi().render("@|underline Options|@").toString());
            for (OptionDescriptor option : recipeDescriptor.getOptions()) {
                out.println(Ansi.ansi().render(String.format("@|bold %s|@ %s- %s",
                        option.getName(),
                        option.isRequired() ? "(required) " : "",
                        option.getDisplayName())
                ).toString());
            }
            out.println();
        }

        // A missing answer defaults to Y, so only an explicit answer other than y or Y declines.
        String yn = promptUser("Set as active recipe [Yn]?").orElse("Y");
        if (yn.equalsIgnoreCase("y")) {
            // This path is used only in the error message below; saving the active recipe does not
            // write to it.
            Path log = ConfigurationDirectory.dotModerne().resolve("recipes.log");
            try {
                saveActiveRecipe(recipeDescriptor.getName());
                printNextSteps(Collections.singletonList(Ansi.ansi().render("Run @|bold mod run . --active-recipe|@ to run the recipe you just selected")));
            } catch (UncheckedIOException e) {
                throw new CommandException("Could not set the active recipe", "Please have a look at the log file for details: " + log.toUri());
            }
        }
    }

    @SneakyThrows
    private static void saveActiveRecipe(String recipeId) {
        // Files.newOutputStream creates or truncates the file, so each confirmed selection
        // replaces the previous active recipe.
        Path activeRecipeConfig = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        try (OutputStream os = Files.newOutputStream(activeRecipeConfig)) {
            Properties p = new Properties();
            p.setProperty("recipe", recipeId);
            // Writes the single property recipe with the id as its value, escaped as the
            // properties format requires; the null argument adds no comment line of its own.
            p.store(os, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write active recipe configuration", e);
        }
    }
}
