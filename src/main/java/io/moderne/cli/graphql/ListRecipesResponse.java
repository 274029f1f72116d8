/*
 * Lombok data holders that mirror a response whose data field lists recipe deployments, each
 * wrapping an artifact with its coordinates, versions and repository URL.
 */
package io.moderne.cli.graphql;

import java.util.List;

import lombok.Data;

@Data
public class ListRecipesResponse {
    ListRecipesData data;

    @Data
    public static class ListRecipesData {
        List<RecipeArtifact> latestRecipeDeployments;
    }

    @Data
    public static class RecipeArtifact {
        RecipeArtifactContents artifact;
    }

    @Data
    public static class RecipeArtifactContents {
        String groupId;
        String artifactId;
        String version;
        String datedSnapshotVersion;
        String repositoryUrl;
    }
}
