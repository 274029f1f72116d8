/*
 * Groups the marketplace subcommands under recipes and defines two of them. Delete wipes every
 * installed artifact through RecipeMarketplace.clear. List asks a new RecipeMarketplace for recipe
 * counts per resolved artifact and prints one row per artifact, with the label first and the
 * counts aligned in a single column. Neither subcommand keeps state between runs; each builds its
 * marketplace inside run.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipe.moderne.Moderne;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

/**
 * Parent for the marketplace subcommands; it does no work of its own.
 */
@CommandLine.Command(name = "recipes", header = "Configures the recipe marketplace available to the CLI. " +
        "Must be configured before you can run recipes.",
        description = "You must run the @|italic mod config moderne|@ command before running this command so " +
                "that the CLI knows where to download recipes from.",
        subcommands = {Export.class, Jar.class, Moderne.class, Recipes.Delete.class, Recipes.List.class, Search.class, Yaml.class})
@SuperBuilder
@NoArgsConstructor
public class Recipes extends StandardCommand {
    // No confirmation is asked before the marketplace is cleared.
    @CommandLine.Command(name = "delete", header = "Clear the whole recipe marketplace.",
            description = "No recipes will be available to run until they are installed again.")
    @SuperBuilder
    @NoArgsConstructor
    public static class Delete extends StandardCommand {
        @Override
        public void run() {
            printStep("Clearing the recipe marketplace");
            // Delete and List each construct their own marketplace object rather than sharing one.
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Removes every installed artifact, not only one.
            marketplace.clear();
        }
    }

    @CommandLine.Command(name = "list", header = "List the artifacts that are contributing recipes to the marketplace.",
            description = "", descriptionHeading = " ")
    @SuperBuilder
    @NoArgsConstructor
    public static class List extends StandardCommand {
        @Override
        public void run() {
            printStep("Listing the artifacts currently contributing to the marketplace");
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // Rows are printed in this map's iteration order; nothing here sorts them.
            Map<ResolvedGroupArtifactVersion, Integer> artifactRecipeCount = marketplace.countByArtifact();

            // With nothing installed, only a message is printed.
            if (artifactRecipeCount.isEmpty()) {
                spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
                return;
            }

            // The widest label sets the column where counts start.
            int artifactWidth = artifactRecipeCount.keySet().stream()
                    .map(gav -> Optional.ofNullable(gav.getGroupId()).map(s -> gav.toString() ).orElse(gav.getArtifactId()).length())
                    .max(Comparator.<Integer>naturalOrder())
                    .orElse(0);

            // Padding is the widest label width minus this label's length plus four. For example,
            // with a widest label of 30 characters, a 12-character label gets 22 spaces, so every
            // count starts at column 34.
            for (Map.Entry<ResolvedGroupArtifactVersion, Integer> gavCount : artifactRecipeCount.entrySet()) {
                String artifactAsString = gavCount.getKey().toString();
                // A null or blank group shows just the artifact id; any other group shows the full
                // toString form.
                String artifact = StringUtils.isBlank(gavCount.getKey().getGroupId()) ? gavCount.getKey().getArtifactId() : artifactAsString;
                // render turns any @|...|@ markup in the row into ANSI codes before it is printed
                // to the command's writer.
                spec.commandLine().getOut().println(Ansi.ansi().render(
                        String.format(
                                "%s%s",
                                artifact,
                                StringUtils.repeat(" ", artifactWidth - artifact.length() + 4) +
                                gavCount.getValue() + " recipes"
                        )
                ));
            }
        }
    }

}
