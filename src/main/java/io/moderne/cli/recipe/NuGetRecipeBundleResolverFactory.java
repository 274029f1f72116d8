/*
 * Sets the global CSharpRewriteRpc factory from the dotnet executable, the log, HTTP client
 * environment variables for external tools, the marketplace and the timeout. It then returns a
 * resolver for the nuget ecosystem whose RPC is started or reused at the first resolve, so create
 * has to run before that resolve.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.http.HttpEnvironmentConfig;

import java.nio.file.Path;
import java.time.Duration;

import lombok.AllArgsConstructor;

import org.dorlerio.csharp.marketplace.NuGetRecipeBundleResolver;
import org.dorlerio.csharp.rpc.CSharpRewriteRpc;
import org.dorlerio.marketplace.RecipeMarketplace;

@AllArgsConstructor
public class NuGetRecipeBundleResolverFactory {

    private final Path dotnetExecutable;

    public LazyRecipeBundleResolver<NuGetRecipeBundleResolver> create(Path log,
                                                        RecipeMarketplace marketplace,
                                                        Duration timeout) {
        CSharpRewriteRpc.setFactory(CSharpRewriteRpc.builder()
                .dotnetPath(dotnetExecutable)
                .log(log)
                .environment(HttpEnvironmentConfig.externalToolHttpClientConfigVars())
                .marketplace(marketplace)
                .timeout(timeout));

        return new LazyRecipeBundleResolver<>(
                "nuget",
                () -> new NuGetRecipeBundleResolver(CSharpRewriteRpc.getOrStart())
        );
    }
}
