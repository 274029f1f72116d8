/*
 * Provides a jar command with install and delete subcommands that change which artifacts supply
 * recipes to the marketplace. Install checks a group:artifact:version coordinate and installs it
 * into a directory named by a random id, while a progress bar reports the installer's remote
 * progress. It then calls uninstall for the same group and artifact and saves the marketplace
 * index into that new directory. Delete parses an artifact name or a group:artifact name and
 * passes it to uninstall.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.RecipeInstaller;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.net.URI;
import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "jar", header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.",
        subcommands = {Jar.Install.class, Jar.Delete.class})
@SuperBuilder
@NoArgsConstructor
public class Jar extends StandardCommand {

    @CommandLine.Command(name = "install", header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this artifact will then be available to run.")
    @SuperBuilder
    @NoArgsConstructor
    public static class Install extends StandardCommand {

        @CommandLine.Parameters(paramLabel = "GAV", description = "The group, artifact, and version of the artifact to install in the format " +
                "groupId:artifactId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                "The dependency will be resolved from the artifact source defined in @|bold mod config artifacts|@")
        public String gav;

        /**
         * When this option is omitted, null goes into the repository slot of the coordinate built
         * in run.
         */
        @CommandLine.Option(names = {"--repository-url", "--repository"}, description = "The repository URL that the artifact will be resolved from.")
        public URI repository;

        @Override
        @SneakyThrows
        public void run() {
            printStep("Installing recipes from a JAR artifact");

            // Exactly three colon-separated parts are required.
            // "org.dorlerio:rewrite-java:LATEST" is accepted; "a:b" and "a:b:c:d" are rejected.
            String[] parts = gav.split(":");
            // split drops trailing empty strings, so "a:b:" has two parts and is rejected, while
            // "a::c" has three and passes with an empty artifact id.
            if (parts.length != 3) {
                throw new CommandException(Ansi.ansi().render("The GAV parameter must be a three part coordinate like @|bold org.dorlerio:rewrite-java:LATEST|@"));
            }

            ResolvedGroupArtifactVersion resolvedGA = new ResolvedGroupArtifactVersion(
                    repository == null ? null : repository.toString(), parts[0], parts[1], parts[2], null
            );

            // The random id names the install directory and is also passed to install, so both
            // refer to the same installation.
            String randomId = IdGenerator.randomId();
            Path target = RecipeMarketplace.installDir(randomId);
            // The receiver is given the progress bar and exposes a port that is handed to the
            // installer. Try-with-resources closes both once install returns or throws, the
            // receiver first.
            try (IndentProgressBar pb = createProgressBar(); RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(pb)) {
                // The log file lives inside the new install directory, and its link is printed
                // before resolution starts so the user can follow it.
                Path logFile = Links.touch(target.resolve("recipes.log"));
                pb.intermediateResult("Details of recipe artifact resolution will be written to " + Links.link(logFile, ConfigurationDirectory.dotModerne()));
                (RecipeInstaller.builder(target, logFile, progressReceiver.getPort()).build())
                        .install(resolvedGA, randomId, target, BuildPartitionConfig.getInstance().mavenSettings().get());
            }

            // This is reached only if install returned without throwing, so a failed install never
            // calls uninstall for this group and artifact. The index is then saved inside the new
            // install directory.
            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            recipeMarketplace.uninstall(parts[0], parts[1]);
            recipeMarketplace.save(target.resolve("recipe.index"));
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run.")
    @SuperBuilder
    @NoArgsConstructor
    public static class Delete extends StandardCommand {

        @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
        String artifact;

        @Override
        public void run() {
            printStep("Removing recipes from the marketplace");

            // One part means an empty group, which uninstall matches to any group, for example
            // "rewrite-java" becomes ("", "rewrite-java"). With two or more parts, only the first
            // two are used, so "a:b:c" becomes ("a", "b").
            String[] parts = artifact.split(":");
            // split also drops a trailing colon, so "rewrite:" yields one part and becomes ("",
            // "rewrite"), and an empty argument becomes ("", "").
            GroupArtifact ga = parts.length == 1 ?
                    new GroupArtifact("", parts[0]) :
                    new GroupArtifact(parts[0], parts[1]);

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            recipeMarketplace.uninstall(ga.getGroupId(), ga.getArtifactId());
        }
    }
}
