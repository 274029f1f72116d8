/*
 * Implements the run subcommand, which runs one recipe over the pre-built LSTs of every repository
 * under path and reports what it produced. run() resolves the recipe ID through resolveRecipeId,
 * which may prompt the user and may fill in recipeOptions. It then calls executeRecipe inside a
 * metrics recorder and a progress bar, prints summarize() and next-step hints, and finally raises
 * a CommandException when any repository failed. For each repository or partition, executeRecipe
 * checks the license, loads the latest build, and runs the recipe in a separate Java process built
 * by ModJava, writing into recipeRunDir(runId). It then turns the patches, data tables and result
 * properties found there into one RecipeRunResult. Streaming mode swaps the progress bar for
 * direct console lines, skips patch rendering and silences the summary output.
 */
package io.moderne.cli.commands;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.Build2;
import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.ModJava;
import io.moderne.cli.Organization;
import io.moderne.cli.Repository;
import io.moderne.cli.license.LicenseValidator;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.prometheus.ScrapeFileWriter;
import io.moderne.cli.metrics.series.MetricsRecorder;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.IdeRecipe;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Validated;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "run", header = "Runs an DorleRio recipe locally on pre-built LSTS.", description = "You must run the @|bold mod build|@ command before this command will work. You also must set up a connection to moderne (@|bold mod config moderne|@) and install recipes (@|bold mod config recipes|@) for this command to work.")
public class Run extends PostRecipeRunCommand {
    /**
     * Data tables that are not reported to the user as produced by a recipe run.
     */
    public static final Set<String> ignoredDataTables = Collections.singleton("io.moderne.cli.datatables.RepositoryResults");

    // Set once diff2html could not be executed, so plain patch links are shown from then on
    private static boolean diff2htmlUnavailable;

    /**
     * The group is required, so one of --recipe or --active-recipe must be given on the command
     * line.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    public RecipeRunInput recipeRunInput;

    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecipeRunInput {
        /**
         * May be a partial ID; resolveRecipeId asks the marketplace to qualify it and prompts when
         * several recipes match.
         */
        @CommandLine.Option(names = "--recipe", description = "The recipe ID of the recipe that should be run.")
        public String recipe;

        /**
         * When set, the recipe ID, the Java home and the run call all come from the IDE's active
         * recipe instead of the marketplace.
         */
        @CommandLine.Option(names = "--active-recipe", description = "If this flag is included, the recipe specified as the active recipe in your IDE will be run (assuming you have the Moderne plugin installed and configured).")
        public boolean activeRecipe;

