/*
 * Removes one artifact's recipes from the local marketplace, taking either an artifact name alone
 * or a group:artifact pair.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.recipe.RecipeMarketplace;

import org.dorlerio.maven.tree.GroupArtifact;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", header = "Removes an artifact supplying recipes to the marketplace.",
        description = "The recipes defined by this artifact will then no longer be available to run.")
public class JarDelete extends StandardCommand {
    @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
    String artifact;

    @Override
    public void run() {
        printStep("Removing recipes from the marketplace");
        String[] gav = artifact.split(":");
        // One part means an empty group id, as in "rewrite-java". With two or more parts only the
        // first two are used, so a trailing version in "g:a:1.0" is ignored.
        GroupArtifact groupArtifact = gav.length == 1 ? new GroupArtifact("", gav[0]) : new GroupArtifact(gav[0], gav[1]);

        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.uninstall(groupArtifact.getGroupId(), groupArtifact.getArtifactId());
    }
}
