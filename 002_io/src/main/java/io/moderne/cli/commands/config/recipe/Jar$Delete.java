/*
 * Removes an installed recipe artifact from the recipe marketplace, given either an artifact id
 * alone or a group:artifact pair.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import org.dorlerio.maven.tree.GroupArtifact;

import picocli.CommandLine;

@CommandLine.Command(name = "delete",
        header = "Removes an artifact supplying recipes to the marketplace.",
        description = "The recipes defined by this artifact will then no longer be available to run.\n\n" +
                "@|bold,underline Example|@:\n\n" +
                "  mod config recipes jar delete rewrite-java\n"
        )
public class Jar$Delete extends StandardCommand {

    @CommandLine.Parameters(
            description = "An artifact name or group and artifact name.\n\n" +
                    "@|bold,underline Example|@:\n\n" +
                    "  rewrite-java\n  org.dorlerio:rewrite-java"
    )
    String artifact;

    @Override
    public void run() {
        printStep("Removing recipes from the marketplace");
        // A single part is taken as the artifact id with an empty group; otherwise only the first
        // two parts are used, e.g. org.dorlerio:rewrite-java:1.0 ignores 1.0.
        String[] parts = artifact.split(":");
        GroupArtifact ga = parts.length == 1 ? new GroupArtifact("", parts[0]) : new GroupArtifact(parts[0], parts[1]);
        // A new RecipeMarketplace is created for each run, and only the group and artifact ids
        // reach uninstall, never a version.
        new RecipeMarketplace().uninstall(ga.getGroupId(), ga.getArtifactId());
    }
}
