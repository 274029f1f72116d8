/*
 * Defines the `nupkg` command group, whose `install` and `delete` subcommands add and remove
 * recipe packages in the CLI's recipe marketplace. `install` turns each `packageId:version`
 * argument into a coordinate under a fixed group. For each one, `installPackage` resolves it from
 * the default artifact repository, starting a .NET remoting engine only if the resolver asks for
 * one. It records the recipes in an index under a directory unique to this run. Failures are
 * collected per coordinate, and the loop goes on to the next one. The index is saved once, after
 * the loop, and only if any package installed. The first failure is then rethrown after the
 * progress bar closes. `delete` splits `group:artifact` and uninstalls that pair.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.CliSettings;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RemoteRecipeResolver;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;
import org.dorlerio.remote.InstallableRemotingRecipe;
import org.dorlerio.remote.csharp.DotNetRemotingServerEngine;

import picocli.CommandLine;

@CommandLine.Command(name = "nupkg", header = "Adds or updates a package that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined by this package will then be available to run.", subcommands = {
        NuPkg.Install.class,
        NuPkg.Delete.class
})
public class NuPkg extends StandardCommand {

    @CommandLine.Command(name = "install", header = "Adds or updates a package that contains recipes that should be added to the recipe marketplace in the CLI.", description = "The recipes defined by this package will then be available to run.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Install extends StandardCommand {
        /**
         * Picocli requires at least one coordinate; `run` parses each one on its own, so one
         * malformed entry fails only that entry.
         */
        @CommandLine.Parameters(paramLabel = "PIV", arity = "1..*", description = "The package id, and version of the package to install in the format packageId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                "The dependency will be resolved from the package source defined in @|bold mod config lsts artifacts|@")
        public List<String> pivs;

        @CommandLine.Option(names = {"--repository-url", "--repository"},
                description = "The repository URL that the package will be resolved from.")
        public URI repository;

        @Override
        @SneakyThrows
        public void run() {
            printStep("Installing recipes from a nuget package");

            // The configured default repository is always the one used; if none is configured,
            // `requireNonNull` fails before any package is tried.
            ArtifactRepository artifactRepository = Objects.requireNonNull(config.artifacts().get().defaultRepository()).toArtifactRepository();

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();

            // One job id serves the whole run, so every package's log lines and index entries
            // share a single install directory.
            String jobId = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(jobId);

            // Insertion order makes the "first failure" reported later the earliest failing
            // coordinate on the command line. A repeated coordinate keeps its first position but
            // stores its latest exception.
            Map<String, Throwable> exceptionByPackage = new LinkedHashMap<>();
            boolean updateMarketplace = false;

            // The maximum is the coordinate count, matching the single `step()` each coordinate
            // gets in the `finally` below.
            IndentProgressBar progressBar = newProgressBar().setMax(pivs.size());
            try (progressBar) {
                // The log file exists before the loop, so resolution details and stack traces for
                // every package go to one file.
                Path logFile = Links.touch(installDir.resolve("recipes.log"));
                progressBar.intermediateResult("Details of recipe package resolution will be written to " + Links.link(logFile, ConfigurationDirectory.dotModerne()));
                for (String coordinate : pivs) {
                    progressBar.intermediateResult(Icons.STEP + " " + coordinate);
                    progressBar.indent();
                    try {
                        LogUtils.logCommandInfo(logFile, new LinkedHashMap<String, Object>() {{
                            put("Installing recipe", coordinate);
                        }});

                        // Examples: "Acme.Recipes:1.2.0" gives two parts, and "Acme.Recipes" gets
                        // "LATEST" appended. "a:b:c" uses only "a" and "b". ":" splits to no parts
                        // at all, because trailing empty strings are dropped, and hits the error
                        // branch.
                        List<String> literalSemanticId = new ArrayList<>(2);
                        Collections.addAll(literalSemanticId, coordinate.split(":"));
                        if (literalSemanticId.size() < 2) {
                            if (literalSemanticId.size() == 1) {
                                literalSemanticId.add("LATEST");
                            } else {
                                throw CommandException.builder(Ansi.ansi().render("The PIV parameter must be a one or two part coordinate like rewrite.java:LATEST"))
                                        .showStack(false).build();
                            }
                        }

                        // Every package is resolved under the fixed group "org.dorlerio.nuget".
                        // The first part becomes the artifact id.
                        installPackage(
                                new GroupArtifactVersion("org.dorlerio.nuget", literalSemanticId.get(0), literalSemanticId.get(1)),
                                artifactRepository, logFile, jobId, installDir, recipeMarketplace, progressBar);
                        // These lines run only if `installPackage` returned normally, so
                        // `updateMarketplace` becomes true as soon as one package succeeds.
                        progressBar.intermediateResult(Icons.SUCCESS + " Installed");
                        updateMarketplace = true;
                    } catch (Throwable t) {
                        exceptionByPackage.put(coordinate, t);
                        if (!(t instanceof RemoteException)) {
                            LogUtils.logStackTrace(logFile, "Failed to install", t);
                        }
                        progressBar.intermediateResult(Icons.FAILURE + " Failed to install");
                    } finally {
                        progressBar.unindent();
                        progressBar.step();
                    }
                }
                // The index is written once for the whole job, and not at all when every package
                // failed.
                if (updateMarketplace) {
                    recipeMarketplace.save(installDir.resolve("recipe.index"));
                }
                progressBar.finish("Finished installing recipes");
            }
            // This runs after try-with-resources has closed the bar, so the summary follows all
            // progress output. Example: three failures give "3 recipe NuPKGs failed to install".
            // `partialSuccess` records whether any package installed.
            if (!exceptionByPackage.isEmpty()) {
                Map.Entry<String, Throwable> firstFailure = exceptionByPackage.entrySet().iterator().next();
                throw CommandException.builder(
                                (exceptionByPackage.size() == 1 ? "A recipe NuPKG" : exceptionByPackage.size() + " recipe NuPKGs") +
                                        " failed to install. The exception for the failure on " + firstFailure.getKey() + " is shown above.")
                        .cause(firstFailure.getValue())
                        .partialSuccess(updateMarketplace)
                        .showCause(true)
                        .build();
            }
        }

        /**
         * Installs a single package and is static, so other callers can reuse it. Any exception,
         * including a missing .NET installation, propagates to the caller, which in `run` counts
         * it as that coordinate's failure.
         */
        @SneakyThrows
        public static void installPackage(GroupArtifactVersion gav,
                                          ArtifactRepository artifactRepository,
                                          Path logFile, String jobId, Path installDir, RecipeMarketplace recipeMarketplace, ProgressBar progressBar) {
            // The receiver forwards remote progress to the given bar and is closed whether
            // resolution succeeds or throws.
            try (RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(progressBar)) {
                Duration connectTimeout = CliSettings.current().connectTimeout().get();
                // The shared package cache lives in the configuration directory and is created up
                // front. The result of `mkdirs` is ignored, so an existing folder is fine.
                Path nugetPackagesFolder = ConfigurationDirectory.dotModerne().resolve("nupkg-cache");
                //noinspection ResultOfMethodCallIgnored
                nugetPackagesFolder.toFile().mkdirs();
                // The resolver gets one repository and a network flag that is the negation of the
                // offline setting. An unset offline value fails in `requireNonNull`.
                InstallableRemotingRecipe installableRemotingRecipe = RemoteRecipeResolver.resolve(
                        gav,
                        Collections.singletonList(artifactRepository),
                        true,
                        !Objects.requireNonNull(config.offline().get()),
                        () -> {
                            // The engine supplier prefers the configured .NET installation, falls
                            // back to the first one found installed, and otherwise throws
                            // `IllegalStateException`.
                            DotNetInstallation installation = DotNetInstallation.configured(null).orElseGet(
                                    () -> DotNetInstallation.installed(null).stream()
                                            .findFirst()
                                            .orElseThrow(() -> new IllegalStateException("No dotnet installation found."))
                            );
                            Path extractedDotnetBinaryDir = ConfigurationDirectory.dotModerne().resolve("rewrite-remote-csharp");
                            DotNetRemotingServerEngine.Config engineConfig = DotNetRemotingServerEngine.Config.builder()
                                    .dotnetExecutable(installation.getExecutable().toString())
                                    .extractedDotnetBinaryDir(extractedDotnetBinaryDir)
                                    .nugetPackagesFolder(nugetPackagesFolder.toAbsolutePath().toString())
                                    .logFilePath(logFile.toString())
                                    .timeoutInMilliseconds((int) Long.min(Integer.MAX_VALUE, connectTimeout.toMillis()))
                                    .build();
                            return DotNetRemotingServerEngine.create(engineConfig);
                        }
                );

                // Writes to the same index path that `run` later saves.
                recipeMarketplace.installNupkg(gav, installableRemotingRecipe, jobId, installDir.resolve("recipe.index"));

                // Cleanup old version (if there was one).
                recipeMarketplace.uninstall(gav.getGroupId(), gav.getArtifactId());

                progressBar.intermediateResult(String.format("Found %d recipes", installableRemotingRecipe.getRecipes().size()));
            }
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes a package supplying recipes to the marketplace.", description = "The recipes defined by this package will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "An package id.")
        String artifact;

        @Override
        public void run() {
            printStep("Removing recipes from the marketplace");

            // Example: "Acme.Recipes" gives group "" and artifact "Acme.Recipes". "g:a" gives
            // group "g", and any parts after the second are ignored.
            String[] split = artifact.split(":");
            GroupArtifact ga;
            if (split.length == 1) {
                ga = new GroupArtifact("", split[0]);
            } else {
                ga = new GroupArtifact(split[0], split[1]);
            }

            new RecipeMarketplace().uninstall(ga.getGroupId(), ga.getArtifactId());
        }
    }
}