        /**
         * Convenience constructor for programmatic use; activeRecipe is false, so resolveRecipeId
         * takes the marketplace path.
         */
        public RecipeRunInput(String recipe) {
            this(recipe, false);
        }
    }

    /**
     * Stays null when no -P is given; resolveRecipeId may add prompted values for an active recipe
     * before the map is passed to every per-repository run.
     */
    @CommandLine.Option(names = {"-P", "--recipe-option"}, description = "Recipe options, if any. If a recipe accepts more than one option, you can include this argument multiple times.")
    public Map<String, Object> recipeOptions;

    /**
     * With arity 0..1 and a fallback, a bare --jvm-debug gives 5005, --jvm-debug 8000 gives 8000,
     * and omitting the flag leaves null, which means no debug options.
     */
    @SuppressWarnings("NotNullFieldNotInitialized")
    @CommandLine.Option(
            names = "--jvm-debug",
            arity = "0..1",
            fallbackValue = "5005",
            description = "Start a JDWP server on this port and pause for a remote debug connection."
    )
    private @Nullable Integer jvmDebug;

    /**
     * Passed unchanged to Repository.getPartitions for every repository; null when the flag is
     * absent.
     */
    @CommandLine.Option(names = "--partition", arity = "0..*", description = "(INCUBATING) The name of the partitions to run the recipe on. If not specified, " +
                                                                             "the recipe will run on all partitions (or the whole repository if there are no partitions).")
    private @Nullable List<String> partitions;

    /**
     * Besides streaming lines, this flag makes isOutputEnabled return false and skips patch and
     * data table handling in executeRecipe.
     */
    @CommandLine.Option(names = "--streaming", description = "(INCUBATING) Stream results from the recipe run to the console as they are produced. This is intended to be " +
                                                      "machine readable for the creation of incremental experiences like usage search in the IDE.")
    private @Nullable boolean streaming;

    /**
     * Resolves the recipe, runs it, then prints a summary and hints; failures surface only after
     * every repository has been tried.
     */
    @Override
    @SneakyThrows
    public void run() {
        // The same ID names each repository's output directory and appears in the --recipe-run
        // hint, so the user can refer back to this exact run.
        String runId = IdGenerator.randomId();
        RecipeMarketplace marketplace = new RecipeMarketplace();
        LicenseValidator licenseValidator = new LicenseValidator();
        List<Repository> repos = listRepositories();
        ActivityLog log = new ActivityLog();

        // This must come before the loop because it may prompt the user and add missing values to
        // recipeOptions, which every repository run then shares.
        String recipeId = resolveRecipeId(marketplace, recipeOptions);
        printStep("Running recipe " + recipeId);

        RecipeRunResult result;
        // The recorder is tagged command=run and closed after the progress bar, so metrics cover
        // the whole loop including the final hints.
        try (MetricsRecorder metricsRecorder = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "run")).start()) {
            // The bar's maximum is the number of repositories in the list.
            try (IndentProgressBar bar = createProgressBar().setMax(repos.size())) {
                result = executeRecipe(bar, metricsRecorder, runId, recipeId, licenseValidator, repos, log);
                // The summary is passed to finish so it replaces the bar's last line.
                bar.finish(summarize(result));
                if (isOutputEnabled()) {
                    DurationUtils.printTimeSavings(spec.commandLine().getOut(), result.avoidanceTimeSavings);
                }
                List<Ansi> hints = new ArrayList<>();
                // Set when some repository had no loadable LST or an out-of-date one.
                if (result.hasRepositoryNotUpToDate) {
                    hints.add(Ansi.ansi().render(Icons.WARNING + String.format(" Update out of date LSTs with @|bold mod build %s|@", path)));
                }
                // Set when a repository failed with a missing method or class, which executeRecipe
                // treats as a sign of stale code.
                if (result.hasCliNotUpToDate) {
                    hints.add(Ansi.ansi().render(Icons.WARNING + " Update to a current version of the Moderne CLI"));
                    hints.add(Ansi.ansi().render(Icons.WARNING + " Update to current versions of recipes"));
                }

                if (result.changeResults > 0) {
                    hints.add(Ansi.ansi().render("Click on one of the patch links above to view the changes on a particular repository"));
                }

                // Table names are flattened across repositories and deduplicated, so a table
                // produced by three repositories is listed once, each line indented under the
                // hint.
                if (!result.dataTablesProduced.isEmpty()) {
                    hints.add(Ansi.ansi().render(String.format(
                            "Run @|bold mod study %s --last-recipe-run --data-table <DATA-TABLE>|@ to examine the following data tables produced by this recipe:\n%s",
                            path,
                            result.dataTablesProduced.values().stream().flatMap(Collection::stream).distinct()
                                    .map(dataTable -> "          " + dataTable)
                                    .collect(Collectors.joining("\n"))
                    )));
                }

                // Git and log hints are shown only when at least one repository produced a fix or
                // search patch.
                if (result.changeResults != 0 || result.searchResults != 0) {
                    if (diff2htmlUnavailable) {
                        hints.add(Ansi.ansi().render("Run @|bold npm install -g diff2html-cli|@ to produce patch files on subsequent runs that are easier to view"));
                    }
                    if (result.changeResults != 0) {
                        hints.add(Ansi.ansi().render(String.format("Run @|bold mod git checkout %s -b hotfix --last-recipe-run|@ to prepare a hotfix branch for applying the changes", path)));
                        hints.add(Ansi.ansi().render(String.format("Run @|bold mod git apply %s --last-recipe-run|@ to apply the changes", path)));
                        // This variant names the run ID explicitly, unlike the --last-recipe-run
                        // forms above.
                        hints.add(Ansi.ansi().render(String.format("Run @|bold mod git apply %s --recipe-run %s|@ to apply the changes", path, runId)));
                    }
                    hints.add(Ansi.ansi().render(String.format("Run @|bold mod log runs add %s logs.zip --last-run|@ to aggregate run logs", path)));
                }
                printNextSteps(hints);

                // Skipped in streaming mode, so streaming runs end without this exception. Only
                // the first failure's cause is attached; with three failures the message reads "3
                // repositories failed to run" and partialSuccess reflects whether any repository
                // finished without error.
                if (isOutputEnabled() && !result.errors.isEmpty()) {
                    Map.Entry<Repository, Throwable> entry = result.errors.entrySet().iterator().next();
                    throw CommandException.builder((result.errors.size() == 1 ? "A repository" : result.errors.size() + " repositories") +
                                                   " failed to run. The exception for the failure on " +
                                                   entry.getKey().toAnsi() + " is shown above.")
                            .cause(entry.getValue())
                            .partialSuccess(result.someSuccess)
                            .showCause(true)
                            .build();
                }
            }
        }
        // Reached only when the CommandException above was not thrown, after the recorder and the
        // bar are closed.
        licenseValidator.throwIfInvalid();
    }

    /**
     * The counts are per repository or partition, not per file. changeResults counts directories
     * with a fix.patch. searchResults counts those whose search.patch was reported separately from
     * the fix patch.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static final class RecipeRunResult {
        private final int changeResults;
        private final int searchResults;
        private final int reposWithNoLst;
        private final Map<Repository, Set<String>> dataTablesProduced;
        private final boolean hasRepositoryNotUpToDate;
        private final boolean hasCliNotUpToDate;
        private final Map<Repository, Throwable> errors;
        private final boolean someSuccess;
        private final Duration avoidanceTimeSavings;
    }

    /**
     * Runs the recipe on every repository (or each of its selected partitions) and collects the results.
     *
     * @param progressBar  Shared progress bar across the recipe run
     * @param metrics      Collects the metrics of the recipe run
     * @param runId        Identifier of this recipe run
     * @param recipe       Fully qualified recipe ID
     * @param license      Checks whether each repository may be processed
     * @param repositories List of repositories to run across
     * @param activityLog  Records the outcome for each repository
     */
    public final RecipeRunResult executeRecipe(
            IndentProgressBar progressBar,
            MetricsRecorder metrics,
            String runId,
            String recipe,
            LicenseValidator license,
            List<Repository> repositories,
            ActivityLog activityLog) {
        // Accumulates each loaded build's getTimeSavingsMillis; builds that fail to load add
        // nothing.
        Duration avoidanceTimeSavings = Duration.ZERO;
        int changeResults = 0;
        int searchResults = 0;
        int reposWithNoLst = 0;
        // The no-LST count starts from the organization's list of repositories without an LST,
        // when one is loaded for path. It then grows by one for every repository whose latest
        // build is null.
        Organization organization = Organization.load2(path);
        if (organization != null) {
            reposWithNoLst = organization.getNoLstRepositories().size();
        }
        Map<Repository, Set<String>> dataTablesProduced = new HashMap<>();
        boolean hasRepositoryNotUpToDate = false;
        boolean hasCliNotUpToDate = false;
        Map<Repository, Throwable> errors = new LinkedHashMap<>();
        boolean someSuccess = false;

        // When a previous run is selected, repositories whose directory for that run has neither
        // fix.patch nor search.patch are skipped before any license or LST work.
        String findRunId = findRecipeRun();

        // The label lets the license branch leave both the partition loop and the repository loop
        // at once.
        repositoryLoop:
        for (int i = 0; i < repositories.size(); i++) {
            Repository repositoryPartition = repositories.get(i);
            // A repository may expand into several partitions, each handled, logged and stepped as
            // its own unit.
            for (Repository repository : repositoryPartition.getPartitions(this.partitions)) {
                if (streaming) {
                    printStreamingHeader(repository, i, repositories.size());
                } else {
                    printRepository(progressBar, repository);
                }
                // Every path below undoes this indent: the previous-run skip, both license
                // branches, and the finally block of the main try.
                progressBar.indent();
                if (findRunId != null &&
                        !Files.exists(repository.recipeRunDir(findRunId).resolve("fix.patch")) &&
                        !Files.exists(repository.recipeRunDir(findRunId).resolve("search.patch"))) {
                    progressBar.intermediateResult("No previous recipe run results found");
                    progressBar.unindent()
                            .step();
                    continue;
                }

                // The license is checked per partition, before any timer or build load, so an
                // unlicensed repository costs no recipe run.
                Validated<?> validated = license.checkRepository(repository);
                if (validated.isInvalid()) {
                    progressBar.intermediateResult(Icons.WARNING + " A valid license is required. " + validated.failures().get(0).getMessage());
                    // If GitHub is reachable, only this repository is skipped. If it is
                    // unreachable, all remaining repositories are abandoned.
                    if (LicenseValidator.isGithubReachable()) {
                        progressBar.unindent();
                        continue;
                    } else {
                        progressBar.intermediateResult(Icons.WARNING + " Since this CLI is not commercially licensed and GitHub is unreachable, attempts on other repositories will be skipped.");
                        progressBar.unindent();
                        break repositoryLoop;
                    }
                }

                // The SLA buckets run from 5 seconds to 5 minutes. The timer is registered with
                // success or error tags only when the sample is stopped.
                Timer.Builder timer = Timer.builder("moderne.cli.run")
                        .sla(Duration.ofSeconds(5), Duration.ofSeconds(8), Duration.ofSeconds(10), Duration.ofSeconds(15), Duration.ofSeconds(30), Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(5))
                        .description("The time it takes to run recipes");
                Timer.Sample sample = Timer.start();

                try {
                    Build2 latestBuild = null;
                    boolean buildLoadFailure = false;
                    // A load exception and a missing build both end in the null-build branch. The
                    // flag only selects which message is shown.
                    try {
                        latestBuild = repository.latestBuild();
                    } catch (Throwable e) {
                        if (e instanceof Build2.BuildLoadException) {
                            printError(((Build2.BuildLoadException) e).forRepository(repository));
                        } else {
                            printError(e);
                        }
                        buildLoadFailure = true;
                    }

                    // Recorded with runStart 0 and no run directory, so the activity entry has no
                    // duration; counters stay null.
                    if (latestBuild == null) {
                        // Record NoLst outcome for activity log
                        recordActivity(activityLog, runId, null, recipe, recipeOptions, repository,
                                ActivityLog.Outcome.NoLst, 0, latestBuild,
                                metrics.getRegistry(), null, null, null);

                        if (buildLoadFailure) {
                            progressBar.intermediateResult(Icons.FAILURE + " Skipping recipe run because the LST was found, but could not be loaded");
                        } else {
                            progressBar.intermediateResult(Icons.WARNING + " Skipping recipe run because no LST was found");
                        }
                        hasRepositoryNotUpToDate = true;
                        reposWithNoLst++;
                        // The continue still passes through the finally block at the end of the
                        // outer try, which unindents and steps the bar.
                        continue;
                    }

                    ActivityLog.Outcome outcome = ActivityLog.Outcome.Success;
                    avoidanceTimeSavings = avoidanceTimeSavings.plus(latestBuild.getTimeSavingsMillis(), ChronoUnit.MILLIS);
                    progressBar.setExtraMessage("Checking if LST is up to date");
                    // Staleness is judged only for whole, non-metadata-only repositories;
                    // partitions never raise this warning.
                    if (repository.getPartition() == null && !repository.isMetadataOnly() && !latestBuild.isUpToDate()) {
                        progressBar.intermediateResult(Icons.WARNING + " The latest LST is not up to date");
                        hasRepositoryNotUpToDate = true;
                    }

                    progressBar.setExtraMessage("Loading recipe");

                    // Output directory for this run ID. run.log, metrics.txt, the result
                    // properties, the patches and the data tables all land here.
                    Path outDir = repository.mkdir(repository.recipeRunDir(runId));
                    // Taken after the directory is created so the recorded duration covers the
                    // process run and result reading.
                    long runStart = System.nanoTime();
                    Path lstJar = BuildPartitionConfig.getInstance().mavenSettings().get(repository);
                    // These stay null unless recipe-run-result.properties is read, and the
                    // activity log receives them as they are.
                    Long filesWithResults = null;
                    Long recipeErrors = null;
                    Integer dataTables = null;
                    // When streaming, only messages that are not warnings are printed straight to the console
                    ProgressBar progressBarToUse = !streaming ? progressBar : new ProgressBar() {
                        @Override
                        public void intermediateResult(@Nullable String message) {
                            if (message != null && !message.startsWith(Icons.WARNING)) {
                                PrintWriter out = spec.commandLine().getOut();
                                out.println(message);
                                out.flush();
                            }
                        }

                        // The other overrides do nothing, so in streaming mode remote progress
                        // updates and bar steps produce no console output.
                        @Override
                        public ProgressBar setExtraMessage(String extraMessage) {
                            return this;
                        }

                        @Override
                        public ProgressBar setMax(int max) {
                            return this;
                        }

                        @Override
                        public void finish(String message) {
                        }

                        @Override
                        public void close() {
                        }

                        @Override
                        public void step() {
                        }
                    };
                    // The metrics scope and the progress receiver are closed when the child run
                    // finishes or fails. The receiver's port is handed to the child process so it
                    // can report progress back.
                    try (ScrapeFileWriter.WriteScope metricsFile = metrics.openScope(outDir.resolve("metrics.txt"));
                         RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(progressBarToUse)
                    ) {
                        ModJava.ModJavaBuilder modJavaBuilder = ModJava.builder(
                                        outDir,
                                        outDir.resolve("run.log"),
                                        progressReceiver.getPort()
                                )
                                .withJvmOpts(BuildPartitionConfig.getInstance().jvmOptions(null, repository, jvmDebug))
                                .withMetrics(metricsFile.getPath());
                        RecipeListing activeRecipe;
                        // Short-circuit evaluation means ActiveRecipe.load runs only with
                        // --active-recipe. The IDE's Java home is used only when the active recipe
                        // is an IdeRecipe with a non-null one; otherwise the selected runtime's
                        // home is used.
                        ModJava modJava = modJavaBuilder.withJavaHome(
                                        recipeRunInput.activeRecipe && (activeRecipe = ActiveRecipe.load(path)) instanceof IdeRecipe && ((IdeRecipe) activeRecipe).getJavaHome() != null
                                                ? ((IdeRecipe) activeRecipe).getJavaHome()
                                                : JavaRuntime.selectModJavaHome(new NoopProgressBar(), null, null).getJavaHome())
                                .build();
                        if (jvmDebug != null) {
                            progressBar.intermediateResult("Waiting for remote debugger to attach to port " + jvmDebug);
                        }
                        // With an active recipe, the resolved recipe ID is not passed; the child
                        // process picks the recipe itself. Both calls get the LST path, options,
                        // lstJar, the dotnet executable and the streaming flag.
                        if (recipeRunInput.activeRecipe) {
                            modJava.runActiveRecipe(latestBuild.getLstPath(), recipeOptions, lstJar,
                                    findDotNetInstallation().getExecutable().toString(), streaming);
                        } else {
                            modJava.runRecipe(latestBuild.getLstPath(), recipe, recipeOptions, lstJar,
                                    findDotNetInstallation().getExecutable().toString(), streaming);
                        }

                        // Missing keys count as 0. A missing file leaves all three counters null
                        // rather than 0.
                        Path resultFile = outDir.resolve("recipe-run-result.properties");
                        if (Files.exists(resultFile)) {
                            try (FileInputStream inputStream = new FileInputStream(resultFile.toFile())) {
                                Properties props = new Properties();
                                props.load(inputStream);
                                filesWithResults = Long.parseLong(props.getProperty("searchResults", "0"));
                                recipeErrors = Long.parseLong(props.getProperty("errors", "0"));
                                dataTables = Integer.parseInt(props.getProperty("dataTables", "0"));
                            }
                        }
                    } catch (Throwable e) {
                        outcome = ActivityLog.Outcome.Failure;
                        sample.stop(MetricsHelper.errorTags(timer, e).register(metrics.getRegistry()));
                        errors.put(repository, e);
                        Path lstErrorLogFile = writeRunErrorLog(repository, e, runId);
                        progressBar.intermediateResult(errorMessage("Recipe run produced an error.", repository, lstErrorLogFile, errors.size()));
                        // In streaming mode the log path is printed with a leading "!" so a reader
                        // of the stream can tell it apart from result lines.
                        if (streaming) {
                            spec.commandLine().getOut().println("!" + lstErrorLogFile);
                        }
                    } finally {
                        recordActivity(activityLog, runId, outDir, recipe, recipeOptions,
                                repository, outcome, runStart, latestBuild, metrics.getRegistry(),
                                filesWithResults, recipeErrors, dataTables);
                    }
                    // A failed run already stopped the sample in the catch above, so it is stopped
                    // here only on success.
                    if (outcome == ActivityLog.Outcome.Success) {
                        sample.stop(MetricsHelper.successTags(timer).register(metrics.getRegistry()));
                    }

                    if (!streaming) {
                        // renderPatchReport returns the .patch path it was given, not the HTML
                        // file, so the size comparison below is between patch files.
                        Path fixPatchFile = renderPatchReport(progressBar, "Fix", repository, outDir.resolve("fix.patch"));
                        Path searchPatchFile = outDir.resolve("search.patch");
                        if (Files.exists(searchPatchFile)) {
                            boolean fixPatchExists = Files.exists(fixPatchFile);
                            // Equal sizes are treated as the same content. For example, fix.patch
                            // and search.patch of 1200 bytes each show only the Fix link and
                            // increment changeResults. A 900-byte search.patch would also be
                            // listed and counted as a search result.
                            if (!fixPatchExists || Files.size(fixPatchFile) != Files.size(searchPatchFile)) {
                                renderPatchReport(progressBar, "Search", repository, searchPatchFile);
                                searchResults++;
                            }
                            if (fixPatchExists) {
                                changeResults++;
                            }
                        } else if (Files.exists(fixPatchFile)) {
                            changeResults++;
                        }

                        // Shown only when neither patch file exists.
                        if (!Files.exists(fixPatchFile) && !Files.exists(searchPatchFile)) {
                            progressBar.intermediateResult("No changes");
                        }

                        if (Files.exists(outDir.resolve("datatables"))) {
                            // File.list returns null when the directory cannot be read, and
                            // requireNonNull turns that into an exception caught below. A file
                            // named Foo.dt is recorded as Foo in the repository's sorted set.
                            for (String datatableFile : Objects.requireNonNull(outDir.resolve("datatables").toFile().list((dir, name) -> name.endsWith(".dt")))) {
                                String dataTableName = datatableFile.replaceAll("\\.dt$", "");
                                if (!ignoredDataTables.contains(dataTableName)) {
                                    dataTablesProduced.computeIfAbsent(repository, r -> new TreeSet<>()).add(dataTableName);
                                }
                            }
                        }
                    }

                    // Becomes true once any repository finishes without an error entry and stays
                    // true.
                    someSuccess |= !errors.containsKey(repository);

                } catch (Throwable e) {
                    sample.stop(MetricsHelper.errorTags(timer, e).register(metrics.getRegistry()));
                    errors.put(repository, e);
                    progressBar.intermediateResult(errorMessage("Failed in the process of loading the LST or writing results.", repository,
                            writeRunErrorLog(repository, e, runId), errors.size()));

                    // Missing-method and missing-class failures set the flag that makes run()
                    // suggest updating the CLI and recipes.
                    if (e instanceof NoSuchMethodException || e instanceof NoSuchMethodError || e instanceof ClassNotFoundException) {
                        hasCliNotUpToDate = true;
                    }
                } finally {
                    // Runs on every exit from the try, including the continue for a missing LST,
                    // so each partition advances the bar once.
                    progressBar.unindent()
                            .step();
                }
            }
        }
        // The maps are returned as they are: errors keeps insertion order, so run() reports the
        // first failing repository.
        return new RecipeRunResult(changeResults, searchResults, reposWithNoLst,
                dataTablesProduced, hasRepositoryNotUpToDate, hasCliNotUpToDate,
                errors, someSuccess, avoidanceTimeSavings);
    }

    /**
     * Called for each repository run. When nothing is configured or installed, it falls back to
     * the plain command dotnet with version "unknown".
     */
    private static DotNetInstallation findDotNetInstallation() {
        // Prefer the configured installation, otherwise the first installed one
        return DotNetInstallation.configured(null)
            .orElseGet(() -> DotNetInstallation.installed(null).stream().findFirst()
                .orElse(new DotNetInstallation(DotNetInstallation.Tool.Path, Paths.get("dotnet"), "unknown")));
    }

    /**
     * Streaming output must stay machine readable, so this suppresses the time-savings print and
     * the final CommandException in run().
     */
    @Override
    public final boolean isOutputEnabled() {
        return !streaming;
    }

    /**
     * Creates the run directory if needed, which matters when the failure happened before or
     * during its creation. Returns the path so the error message can point to it.
     */
    private static Path writeRunErrorLog(Repository repository, Throwable t, String runId) {
        Path runErrorLog = repository.mkdir(repository.recipeRunDir(runId)).resolve("run-error.log");
        LogUtils.logStackTrace(runErrorLog, "Recipe run failed with an exception", t);
        return runErrorLog;
    }

    /**
     * Tries to turn the patch into an HTML report and prints a link either to the HTML or, as a
     * fallback, to the patch itself. If the patch does not exist, nothing is printed, and the
     * patch path is returned in every case.
     */
    @SneakyThrows
    private static Path renderPatchReport(IndentProgressBar progressBar, String name, Repository repository, Path patchFile) {
        if (Files.exists(patchFile)) {
            // Use diff2html to generate the HTML report if it's installed
            if (!diff2htmlUnavailable) {
                // For fix.patch, diff2html writes fix.html.tmp, which is filtered into fix.html.
                Path tmp = patchFile.resolveSibling(patchFile.getFileName().toString().replace(".patch", ".html.tmp"));
                Path out = patchFile.resolveSibling(patchFile.getFileName().toString().replace(".patch", ".html"));
                try {
                    // -F names the output file and -i file reads a file input. The "--" keeps the
                    // absolute patch path from being read as an option.
                    new ExecShell("diff2html", patchFile.getParent(), null)
                            .arg("-F", tmp).arg("-i", "file").param("--").param(patchFile.toAbsolutePath())
                            .run();
                    // If diff2html ran but wrote no file, control falls through to the plain link
                    // without marking the tool unavailable.
                    if (Files.exists(tmp)) {
                        try (BufferedReader reader = Files.newBufferedReader(tmp);
                             BufferedWriter writer = Files.newBufferedWriter(out)) {
                            String line;
                            // Lines containing <h1> are dropped, and any line containing <title>
                            // is replaced whole by a title naming the repository.
                            while ((line = reader.readLine()) != null) {
                                // Post-process the output to remove the h1 heading added by diff2html
                                if (!line.contains("<h1>")) {
                                    // Set the title to the repository name
                                    if (line.contains("<title>")) {
                                        line = "<title>Moderne - " + repository + "</title>";
                                    }
                                    writer.write(line + System.lineSeparator());
                                }
                            }
                            Files.delete(tmp);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        progressBar.intermediateResult(Icons.SUCCESS + String.format(" %s results at %s", name, Links.link(out, repository.getRootDir())));
                        return patchFile;
                    }
                } catch (ExecShell.Failed e) {
                    // Only an exec failure disables diff2html for later patches; the plain link
                    // below is printed for this one.
                    diff2htmlUnavailable = true;
                }
            }
            // Fall back on just rendering a clickable link to the patch file
            progressBar.intermediateResult(Icons.SUCCESS + String.format(" %s results at %s", name, Links.link(patchFile, repository.getRootDir())));
        }
        return patchFile;
    }

    /**
     * Builds one activity entry and inserts it with the registry. A runStart of 0 means no run
     * took place, so the duration is null; a null build leaves build time and weight null.
     */
    private static void recordActivity(ActivityLog activityLog, String runId, @Nullable Path runDir, String recipe, @Nullable Map<String, Object> recipeOptions,
                                       Repository repository, ActivityLog.Outcome outcome, long runStart, @Nullable Build2 lstJarFile,
                                       PrometheusMeterRegistry registry, @Nullable Long filesWithResults, @Nullable Long errors, @Nullable Integer dataTables) {
        Duration duration = runStart > 0 ? Duration.ofNanos(System.nanoTime() - runStart) : null;
        ActivityLog.Run runActivity = new ActivityLog.Run(
                runId,
                recipe,
                Optional.ofNullable(recipeOptions).orElse(Collections.emptyMap()),
                repository.getOrganizationName(),
                repository.getGitProvenance().getOrigin(),
                repository.getRepositoryPath(),
                repository.getGitProvenance().getBranch(),
                outcome,
                duration,
                Optional.ofNullable(lstJarFile).map(Build2::getBuildTime).map(Date::new).orElse(null),
                Optional.ofNullable(lstJarFile).map(Build2::getWeight).orElse(null),
                filesWithResults,
                null,
                errors,
                dataTables,
                runDir
        );

        activityLog.insert(runActivity, registry);
    }

    /**
     * Without --active-recipe, it returns the single qualifying marketplace ID or prompts the user
     * to choose among several. With it, it returns the IDE's active recipe name and may prompt for
     * missing options.
     */
    public final String resolveRecipeId(RecipeMarketplace recipeMarketplace, @Nullable Map<String, Object> recipeOptions) {
        String name = recipeRunInput.recipe;
        if (!recipeRunInput.activeRecipe) {
            recipeMarketplace.assertInstalled();
            List<RecipeDescriptor> qualifyingRecipes = recipeMarketplace.qualifyRecipeId(name);
            if (qualifyingRecipes.isEmpty()) {
                throw new CommandException("Unable to find recipe " + name);
            } else if (qualifyingRecipes.size() == 1) {
                return qualifyingRecipes.get(0).getName();
            } else {
                PrintWriter out = spec.commandLine().getOut();
                out.println();
                for (int i = 0; i < qualifyingRecipes.size(); i++) {
                    RecipeDescriptor rd = qualifyingRecipes.get(i);
                    out.println(Ansi.ansi().render(String.format(
                            "@|bold [%d]|@ %s (%s)",
                            i + 1,
                            rd.getDisplayName(),
                            rd.getName()
                    )));
                }
                // Choices are shown from 1. With three matches, typing 2 selects index 1. Typing
                // 0, 4 or text maps to an out-of-range or -1 index and throws. An empty prompt
                // result throws "No recipe selected".
                return promptUser("Select a recipe [1-" + qualifyingRecipes.size() + "]:")
                        .map(s -> {
                            int recipeNumber;
                            try {
                                recipeNumber = Integer.parseInt(s.trim()) - 1;
                            } catch (NumberFormatException e) {
                                recipeNumber = -1;
                            }
                            if (qualifyingRecipes.size() <= recipeNumber || recipeNumber < 0) {
                                throw new CommandException("Select a recipe in the range [1-" + qualifyingRecipes.size() + "]");
                            }
                            return qualifyingRecipes.get(recipeNumber).getName();
                        }).orElseThrow(() -> new CommandException("No recipe selected"));
            }
        } else {
            RecipeListing activeRecipe = ActiveRecipe.load(path);
            String activeRecipeId = activeRecipe.getName();

            // Prompts only when the options map exists and a required option is absent. With
            // required options a and b and -P a=1, only b is asked for, and a blank answer leaves
            // b unset.
            if (activeRecipe instanceof IdeRecipe && recipeOptions != null) {
                List<String> keysCopy = new ArrayList<>(((IdeRecipe) activeRecipe).getRequiredOptions());
                keysCopy.removeAll(recipeOptions.keySet());
                if (!keysCopy.isEmpty()) {
                    for (String key : keysCopy) {
                        promptUser("Enter value for " + key + ":")
                                .ifPresent(opt -> recipeOptions.put(key, opt));
                    }
                }
            }

            return activeRecipeId;
        }
    }

    /**
     * Builds the line passed to the bar's finish, starting with a newline and joining parts with
     * "; ". A run with changes on two repositories and no search results gives "Found change
     * results on …". Search counts use "; found" when changes came first, otherwise "Found".
     */
    public final String summarize(RecipeRunResult recipeRunResult) {
        StringBuilder summary = new StringBuilder(128);
        summary.append('\n');
        if (recipeRunResult.changeResults == 0 && recipeRunResult.searchResults == 0) {
            summary.append("No results found");
        } else {
            if (recipeRunResult.changeResults != 0) {
                summary.append("Found change results on ").append(repositoryCount(recipeRunResult.changeResults));
            }
            if (recipeRunResult.searchResults != 0) {
                summary.append(recipeRunResult.changeResults == 0 ? "Found" : "; found").append(" search results on ")
                        .append(repositoryCount(recipeRunResult.searchResults));
            }
        }

        // Counts repositories with at least one reported data table; ignored tables never create
        // an entry.
        if (!recipeRunResult.dataTablesProduced.isEmpty()) {
            int reposWithDataTables = recipeRunResult.dataTablesProduced.size();
            summary.append("; data tables available for ").append(repositoryCount(reposWithDataTables));
        }

        if (recipeRunResult.reposWithNoLst > 0) {
            summary.append("; skipped ")
                    .append(repositoryCount(recipeRunResult.reposWithNoLst))
                    .append(" with no LST");
        }

        if (!recipeRunResult.errors.isEmpty()) {
            int totalErrors = recipeRunResult.errors.size();
            summary.append("; ").append(repositoryCount(totalErrors)).append(" generated errors");
        }
        return summary.toString();
    }
}
