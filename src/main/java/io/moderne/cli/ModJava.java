/*
 * Declares the operations the CLI hands to modjava, plus a builder that picks their
 * implementation. ModJava.builder captures the repository directory, log file and progress bar
 * port. Optional with-methods set the target directory, metrics file, JVM options and Java home.
 * build() then tries ShellModJava, which runs each operation as a child Java process, and falls
 * back to the in-process CommandModJava when the bundled modjava resource is absent.
 */
package io.moderne.cli;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.BuildPartitionConfig;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

public interface ModJava {

    void appendBuildLogManifest(Path logManifest, String buildId);

    void appendRunLogManifest(Path logManifest, String runId, String organizationName);

    void build2(List<Path> manifests, String inclusion, Path outputDir);

    void buildBazel(String targetExpression, Path outputDir, String bazelExecutable, @Nullable Duration timeout, @Nullable List<String> jvmOptions, @Nullable List<String> buildArguments);

    void generateDevcenter(Path excelInputCsv, Path excelFile, Path htmlContextJson, Path htmlFile);

    void installRecipes(ResolvedGroupArtifactVersion artifact, ArtifactRepository artifactRepository, boolean includeDefaultRepositories, String jobId, Path installDir);

    void afterburner(Path lstJar);

    void runRecipe(Path lstJar, String recipe, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, @Nullable String dotnetExecutable, boolean streaming);

    void runActiveRecipe(Path lstJar, @Nullable Map<String, Object> options, @Nullable Path mavenSettings, @Nullable String dotnetExecutable, boolean streaming);

    void study(Path recipeRunDir, String recipeRun, String dataTableName, @Nullable List<String> jsonFields, boolean isCsvOutput, @Nullable Path outputFile);

    static ModJavaBuilder builder(Path repositoryDir,
                                  Path log,
                                  int progressBarPort) {
        return new ModJavaBuilder(repositoryDir, log, progressBarPort);
    }

    /**
     * The with-methods overwrite fields in place and return this. build() reads the values present
     * when it is called, so reassigning a field afterwards does not change an already built
     * ModJava.
     */
    @RequiredArgsConstructor
    final class ModJavaBuilder {

        private final Path repositoryDir;
        private final Path logFile;
        private final int progressBarPort;

        private @Nullable Path targetDir;

        private @Nullable Path metricsFile;

        /**
         * Stays null unless withJvmOpts is called. ShellModJava accepts null and then adds no
         * options; CommandModJava never receives this value.
         */
        private List<String> jvmOpts;

        /**
         * Null lets ShellModJava select a runtime itself. A non-null value that JavaRuntime
         * rejects makes construction fail with a CommandException. Like jvmOpts, it is not passed
         * to the in-process fallback.
         */
        private @Nullable Path javaHome;

        public ModJavaBuilder withTargetDir(Path targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public ModJavaBuilder withMetrics(@Nullable Path metrics) {
            this.metricsFile = metrics;
            return this;
        }

        public ModJavaBuilder withJvmOpts(List<String> jvmOpts) {
            this.jvmOpts = jvmOpts;
            return this;
        }

        public ModJavaBuilder withJavaHome(@Nullable Path javaHome) {
            this.javaHome = javaHome;
            return this;
        }

        public ModJava build() {
            BuildPartitionConfig config = BuildPartitionConfig.getInstance();
            try {
                // Both branches default the target directory to repositoryDir when none was set.
                return new ShellModJava(
                        config,
                        repositoryDir,
                        this.targetDir == null ? repositoryDir : this.targetDir,
                        this.logFile,
                        this.metricsFile,
                        this.jvmOpts,
                        this.javaHome,
                        this.progressBarPort
                );
            } catch (FileNotFoundException e) {
                // ShellModJava signals a missing bundled modjava resource with
                // FileNotFoundException. This catch must stay ahead of the IOException catch
                // because FileNotFoundException is a subclass of IOException.
                return new CommandModJava(
                        config,
                        repositoryDir,
                        this.targetDir == null ? repositoryDir : this.targetDir,
                        this.logFile,
                        this.metricsFile,
                        this.progressBarPort
                );
            } catch (IOException e) {
                // Any other I/O failure while setting up the shell variant is rethrown unchecked
                // instead of falling back.
                throw new UncheckedIOException("Failed to extract internal CLI component for use in parsing.", e);
            }
        }
    }
}
