package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplaceReader;
import org.dorlerio.marketplace.RecipeMarketplaceWriter;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * The recipes installed in the CLI. Every install (a recipe jar or a YAML file) gets its own
 * directory under the configuration directory, named by a time-ordered id, holding what was
 * installed (the jar, a copy of the YAML, recipes.log). What an install finds is written there as
 * recipes.csv; {@link #save} turns it into the directory's recipe.index, and only then do its
 * recipes join the marketplace. The marketplace is every install directory with a recipe.index,
 * oldest first, so an install that failed halfway leaves what was installed before untouched.
 * <p>
 * A jar's recipes are listed under its group and artifact; a YAML file's under an empty group and
 * the file's canonical path. A recipe's descriptor names its install directory as its source.
 */
public class RecipeMarketplace {
    private static final String INDEX = "recipe.index";
    private static final String FOUND = "recipes.csv";

    /**
     * Keyed by install directory. The ids start with a timestamp, so the natural order is install
     * order.
     */
    private final Map<Path, org.dorlerio.marketplace.RecipeMarketplace> installs = new TreeMap<>();

    public RecipeMarketplace() {
        try (Stream<Path> dirs = Files.list(root())) {
            dirs.filter(dir -> Files.isRegularFile(dir.resolve(INDEX)))
                    .forEach(dir -> installs.put(dir, new RecipeMarketplaceReader().fromCsv(dir.resolve(INDEX))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path root() {
        return ConfigurationDirectory.dotModerne("marketplace");
    }

    /**
     * A new directory for one install, created if missing.
     */
    public static Path installDir(String id) {
        return ConfigurationDirectory.dotModerne("marketplace", id);
    }

    /**
     * Records the recipes found in a resolved recipe jar in its install directory, under the
     * version asked for and the one resolved. They join the marketplace on {@link #save}.
     */
    public static void installJar(ResolvedGroupArtifactVersion gav, String requestedVersion,
                                  Collection<RecipeDescriptor> recipes, Path installDir) {
        found(installDir, new RecipeBundle("maven", gav.getGroupId() + ":" + gav.getArtifactId(),
                requestedVersion, gav.getVersion(), null), recipes);
    }

    /**
     * Copies the YAML file next to the index and records its recipes under the file's canonical
     * path. They join the marketplace on {@link #save}.
     */
    public void installYaml(Path yaml, Collection<RecipeDescriptor> recipes, Path index) {
        try {
            Files.copy(yaml, index.resolveSibling(yaml.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            found(index.getParent(), new RecipeBundle("yaml", yaml.toFile().getCanonicalFile().toString(),
                    null, null, null), recipes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void found(Path installDir, RecipeBundle bundle, Collection<RecipeDescriptor> recipes) {
        Path found = installDir.resolve(FOUND);
        org.dorlerio.marketplace.RecipeMarketplace marketplace = Files.exists(found) ?
                new RecipeMarketplaceReader().fromCsv(found) : new org.dorlerio.marketplace.RecipeMarketplace();
        for (RecipeDescriptor recipe : recipes) {
            marketplace.getRoot().getRecipes().add(new RecipeListing(marketplace, recipe.getName(), recipe.getDisplayName(),
                    recipe.getDescription(), recipe.getEstimatedEffortPerOccurrence(), recipe.getOptions(),
                    recipe.getDataTables(), recipeCount(recipe), bundle));
        }
        new RecipeMarketplaceWriter().toCsv(marketplace, found);
    }

    private static int recipeCount(RecipeDescriptor recipe) {
        int count = 1;
        for (RecipeDescriptor child : recipe.getRecipeList()) {
            count += recipeCount(child);
        }
        return count;
    }

    /**
     * Adds what was installed in the index's directory to the marketplace.
     */
    public void save(Path index) {
        Path found = index.resolveSibling(FOUND);
        org.dorlerio.marketplace.RecipeMarketplace marketplace = Files.exists(found) ?
                new RecipeMarketplaceReader().fromCsv(found) : new org.dorlerio.marketplace.RecipeMarketplace();
        new RecipeMarketplaceWriter().toCsv(marketplace, index);
        try {
            Files.deleteIfExists(found);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        installs.put(index.getParent(), marketplace);
    }

    /**
     * Removes the recipes of an artifact (a YAML file: empty group, canonical path) from every
     * saved install; an empty group matches the artifact under any group. An install left with no
     * recipes is deleted. Nothing installed under that name is no error.
     */
    public void uninstall(String groupId, String artifactId) {
        for (Iterator<Map.Entry<Path, org.dorlerio.marketplace.RecipeMarketplace>> it = installs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Path, org.dorlerio.marketplace.RecipeMarketplace> install = it.next();
            if (remove(install.getValue().getRoot(), groupId, artifactId)) {
                if (install.getValue().getAllRecipes().isEmpty()) {
                    delete(install.getKey());
                    it.remove();
                } else {
                    new RecipeMarketplaceWriter().toCsv(install.getValue(), install.getKey().resolve(INDEX));
                }
            }
        }
    }

    private static boolean remove(org.dorlerio.marketplace.RecipeMarketplace.Category category, String groupId, String artifactId) {
        boolean removed = category.getRecipes().removeIf(r -> {
            ResolvedGroupArtifactVersion gav = gav(r.getBundle());
            return (groupId.isEmpty() || gav.getGroupId().equals(groupId)) && gav.getArtifactId().equals(artifactId);
        });
        for (org.dorlerio.marketplace.RecipeMarketplace.Category child : category.getCategories()) {
            removed |= remove(child, groupId, artifactId);
        }
        return removed;
    }

    /**
     * Removes every install.
     */
    public void clear() {
        delete(root());
        installs.clear();
    }

    private static void delete(Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void assertInstalled() {
        if (all().getAllRecipes().isEmpty()) {
            throw new CommandException("No recipes are installed",
                    Ansi.ansi().render("Run @|bold mod config recipes|@ to configure the recipe catalog").toString());
        }
    }

    public Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> listByArtifact() {
        Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> byArtifact = new LinkedHashMap<>();
        for (Map.Entry<Path, org.dorlerio.marketplace.RecipeMarketplace> install : installs.entrySet()) {
            for (RecipeListing listing : install.getValue().getAllRecipes()) {
                byArtifact.computeIfAbsent(gav(listing.getBundle()), gav -> new ArrayList<>())
                        .add(descriptor(listing, install.getKey()));
            }
        }
        return byArtifact;
    }

    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        Map<ResolvedGroupArtifactVersion, Integer> counts = new LinkedHashMap<>();
        listByArtifact().forEach((gav, recipes) -> counts.put(gav, recipes.size()));
        return counts;
    }

    /**
     * The recipe of exactly this name; when several installs have one, the oldest.
     */
    public @Nullable RecipeDescriptor findRecipe(String name) {
        for (Map.Entry<Path, org.dorlerio.marketplace.RecipeMarketplace> install : installs.entrySet()) {
            RecipeListing listing = install.getValue().findRecipe(name);
            if (listing != null) {
                return descriptor(listing, install.getKey());
            }
        }
        return null;
    }

    /**
     * Free text search over the recipes' short names and display names, best match first.
     */
    public List<RecipeDescriptor> findRecipes(String query, int limit) {
        List<RecipeDescriptor> found = new ArrayList<>();
        for (RecipeListing listing : RecipeSearch.fromMarketplace(all()).search(Collections.singletonList(query), limit).recipes()) {
            found.add(findRecipe(listing.getName()));
        }
        return found;
    }

    /**
     * The recipe of exactly this name, else every recipe whose name ends with it after a dot, so
     * "ChangeType" finds "org.example.ChangeType".
     */
    public List<RecipeDescriptor> qualifyRecipeId(String name) {
        RecipeDescriptor exact = findRecipe(name);
        if (exact != null) {
            return Collections.singletonList(exact);
        }
        List<RecipeDescriptor> qualifying = new ArrayList<>();
        for (RecipeListing listing : all().getAllRecipes()) {
            if (listing.getName().endsWith("." + name)) {
                qualifying.add(findRecipe(listing.getName()));
            }
        }
        return qualifying;
    }

    /**
     * Every installed recipe in one marketplace; a name installed twice is listed once, the oldest.
     */
    org.dorlerio.marketplace.RecipeMarketplace all() {
        org.dorlerio.marketplace.RecipeMarketplace all = new org.dorlerio.marketplace.RecipeMarketplace();
        for (org.dorlerio.marketplace.RecipeMarketplace install : installs.values()) {
            for (RecipeListing listing : install.getAllRecipes()) {
                if (all.findRecipe(listing.getName()) == null) {
                    all.getRoot().getRecipes().add(listing.withMarketplace(all));
                }
            }
        }
        return all;
    }

    private static ResolvedGroupArtifactVersion gav(RecipeBundle bundle) {
        String name = bundle.getPackageName();
        int colon = name.indexOf(':');
        return "maven".equals(bundle.getPackageEcosystem()) && colon > 0 ?
                new ResolvedGroupArtifactVersion(null, name.substring(0, colon), name.substring(colon + 1), bundle.getVersion(), null) :
                new ResolvedGroupArtifactVersion(null, "", name, bundle.getVersion(), null);
    }

    private static RecipeDescriptor descriptor(RecipeListing listing, Path installDir) {
        // The CSV reads an empty cell back as null.
        return new RecipeDescriptor(listing.getName(), listing.getDisplayName(),
                listing.getDescription() == null ? "" : listing.getDescription(), Collections.emptySet(),
                listing.getEstimatedEffortPerOccurrence(), listing.getOptions(), Collections.emptyList(),
                listing.getDataTables(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                installDir.toUri());
    }
}
