/*
 * Runs every recipe configured for the checked-out organization across its repositories, then
 * builds a report from what those runs left behind. After the runs, each repository partition's
 * run directories are read, matched back to configured recipes and to activity-log entries, and
 * folded into one CSV row per partition plus dashboard totals. The CSV and a JSON summary go into
 * a throwaway work directory, and a separate ModJava process turns them into XLSX and HTML files
 * in the output directory. The recipes must run before collection starts, because collection only
 * reads results already on disk. The findRun cache is shared state across all partitions.
 */
package io.moderne.cli.commands.devcenter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.Build2;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.ModJava;
import io.moderne.cli.Organization;
import io.moderne.cli.Repository;
import io.moderne.cli.license.LicenseValidator;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.series.MetricsRecorder;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.SneakyThrows;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

/**
 * The path, spec and listRepositories members used below are inherited from MultiRepositoryCommand
 * rather than declared here.
 */
@CommandLine.Command(name = "run", header = "(INCUBATING) Runs all configured DevCenter recipes.", description = "")
public class Run extends MultiRepositoryCommand {

    /**
     * Optional. When omitted, run() sets it to the organization path, and the XLSX and HTML files
     * are written there.
     */
    @CommandLine.Option(names = "--output-dir")
    Path outputPath;

    /**
     * Holds one recipe's outcome for one partition: the activity log's fix count and whether any
     * errors were recorded. hasErrors is always built from a boolean expression, so it is never
     * null when unboxed.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    private static final class RecipeResults {
        private final long filesChanged;
        private final Boolean hasErrors;
    }

    /**
     * Shared by all invocations and used only to serialize the JSON summary map. The
     * parameter-names and java.time modules let it handle the dashboard model types.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule());

    /**
     * Runs in two phases. First it executes each configured recipe over all repositories. Then it
     * reads each partition's run results, writes the CSV and JSON, and hands them to the report
     * generator. Either missing precondition (no organization, no configuration) aborts before
     * anything runs.
     */
    @Override
    @SneakyThrows
    public void run() {
        final Organization organization;
        // A null result means the directory holds no checked-out organization, so the command
        // stops with a hint.
        if ((organization = Organization.load2(path)) == null) {
            throw new CommandException(
                    "Directory " + path + " does not have an organization checked out",
                    ansi()
                            .a("Run ").bold().a("mod git clone moderne ").a(path).a(" <organizationName>").boldOff()
                            .a(" before running this command")
                            .toString()
            );
        }

        final DevCenterConfiguration configuration;
        if ((configuration = organization.getDevCenterConfiguration()) == null) {
            throw new CommandException(
                    "No DevCenter configuration found for organization " + organization.getName(),
                    ansi()
                            .a("Configure a DevCenter and run ").bold().a("mod git sync moderne ").a(path).boldOff()
                            .a(" before running this command")
                            .toString()
            );
        }

        // The same repository list is used both to run recipes and to collect their results, so
        // both phases cover the same partitions.
        final List<Repository> repositories = listRepositories();

        final DevCenterConfiguration config = configuration;
        final List<Repository> repositoryList = repositories;
        Run run;
        RecipeMarketplace marketplace = new RecipeMarketplace();
        ActivityLog log = new ActivityLog();
        LicenseValidator licenseValidator = new LicenseValidator();
        // Security measures come first, then each upgrade group's measures in configuration order.
        // A recipe listed in several places is run once per listing.
        final List<DevCenterRecipe> recipes = new ArrayList<>();

        if (config.getSecurity() != null) {
            recipes.addAll(config.getSecurity().getMeasures());
        }
        if (config.getUpgradesAndMigrations() != null) {
            for (DevCenterConfiguration.UpgradesAndMigrations upgradesAndMigration : config.getUpgradesAndMigrations()) {
                recipes.addAll(upgradesAndMigration.getMeasures());
            }
        }
        run = this;

        run.printStep("Running " + recipes.size() + " DevCenter recipes");
        try (MetricsRecorder r = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "devcenter run")).start()) {
            // The bar counts one step per repository per recipe. For example, 3 repositories and 4
            // recipes give a maximum of 12.
            try (IndentProgressBar progressBar = run.createProgressBar().setMax(repositoryList.size() * recipes.size())) {
                int recipeNum = 0;
                for (DevCenterRecipe recipe : recipes) {
                    // The fully qualified name is needed because this class is also called Run. A
                    // fresh instance per recipe shares this command's spec and path, so every
                    // recipe targets the same directory.
                    final io.moderne.cli.commands.Run recipeRun;
                    (recipeRun = new io.moderne.cli.commands.Run()).spec = run.spec;
                    recipeRun.path = run.path;
                    recipeRun.recipeRunInput = new io.moderne.cli.commands.Run.RecipeRunInput(recipe.getRecipeId());
                    recipeRun.recipeOptions = recipe.getOptions();

                    recipeNum++;
                    // The resolved name is used both in the progress line and as the name passed
                    // to executeRecipe.
                    String recipeName = recipeRun.resolveRecipeId(marketplace, recipe.getOptions());
                    progressBar.intermediateResult(ansi()
                            .a(Icons.STEP).bold().a(" Running recipe ").a(recipeName).a(" (").a(recipeNum).a("/").a(recipes.size()).a(")").boldOff()
                            .newline()
                            .toString());

                    // Each execution gets a new random id. The metrics recorder, license validator
                    // and activity log are shared across all recipes.
                    io.moderne.cli.commands.Run.RecipeRunResult r0 = recipeRun.executeRecipe(progressBar, r, IdGenerator.randomId(), recipeName, licenseValidator, repositoryList, log);

                    String summary = recipeRun.summarize(r0);
                    progressBar.intermediateResult(summary);
                    progressBar.blankLine();
                }
            }
        }

        // These locals only alias objects from the first phase; nothing is copied.
        Organization organization1;
        final DevCenterConfiguration devCenterConfig;

        final List<Repository> repos = repositories;
        devCenterConfig = configuration;
        organization1 = organization;

        Run devCenterRun = run;

        // A set, so a contributor reported by several partitions is counted once.
        Set<Object> contributors = new LinkedHashSet<>();
        int reposWithLst = 0;
        long linesOfCode = 0;

        // The random id gives each invocation its own work directory. The finally block at the end
        // deletes it, including the CSV and JSON written there.
        final Path workDir = ConfigurationDirectory.dotModerne().resolve("devcenter").resolve(IdGenerator.randomId());
        // Counts partitioned repositories once each, plus every repository recorded as having no
        // LST.
        int repositoryCount = repos.size() + organization1.getNoLstRepositories().size();

        final Path csvPath = workDir.resolve("devcenter.csv");
        final Path jsonPath = workDir.resolve("devcenter.json");
        // This assignment mutates the option field itself, so later reads of outputPath see the
        // default.
        if (devCenterRun.outputPath == null) {
            devCenterRun.outputPath = devCenterRun.path;
        }
        FileUtils.createDirectoriesIfNotExists(devCenterRun.outputPath);
        final Path xlsxPath = devCenterRun.outputPath.resolve("devcenter.xlsx");
        final Path htmlPath = devCenterRun.outputPath.resolve("devcenter.html");

        // Keyed by group title. Duplicate titles make Collectors.toMap throw
        // IllegalStateException. The map has no guaranteed order, but it is never changed
        // afterwards, so the header and every row iterate it identically and the columns stay
        // aligned.
        final Map<String, List<DevCenterRecipe>> upgradesAndMigrations = devCenterConfig.getUpgradesAndMigrations() == null
                ? Collections.emptyMap()
                : devCenterConfig.getUpgradesAndMigrations()
                .stream()
                .collect(Collectors.toMap(DevCenterConfiguration.UpgradesAndMigrations::getTitle, r -> new ArrayList<>(r.getMeasures())));

        // A copy of the list, but it holds the same recipe objects, so setName below also changes
        // them inside the configuration.
        ArrayList<DevCenterRecipe> securityRecipes = devCenterConfig.getSecurity() == null
                ? new ArrayList<>()
                : new ArrayList<>(devCenterConfig.getSecurity().getMeasures());

        // Security recipes without a configured name take the display name from the recipe marketplace.
        RecipeMarketplace recipeMarketplace = new RecipeMarketplace();
        for (Iterator<DevCenterRecipe> recipe = securityRecipes.iterator(); recipe.hasNext(); ) {
            DevCenterRecipe recipe1;
            DevCenterRecipe.DevCenterSecurityRecipe securityRecipe;
            // Every security measure must be a DevCenterSecurityRecipe, otherwise the cast throws
            // ClassCastException.
            if ((securityRecipe = (DevCenterRecipe.DevCenterSecurityRecipe) (recipe1 = recipe.next())).getName() == null) {
                RecipeDescriptor descriptor;
                // An unknown recipe id aborts here, before the work directory is created.
                if ((descriptor = recipeMarketplace.findRecipe(recipe1.getRecipeId()))
                        == null) {
                    throw new CommandException(
                            "Recipe not found: " + recipe1.getRecipeId(),
                            ansi()
                                    .a("Run ")
                                    .bold().a("mod config recipes moderne sync").boldOff()
                                    .a(" to synchronize recipes")
                                    .toString()
                    );
                }
                securityRecipe.setName(descriptor.getDisplayName());
            }
        }

        devCenterRun.printStep("Generating DevCenter");

        // For upgrades and migrations we want the last recipe that ran a recipe in the portfolio for that project.
        StringBuilder allResults = new StringBuilder();
        // line is just another name for allResults, so every append builds the one CSV buffer.
        StringBuilder line = allResults;
        // With one upgrade group titled Java 17 and one security recipe titled XSS, the header is
        // "Repository,Java 17,XSS (Occurrences)".
        line.append("Repository");
        for (Map.Entry<String, List<DevCenterRecipe>> e : upgradesAndMigrations.entrySet()) {
            String title = e.getKey();
            line.append(",").append(title);
        }
        for (DevCenterRecipe securityRecipe : securityRecipes) {
            line.append(",").append(securityRecipe.getTitle()).append(" (Occurrences)");
        }
        line.append("\n");

        // Insertion-ordered, so dashboard entries appear in the order first met while scanning
        // partitions.
        Map<String, DevCenterDashboard.UpgradesAndMigrations> upgradesAndMigrationsDashboard = new LinkedHashMap<>();
        Map<DevCenterRecipe, DevCenterDashboard.Security> securityDashboard = new LinkedHashMap<>();

        FileUtils.createDirectoriesIfNotExists(workDir);
        try (ProgressBar progressBar = devCenterRun.createProgressBar()) {

            for (Repository repo : repos) {
                boolean repoHasLst = false;
                // Each partition gets its own CSV row, but the repository counts once toward
                // reposWithLst if any partition loaded a build.
                for (Repository repositoryPartition : repo.getPartitions()) {
                    Build2 build = null;
                    // A load failure is reported and the partition continues with a null build, so
                    // it is treated as having no LST.
                    try {
                        build = repositoryPartition.latestBuild();
                    } catch (Throwable e) {
                        progressBar.intermediateResult(Icons.WARNING + " Skipping because the LST was found, but could not be loaded");
                        if (e instanceof Build2.BuildLoadException) {
                            devCenterRun.printError(((Build2.BuildLoadException) e).forRepository(repositoryPartition));
                        } else {
                            devCenterRun.printError(e);
                        }
                    }

                    // A partition flagged as no-LST counts as missing even when a build loaded,
                    // though that build's lines and contributors are still added below.
                    boolean noLstFound = build == null || repositoryPartition.isNoLst();

                    if (build != null) {
                        linesOfCode += build.getLinesOfCode();
                        contributors.addAll(build.getContributors());
                        repoHasLst = true;
                    }

                    // Maps each configured recipe that has a matching run directory and
                    // activity-log entry for this partition to its outcome.
                    Map<DevCenterRecipe, RecipeResults> recipeResults = collectRecipeResults(repositoryPartition, securityRecipes, upgradesAndMigrations);

                    // Each row starts with the partition's string form, followed by one cell per
                    // upgrade group and one per security recipe.
                    line.append(repositoryPartition);

                    // Add upgrades and migrations totals to dashboard models and get the most recent run info for the csv
                    for (Map.Entry<String, List<DevCenterRecipe>> upgradesAndMigrationsMeasures : upgradesAndMigrations.entrySet()) {
                        List<DevCenterRecipe> recipes1 = upgradesAndMigrationsMeasures.getValue();
                        // Held in atomic wrappers so the compute lambda below can capture them
                        // while the loop keeps updating them. measureTitle stays N/A unless some
                        // measure changed files or errored.
                        AtomicReference<String> measureTitle = new AtomicReference<>("N/A");
                        AtomicInteger completedMeasures = new AtomicInteger(0);
                        AtomicBoolean error = new AtomicBoolean(false);

                        // Of the group's measures that produced results, the last one in map order
                        // with changes or errors supplies the title. Because the map keeps
                        // first-insertion order, that is the last such recipe first found while
                        // listing run directories.
                        for (Map.Entry<DevCenterRecipe, RecipeResults> e : recipeResults.entrySet()) {
                            if (upgradesAndMigrationsMeasures.getValue().contains(e.getKey())) {
                                completedMeasures.incrementAndGet();
                                error.set(error.get() || e.getValue().hasErrors);
                                if (e.getValue().filesChanged > 0 || e.getValue().hasErrors) {
                                    measureTitle.set(e.getKey().getTitle());
                                }
                            }
                        }

                        // The first partition creates the group's dashboard item, and later
                        // partitions add to it.
                        upgradesAndMigrationsDashboard.compute(upgradesAndMigrationsMeasures.getKey(), (title, dashboardItem) -> {
                            if (dashboardItem == null) {
                                dashboardItem = new DevCenterDashboard.UpgradesAndMigrations(upgradesAndMigrationsMeasures.getKey(), recipes1);
                            }

                            // Partitions without an LST still create the item but add no count and
                            // never mark it incomplete.
                            if (!noLstFound) {
                                if (completedMeasures.get() != recipes1.size()) {
                                    dashboardItem.setIncompleteRun(true);
                                }
                                dashboardItem.countResult(measureTitle.get());
                            }
                            return dashboardItem;
                        });

                        // Error wins over everything. If all measures reported, the cell is the
                        // chosen title. Otherwise it shows No LST or a ratio; for example, 2 of 3
                        // measures found gives "Not all measures completed (2/3)".
                        if (error.get()) {
                            line.append(",").append("Error");
                        } else if (completedMeasures.get() == recipes1.size()) {
                            line.append(",").append(measureTitle.get());
                        } else {
                            line.append(",");
                            if (noLstFound) {
                                line.append("No LST");
                            } else {
                                line.append("Not all measures completed (").append(completedMeasures.get()).append("/").append(recipes1.size()).append(")");
                            }
                        }
                    }

                    // Add security totals to dashboard models and get the number of occurrences for the csv
                    for (DevCenterRecipe recipe : securityRecipes) {
                        RecipeResults result = recipeResults.get(recipe);
                        // null means no matching run was found for this recipe on this partition.
                        Long filesChanged = result == null ? null : result.filesChanged;
                        line.append(",");
                        // Cell precedence: missing result gives No LST or Recipe not completed,
                        // then Error, then the changed-file count.
                        if (filesChanged == null) {
                            if (noLstFound) {
                                line.append("No LST");
                            } else {
                                line.append("Recipe not completed");
                            }
                        } else if (result.hasErrors) {
                            line.append("Error");
                        } else {
                            line.append(filesChanged);
                        }

                        // Missing results on partitions that do have an LST mark the security item
                        // incomplete. Present results add their file counts into its total.
                        securityDashboard.compute(recipe, (r, dashboardItem) -> {
                            if (dashboardItem == null) {
                                dashboardItem = new DevCenterDashboard.Security(Objects.requireNonNull(recipe.getTitle()));
                            }

                            if (noLstFound) {
                                return dashboardItem;
                            }

                            if (filesChanged == null) {
                                dashboardItem.setIncompleteRun(true);
                            } else {
                                dashboardItem.add(filesChanged);
                            }
                            return dashboardItem;
                        });
                    }

                    line.append("\n");
                }
                // Increments at most once per repository, however many partitions loaded a build.
                if (repoHasLst) {
                    reposWithLst++;
                }
            }
            // Thrown inside the try, so the finally block still deletes the work directory. Being
            // unchecked, it passes the IOException handler unchanged.
            if (reposWithLst == 0) {
                throw new CommandException(
                        "No repository with LST found",
                        ansi()
                                .a("Run ")
                                .bold().a("mod build ").a(devCenterRun.path).boldOff()
                                .a(" to generate LSTs")
                                .toString()
                );
            }

            // These repositories only fill the CSV. With 2 upgrade groups and 3 security recipes,
            // each row is "name@branch" followed by five No LST cells.
            for (Organization.NoLstRepository noLstRepository : organization1.getNoLstRepositories()) {
                line.append(noLstRepository.getRepositoryName()).append("@").append(noLstRepository.getBranch());

                int cols = upgradesAndMigrations.size() + securityRecipes.size();
                for (int i = 0; i < cols; i++) {
                    line.append(",").append("No LST");
                }
                line.append("\n");
            }

            // Overwrites any existing file of that name, though the work directory is new for each
            // invocation.
            Files.write(csvPath, allResults.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // Combines the per-group and per-recipe dashboard items with repository counts and
            // organization-wide stats into one object that the generator reads.
            Map<String, Object> json = new HashMap<>();
            json.put("organization", organization1.getName());
            json.put("upgradesAndMigrations", upgradesAndMigrationsDashboard.values());
            json.put("security", securityDashboard.values());
            Map<String, Object> repoStats = new HashMap<>();
            repoStats.put("repositories", repositoryCount);
            repoStats.put("repositoriesWithLsts", reposWithLst);
            // repositoryCount includes the no-LST repositories, while reposWithLst counts
            // repositories with at least one loaded build. For example, 5 repositories plus 2
            // without an LST is 7; with 4 repositories having a loaded build, noLstCount is 3.
            repoStats.put("noLstCount", repositoryCount - reposWithLst);
            json.put("organizationRepositoryStats", repoStats);
            json.put("organizationStats", Arrays.asList(
                            new DevCenterDashboard.Stat("Contributing developers", contributors.size(), "In the last 90 days"),
                            new DevCenterDashboard.Stat("Lines of code", linesOfCode)
                    )
            );

            objectMapper.writeValue(jsonPath.toFile(), json);

            // The receiver's port is passed to the external process so its progress is relayed to
            // this progress bar. The receiver is closed once generation returns.
            try (RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar)) {
                // run devcenter
                ModJava.builder(
                        workDir,
                        ConfigurationDirectory.dotModerne().resolve("devcenter.log"),
                        receiver.getPort()
                ).build().generateDevcenter(
                        csvPath.toAbsolutePath(),
                        xlsxPath.toAbsolutePath(),
                        jsonPath.toAbsolutePath(),
                        htmlPath.toAbsolutePath()
                );
            }
            progressBar.intermediateResult("Created DevCenter XLSX at " + Links.link(xlsxPath));
            progressBar.finish("Created DevCenter HTML at " + Links.link(htmlPath));
        } catch (IOException e) {
            // Wraps I/O failures from writing the CSV or JSON and from report generation.
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and failure alike, so only the XLSX and HTML files in the output
            // directory remain afterwards.
            FileUtils.deleteDirectory(workDir);
        }
    }

    /**
     * Scans every run directory under the partition's run dir that holds a recipe.properties file.
     * The recipe id is read from org.dorlerio.recipe, and every other key is treated as a
     * recipe option. A later directory that matches the same recipe replaces the earlier entry. A
     * matching directory with no activity-log entry for this repository is skipped.
     */
    @SneakyThrows
    private Map<DevCenterRecipe, RecipeResults> collectRecipeResults(Repository repo, ArrayList<DevCenterRecipe> securityRecipes, Map<String, List<DevCenterRecipe>> upgradesAndMigrations) {
        Map<DevCenterRecipe, RecipeResults> results = new LinkedHashMap<>();
        Path partitionRecipeRunPropertiesDir = repo.runDir();

        // listFiles returns null when the run directory is missing or unreadable, and
        // requireNonNull then throws.
        for (File runDir : Objects.requireNonNull(partitionRecipeRunPropertiesDir.toFile().listFiles())) {
            if (runDir.isDirectory()) {

                Path recipePropertiesPath = runDir.toPath().resolve("recipe.properties");
                if (!Files.exists(recipePropertiesPath)) {
                    continue;
                }

                try (InputStream is = Files.newInputStream(recipePropertiesPath)) {
                    Properties props = new Properties();
                    props.load(is);
                    // Null when the key is absent. The upgrade match below then only succeeds for
                    // a measure whose id is also null.
                    String recipeId = props.getProperty("org.dorlerio.recipe");

                    Map<String, Object> recipeOptions = new LinkedHashMap<>();
                    // Properties keys and values are strings, so the option map compared below
                    // holds string values.
                    for (Map.Entry<Object, Object> entry : props.entrySet()) {
                        if (!entry.getKey().equals("org.dorlerio.recipe")) {
                            recipeOptions.put(entry.getKey().toString(), entry.getValue());
                        }
                    }
                    // Security measures decide matches through isRecipe. When several match, only
                    // one is taken, so one run directory fills at most one security entry.
                    securityRecipes.stream().filter(r -> r.isRecipe(recipeId, recipeOptions)).findAny().ifPresent(securityRecipe -> {
                        ActivityLog.Run r;
                        if ((r = findRun(runDir.getName(), repo)) == null) {
                            return;
                        }
                        results.put(securityRecipe, new RecipeResults(r.getFixResults(), r.getErrors() != null && r.getErrors() > 0));
                    });

                    // Upgrade measures match only on an equal recipe id and an equal whole option
                    // map. Within each group, at most one measure takes this directory's result.
                    upgradesAndMigrations.forEach((title, recipes) -> recipes.stream().filter(r -> {
                        if (Objects.equals(r.getRecipeId(), recipeId) && Objects.equals(r.getOptions(), recipeOptions)) {
                            return true;
                        }
                        return false;
                    }).findAny().ifPresent(r -> {
                        ActivityLog.Run run;
                        if ((run = findRun(runDir.getName(), repo)) == null) {
                            return;
                        }
                        // A later directory for the same recipe replaces the value, while the
                        // LinkedHashMap keeps the key in its original position.
                        results.put(r, new RecipeResults(run.getFixResults(), run.getErrors() != null && run.getErrors() > 0));
                    }));
                }
            }
        }

        return results;
    }

    /**
     * Caches activity-log runs by run-directory name, so partitions sharing a name reuse one
     * lookup.
     */
    private final HashMap<String, List<ActivityLog.Run>> runsByName = new HashMap<>();
    /**
     * A separate activity log from the one used to execute recipes; it is used only for these
     * lookups.
     */
    private final ActivityLog activityLog = new ActivityLog();

    /**
     * Returns the first logged run with this name whose origin, repository path and branch all
     * equal the partition's, or null when none matches.
     */
    private ActivityLog.@Nullable Run findRun(String runName, Repository repo) {
        List<ActivityLog.Run> runs;
        // HashMap.computeIfAbsent stores nothing when the mapping function returns null, so a name
        // with no runs is looked up again on every call.
        if ((runs = runsByName.computeIfAbsent(runName, activityLog::runs)) == null) {
            return null;
        }

        return runs.stream().filter(r -> {
            if (!r.getRepositoryOrigin().equals(repo.getGitProvenance().getOrigin())) {
                return false;
            }
            if (!r.getRepositoryPath().equals(repo.getRepositoryPath())) {
                return false;
            }
            if (!r.getRepositoryBranch().equals(repo.getBranch())) {
                return false;
            }
            return true;
        }).findFirst().orElse(null);
    }
}
