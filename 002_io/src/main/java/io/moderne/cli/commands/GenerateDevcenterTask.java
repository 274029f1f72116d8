/*
 * Builds one self-contained DevCenter HTML page for an organization's recipe run. generateHtml
 * first gets a validated DevCenter for the recipe id from a static cache shared by every task,
 * loading it from the recipe marketplace only when it is absent. It then turns the DevCenter's
 * cards into the nested UpgradesAndMigrations, Measure and SecurityIssue objects. These objects,
 * the repository counts and any data-table CSVs found under the run directory become JavaScript
 * constants. The constants replace a placeholder comment in the template, and the page is written
 * as devcenter.html in the run directory. Any failure while building the page is rethrown as a
 * RemoteException.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeBundleLoader;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.devcenter.DevCenter;
import io.moderne.devcenter.DevCenterMeasure;
import io.moderne.devcenter.DevCenterValidationException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marketplace.RecipeBundleResolver;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;
import org.dorlerio.polyglot.RemoteException;

/**
 * Task model for DevCenter HTML report generation for an organization.
 */
@RequiredArgsConstructor
class GenerateDevcenterTask {

    /**
     * Keyed by recipe id and static, so tasks in the same JVM reuse one validated DevCenter per
     * recipe. computeIfAbsent records nothing when loading throws, so a failed id is loaded again
     * on the next call.
     */
    private static final Map<String, DevCenter> devCenterCache = new ConcurrentHashMap<>();
    /**
     * Shared by the org-name literal and both JSON helpers.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();


    // Configuration fields
    private final Path log;
    /**
     * Names the subdirectory under .moderne/run that holds both the datatables read here and the
     * generated page.
     */
    private final String recipeRunId;
    private final String recipeId;
    private final String orgName;
    private final Path orgDir; // Directory where organization data is stored

    /**
     * These four counts are copied unchanged into the repositoryStats constant of the page.
     */
    private final int repositories;
    private final int repositoriesWithLsts;
    private final long linesOfCode;
    private final int contributingDevelopers;

    /**
     * Resolved against the run's datatables directory. If it is null or the file is missing, the
     * upgradesAndMigrationsCSV constant is left out entirely.
     */
    @Nullable
    private final String upgradesAndMigrationsCsvName; // Store CSV filename, not content

    /**
     * Handled like the upgrades CSV name, but it feeds the securityIssuesCSV constant.
     */
    @Nullable
    private final String securityIssuesCsvName; // Store CSV filename, not content

