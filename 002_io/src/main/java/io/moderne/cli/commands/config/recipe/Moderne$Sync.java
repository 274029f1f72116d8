package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.Links;
import io.moderne.cli.ModerneHome;
import io.moderne.cli.RecipeArtifactResolver;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactSource;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.ProgressBars;

import java.nio.file.Path;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine.Command;

@Command(name = "sync",
        header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with " +
                "the latest recipes available in Moderne. The recipes defined by these artifacts " +
                "will then be available to run.")
public class Moderne$Sync extends StandardCommand {
    @Override
    public void run() {
        Tenant tenant = ArtifactSource.getModerneConfig().getTenant();

        // Artifacts are resolved into the install directory first. Only afterwards is the
        // marketplace cleared and its index saved as recipe.index.
        try (IndentProgressBar progressBar = ProgressBars.create(spec)) {
            final Path recipeInstallDir = RecipeMarketplace.installDir(ModerneHome.directory());
            // Resolution details go to recipes.log in the install directory, and the user is shown
            // a link to it.
            Path logFile = recipeInstallDir.resolve("recipes.log");

            progressBar.intermediateResult("Details of recipe artifact resolution will be written to " +
                    Links.link(logFile, ConfigurationDirectory.dotModerne()));
            // The resolver reports progress to this receiver's port, which drives the bar. The
            // receiver closes before the index is rebuilt.
            try (RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar)) {
                RecipeArtifactResolver recipeArtifactResolver = RecipeArtifactResolver
                        .create(recipeInstallDir, logFile, receiver.getPort())
                        .build();
                recipeArtifactResolver.resolve(tenant, recipeInstallDir);
            }
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            recipeMarketplace.clear();
            recipeMarketplace.save(recipeInstallDir.resolve("recipe.index"));
        }
    }
}
