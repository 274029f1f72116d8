package io.moderne.cli.recipe;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marketplace.RecipeBundleResolver;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.polyglot.ProgressBar;

/**
 * Loads the resolvers that turn the listings of a marketplace into recipes: one for each
 * ecosystem that the marketplace's recipes come from and that a resolver factory here serves
 * (npm, nuget, pip, go). Each resolver starts its language server only when a recipe of its
 * ecosystem is first resolved. Listings of other ecosystems get no resolver, so preparing them
 * fails with the marketplace's "no resolver" message.
 */
public final class RecipeBundleLoader {
    private RecipeBundleLoader() {
    }

    /**
     * @param pomCacheStatistics  where resolvers of Maven artifacts count pom cache use; none of the
     *                            ecosystems loaded here resolves Maven artifacts
     * @param npxExecutable       npx for npm recipes; "npx" on the PATH when null
     * @param repositoryDirectory the repository the recipes run on, when there is one
     * @param dotnetExecutable    dotnet for nuget recipes; "dotnet" on the PATH when null
     * @param pythonExecutable    python for pip recipes; "python3" on the PATH when null
     * @param timeout             how long a language server may take to answer; the server's own
     *                            default when null
     * @param log                 the log the language servers write to
     */
    public static List<RecipeBundleResolver> load(RecipeMarketplace marketplace,
                                                  MavenPomCacheUsageStatistics pomCacheStatistics,
                                                  @Nullable Path npxExecutable,
                                                  @Nullable RepositoryDirectory repositoryDirectory,
                                                  @Nullable Path dotnetExecutable,
                                                  @Nullable Path pythonExecutable,
                                                  @Nullable Duration timeout,
                                                  Path log,
                                                  ProgressBar progressBar) {
        Set<String> ecosystems = new LinkedHashSet<>();
        for (RecipeListing listing : marketplace.getAllRecipes()) {
            ecosystems.add(listing.getBundle().getPackageEcosystem());
        }

        List<RecipeBundleResolver> resolvers = new ArrayList<>();
        for (String ecosystem : ecosystems) {
            switch (ecosystem) {
                case "npm":
                    resolvers.add(new NpmRecipeBundleResolverFactory(orOnPath(npxExecutable, "npx"))
                            .create(log, marketplace, timeout));
                    break;
                case "nuget":
                    resolvers.add(new NuGetRecipeBundleResolverFactory(orOnPath(dotnetExecutable, "dotnet"))
                            .create(log, marketplace, timeout));
                    break;
                case "pip":
                    resolvers.add(new PipRecipeBundleResolverFactory(orOnPath(pythonExecutable, "python3"))
                            .create(log, marketplace, timeout));
                    break;
                case "go":
                    resolvers.add(new GoRecipeBundleResolverFactory().create(log, marketplace, timeout));
                    break;
                default:
                    continue;
            }
            progressBar.intermediateResult("Recipes of " + ecosystem + " can be resolved");
        }
        return resolvers;
    }

    private static Path orOnPath(@Nullable Path executable, String command) {
        return executable == null ? Paths.get(command) : executable;
    }
}
