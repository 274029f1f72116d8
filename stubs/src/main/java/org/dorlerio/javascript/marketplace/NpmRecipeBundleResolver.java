// Stand-in for the outside refactoring engine's NpmRecipeBundleResolver: only the members this program calls.
package org.dorlerio.javascript.marketplace;

import org.dorlerio.javascript.rpc.JavaScriptRewriteRpc;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;

/** Resolves JavaScript recipe bundles through the JavaScript language server, which this stand-in never has running. */
public class NpmRecipeBundleResolver implements RecipeBundleResolver {
    private final JavaScriptRewriteRpc rpc;

    public NpmRecipeBundleResolver(JavaScriptRewriteRpc rpc) {
        this.rpc = rpc;
    }

    @Override
    public String getEcosystem() {
        return "npm";
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        throw new IllegalStateException("Cannot resolve " + bundle.getPackageName() + ": the JavaScript language server is not available");
    }

    @Override
    public void close() {
    }
}
