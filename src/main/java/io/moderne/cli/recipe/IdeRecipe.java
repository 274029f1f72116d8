/*
 * Presents a recipe already built from IDE-supplied jars as a marketplace listing, so code written
 * against RecipeListing can run it without resolving a bundle.
 */
package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleResolver;
import org.dorlerio.marketplace.RecipeListing;

public class IdeRecipe extends RecipeListing {
    private final Recipe ideRecipe;

    @Getter
    private final List<String> requiredOptions;

    @Getter
    @Nullable
    private final Path javaHome;

    /**
     * The listing fields are copied from the recipe once, at construction; the bundle carries
     * "ide" and the recipe jar's path.
     */
    public IdeRecipe(Recipe recipe, Path recipeJar, List<String> requiredOptions, @Nullable Path javaHome) {
        super(null, recipe.getName(), recipe.getDisplayName(), recipe.getDescription(),
                recipe.getEstimatedEffortPerOccurrence(), recipe.getDescriptor().getOptions(), recipe.getDescriptor().getDataTables(), 1, new RecipeBundle(
                "ide", recipeJar.toString(), null, null, null));
        this.ideRecipe = recipe;
        this.requiredOptions = requiredOptions;
        this.javaHome = javaHome;
    }

    /**
     * Both overrides ignore the resolvers: describe returns the held recipe's descriptor, and
     * prepare applies withOptions to the held recipe instead of loading anything.
     */
    @Override
    public RecipeDescriptor describe(Collection<RecipeBundleResolver> resolvers) {
        return ideRecipe.getDescriptor();
    }

    @Override
    public Recipe prepare(Collection<RecipeBundleResolver> resolvers, Map<String, Object> options) {
        return ideRecipe.withOptions(options);
    }
}
