/*
 * Recipe class loader that keeps the superclass constructor and overrides only the hook that lists
 * extra names for parent delegation.
 */
package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marketplace.RecipeClassLoader;

public class CliRecipeClassLoader extends RecipeClassLoader {
    public CliRecipeClassLoader(@Nullable Path recipeJar, List<Path> classpath) {
        super(recipeJar, classpath);
    }

    /**
     * Entries are fully qualified class names rather than package names, with nested classes
     * written using $, as in DevCenter$Card. Each call returns a new fixed-size list from
     * Arrays.asList.
     */
    @Override
    protected List<String> getAdditionalParentDelegatedPackages() {
        return Arrays.asList("org.dorlerio.cobol.CobolVisitor",
                "org.dorlerio.cobol.CobolIsoVisitor",
                "org.dorlerio.cobol.CobolPreprocessorVisitor",
                "org.dorlerio.cobol.CobolPreprocessorIsoVisitor",
                "org.dorlerio.nodejs.NpmExecutor",
                "io.moderne.devcenter.DevCenter",
                "io.moderne.devcenter.DevCenter$Card",
                "io.moderne.devcenter.DevCenter$Aggregation",
                "io.moderne.devcenter.DevCenterMeasure",
                "io.moderne.devcenter.DevCenterValidationException",
                "io.moderne.devcenter.result.DevCenterResult",
                "io.moderne.devcenter.result.DevCenterResultReducer",
                "io.moderne.devcenter.result.UpgradesAndMigrationsReader",
                "io.moderne.devcenter.result.SecurityIssuesReader",
                "io.moderne.devcenter.result.RepositoryResult",
                "io.moderne.devcenter.result.OrganizationResult");
    }
}
