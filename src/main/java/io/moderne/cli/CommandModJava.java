/*
 * Runs each ModJava operation inside this JVM. Each method builds the matching ModJavaCommand
 * object from its arguments and the fixed paths held here, passes it through configure, and calls
 * run() on it directly. ModJavaBuilder.build uses this class only when ShellModJava fails with
 * FileNotFoundException, so each method here mirrors a ShellModJava method that would otherwise
 * start a child Java process. All fields are final and set once by the generated constructor.
 */
package io.moderne.cli;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.Afterburner;
import io.moderne.cli.modjava.commands.Build;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.modjava.commands.bazel.BuildBazel;
import io.moderne.cli.modjava.commands.devcenter.GenerateDevcenter;
import io.moderne.cli.modjava.commands.log.AppendBuildLogManifest;
import io.moderne.cli.modjava.commands.log.AppendRunLogManifest;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

@RequiredArgsConstructor
final class CommandModJava implements ModJava {

    /**
     * runFlag and noMavenCentral are read from this config on every call, not at construction, so
     * runRecipe and runActiveRecipe see their current values.
     */
    private final BuildPartitionConfig config;
    private final Path repositoryDir;

    /**
     * Equals repositoryDir when the builder was given no target directory.
     */
    private final Path targetDir;

    private final Path logFile;
    /**
     * Null when ModJavaBuilder.withMetrics was not called or was given null; configure passes it
     * on unchanged.
     */
    private final Path metricsFile;

    private final int progressBarPort;

    @Override
    public final void appendBuildLogManifest(Path logManifest, String buildId) {
        configure(new AppendBuildLogManifest(logManifest, buildId)).run();
    }

    @Override
    public final void appendRunLogManifest(Path logManifest, String runId, String organizationName) {
        configure(new AppendRunLogManifest(logManifest, runId, organizationName)).run();
    }

    @Override
    public final void build2(List<Path> manifests, String inclusion, Path outputDir) {
        // The inclusion text is Base64-encoded with the platform default charset before it reaches
        // Build, the same encoding ShellModJava puts on its command line. For example "a" becomes
        // "YQ==", and an empty inclusion stays empty.
        configure(new Build(
                targetDir,
                new String(Base64.getEncoder().encode(inclusion.getBytes())),
                manifests,
                outputDir
        )).run();
    }

    @Override
    public final void buildBazel(String targetExpression, Path outputDir, String bazelExecutable, @Nullable Duration timeout, @Nullable List<String> jvmOptions, @Nullable List<String> buildArguments) {
        configure(new BuildBazel(repositoryDir, targetDir, targetExpression, bazelExecutable, jvmOptions, buildArguments, timeout, outputDir)).run();
    }

    @Override
    public final void generateDevcenter(Path excelInputCsv, Path excelFile, Path htmlContextJson, Path htmlPath) {
        configure(new GenerateDevcenter(excelInputCsv, excelFile, htmlContextJson, htmlPath)).run();
    }

    @Override
    public final void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository, boolean includeDefaultRepositories, String jobId, Path installDir) {
        // Copies the repository settings into ArtifactRepositoryOptions. A null authorization
        // stays null rather than becoming an empty Authorization; otherwise its name and value are
        // carried over together. The dated snapshot version is passed even when it is null.
        configure(new InstallRecipes(new ArtifactRepositoryOptions(artifactRepository.getUrl(), artifactRepository.isSkipSsl(), artifactRepository.getAuthorization() == null ? null : new ArtifactRepositoryOptions.Authorization(artifactRepository.getAuthorization().getName(), artifactRepository.getAuthorization().getValue())),
                jobId,
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifact.getVersion(),
                artifact.getDatedSnapshotVersion(),
                installDir,
                includeDefaultRepositories)).run();
    }

    @Override
    public final void afterburner(Path lstJar) {
        configure(new Afterburner(lstJar)).run();
    }

    @Override
    public final void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options,
                                @Nullable Path mavenSettings,
                                @Nullable String dotnetExecutable, boolean streaming) {
        // Boolean.TRUE.equals maps a null or false config value to false, so an unset runFlag or
        // noMavenCentral cannot cause an unboxing NullPointerException. RecipeRunInput(recipe,
        // false) names the recipe explicitly.
        configure(new Run(
                targetDir,
                lstJar,
                Boolean.TRUE.equals(config.runFlag().get()),
                mavenSettings,
                Boolean.TRUE.equals(config.noMavenCentral().get()),
                new Run.RecipeRunInput(recipe, false),
                options,
                streaming,
                dotnetExecutable
        )).run();
    }

    @Override
    public final void runActiveRecipe(Path lstJar, @Nullable Map<String, Object> options,
                                      @Nullable Path mavenSettings,
                                      @Nullable String dotnetExecutable, boolean streaming) {
        // Same as runRecipe, except that RecipeRunInput gets a null recipe and a true second flag.
        // This is the in-process counterpart of ShellModJava passing --active-recipe.
        configure(new Run(
                targetDir,
                lstJar,
                Boolean.TRUE.equals(config.runFlag().get()),
                mavenSettings,
                Boolean.TRUE.equals(config.noMavenCentral().get()),
                new Run.RecipeRunInput(null, true),
                options,
                streaming,
                dotnetExecutable
        )).run();
    }

    @Override
    public final void study(Path recipeRunDir, String recipeRun, String dataTableName, @Nullable List<String> jsonFields, boolean isCsvOutput, @Nullable Path outputFile) {
        configure(new Study(
                recipeRunDir,
                recipeRun,
                dataTableName,
                jsonFields,
                isCsvOutput,
                outputFile
        )).run();
    }

    /**
     * Copies the three settings that every command shares onto its fields and returns the same
     * object, typed as the caller's subclass, so the caller can chain run(). This class sets those
     * fields nowhere else, so every command must pass through here before run().
     */
    private <M extends ModJavaCommand> M configure(M modCommand) {
        modCommand.progressBarPort = progressBarPort;
        modCommand.buildLog = logFile;
        modCommand.metricsPath = metricsFile;
        return modCommand;
    }
}
