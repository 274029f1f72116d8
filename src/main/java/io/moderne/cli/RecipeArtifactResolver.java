/*
 * Installs the recipe artifacts a tenant offers. One GraphQL recipe search yields the artifact
 * coordinates, duplicates are collapsed, and each remaining artifact goes through the
 * RecipeInstaller built by the Builder. No error is caught here, so the first artifact that fails
 * to install stops the ones after it.
 */
package io.moderne.cli;

import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Installs every recipe artifact the tenant lists into one install directory of the
 * {@link io.moderne.cli.recipe.RecipeMarketplace}, each through {@link RecipeInstaller}.
 */
@RequiredArgsConstructor
public class RecipeArtifactResolver {
    private final RecipeInstaller installer;

    public static Builder create(Path directory, Path logFile, int progressBarPort) {
        return new Builder(RecipeInstaller.builder(directory, logFile, progressBarPort));
    }

    @RequiredArgsConstructor
    public static class Builder {
        private final RecipeInstaller.Builder installer;

        public RecipeArtifactResolver build() {
            return new RecipeArtifactResolver(installer.build());
        }
    }

    /**
     * An empty search term matches every recipe, so the artifacts of the answer are all the
     * tenant offers; an artifact holding several recipes is installed once.
     */
    @SneakyThrows
    public void resolve(Tenant tenant, Path installDir) {
        String query = "query($query: String!) {\n" +
                "  searchRecipes(query: $query) {\n" +
                "    edges {\n" +
                "      node {\n" +
                "        recipeArtifact {\n" +
                "          groupId\n" +
                "          artifactId\n" +
                "          version\n" +
                "          datedSnapshotVersion\n" +
                "          repositoryUrl\n" +
                "        }\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}";
        // The variables set the query to an empty string; the loop below reads the edges list
        // straight from the returned map.
        Map<String, Object> response = Objects.requireNonNull(new GraphqlRequest(query, "{\"query\":\"\"}", tenant).response());
        // Each set element is the whole artifact map. Two recipes from one artifact give equal
        // maps (same group, artifact, version, snapshot and URL) and are kept once, in the order
        // they first appeared.
        Set<Map<String, String>> artifacts = new LinkedHashSet<>();
        //noinspection unchecked
        for (Map<String, Map<String, Object>> edge : (List<Map<String, Map<String, Object>>>) response.get("edges")) {
            //noinspection unchecked
            artifacts.add((Map<String, String>) edge.get("node").get("recipeArtifact"));
        }
        for (Map<String, String> artifact : artifacts) {
            // The install directory's own name is passed as the job id, and the Maven settings
            // come from the build partition configuration.
            installer.install(new ResolvedGroupArtifactVersion(artifact.get("repositoryUrl"), artifact.get("groupId"),
                            artifact.get("artifactId"), artifact.get("version"), artifact.get("datedSnapshotVersion")),
                    installDir.getFileName().toString(), installDir, BuildPartitionConfig.getInstance().mavenSettings().get());
        }
    }
}
