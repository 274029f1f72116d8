// Stand-in for the outside refactoring engine's NuGetRecipeBundleResolver: only the members this program calls.
package org.dorlerio.csharp.marketplace;

import org.dorlerio.csharp.rpc.CSharpRewriteRpc;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;

/** Resolves C# recipe bundles through the C# language server, which this stand-in never has running. */
public class NuGetRecipeBundleResolver implements RecipeBundleResolver {
    private final CSharpRewriteRpc rpc;

    public NuGetRecipeBundleResolver(CSharpRewriteRpc rpc) {
        this.rpc = rpc;
    }

    @Override
    public String getEcosystem() {
        return "nuget";
    }

    @Override
    public RecipeBundleReader resolve(RecipeBundle bundle) {
        throw new IllegalStateException("Cannot resolve " + bundle.getPackageName() + ": the C# language server is not available");
    }

    @Override
    public void close() {
    }
}
