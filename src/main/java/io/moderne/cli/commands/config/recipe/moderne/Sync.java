/*
 * Replaces the local marketplace with the recipe artifacts of the configured Moderne tenant.
 * Artifacts are resolved into a fresh, randomly named install directory, with progress relayed to
 * a progress bar through a receiver port. Every artifact already in the marketplace is then
 * uninstalled, and the marketplace index is saved inside the new directory.
 */
package io.moderne.cli.commands.config.recipe.moderne;

import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.RecipeArtifactResolver;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;

import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine.Command;

@Command(name = "sync",
        header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with " +
                "the latest recipes available in Moderne. The recipes defined by these artifacts " +
                "will then be available to run.")
public class Sync extends StandardCommand {
    @Override
    public void run() {
        // The tenant comes from the build partition's Moderne configuration, with null passed to
        // getTenant.
        Tenant tenant = BuildPartitionConfig.getInstance().getModerneConfig().getTenant(null);

        // Artifacts are resolved into a new install directory first. Only afterwards are the
        // earlier installs removed and the new directory's index saved as recipe.index.
        try (IndentProgressBar progressBar = createProgressBar()) {
            // A random ID gives each sync its own directory, so resolution never writes into the
            // directories of earlier installs.
            final Path recipeInstallDir = RecipeMarketplace.installDir(IdGenerator.randomId());
            Path logFile = recipeInstallDir.resolve("recipes.log");

            progressBar.intermediateResult("Details of recipe artifact resolution will be written to " +
                    Links.link(logFile, ConfigurationDirectory.dotModerne()));
            // The resolver reports to the receiver's port. The receiver is closed as soon as
            // resolution ends, before any uninstall starts.
            try (RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar)) {
                RecipeArtifactResolver recipeArtifactResolver = RecipeArtifactResolver
                        .create(recipeInstallDir, logFile, receiver.getPort())
                        .build();
                recipeArtifactResolver.resolve(tenant, recipeInstallDir);
            }
            // The new install has no recipe.index yet, so the marketplace read here holds only
            // the earlier installs.
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            // Each artifact is uninstalled by group and artifact ID only; the version is not
            // passed.
            for (ResolvedGroupArtifactVersion gav : recipeMarketplace.listByArtifact().keySet()) {
                recipeMarketplace.uninstall(gav.getGroupId(), gav.getArtifactId());
            }
            recipeMarketplace.save(recipeInstallDir.resolve("recipe.index"));
        }
    }
}
