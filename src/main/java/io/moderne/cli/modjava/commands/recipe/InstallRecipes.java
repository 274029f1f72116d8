/*
 * Installs one recipe artifact, named by its coordinates and an optional dated snapshot version,
 * into the install directory. All the work is delegated to a RecipeInstaller built with the
 * install directory, the build log and the progress bar port.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.RecipeInstaller;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Resolves a recipe artifact into an install directory of the recipe marketplace and records the
 * recipes it holds, through {@link RecipeInstaller}.
 */
@RequiredArgsConstructor
public class InstallRecipes extends ModJavaCommand {
    private final ArtifactRepositoryOptions repository;
    private final String jobId;
    private final String groupId;
    private final String artifactId;
    private final String version;
    private final @Nullable String datedSnapshotVersion;
    private final Path installDir;
    private final boolean includeDefaultRepositories;

    @Override
    public void run() {
        try {
            // The repository URL is passed as a string, or as null when none is set. The job id
            // and the install directory go to install(), and its last argument is null. I/O
            // failures are rethrown unchecked because run() cannot throw checked exceptions.
            RecipeInstaller.builder(installDir, buildLog, progressBarPort).includeDefaultRepositories(includeDefaultRepositories).build()
                    .install(new ResolvedGroupArtifactVersion(repository.getUrl() == null ? null : repository.getUrl().toString(),
                            groupId, artifactId, version, datedSnapshotVersion), jobId, installDir, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
