// Stand-in for the outside refactoring engine's RecipeBundleReader: lists, describes and instantiates the recipes
// of one resolved bundle.
package org.dorlerio.marketplace;

import org.dorlerio.Recipe;
import org.dorlerio.config.RecipeDescriptor;

import java.util.Map;

public interface RecipeBundleReader {
    RecipeBundle getBundle();

    /** The bundle's recipes, in their categories. */
    RecipeMarketplace read();

    RecipeDescriptor describe(RecipeListing listing);

    Recipe prepare(RecipeListing listing, Map<String, Object> options);
}
