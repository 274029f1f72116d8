// Stand-in for the outside refactoring engine's RecipeListing: a recipe as the marketplace lists it; describing or
// preparing it goes through the resolver of its bundle's ecosystem.
package org.dorlerio.marketplace;

import lombok.Getter;
import org.dorlerio.Recipe;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.internal.lang.Nullable;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@Getter
public class RecipeListing {
    private final @Nullable RecipeMarketplace marketplace;
    private final String name;
    private final String displayName;
    private final String description;
    private final @Nullable Duration estimatedEffortPerOccurrence;
    private final List<OptionDescriptor> options;
    private final List<DataTableDescriptor> dataTables;
    private final int recipeCount;
    private final RecipeBundle bundle;

    public RecipeListing(@Nullable RecipeMarketplace marketplace, String name, String displayName, String description,
                         @Nullable Duration estimatedEffortPerOccurrence, List<OptionDescriptor> options,
                         List<DataTableDescriptor> dataTables, int recipeCount, RecipeBundle bundle) {
        this.marketplace = marketplace;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.estimatedEffortPerOccurrence = estimatedEffortPerOccurrence;
        this.options = options;
        this.dataTables = dataTables;
        this.recipeCount = recipeCount;
        this.bundle = bundle;
    }

    public RecipeListing withMarketplace(RecipeMarketplace marketplace) {
        return marketplace == this.marketplace ? this : new RecipeListing(marketplace, name, displayName, description,
                estimatedEffortPerOccurrence, options, dataTables, recipeCount, bundle);
    }

    public RecipeDescriptor describe(Collection<RecipeBundleResolver> resolvers) {
        return reader(resolvers).describe(this);
    }

    public Recipe prepare(Collection<RecipeBundleResolver> resolvers, Map<String, Object> options) {
        return reader(resolvers).prepare(this, options);
    }

    private RecipeBundleReader reader(Collection<RecipeBundleResolver> resolvers) {
        for (RecipeBundleResolver resolver : resolvers) {
            if (resolver.getEcosystem().equals(bundle.getPackageEcosystem())) {
                return resolver.resolve(bundle);
            }
        }
        throw new IllegalStateException("No resolver for recipe bundles of ecosystem '" +
                                        bundle.getPackageEcosystem() + "' (recipe " + name + ")");
    }
}
