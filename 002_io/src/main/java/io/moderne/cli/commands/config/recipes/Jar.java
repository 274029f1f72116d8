/*
 * Defines a picocli command with two subcommands that add or remove recipe artifacts in the local
 * recipe marketplace. Install parses each GAV argument, rejects known group mix-ups, and hands
 * each artifact to ModJava, which is built with a directory named by a random install id, a
 * recipes.log path there and the port of a RemoteProgressBarReceiver. Failures are gathered per
 * GAV rather than ending the loop. The marketplace index is saved only if an install succeeded,
 * and a summary exception is thrown afterwards. Delete parses an artifact name, or a group and
 * artifact name, and uninstalls it.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.ModJava;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.RemoteException;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@SuppressWarnings("unused")
@CommandLine.Command(name = "jar",
        header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.",
        subcommands = {
                Jar.Install.class,
                Jar.Delete.class
        }
)
public class Jar extends StandardCommand {

    @SuppressWarnings("unused")
    @CommandLine.Command(name = "install",
            header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this artifact will then be available to run."
    )
    static public class Install extends StandardCommand {
        /**
         * These artifacts are published under org.dorlerio. Install rejects them under
         * org.dorlerio.recipe and suggests the corrected coordinate.
         */
        private static final List<String> CORE_ARTIFACTS = Arrays.asList(
                "rewrite-java",
                "rewrite-kotlin",
                "rewrite-groovy",
                "rewrite-properties",
                "rewrite-yaml",
                "rewrite-xml",
                "rewrite-json",
                "rewrite-core",
                "rewrite-hcl",
                "rewrite-maven",
                "rewrite-gradle",
                "rewrite-protobuf",
                "rewrite-ruby",
                "rewrite-python",
                "rewrite-javascript",
                "rewrite-csharp"
        );

        /**
         * These artifacts are published under org.dorlerio.recipe. Install rejects them under
         * org.dorlerio and suggests the corrected coordinate.
         */
        private static final List<String> MODULE_ARTIFACTS = Arrays.asList(
                "rewrite-static-analysis",
                "rewrite-java-security",
                "rewrite-java-dependencies",
                "rewrite-spring",
                "rewrite-quarkus",
                "rewrite-micronaut",
                "rewrite-launchdarkly",
                "rewrite-terraform",
                "rewrite-kubernetes",
                "rewrite-struts",
                "rewrite-hibernate",
                "rewrite-jenkins",
                "rewrite-circleci",
                "rewrite-github-actions",
                "rewrite-concourse",
                "rewrite-micrometer",
                "rewrite-migrate-java",
                "rewrite-testing-frameworks",
                "rewrite-docker"
        );

        /**
         * One or more are required; each entry is parsed inside the install loop, so a malformed
         * one fails only its own install.
         */
        @CommandLine.Parameters(paramLabel = "GAV", arity = "1..*",
                description = "The group, artifact, and version of the artifact to install in the format " +
                              "groupId:artifactId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                              "The dependency will be resolved from the artifact source defined in @|bold mod config lsts artifacts|@")
        public List<String> gavs;

        /**
         * When omitted, null is passed as the repository of each resolved coordinate.
         */
        @CommandLine.Option(names = {"--repository-url", "--repository"},
                description = "The repository URL that the artifact will be resolved from.")
        public URI repository;

        /**
         * Lets callers build the command directly, without picocli option parsing.
         */
        public Install(List<String> gavs, URI repository) {
            this.gavs = gavs;
            this.repository = repository;
        }

        /**
         * Picocli instantiates the command through this constructor and then fills the annotated
         * fields.
         */
        public Install() {
        }

        @SneakyThrows
        @Override
        public void run() {
            printStep("Installing recipes from a JAR artifact");

            ArtifactStore artifactStore = config.artifactStore().get();

            RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
            // Each run gets a fresh id, so its log and recipe.index land in their own directory.
            String installId = IdGenerator.randomId();
            Path installDir = RecipeMarketplace.installDir(installId);

            // Insertion order keeps the first failing GAV first for the final message; a GAV given
            // twice keeps one entry holding the later error.
            Map<String, Throwable> failed = new LinkedHashMap<>();
            // Becomes true once any GAV installs, deciding both whether the index is saved and
            // whether the final error reports partial success.
            boolean success = false;

            try (IndentProgressBar p = progressBar().setMax(gavs.size())) {
                Path logPath = Links.touch(installDir.resolve("recipes.log"));
                p.intermediateResult("Details of recipe artifact resolution will be written to " +
                                     Links.link(logPath, ConfigurationDirectory.dotModerne()));

                for (String gav : gavs) {
                    p.intermediateResult(Icons.STEP + " " + gav);
                    p.indent();

                    try {
                        LogUtils.logCommandInfo(logPath, new LinkedHashMap<String, Object>() {{
                            put("Installing recipe", gav);
                        }});

                        List<String> parts = new ArrayList<>(3);
                        // String.split drops trailing empty parts, so org.x:art: gives two parts
                        // and falls back to LATEST, while g:a:v:extra gives four parts of which
                        // only the first three are used.
                        Collections.addAll(parts, gav.split(":"));

                        if (parts.size() < 3) {
                            if (parts.size() == 2) {
                                parts.add("LATEST");
                            } else {
                                // Thrown inside the per-GAV try, so it is caught below and
                                // recorded as this GAV's failure while the remaining GAVs still
                                // run.
                                throw CommandException.builder(Ansi.ansi().render("The GAV parameter must be a two or three part coordinate like org.dorlerio:rewrite-java:LATEST"))
                                        .showStack(false)
                                        .build();
                            }
                        }

                        ResolvedGroupArtifactVersion ga = new ResolvedGroupArtifactVersion(
                                repository == null ? null : repository.toString(),
                                parts.get(0),
                                parts.get(1),
                                parts.get(2),
                                null
                        );

                        // Refuses a core artifact under org.dorlerio.recipe and suggests the same
                        // artifact and version under org.dorlerio; the next check handles the
                        // reverse case for MODULE_ARTIFACTS.
                        if (ga.getGroupId().equals("org.dorlerio.recipe") && CORE_ARTIFACTS.contains(ga.getArtifactId())) {
                            throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                                    .suggest(Ansi.ansi().render("Run @|bold mod config recipes jar install org.dorlerio:" + ga.getArtifactId() + ":" + ga.getVersion() + "|@").toString())
                                    .showStack(false)
                                    .build();
                        }

                        if (ga.getGroupId().equals("org.dorlerio") && MODULE_ARTIFACTS.contains(ga.getArtifactId())) {
                            throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                                    .suggest(Ansi.ansi().render("Run @|bold mod config recipes jar install org.dorlerio.recipe:" + ga.getArtifactId() + ":" + ga.getVersion() + "|@").toString())
                                    .showStack(false)
                                    .build();
                        }

                        // requireNonNull turns a missing default artifact source or unset offline
                        // setting into an exception recorded as this GAV's failure; the negated
                        // offline setting is passed on. The uninstall below runs only after
                        // installRecipes returns, so a failed install leaves any earlier entry for
                        // the artifact in place.
                        try (RemoteProgressBarReceiver recipeInstallReceiver = new RemoteProgressBarReceiver(p)) {
                            ModJava.builder(installDir, logPath, recipeInstallReceiver.getPort())
                                    .withJvmOpts(config.jvmOpts(null, null, null))
                                    .build()
                                    .installRecipes(ga, Objects.requireNonNull(artifactStore.defaultSource()).toRepository(),
                                            !Objects.requireNonNull(config.offline().get()), installId, installDir);

                            // if the artifact is already in the recipe marketplace, remove it
                            recipeMarketplace.uninstall(ga.getGroupId(), ga.getArtifactId());
                        }

                        p.intermediateResult(Icons.SUCCESS + " Installed");
                        success = true;
                    } catch (Throwable t) {
                        // Catching Throwable keeps one bad artifact from stopping the others;
                        // stack traces go to the log for every failure except RemoteException.
                        failed.put(gav, t);
                        if (!(t instanceof RemoteException)) {
                            LogUtils.logStackTrace(logPath, "Failed to install", t);
                        }
                        p.intermediateResult(Icons.FAILURE + " Failed to install");
                    } finally {
                        // Runs on success and failure alike, so the bar advances once per GAV and
                        // ends at its maximum of gavs.size().
                        p.unindent();
                        p.step();
                    }
                }

                // Skipped when every GAV failed, so a run in which all GAVs fail writes no
                // recipe.index.
                if (success) {
                    recipeMarketplace.save(installDir.resolve("recipe.index"));
                }
                p.finish("Finished installing recipes");
            }

            if (!failed.isEmpty()) {
                Map.Entry<String, Throwable> first = failed.entrySet().iterator().next();
                // Example: three GAVs with two failures give "2 recipe JARs failed to install"
                // naming the first failed GAV, with its error as the cause and partial success set
                // because one install succeeded.
                throw CommandException.builder((failed.size() == 1 ? "A recipe JAR" : failed.size() + " recipe JARs") +
                                               " failed to install. The exception for the failure on " + first.getKey()
                                               + " is shown above.")
                        .cause(first.getValue())
                        .partialSuccess(success)
                        .showCause(true)
                        .showStack(false)
                        .build();
            }
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {

        @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
        String artifact;

        @Override
        public void run() {
            printStep("Removing recipes from the marketplace");

            // A single name becomes an artifact with an empty group; with two or more parts only
            // the first two are used, so g:a:v removes g:a.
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
