/*
 * Prints each artifact contributing recipes to the local marketplace with its recipe count,
 * aligned in a column, or a notice when none are installed.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "list", header = "List the artifacts that are contributing recipes to the marketplace.",
        description = "", descriptionHeading = " ")
public class RecipesList extends StandardCommand {
    @Override
    public void run() {
        printStep("Listing the artifacts currently contributing to the marketplace");
        RecipeMarketplace marketplace = new RecipeMarketplace();
        Map<ResolvedGroupArtifactVersion, Integer> recipeCount = marketplace.countByArtifact();
        if (recipeCount.isEmpty()) {
            spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
        } else {
            // The widest label sets the column width. A null group id measures the artifact id
            // alone, and any other id measures the full coordinate string. Zero is only a fallback
            // for an empty stream, which the branch above already rules out.
            int maxLength = recipeCount.keySet().stream()
                    .map(gav -> (gav.getGroupId() == null ? gav.getArtifactId() : gav.toString()).length())
                    .max(Comparator.naturalOrder())
                    .orElse(0);
            for (Map.Entry<ResolvedGroupArtifactVersion, Integer> e : recipeCount.entrySet()) {
                String str = e.getKey().toString();
                if (StringUtils.isBlank(e.getKey().getGroupId())) {
                    str = e.getKey().getArtifactId();
                }
                // Padding is maxLength minus the label length plus four spaces: with a widest
                // label of 20 and a label of 12, twelve spaces precede "7 recipes".
                spec.commandLine().getOut().println(
                        Ansi.ansi().render(String.format("%s%s", str, StringUtils.repeat(" ", maxLength - str.length() + 4) + e.getValue() + " recipes"))
                );
            }
        }
    }
}
