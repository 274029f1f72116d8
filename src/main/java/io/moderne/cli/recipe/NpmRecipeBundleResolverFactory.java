/*
 * Sets the global JavaScriptRewriteRpc factory from the npx executable, the recipe install
 * directory, HTTP client environment variables for external tools, the log, the marketplace and
 * the timeout. It then returns a resolver for the npm ecosystem that starts or reuses the RPC only
 * on its first resolve.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.HttpEnvironmentConfig;

import java.nio.file.Path;
import java.time.Duration;

import lombok.AllArgsConstructor;

import org.dorlerio.javascript.marketplace.NpmRecipeBundleResolver;
import org.dorlerio.javascript.rpc.JavaScriptRewriteRpc;
import org.dorlerio.marketplace.RecipeMarketplace;

@AllArgsConstructor
public class NpmRecipeBundleResolverFactory {

    /**
     * Shared location for npm recipe packages, at recipes/npm under the .moderne configuration
     * directory.
     */
    public static final Path RECIPE_NPM_INSTALL_DIR = ConfigurationDirectory.dotModerne("recipes", "npm");
    private final Path npxExecutable;

    public LazyRecipeBundleResolver<NpmRecipeBundleResolver> create(Path log,
                                                      RecipeMarketplace marketplace,
                                                      Duration timeout) {
        JavaScriptRewriteRpc.setFactory(JavaScriptRewriteRpc.builder()
                .recipeInstallDir(RECIPE_NPM_INSTALL_DIR)
                .log(log)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .marketplace(marketplace)
                .npxPath(npxExecutable)
                .marketplace(marketplace)
                .timeout(timeout));

        return new LazyRecipeBundleResolver<>(
                "npm",
                () -> new NpmRecipeBundleResolver(JavaScriptRewriteRpc.getOrStart())
        );
    }
}
