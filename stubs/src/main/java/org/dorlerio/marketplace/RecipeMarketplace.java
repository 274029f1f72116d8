// Stand-in for the outside refactoring engine's RecipeMarketplace: a tree of categories holding recipe listings.
package org.dorlerio.marketplace;

import lombok.Getter;
import org.dorlerio.internal.lang.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecipeMarketplace {
    @Getter
    private final Category root = new Category("Root");

    @Getter
    public static class Category {
        private final String displayName;
        private final List<Category> categories = new ArrayList<>();
        private final List<RecipeListing> recipes = new ArrayList<>();

        public Category(String displayName) {
            this.displayName = displayName;
        }

        /** The child category of that name, created when absent. */
        public Category category(String displayName) {
            for (Category c : categories) {
                if (c.displayName.equals(displayName)) {
                    return c;
                }
            }
            Category c = new Category(displayName);
            categories.add(c);
            return c;
        }
    }

    public @Nullable RecipeListing findRecipe(String name) {
        return find(root, name);
    }

    private static @Nullable RecipeListing find(Category category, String name) {
        for (RecipeListing r : category.recipes) {
            if (r.getName().equals(name)) {
                return r;
            }
        }
        for (Category c : category.categories) {
            RecipeListing r = find(c, name);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Every listing once, by name, in tree order. */
    public List<RecipeListing> getAllRecipes() {
        Map<String, RecipeListing> all = new LinkedHashMap<>();
        collect(root, all);
        return new ArrayList<>(all.values());
    }

    private static void collect(Category category, Map<String, RecipeListing> all) {
        for (RecipeListing r : category.recipes) {
            all.putIfAbsent(r.getName(), r);
        }
        for (Category c : category.categories) {
            collect(c, all);
        }
    }

    /**
     * Replaces the listings of the reader's bundle (same ecosystem and package) by the ones it reads now.
     * Returns the listings installed.
     */
    public Set<RecipeListing> install(RecipeBundleReader reader) {
        RecipeBundle bundle = reader.getBundle();
        remove(root, bundle.getPackageEcosystem(), bundle.getPackageName());
        Set<RecipeListing> installed = new LinkedHashSet<>();
        merge(root, reader.read().getRoot(), installed);
        return installed;
    }

    private static void remove(Category category, String ecosystem, String packageName) {
        category.recipes.removeIf(r -> r.getBundle().getPackageEcosystem().equals(ecosystem) &&
                                       r.getBundle().getPackageName().equals(packageName));
        for (Category c : category.categories) {
            remove(c, ecosystem, packageName);
        }
        category.categories.removeIf(c -> c.recipes.isEmpty() && c.categories.isEmpty());
    }

    private void merge(Category to, Category from, Set<RecipeListing> installed) {
        for (RecipeListing r : from.recipes) {
            RecipeListing listing = r.withMarketplace(this);
            to.recipes.removeIf(existing -> existing.getName().equals(listing.getName()));
            to.recipes.add(listing);
            installed.add(listing);
        }
        for (Category c : from.categories) {
            merge(to.category(c.displayName), c, installed);
        }
    }
}
