/*
 * Reinstalls the recipe artifacts in the local marketplace's install directory through a
 * RecipeArtifactInstaller given only the SSL setting, then clears the marketplace and saves its
 * index. One progress bar spans the whole run. A receiver bound to that bar hands its port to the
 * installer, so installation progress appears in the bar.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.BuildDirectoryNames;
import io.moderne.cli.RecipeArtifactInstaller;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.progress.ProgressBarFactory;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.Links;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.commons.ui.IndentProgressBar;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "sync", header = "Synchronizes the local CLI recipe marketplace with Moderne.",
        description = "Destroys all recipes in the local CLI marketplace and replaces them with the latest recipes available in Moderne." +
                " The recipes defined by these artifacts will then be available to run.")
public class ModerneSync extends StandardCommand {

    @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.\n\n" +
            "@|bold Default|@: ${DEFAULT-VALUE}")
    private boolean skipSSL;

    @SneakyThrows
    @Override
    public void run() {
        GlobalConfiguration configuration = GlobalConfiguration.getInstance();
        try (IndentProgressBar bar = ProgressBarFactory.create(spec)) {
            Path installDir = RecipeMarketplace.installDir(BuildDirectoryNames.get());

            Path resolverLog = installDir.resolve("recipes.log");
            // Tells the user where resolution details go before installation starts, so the path
            // is shown even if the install fails.
            bar.intermediateResult("Details of recipe artifact resolution will be written to " + Links.link(resolverLog, configuration.dotModerne()));

            // The receiver is closed as soon as installation returns, before the marketplace is
            // touched; the bar stays open until the index is saved.
            try (RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(bar)) {
                RecipeArtifactInstaller artifactInstaller = RecipeArtifactInstaller.create(installDir, resolverLog, progressBarReceiver.getPort())
                        .build();
                artifactInstaller.install(skipSSL, installDir);
            }

            RecipeMarketplace marketplace = new RecipeMarketplace();
            marketplace.clear();
            marketplace.save(installDir.resolve("recipe.index"));
        }
    }
}
