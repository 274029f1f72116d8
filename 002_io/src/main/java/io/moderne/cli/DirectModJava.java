/*
 * Runs each mod-java operation inside the current JVM by building the matching command object,
 * stamping it with the shared log file and progress-bar port through configure, and calling its
 * run method directly. The target directory given at construction goes to the build, Bazel build
 * and recipe-run commands, while study, recipe install and sync take their paths only from the
 * call arguments. Nothing here catches exceptions, so any exception thrown by a command's run
 * reaches the caller unchanged.
 */
package io.moderne.cli;

import io.moderne.cli.config.Tenant;
import io.moderne.cli.modjava.commands.Build;
import io.moderne.cli.modjava.commands.BuildBazel;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

final class DirectModJava implements ModJava {
    private final Path targetDir;
    private final Path logFile;
    private final int progressBarPort;

    /**
     * Copies the log file and progress-bar port onto the command's public fields and returns the
     * same instance, so each public method can create, configure and run a command in one
     * expression; every operation below goes through it before run.
     */
    private <M extends ModJavaCommand> M configure(M command) {
        command.progressBarPort = progressBarPort;
        command.logFile = logFile;
        return command;
    }

    public DirectModJava(final Path targetDir, final Path log, final int progressBarPort) {
        this.targetDir = targetDir;
        this.logFile = log;
        this.progressBarPort = progressBarPort;
    }

    @Override
    public final void build(List<Path> manifests, Path outputDir) {
        configure(new Build(targetDir, manifests, outputDir)).run();
    }

    @Override
    public final void buildBazel(String rule, Path outputDir) {
        configure(new BuildBazel(targetDir, rule, outputDir)).run();
    }

    @Override
    public final void installRecipes(ResolvedGroupArtifactVersion artifact,
                                     String jobId,
                                     Path installDir,
                                     @Nullable Path mavenSettings) {
        // Passes the repository and dated snapshot version unconditionally, even when they are
        // null, whereas ProcessModJava leaves them off the command line in that case.
        configure(new InstallRecipes(artifact.getRepository(), mavenSettings, jobId, artifact.getGroupId(), artifact.getArtifactId(),
            artifact.getVersion(), artifact.getDatedSnapshotVersion(), installDir)).run();
    }

    @Override
    public final void moderneSync(Tenant tenant, Path installDir) {
        configure(new ModerneSync(tenant.getHost(), tenant.getApiHost(), tenant.getApiToken(), tenant.isSkipSsl(), installDir)).run();
    }

    @Override
    public final void run(Path lstJar, String recipe, @Nullable Map<String, Object> options,
                          @Nullable Path mavenSettings) {
        // Supplies the named recipe with the boolean false; runActiveRecipe below passes null and
        // true to the same input type instead of a recipe name.
        configure(new Run(targetDir, lstJar, mavenSettings, new io.moderne.cli.modjava.commands.run.Run.RecipeRunInput(recipe, false), options)).run();
    }

    @Override

    public final void runActiveRecipe(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings) {
        configure(new Run(targetDir, lstJar, mavenSettings, new io.moderne.cli.modjava.commands.run.Run.RecipeRunInput(null, true), options)).run();
    }

    @Override
    public final void study(Path runDir,
                            String recipeRun,
                            String dataTableName,
                            @Nullable List<String> jsonFields,
                            @Nullable Path outputFile) {
        // Study is given runDir rather than targetDir, so it does not depend on the directory this
        // instance was created with.
        configure(new Study(runDir, recipeRun, dataTableName, jsonFields, outputFile)).run();
    }
}
