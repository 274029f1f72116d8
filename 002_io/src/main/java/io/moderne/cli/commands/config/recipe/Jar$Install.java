/*
 * Resolves a recipe artifact from a group:artifact:version coordinate into the CLI's recipe
 * install directory. run checks the coordinate and builds a ResolvedGroupArtifactVersion from it.
 * It then hands that to a BuildRunner, which logs to recipes.log and reports progress through the
 * port of a RemoteProgressBarReceiver tied to the progress bar. Afterwards it calls uninstall on a
 * new RecipeMarketplace for that group and artifact, then saves recipe.index in the same
 * directory.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.BuildRunner;
import io.moderne.cli.CliHome;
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

@CommandLine.Command(
        name = "install",
        header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.\n\n" +
                "@|bold,underline Example|@:\n\n" +
                "  mod config recipes jar install org.dorlerio:rewrite-java:LATEST\n"
)
public class Jar$Install extends StandardCommand {

    @CommandLine.Parameters(
            paramLabel = "GAV",
            description = "The group, artifact, and version of the artifact to install. The version may be a fixed version, LATEST, or RELEASE.\n" +
                    "The dependency will be resolved from the artifact source defined in @|bold mod config artifacts|@"
    )
    public String gav;

    @CommandLine.Option(
            names = {"--repository-url", "--repository"},
            description = "The repository URL that the artifact will be resolved from.\n"
    )
    URI repository;

    @CommandLine.Option(
            names = "--offline",
            description = "Resolve JARs from what is available in local caches.\n"
    )
    private boolean offline;

    /**
     * SneakyThrows lets checked exceptions from the build run or from closing the resources
     * propagate without a throws clause.
     */
    @SneakyThrows
    @Override
    public void run() {
        printStep("Installing recipes from a JAR artifact");

        String[] parts = gav.split(":");
        // Exactly three parts are required: org.dorlerio:rewrite-java is rejected, and so is
        // a:b:c:d.
        if (parts.length != 3) {
            throw new CommandException(Ansi.ansi().render("The GAV parameter must be a three part coordinate like @|bold org.dorlerio:rewrite-java:LATEST|@"));
        }

        // This local gav shadows the string field of the same name from here on. When
        // --repository-url is absent, a null repository string is passed, and the last argument is
        // always null.
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(
                repository == null ? null : repository.toString(),
                parts[0],
                parts[1],
                parts[2],
                null);

        // The same CLI home is used to locate the install directory and is also passed to the
        // build run.
        String cliHome = CliHome.home();
        Path installDir = RecipeMarketplace.installDir(cliHome);
        GlobalConfiguration config = GlobalConfiguration.getInstance();

        // Both resources close in reverse order, the receiver before the progress bar, once the
        // build run returns or throws.
        try (IndentProgressBar progressBar = ProgressBarFactory.create(spec);
             RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(progressBar)) {
            Path buildLog = installDir.resolve("recipes.log");
            progressBar.intermediateResult("Details of recipe artifact resolution will be written to " +
                    Links.link(buildLog, config.dotModerne()));

            // The receiver's port is handed to the build so that it can report progress back to
            // this process's progress bar.
            BuildRunner buildRunner = BuildRunner.create(installDir, buildLog, progressBarReceiver.getPort()).build();
            buildRunner.run(gav, cliHome, installDir);
        }

        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
        recipeMarketplace.uninstall(parts[0], parts[1]);

        recipeMarketplace.save(installDir.resolve("recipe.index"));
    }
}
