/*
 * Registers a global GoRewriteRpc factory built from the log path, marketplace and timeout. It
 * then returns a resolver for the go ecosystem that calls GoRewriteRpc.getOrStart only on its
 * first resolve, so create must run before that resolve.
 */
package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.time.Duration;

import org.dorlerio.golang.marketplace.GolangRecipeBundleResolver;
import org.dorlerio.golang.rpc.GoRewriteRpc;
import org.dorlerio.marketplace.RecipeMarketplace;

public class GoRecipeBundleResolverFactory {

    public LazyRecipeBundleResolver<GolangRecipeBundleResolver> create(Path log,
                                                        RecipeMarketplace marketplace,
                                                        Duration timeout) {
        GoRewriteRpc.setFactory(GoRewriteRpc.builder()
                .log(log)
                .marketplace(marketplace)
                .timeout(timeout));

        return new LazyRecipeBundleResolver<>(
                "go",
                () -> new GolangRecipeBundleResolver(GoRewriteRpc.getOrStart())
        );
    }
}
