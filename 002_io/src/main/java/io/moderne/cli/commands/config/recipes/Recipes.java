/*
 * Registers the picocli "recipes" parent command with its subcommands, and defines two of them
 * inline. The list subcommand asks a new RecipeMarketplace for recipe counts per artifact and
 * prints them as an aligned table with a bold total. The delete subcommand calls clear on a new
 * RecipeMarketplace. Neither keeps state between runs; each builds its own marketplace instance.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.recipes.artifacts.Artifacts;
import io.moderne.cli.commands.config.recipes.moderne.Moderne;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@SuppressWarnings("unused")
@CommandLine.Command(name = "recipes",
        header = "Configures the recipe marketplace available to the CLI. Must be configured before you can run recipes.",
        description = "You must run the @|italic mod config moderne|@ command before running this command so that the CLI knows where to download recipes from.",
        subcommands = {
                Artifacts.class,
                Export.class,
                Jar.class,
                NuPkg.class,
                Moderne.class,
                Recipes.Delete.class,
                Recipes.List.class,
                Search.class,
                Yaml.class,
        })
public class Recipes extends StandardCommand {

    @CommandLine.Command(name = "list",
            header = "List the artifacts that are contributing recipes to the marketplace.",
            description = "",
            descriptionHeading = " ")
    public static class List extends StandardCommand {
        @Override
        public void run() {
            printStep("Listing the artifacts currently contributing to the marketplace");
            Map<ResolvedGroupArtifactVersion, Integer> artifactToRecipeCount = new RecipeMarketplace().countByArtifact();
            // An empty marketplace prints a notice and returns here, so the width computation
            // below never works on an empty key set.
            if (artifactToRecipeCount.isEmpty()) {
                spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
                return;
            }
            // Column width is the longest label: the artifact id alone when the group id is null,
            // otherwise the full coordinate string. For a longest label "org.a:b:1.0" (11
            // characters), the row format becomes "%-11s   %5s recipes", which left-justifies
            // labels in 11 columns and right-justifies counts in 5.
            int maxGav = artifactToRecipeCount.keySet().stream()
                    .map(gav -> (gav.getGroupId() == null ? gav.getArtifactId() : gav.toString()).length())
                    .max(Comparator.naturalOrder())
                    .orElse(0);

            for (Map.Entry<ResolvedGroupArtifactVersion, Integer> artifact : artifactToRecipeCount.entrySet()) {
                String gav = artifact.getKey().toString();
                // Artifacts whose group id is null or blank are listed by artifact id alone.
                gav = StringUtils.isBlank(artifact.getKey().getGroupId()) ? artifact.getKey().getArtifactId() : gav;
                spec.commandLine().getOut().println(Ansi.ansi().render(String.format("%-" + maxGav + "s" + "   %5s recipes", gav, artifact.getValue())));
            }
            // The leading %n puts a blank line before the total, and "Total" is padded to the same
            // width so its count lines up with the rows above.
            spec.commandLine().getOut().println(
                    Ansi.ansi().bold().render(
                            String.format("%n%-" + maxGav + "s" + "   %5s recipes", "Total", artifactToRecipeCount.values().stream().mapToInt(Integer::intValue).sum())
                    ).boldOff());
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Clear the whole recipe marketplace.",
            description = "No recipes will be available to run until they are installed again.")
    public static class Delete extends StandardCommand {
        @Override
        public void run() {
            printStep("Clearing the recipe marketplace");
            new RecipeMarketplace().clear();
        }
    }
}
