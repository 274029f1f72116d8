/*
 * Manages the recipe catalog kept as a CSV file in the .moderne configuration directory,
 * optionally overlaid by a per-project catalog at .moderne/recipes.csv under a working directory.
 * open merges the local catalog into the global one, and local recipes replace global ones with
 * the same name. install, clear and save write only to recipesCsv.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import lombok.Data;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.marketplace.RecipeBundle;
import org.dorlerio.marketplace.RecipeBundleReader;
import org.dorlerio.marketplace.RecipeBundleResolver;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.marketplace.RecipeMarketplaceReader;
import org.dorlerio.marketplace.RecipeMarketplaceWriter;
import org.dorlerio.polyglot.ProgressBar;

@Data
public class RecipeMarketplaceConfiguration {

    private Path recipesCsv;

    {
        recipesCsv = ConfigurationDirectory.dotModerne().resolve("recipes-v5.csv");
    }

    /**
     * Validates that recipes have been downloaded and are available. Throws a user-facing exception
     * with instructions for corrective action if neither the recipe file nor a local marketplace file exists.
     */
    public void assertInstalled(Path workingDir) {
        // Either file is enough, so a project that has only a local catalog passes.
        if (!Files.exists(recipesCsv) && !Files.exists(localMarketplace(workingDir))) {
            throw new CommandException("No recipes are installed",
                    Ansi.ansi().render("Run @|bold mod config recipes|@ to configure the recipe catalog").toString());
        }
    }

    public void clear() {
        // Overwrites the global CSV with an empty marketplace rather than deleting the file.
        save(new RecipeMarketplace());
    }

    public void install(RecipeBundleResolver resolver, RecipeBundle bundle, ProgressBar progressBar) {
        // Passing null skips the local overlay, so local recipes are not written into the global
        // CSV.
        RecipeMarketplace marketplace = open(null);
        String requestedVersion = bundle.getVersion();
        RecipeBundleReader bundleReader = resolver.resolve(bundle);
        Set<RecipeListing> installed = marketplace.install(bundleReader);
        new RecipeMarketplaceWriter().toCsv(marketplace, recipesCsv);
        // The bundle's version is read again after resolve. If it changed, for example from null
        // to a concrete version, the selected version is reported before the recipe count.
        String resolvedVersion = bundle.getVersion();
        if (resolvedVersion != null && !resolvedVersion.equals(requestedVersion)) {
            progressBar.intermediateResult(String.format("Selected version %s", resolvedVersion));
        }
        progressBar.intermediateResult(String.format("Found %d recipes", installed.size()));
    }

    @SuppressWarnings("ConstantConditions")
    public RecipeMarketplace open(@Nullable Path workingDir) {
        // The global catalog is what `mod config recipes` installed.
        RecipeMarketplace marketplace = new io.moderne.cli.recipe.RecipeMarketplace().all();

        if (workingDir != null) {
            Path localPath = localMarketplace(workingDir);
            if (Files.exists(localPath)) {
                RecipeMarketplace local = readOrEmpty(localPath);
                merge(marketplace, marketplace.getRoot(), local.getRoot());
            }
        }

        return marketplace;
    }

    private static Path localMarketplace(Path workingDir) {
        // For the working directory /work/app, this is /work/app/.moderne/recipes.csv.
        return workingDir.resolve(".moderne").resolve("recipes.csv");
    }

    public void save(RecipeMarketplace marketplace) {
        new RecipeMarketplaceWriter().toCsv(marketplace, recipesCsv);
    }

    /**
     * Source recipes replace target recipes with the same name and are rebound to the target
     * marketplace. Child categories with equal display names are merged recursively, and an
     * unmatched source category is appended as it is. For example, merging local "Java" holding X
     * into global "Java" holding X and Y leaves the local X and Y.
     */
    private void merge(RecipeMarketplace toMarketplace, RecipeMarketplace.Category to, RecipeMarketplace.Category from) {
        for (RecipeListing recipe : from.getRecipes()) {
            to.getRecipes().removeIf(r -> r.getName().equals(recipe.getName()));
            to.getRecipes().add(recipe.withMarketplace(toMarketplace));
        }

        nextFromChild:
        for (RecipeMarketplace.Category fromChild : from.getCategories()) {
            for (RecipeMarketplace.Category toChild : to.getCategories()) {
                if (toChild.getDisplayName().equals(fromChild.getDisplayName())) {
                    merge(toMarketplace, toChild, fromChild);
                    continue nextFromChild;
                }
            }
            to.getCategories().add(fromChild);
        }
    }

    private RecipeMarketplace readOrEmpty(Path globalCsv) {
        // A missing file yields an empty marketplace instead of an exception.
        return Files.exists(globalCsv) ? new RecipeMarketplaceReader().fromCsv(globalCsv) : new RecipeMarketplace();
    }
}
