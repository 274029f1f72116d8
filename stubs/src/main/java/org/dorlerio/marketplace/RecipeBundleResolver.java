// Stand-in for the outside refactoring engine's RecipeBundleResolver: turns a bundle of one package ecosystem
// ("maven", "npm", "nuget", "pip", "go", ...) into a reader of its recipes.
package org.dorlerio.marketplace;

public interface RecipeBundleResolver extends AutoCloseable {
    String getEcosystem();

    RecipeBundleReader resolve(RecipeBundle bundle);
}