    /**
     * Generates the DevCenter HTML report from the template, the run's data tables
     * and the measures of the DevCenter recipe.
     */
    public final void generateHtml(TaskProgressBar progressBar) {
        // The loader runs at most once per recipe id while a value is cached. Its progress message
        // and log go to whichever task asks first.
        DevCenter devCenter = devCenterCache.computeIfAbsent(recipeId, rId -> {
            progressBar.setExtraMessage("Loading DevCenter recipe");
            RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();
            RecipeMarketplace marketplace = marketplaceConfig.open(null);

            List<RecipeBundleResolver> resolvers = RecipeBundleLoader.loadResolvers(marketplace, MavenPomCacheUsageStatistics.global(), null, null, null, null, null,
                            log, progressBar);

            try {
                RecipeListing listing = marketplace.findRecipe(rId);
                if (listing == null) {
                    // A missing listing fails here, before any DevCenter is built, and the finally
                    // block still closes the resolvers.
                    throw RemoteException.builder("Recipe " + rId + " is not defined in the marketplace").build();
                }
                Recipe recipe = listing.prepare(resolvers, Map.of());
                DevCenter center = new DevCenter(recipe);
                try {
                    // Only a recipe that passes validation is cached. A
                    // DevCenterValidationException is wrapped so callers see a RemoteException
                    // that names the recipe.
                    center.validate();
                } catch (DevCenterValidationException e) {
                    throw RemoteException.builder("Recipe " + recipe.getName() + " is not a valid DevCenter recipe")
                            .cause(e)
                            .build();
                }
                return center;
            } finally {
                // Each resolver is closed on its own, so a failing close is logged and the
                // remaining resolvers still close.
                for (RecipeBundleResolver resolver : resolvers) {
                    try {
                        resolver.close();
                    } catch (Exception e) {
                        LogUtils.logStackTrace(log, "Failed to close resolvers", e);
                    }
                }
            }
        });

        List<UpgradesAndMigrations> upgrades = new ArrayList<>();
        List<SecurityIssue> security = new ArrayList<>();

        // Each upgrades card becomes one entry with its name, fix recipe id and measure names,
        // kept in card order.
        for (DevCenter.Card upgradesAndMigration : devCenter.getUpgradesAndMigrations()) {
            List<String> measureNames = new ArrayList<>();
            upgradesAndMigration.getMeasures().forEach(m -> measureNames.add(m.getName()));
            upgrades.add(new UpgradesAndMigrations(
                    upgradesAndMigration.getName(),
                    upgradesAndMigration.getFixRecipeId(),
                    measureNames
            ));
        }

        DevCenter.Card cveCard = devCenter.getSecurity();
        // A DevCenter without a security card leaves the list empty, which later serializes as
        // {"measures":[]} with no fixRecipeId.
        if (cveCard != null) {
            String fixRecipeId = cveCard.getFixRecipeId();
            for (DevCenterMeasure m : cveCard.getMeasures()) {
                // Each security measure becomes its own entry, and all of them carry the card's
                // single fix recipe id.
                SecurityIssue card = new SecurityIssue(m.getName(), fixRecipeId);
                security.add(card);
            }
        }
        // Determine output path
        Path outputFile = orgDir.resolve(".moderne")
                .resolve("run")
                .resolve(recipeRunId)
                .resolve("devcenter.html");

        // The run directory may not exist yet when no earlier step wrote to it, and writeString
        // would fail without it.
        FileUtils.createDirectoriesIfNotExists(outputFile.getParent());

        List<GenerateDevcenterTask.SecurityIssue> finalSecurity = security;
        List<GenerateDevcenterTask.UpgradesAndMigrations> finalUpgrades = upgrades;
        try {
            String htmlsrc = StringUtils.readFully(getClass().getClassLoader().getResourceAsStream("devcenter-template.html"));

            // Build all repository statistics and CSV data in one place
            StringBuilder statsAndData = new StringBuilder();

            // Repository statistics
            statsAndData.append("const repositoryStats = { orgName: ").append(objectMapper.writeValueAsString(orgName))
                    .append(", linesOfCode: ").append(linesOfCode)
                    .append(", repositories: ").append(repositories)
                    .append(", repositoriesWithLsts: ").append(repositoriesWithLsts)
                    .append(", contributingDevelopers: ").append(contributingDevelopers)
                    .append("}\n\n");

            // CSV data if available
            Path datatablesDir = orgDir.resolve(".moderne")
                    .resolve("run")
                    .resolve(recipeRunId)
                    .resolve("datatables");

            if (upgradesAndMigrationsCsvName != null) {
                Path csvPath = datatablesDir.resolve(upgradesAndMigrationsCsvName);
                // A configured but absent file is skipped silently instead of failing the page.
                if (Files.exists(csvPath)) {
                    String csvContent = Files.readString(csvPath);
                    // The CSV text sits inside backticks, so it is escaped first.
                    statsAndData.append("const upgradesAndMigrationsCSV = `")
                            .append(escapeTemplateLiteral(csvContent))
                            .append("`;")
                            .append("\n\n");
                }
            }

            if (securityIssuesCsvName != null) {
                Path csvPath = datatablesDir.resolve(securityIssuesCsvName);
                if (Files.exists(csvPath)) {
                    String csvContent = Files.readString(csvPath);
                    statsAndData.append("const securityIssuesCSV = `")
                            .append(escapeTemplateLiteral(csvContent))
                            .append("`;")
                            .append("\n\n");
                }
            }

            // Add measures configuration as JSON
            statsAndData.append("const upgradesAndMigrationsMeasures = ")
                    .append(upgradesAndMigrationsToJson(finalUpgrades)).append(";\n\n");
            statsAndData.append("const securityMeasures = ")
                    .append(securityIssuesToJson(finalSecurity)).append(";\n\n");

            // String.replace swaps every occurrence of the placeholder comment. A template without
            // the placeholder is written out unchanged and carries no data.
            String finalHtml = htmlsrc.replace("// PLACEHOLDER_FOR_EMBEDDED_CSV_DATA", statsAndData.toString());
            // A devcenter.html left by an earlier generation for the same run is overwritten.
            Files.writeString(outputFile, finalHtml, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable t) {
            throw RemoteException.builder("Unable to generate DevCenter HTML")
                    .cause(t)
                    .build();
        }
    }

    /**
     * Escapes text so it can be embedded literally in a JavaScript template literal.
     */
    private static String escapeTemplateLiteral(String text) {
        // Backslashes are doubled first, because doing it last would double the backslashes just
        // added before backticks and dollar signs. For example a`${x} becomes a\`\${x}, so the CSV
        // can neither end the literal nor start an interpolation.
        return text.replace("\\", "\\\\")
                .replace("`", "\\`")
                .replace("$", "\\$");
    }

    /**
     * Converts UpgradesAndMigrations objects to JSON format for use in the HTML template.
     */
    private static String upgradesAndMigrationsToJson(List<UpgradesAndMigrations> upgrades) {
        try {
            // Insertion order keeps the cards in DevCenter order, giving output such as
            // {"T":{"measures":["A","B"],"fixRecipeId":"f"}}.
            Map<String, Object> result = new LinkedHashMap<>();
            for (UpgradesAndMigrations upgrade : upgrades) {
                List<String> measureNames = upgrade.measures.stream()
                        .map(GenerateDevcenterTask.Measure::getName)
                        .toList();

                Map<String, Object> upgradeData = new LinkedHashMap<>();
                upgradeData.put("measures", measureNames);
                // A null fix recipe id leaves the key out instead of writing null.
                if (upgrade.getFixRecipeId() != null) {
                    upgradeData.put("fixRecipeId", upgrade.getFixRecipeId());
                }
                // Titles are the keys, so a later card with the same title replaces the earlier
                // card's data but keeps its position.
                result.put(upgrade.getTitle(), upgradeData);
            }
            return objectMapper.writeValueAsString(result);
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert upgrades to JSON", e);
        }
    }

    /**
     * Converts SecurityIssue objects to JSON format for use in the HTML template.
     */
    private static String securityIssuesToJson(List<SecurityIssue> securityIssues) {
        try {
            Map<String, Object> result = new LinkedHashMap<>();
            // Unlike the upgrades map, security is one flat object whose measures list holds the
            // recipe field of each issue.
            List<String> measureNames = securityIssues.stream()
                    .map(GenerateDevcenterTask.SecurityIssue::getRecipe)
                    .toList();
            result.put("measures", measureNames);

            // Use the first fixRecipeId if available
            String fixRecipeId = securityIssues.isEmpty() ? null : securityIssues.get(0).getFixRecipeId();
            // Taking the first issue's id is enough here because every issue built in generateHtml
            // shares the security card's fix recipe id.
            if (fixRecipeId != null) {
                result.put("fixRecipeId", fixRecipeId);
            }

            return objectMapper.writeValueAsString(result);
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert security issues to JSON", e);
        }
    }

    // POJO classes for the report data

    @Data
    static class UpgradesAndMigrations {
        String title;
        String fixRecipeId;
        List<Measure> measures;
        boolean incompleteRun;
        int notApplicableRepositories;
        int totalRepositories;

        // Map to store repository name -> Measure for this upgrade's measures
        transient Map<String, Measure> repositoryMeasures;

        /**
         * Wraps each measure name in a Measure whose repositoriesChanged starts at 0.
         */
        public UpgradesAndMigrations(String title, String fixRecipeId, List<String> measureNames) {
            this.title = title;
            this.fixRecipeId = fixRecipeId;
            this.measures = measureNames.stream().map(Measure::new).toList();
            this.notApplicableRepositories = totalRepositories;
            this.repositoryMeasures = new LinkedHashMap<>();
        }
    }

    /**
     * A named measure of an upgrades card. The JSON helper reads only its name.
     */
    @Data
    static class Measure {
        String name;
        int repositoriesChanged;

        Measure(String name) {
            this.name = name;
        }
    }

    /**
     * A measure of the security card. Its recipe field holds the measure name, and the fix recipe
     * id is stored separately.
     */
    @Data
    static class SecurityIssue {
        String recipe;
        String fixRecipeId;
        boolean incompleteRun;
        long filesChanged;

        // Per-repository occurrence counts
        transient Map<String, Long> repositoryOccurrences;

        /**
         * The occurrence map starts empty, and nothing in generateHtml fills it.
         */
        public SecurityIssue(String recipe, String fixRecipeId) {
            this.recipe = recipe;
            this.fixRecipeId = fixRecipeId;
            this.repositoryOccurrences = new LinkedHashMap<>();
        }
    }
}
