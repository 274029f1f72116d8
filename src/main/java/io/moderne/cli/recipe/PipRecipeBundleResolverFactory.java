/*
 * Sets the global PythonRewriteRpc factory and returns a resolver for the pip ecosystem that calls
 * PythonRewriteRpc.getOrStart only on its first resolve. The factory gets the Python executable
 * given at construction, the two install directories, HTTP client environment variables for
 * external tools, the log, the marketplace and the timeout.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.HttpEnvironmentConfig;

import java.nio.file.Path;
import java.time.Duration;

import lombok.AllArgsConstructor;

import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.python.marketplace.PipRecipeBundleResolver;
import org.dorlerio.python.rpc.PythonRewriteRpc;

@AllArgsConstructor
public class PipRecipeBundleResolverFactory {
    /**
     * pip recipe packages are installed here, apart from the DorleRio Python runtime.
     */
    public static final Path RECIPE_PIP_INSTALL_DIR = ConfigurationDirectory.dotModerne("recipes", "pip");

    /**
     * The DorleRio Python packages that the RPC process itself needs are kept here.
     */
    public static final Path DORLERIO_PIP_INSTALL_DIR = ConfigurationDirectory.dotModerne("python", "dorlerio");

    private final Path pythonExecutable;

    public LazyRecipeBundleResolver<PipRecipeBundleResolver> create(Path log,
                                                      RecipeMarketplace marketplace,
                                                      Duration timeout) {
        // Each directory goes to its own builder setting: the runtime location to pipPackagesPath
        // and the recipe location to recipeInstallDir.
        PythonRewriteRpc.setFactory(PythonRewriteRpc.builder()
                .pythonPath(pythonExecutable)
                .pipPackagesPath(DORLERIO_PIP_INSTALL_DIR)
                .recipeInstallDir(RECIPE_PIP_INSTALL_DIR)
                .log(log)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .marketplace(marketplace)
                .timeout(timeout));

        return new LazyRecipeBundleResolver<>(
                "pip",
                () -> new PipRecipeBundleResolver(PythonRewriteRpc.getOrStart())
        );
    }
}
