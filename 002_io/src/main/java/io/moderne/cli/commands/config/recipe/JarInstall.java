/*
 * Installs a recipe artifact given as group:artifact:version into the local marketplace's install
 * directory. It checks the coordinate, then resolves and installs the artifact through a
 * RecipeArtifactInstaller that reports progress to a progress bar via a local receiver port.
 * Afterward it reloads the marketplace, drops the entries for that group and artifact, and saves
 * the index file. ModerneInstall also drives this command by setting its spec, gav and repository
 * fields and calling run directly.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.BuildDirectoryNames;
import io.moderne.cli.RecipeArtifactInstaller;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.progress.ProgressBarFactory;
import io.moderne.cli.CommandException;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.Links;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.commons.ui.IndentProgressBar;

import java.net.URI;
import java.nio.file.Path;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "install", header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.")
public class JarInstall extends StandardCommand {
    @CommandLine.Parameters(paramLabel = "GAV", description = "The group, artifact, and version of the artifact to install. The version may be a fixed version, LATEST, or RELEASE.\n" +
            "The dependency will be resolved from the artifact source defined in @|bold mod config artifacts|@")
    public String gav;

    @CommandLine.Option(names = {"--repository-url", "--repository"}, description = "The repository URL that the " +
            "artifact will be resolved from.")
    URI repository;

    @CommandLine.Option(names = "--offline", description = "Resolve JARs from what is available in local caches.")
    private boolean offline;

    @SneakyThrows
    @Override
    public void run() {
        printStep("Installing recipes from a JAR artifact");
        String[] gav = this.gav.split(":");
        // Exactly three colon-separated parts are required, so "g:a" and "g:a:1.0:jar" are both
        // rejected before anything is resolved.
        if (gav.length != 3) {
            throw new CommandException(Ansi.ansi()
                    .render("The GAV parameter must be a three part coordinate like @|bold org.dorlerio:rewrite-java:LATEST|@"));
        }

        // When the repository option is given, it travels with the coordinate in its string form;
        // otherwise null is passed.
        ResolvedGroupArtifactVersion gavWithRepositoryCtx = new ResolvedGroupArtifactVersion(
                repository == null ? null : repository.toString(),
                gav[0],
                gav[1],
                gav[2],
                null
        );

        String buildDirectoryName = BuildDirectoryNames.get();
        Path installDir = RecipeMarketplace.installDir(buildDirectoryName);
        GlobalConfiguration configuration = GlobalConfiguration.getInstance();

        // Both resources close when the block ends, so the bar and receiver are finished before
        // the marketplace index is rewritten below. The receiver forwards installer progress to
        // the bar through the port it exposes.
        try (IndentProgressBar bar = ProgressBarFactory.create(spec); RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(bar)) {
            Path resolverLog = installDir.resolve("recipes.log");
            bar.intermediateResult("Details of recipe artifact resolution will be written to " + Links.link(resolverLog, configuration.dotModerne()));

            RecipeArtifactInstaller artifactInstaller = RecipeArtifactInstaller.create(installDir, resolverLog, progressBarReceiver.getPort())
                    .build();
            artifactInstaller.install(gavWithRepositoryCtx, buildDirectoryName, installDir);
        }

        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.uninstall(gav[0], gav[1]);
        marketplace.save(installDir.resolve("recipe.index"));
    }
}
