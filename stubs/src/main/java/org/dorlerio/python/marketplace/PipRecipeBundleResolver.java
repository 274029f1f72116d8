// Stand-in for the outside refactoring engine's PipRecipeBundleResolver: only the members this program calls.
package org.dorlerio.python.marketplace;

import org.dorlerio.python.rpc.PythonRewriteRpc;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;

/** Resolves Python recipe bundles through the Python language server, which this stand-in never has running. */
public class PipRecipeBundleResolver implements RecipeBundleResolver {
    private final PythonRewriteRpc rpc;

    public PipRecipeBundleResolver(PythonRewriteRpc rpc) {
        this.rpc = rpc;
    }

    @Override
    public String getEcosystem() {
        return "pip";
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        throw new IllegalStateException("Cannot resolve " + bundle.getPackageName() + ": the Python language server is not available");
    }

    @Override
    public void close() {
    }
}
