// Stand-in for the outside refactoring engine's GolangRecipeBundleResolver: only the members this program calls.
package org.dorlerio.golang.marketplace;

import org.dorlerio.golang.rpc.GoRewriteRpc;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;

/** Resolves Go recipe bundles through the Go language server, which this stand-in never has running. */
public class GolangRecipeBundleResolver implements RecipeBundleResolver {
    private final GoRewriteRpc rpc;

    public GolangRecipeBundleResolver(GoRewriteRpc rpc) {
        this.rpc = rpc;
    }

    @Override
    public String getEcosystem() {
        return "go";
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        throw new IllegalStateException("Cannot resolve " + bundle.getPackageName() + ": the Go language server is not available");
    }

    @Override
    public void close() {
    }
}
