/*
 * Prints each artifact that contributes recipes, with its recipe count, aligning the counts into
 * one column. An empty marketplace prints a notice and returns before any width is computed.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.recipe.RecipeMarketplace;

import java.util.Comparator;
import java.util.Map;

import org.fusesource.jansi.Ansi;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine.Command;

@Command(name = "list", header = "List the artifacts that are contributing recipes to the marketplace.",
        description = "", descriptionHeading = " ")
public class Recipes$List extends StandardCommand {
    @Override
    public void run() {
        announce("Listing the artifacts currently contributing to the marketplace");

        Map<ResolvedGroupArtifactVersion, Integer> byArtifact = new RecipeMarketplace().countByArtifact();

        if (byArtifact.isEmpty()) {
            spec.commandLine().getOut().println(Ansi.ansi().render("No recipes are currently installed in the marketplace."));
            return;
        }

        // Finds the length of the longest label so every count can start at the same column.
        int gavLengthLongest = byArtifact.keySet().stream()
                .map(gav -> (gav.getGroupId() == null ? gav.getArtifactId() : gav.toString()).length())
                .max(Comparator.naturalOrder())
                .orElse(0);
        for (Map.Entry<ResolvedGroupArtifactVersion, Integer> entry : byArtifact.entrySet()) {
            ResolvedGroupArtifactVersion gav = entry.getKey();
            String gavStr = gav.toString();
            // When the group ID is blank, only the artifact ID is shown instead of the full
            // coordinates.
            String gavStrOrArtifactId = StringUtils.isBlank(gav.getGroupId()) ? gav.getArtifactId() : gavStr;
            // Padding is the longest width minus this label's width plus 4. For example, with a
            // longest label of 30 and this label at 20, 14 spaces are added, so counts start four
            // columns past the longest label.
            spec.commandLine().getOut().println(Ansi.ansi().render(String.format("%s%s",
                    gavStrOrArtifactId,
                    StringUtils.repeat(" ", gavLengthLongest - gavStrOrArtifactId.length() + 4) + entry.getValue() + " recipes")));
        }
    }
}
