/*
 * Runs the build command: for each partition of each listed repository it creates a fresh build
 * directory and log, then does one of three things. It skips the partition when Git metadata is
 * missing, fetches a prebuilt LST from the configured Moderne tenant, or runs the partition's
 * build steps locally. run drives the loop and hands each partition to buildRepository, which
 * tries tryDownload first and falls back to the steps. Its finally block records activity, reports
 * metrics and cleans old builds depending on the outcome. Failures are gathered into an
 * insertion-ordered map shared by run and buildRepository, and after the loop the first recorded
 * failure becomes the command's exception.
 */
package io.moderne.cli.commands.build;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.Build2;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.Links;
import io.moderne.cli.Organization;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.ModerneDownload;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.Bazel;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.DotNet;
import io.moderne.cli.build.step.ext.DotNetBuildStep;
import io.moderne.cli.build.step.ext.Gradle;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.Maven;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.commands.Clean;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.Versions;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.metrics.series.MetricsRecorder;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.LogUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "build", header = "Generates LST artifacts for one or more repositories.", description = "Once generated, the artifacts can be uploaded to your artifact management tool so that " +
        "Moderne can ingest them or they can be used to run recipes locally.\n\n" +
        "While it is possible to manually build and publish your artifacts, we strongly recommend automating this. " +
        "Please see the @|bold moderneinc/mass-ingest-example|@ repository on GitHub for an idea of how to do that.\n\n" +
        "If the path itself is not a Git repository, then this command will recursively look through the directories " +
        "to find Git repositories that match the @|bold repository-*|@ options.\n\n" +
        "If this command executes successfully, the LST artifact for each project will be stored in a @|bold .moderne/build|@ " +
        "directory inside of each repository that is built.\n\n" +
        "If you've set up a connection with Moderne (by running the @|bold mod config moderne|@ command), this command will " +
        "attempt to download LST artifacts from Moderne instead of building them locally. This will allow you to quickly " +
        "run recipes and make changes. If you do not want this command to look for LST artifacts in Moderne, you can " +
        "add the @|bold --no-download|@ flag.")
public class Build extends MultiRepositoryCommand {
    /**
     * Shared configuration instance; its Moderne config decides per repository whether a tenant
     * exists for downloads and metric reports.
     */
    private final BuildPartitionConfig configuration = BuildPartitionConfig.getInstance();

    /**
     * Also turns off the Moderne download attempt in tryDownload and the GraphQL metrics report in
     * reportBuildMetrics, not only the build tools' offline mode.
     */
    @CommandLine.Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline;

    /**
     * Picocli argument groups are exclusive by default, so --no-download and --download-only
     * cannot be combined; the field stays null when neither is given, which is why the accessors
     * check for null.
     */
    @CommandLine.ArgGroup
    DownloadOptions downloadOptions;

    private static class DownloadOptions {
        @CommandLine.Option(names = "--no-download", description = "Do not attempt to download LSTs from Moderne.")
        boolean noDownload;

        @CommandLine.Option(names = "--download-only", description = "Only download LSTs from Moderne. If no download is available, do not build the LST from source.")
        boolean onlyDownload;
    }

    @CommandLine.ArgGroup
    ExtraOptions extraOptions;

    /**
     * Also an exclusive group: streaming and dry-run cannot be requested together, and the field
     * is null when neither flag is present.
     */
    static class ExtraOptions {
        @CommandLine.Option(
                names = "--streaming", description = "(INCUBATING) Stream results from the build to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like in the IDE.")
        @Nullable
        boolean streaming;

        @CommandLine.Option(
                names = "--dry-run", description = "Do not actually build the LST(s), but list the steps that would be required to do so.")
        boolean dryRun;
    }

    /**
     * Null-safe read of the optional group; absent options mean not streaming.
     */
    private boolean isStreaming() {
        return extraOptions != null && extraOptions.streaming;
    }

    private boolean isDryRun() {
        return extraOptions != null && extraOptions.dryRun;
    }

    /**
     * Reports output as disabled in streaming mode so the machine-readable lines printed during
     * the run are not mixed with regular console output.
     */
    @Override
    public final boolean isOutputEnabled() {
        return !isStreaming();
    }

    /**
     * Matched case-insensitively as a prefix of the step's simple class name, so "mav" selects
     * MavenBuildStep and every other step is passed over.
     */
    @CommandLine.Option(names = "--only-tool", hidden = true, description = "Only execute the specified step.")
    String onlyTool;

    @SneakyThrows
    @Override
    public void run() {
        // Accumulates only the time-avoidance savings of each result; locally built results carry
        // Duration.ZERO there, so in practice this totals the time saved by downloads.
        Duration totalBuildDuration = Duration.ZERO;
        List<Repository> repositories = listRepositories();
        printStep("Building LST(s)");

        List<Object> postBuildMessages = new ArrayList<>();
        LinkedHashMap<Repository, Throwable> errors = new LinkedHashMap<>();
        // One Maven cache file with a random name is shared by every build in this run and removed
        // in the outer finally, even when the loop throws.
        var maven = ConfigurationDirectory.dotModerne().resolve("maven-" + IdGenerator.randomId() + ".cache");
        boolean hasLsts = false;
        // A single id groups every partition built in this invocation; it also names the per-run
        // subdirectory under each repository's build directory.
        String buildId = IdGenerator.randomId();
        Map<Repository, Integer> builtCount = new HashMap<>();
        Map<Repository, Integer> downloadedCount = new HashMap<>();

        try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size());
             MetricsRecorder metricsRecorder = new MetricsRecorder(ConfigurationDirectory.dotModerne(), Tags.of("command", "build")).start()) {
            // The index is kept only for the streaming header; the real unit of work is each
            // partition returned by getPartitions.
            for (int repositoryIndex = 0; repositoryIndex < repositories.size(); repositoryIndex++) {
                for (Repository repository : repositories.get(repositoryIndex).getPartitions()) {
                    if (isStreaming()) {
                        printStreamingHeader(repository, repositoryIndex, repositories.size());
                    } else {
                        printRepository(progressBar, repository);
                    }
                    progressBar.indent();

                    // Layout is buildDir/buildId for an unpartitioned repository and
                    // buildDir/buildId/partitionName otherwise, so partitions of one repository
                    // never share a log or step output.
                    var buildDir = repository.mkdir(repository.getPartitionName() == null ? repository.buildDir().resolve(buildId) : repository.buildDir().resolve(buildId).resolve(repository.getPartitionName()));
                    // Created before the try, so a failure to write the log header escapes the
                    // per-partition handling and ends the whole command.
                    Path buildLogFile = createBuildLog(repository, progressBar, buildDir);

                    BuildResults results = null;
                    try {
                        var scmMetadata = repository.getGitProvenance();
                        // Origin, branch and change must all be non-blank; any one missing marks
                        // the partition as failed without attempting a download or a build.
                        if (scmMetadata == null || StringUtils.isBlank(scmMetadata.getOrigin()) || StringUtils.isBlank(scmMetadata.getBranch()) || StringUtils.isBlank(scmMetadata.getChange())) {
                            progressBar.intermediateResult(Icons.WARNING + " Skipped because of missing Git metadata.");
                            errors.put(repository, CommandException.builder("Missing Git metadata").showStack(false).build());
                            // The details go to the build log and an InvalidScmMetadata activity
                            // entry is recorded with "unknown" origin and branch, since those
                            // values cannot be trusted here.
                            try {
                                if (scmMetadata == null) {
                                    Files.write(buildLogFile, "No git metadata could be read from the repository".getBytes(), StandardOpenOption.APPEND);
                                } else {
                                    Files.write(buildLogFile, "Some git metadata was found, but at least one required field was missing".getBytes(), StandardOpenOption.APPEND);
                                    Files.write(buildLogFile, ("Origin: " + scmMetadata.getOrigin() + "\n").getBytes(), StandardOpenOption.APPEND);
                                    Files.write(buildLogFile, ("Branch: " + scmMetadata.getBranch() + "\n").getBytes(), StandardOpenOption.APPEND);
                                    Files.write(buildLogFile, ("Change: " + scmMetadata.getChange() + "\n").getBytes(), StandardOpenOption.APPEND);
                                }
                                PrometheusMeterRegistry publisher = metricsRecorder.getRegistry();
                                new ActivityLog().insert(new ActivityLog.Build(buildId, null, "unknown", repository.getRepositoryPath(), "unknown", ActivityLog.Outcome.InvalidScmMetadata, Duration.ZERO, Duration.ZERO, null, null, 0, 0, buildDir), publisher);
                            } catch (IOException e) {
                                progressBar.intermediateResult(Icons.WARNING + " Failed to write build log");
                            }
                            // continue still runs the finally block below, so the progress bar is
                            // unindented and stepped, and in streaming mode a "!" line is printed
                            // because results is still null.
                            continue;
                        }

                        // buildRepository records its own failures in errors and returns normally
                        // in most cases; exceptions that reach the catch below are the ones it
                        // does not handle itself.
                        results = buildRepository(repository, Objects.requireNonNull(repository.getPartition()).getBuildSteps(), buildId, buildDir, buildLogFile, progressBar, maven, errors, metricsRecorder);
                        // A result with avoidance savings comes from tryDownload, so it counts as
                        // a download; otherwise a successful result counts as a local build.
                        // Either way hasLsts becomes true for the partial-success flag and the
                        // next-step hints.
                        if (results.hasAvoidanceTimeSavings()) {
                            downloadedCount.put(repository, downloadedCount.getOrDefault(repository, 0) + 1);
                            hasLsts = true;
                        } else if (results.isSuccessful()) {
                            builtCount.put(repository, builtCount.getOrDefault(repository, 0) + 1);
                            hasLsts = true;
                        }
                        // The FindParseFailures hint is added at most once per run, detected by
                        // searching the messages already queued.
                        if (results.getBuildTools().stream().anyMatch(it -> it.getParseErrorCount() > 0) && postBuildMessages.stream().noneMatch(it -> it.toString().contains("FindParseFailures"))) {
                            postBuildMessages.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe FindParseFailures|@ to analyze the parse errors", path)));
                        }
                        totalBuildDuration = totalBuildDuration.plus(results.getAvoidanceTimeSavings());
                    } catch (Throwable t) {
                        errors.put(repository, t);
                        LogUtils.logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
                    } finally {
                        // Runs for success, failure and skip alike, so the bar advances once per
                        // partition.
                        progressBar.unindent().step();
                        if (isStreaming()) {
                            // Streaming consumers get one line per partition: "+" when the result
                            // is successful, "!" otherwise (including when no result exists),
                            // followed by the path of that partition's build log.
                            spec.commandLine().getOut().println(String.format("%s %s", results != null && results.isSuccessful() ? "+" : "!", buildLogFile));
                        }
                    }
                }
            }

            // The summary is printed before any failure is thrown, so the user sees counts even
            // when the command ends with an exception.
            progressBar.finish(buildSummary(errors, builtCount, downloadedCount));
            DurationUtils.printTimeSavings(spec.commandLine().getOut(), totalBuildDuration);
        } finally {
            try {
                Files.deleteIfExists(maven);
            } catch (IOException e) {
                printError(new CommandException("Failed to delete Maven cache file " + maven, e));
            }
        }
        // errors is a LinkedHashMap, so the first entry is the earliest failure in build order.
        // For example, three failures produce "3 repositories failed to build", with the first
        // one's exception as the cause.
        if (!errors.isEmpty()) {
            Map.Entry<Repository, Throwable> next = errors.entrySet().iterator().next();
            throw CommandException.builder((errors.size() == 1 ? "A repository" : errors.size() + " repositories") + " failed to build. The exception for the failure on " + next.getKey().toAnsi() + " is shown above.")
                    .cause(next.getValue())
                    .partialSuccess(hasLsts)
                    .showCause(true)
                    .build();
        }

        // Hints are skipped for dry runs and empty repository lists; the log-aggregation hint is
        // added even when no LST was produced.
        if (!isDryRun() && !repositories.isEmpty()) {
            if (hasLsts) {
                postBuildMessages.add(Ansi.ansi().render(String.format("Run @|bold mod run %s --recipe=<RecipeName>|@", path)));
                // The devcenter hint appears only when the organization loaded from the command
                // path has a DevCenter configuration.
                Organization organizationConfig = Organization.load2(this.path);
                if (organizationConfig != null && organizationConfig.getDevCenterConfiguration() != null) {
                    postBuildMessages.add(Ansi.ansi().render(String.format("Run @|bold mod devcenter run %s|@", path)));
                }
            }
            postBuildMessages.add(Ansi.ansi().render(String.format("Run @|bold mod log builds add %s logs.zip --last-build|@ to aggregate build logs", path)));
        }
        printNextSteps(postBuildMessages);
    }

    /**
     * Builds the one-line summary from the per-run maps and the organization's no-LST
     * repositories, e.g. "Built LSTs for 2 …, downloaded 1 LST, 1 … had build errors", with
     * wording for counts supplied by repositoryCount.
     */
    private String buildSummary(Map<Repository, Throwable> errors, Map<Repository, Integer> builtCount, Map<Repository, Integer> downloadedCount) {
        StringBuilder sb = new StringBuilder(128);

        sb.append("\nBuilt LSTs for ").append(repositoryCount(builtCount.size()));
        if (!downloadedCount.isEmpty()) {
            // This is the number of map entries, one per partition that downloaded, not a total of
            // the stored counts; 2 entries print "downloaded 2 LSTs".
            long sum = downloadedCount.values().size();
            sb.append(", downloaded ").append(sum).append(" LST");
            if (sum > 1) {
                sb.append('s');
            }
        }
        if (!errors.isEmpty()) {
            sb.append(", ").append(repositoryCount(errors.size())).append(" had build errors");
        }
        // Repositories flagged as having no LST come from the organization at the command path,
        // not from this run's results.
        Organization organization = Organization.load2(this.path);
        if (organization != null) {
            int noLstRepositories = organization.getNoLstRepositories().size();
            if(noLstRepositories > 0) {
                sb.append(", ").append(repositoryCount(noLstRepositories)).append(" had no LST");
            }
        }
        return sb.toString();
    }

    /**
     * Builds one partition, downloading first when possible. Failures are recorded in errors
     * instead of being thrown, and the returned results hold the step outcomes and elapsed time.
     * The finally block closes the log receiver, then writes activity and metrics and cleans old
     * builds according to whether the partition failed or was skipped.
     */
    private BuildResults buildRepository(Repository repository, List<BuildStep> buildSteps, String buildId, Path buildDir, Path buildLogFile, IndentProgressBar progressBar, Path maven, LinkedHashMap<Repository, Throwable> errors, MetricsRecorder metricsRecorder) {
        BuildResults results;

        // Monotonic start time shared by every duration computed for this partition, including
        // those in the finally block.
        long buildStart = System.nanoTime();
        int totalSourceFiles = 0;
        ArrayList<BuildStepResult> stepsResults = new ArrayList<>();

        Build2 build = null;
        // Set only for dry-run and download-only exits; together with failure it decides below
        // whether activity is logged and old builds are cleaned.
        boolean skipped = false;
        // Forwards progress from the build tools to the progress bar; it is closed in the finally
        // block for every path out of this method.
        RemoteProgressBarReceiver logReceiver = new RemoteProgressBarReceiver(progressBar);
        try {
            progressBar.setExtraMessage("Making a plan");

            // A non-null result means an LST was downloaded; returning here still runs the finally
            // block, which logs a Success activity, reports metrics and cleans old builds because
            // skipped stays false.
            results = tryDownload(repository, buildId, buildDir, buildLogFile, progressBar, metricsRecorder, buildStart);
            if (results != null) {
                return results;
            }

            // If we have reached here, then we know we need to build the LST from source
            if (downloadOptions != null && downloadOptions.onlyDownload) {
                progressBar.intermediateResult(Icons.WARNING + " Skipping build because --download-only was specified");
                // The finally block below still runs for this early return, as it does for the
                // dry-run return, but records no build for a skipped one.
                skipped = true;
                return skipBuild(buildStart);
            }

            try {
                // Metadata-only clones record a NoLst or MetadataOnly activity entry here and then
                // fail through the catch below; the finally block skips logging again for them.
                if (repository.isMetadataOnly()) {
                    PrometheusMeterRegistry publisher = metricsRecorder.getRegistry();
                    boolean isNoLst = repository.isNoLst();
                    new ActivityLog().insert(new ActivityLog.Build(buildId, null,
                                    repository.getGitProvenance().getOrigin(),
                                    repository.getRepositoryPath(),
                                    repository.getGitProvenance().getBranch(),
                                    isNoLst ? ActivityLog.Outcome.NoLst : ActivityLog.Outcome.MetadataOnly,
                                    Duration.ZERO, Duration.ZERO,
                                    null, null,
                                    0, 0,
                                    buildDir),
                            publisher);
                    throw new CommandException("This repository was cloned with metadata only. It cannot be built.");
                }

                // The job bundles repository, output directory, steps, offline mode, the shared
                // Maven cache file and the log receiver, and every step reads its inputs from it.
                BuildJob job = new BuildJob(repository, buildDir, buildSteps, offline, maven, logReceiver);

                // Process the build steps and provide immediate feedback to the user
                int stepNumber = 0;
                for (BuildStep buildStep : job.getSteps()) {
                    if (onlyTool != null && !buildStep.getClass().getSimpleName().toLowerCase().startsWith(onlyTool.toLowerCase())) {
                        continue;
                    }
                    try {
                        // A validation failure records a failed result with zero time and is
                        // rethrown to the outer catch, which stops all remaining steps.
                        buildStep.validate(job);
                    } catch (Throwable t) {
                        stepsResults.add(new BuildStepResult(buildStep, false, Duration.ZERO, 0, 0));
                        throw t;
                    }

                    // Steps without work are skipped silently, with no result recorded and no step
                    // number used.
                    if (!buildStep.hasWork(job)) {
                        continue;
                    }
                    stepNumber++;

                    progressBar.intermediateResult(String.format("> Step %d - %s", stepNumber, buildStep.getDisplayName()));
                    // Dry runs only print the planned step headers; no directory is created and
                    // nothing is executed.
                    if (isDryRun()) {
                        continue;
                    }

                    progressBar.indent();
                    long stepStart = System.nanoTime();
                    // Each step writes into its own numbered directory, e.g. "2-gradlebuildstep",
                    // which is also where its manifests and metrics.txt are read from.
                    var stepOutputDir = repository.mkdir(buildDir.resolve(stepNumber + "-" + buildStep.getClass().getSimpleName().toLowerCase()));
                    try {
                        try (var metricsFile = metricsRecorder.openScope(stepOutputDir.resolve("metrics.txt"))) {
                            buildStep.build(job, stepOutputDir, logReceiver);
                            int parseErrors = 0;
                            int numSources = 0;
                            // Source counts come from manifest lines. parseErrors is a running
                            // total, so once any manifest has errors, each later manifest reports
                            // the total so far and logs that manifest's own error files.
                            for (ManifestFileInfo mf : readManifests(stepOutputDir)) {
                                numSources += mf.getSourceFileCount();
                                parseErrors += mf.getFilesWithParseErrors().size();
                                if (parseErrors > 0) {
                                    progressBar.intermediateResult(String.format("%s %d source%s produced parse errors", Icons.WARNING, parseErrors, parseErrors == 1 ? "" : "s"));
                                    LogUtils.logCommandInfo(buildLogFile, Collections.singletonMap("Files with parse errors", mf.getFilesWithParseErrors()));
                                }
                            }
                            totalSourceFiles += numSources;
                            stepsResults.add(new BuildStepResult(buildStep, true, Duration.ofNanos(System.nanoTime() - stepStart), numSources, parseErrors));
                        }
                    } catch (IOException e) {
                        stepsResults.add(new BuildStepResult(buildStep, false, Duration.ofNanos(System.nanoTime() - stepStart), 0, 0));
                        errors.put(repository, new UncheckedIOException(e));
                        LogUtils.logStackTrace(buildLogFile, "BUILD FAILED with an exception", e);
                        break;
                    } catch (Throwable e) {
                        stepsResults.add(new BuildStepResult(buildStep, false, Duration.ofNanos(System.nanoTime() - stepStart), 0, 0));
                        errors.put(repository, e);
                        LogUtils.logStackTrace(buildLogFile, "BUILD FAILED with an exception", e);
                        break;
                    } finally {
                        progressBar.unindent();
                    }
                }

                // Checked after the loop so that a dry run lists every step before returning an
                // empty, skipped result.
                if (isDryRun()) {
                    skipped = true;
                    return skipBuild(buildStart);
                }
                if (errors.containsKey(repository)) {
                    // A failure whose cause is a TimeoutException is reported as a timeout; every
                    // other recorded failure gets the generic message.
                    if (errors.get(repository).getCause() instanceof TimeoutException) {
                        progressBar.intermediateResult(Icons.FAILURE + " Timed out during LST build.");
                    } else {
                        progressBar.intermediateResult(Icons.FAILURE + " Failed to build an LST.");
                    }
                } else {
                    try {
                        // Build2.create receives the time elapsed since the partition started. If
                        // it throws after all steps succeeded, the steps are treated as having
                        // produced no valid LST, and the exception's cause is unwrapped when
                        // present.
                        build = Build2.create(job, buildDir, buildLogFile, Duration.ofNanos(System.nanoTime() - buildStart));
                        progressBar.intermediateResult(Icons.SUCCESS + " Built LST " + Links.link(build.getJar(), repository.getRootDir()));
                    } catch (Throwable e) {
                        progressBar.intermediateResult(Icons.WARNING + " Build process reported success but did not produce a valid LST");
                        errors.put(repository, CommandException.builder("Build process reported success but did not produce a valid LST jar in " + Links.link(buildDir, repository.getRootDir()))
                                .showStack(false)
                                .cause(e.getCause() == null ? e : e.getCause())
                                .build());
                    }
                }
            } catch (Throwable t) {
                errors.put(repository, t);
                LogUtils.logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
                progressBar.intermediateResult(Icons.FAILURE + " Failed to build an LST.");
            }
        } finally {
            try {
                // Closing the receiver can fail; that failure is stored only if nothing was
                // recorded before, so the first failure is kept.
                try {
                    logReceiver.close();
                } catch (Throwable t) {
                    if (!errors.containsKey(repository)) {
                        errors.put(repository, t);
                    }
                }
                boolean failed = errors.containsKey(repository);
                // Activity is written for every attempt that is not metadata-only unless it was
                // skipped without failing. A download-only or dry-run skip therefore leaves no
                // entry.
                if (!repository.isMetadataOnly() && (failed || !skipped)) {
                    // Metrics are reported only for repositories with a configured tenant, and
                    // reportBuildMetrics itself may still decline to send.
                    if (configuration.getModerneConfig().hasTenant(repository)) {
                        reportBuildMetrics(repository, progressBar, stepsResults, buildStart, totalSourceFiles, failed, configuration.getModerneConfig().getTenant(repository), buildLogFile);
                    }
                    // Weight is taken from the built LST only on success with a Build2 present;
                    // failures and downloads record 0.
                    logBuildActivity(buildId, buildDir, repository, failed ? ActivityLog.Outcome.Failure : ActivityLog.Outcome.Success, stepsResults, buildStart, totalSourceFiles, !failed && build != null ? build.getWeight() : 0, metricsRecorder.getRegistry());
                }
                // Old builds are cleaned only after a success that was not skipped, which includes
                // downloads.
                if (!failed && !skipped) {
                    cleanOldBuilds(repository, progressBar);
                }
            } catch (Throwable e) {
                errors.put(repository, e);
                LogUtils.logStackTrace(buildLogFile, "BUILD FAILED with an exception", e);
            }
        }
        // Reached only when the try block did not return. Avoidance savings are zero because the
        // LST was built locally, not downloaded.
        return new BuildResults(stepsResults, Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
    }

    /**
     * Used for dry-run and download-only exits; the empty step list and zero savings make run
     * count the partition as neither built nor downloaded.
     */
    private BuildResults skipBuild(long buildStart) {
        if (isStreaming()) {
            spec.commandLine().getOut().println(Icons.WARNING + " skipped");
        }
        return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
    }

    /**
     * Returns a result only when an LST was downloaded; null means the caller must build locally.
     * Errors while checking or downloading are logged and also give null. When download is
     * disabled, the reasons are written to the build log.
     */
    private @Nullable BuildResults tryDownload(Repository repository, String buildId, Path buildDir, Path buildLogFile, IndentProgressBar progressBar, MetricsRecorder metricsRecorder, long buildStart) {
        ModerneConfig config = configuration.getModerneConfig();
        // All three conditions must hold: download not disabled, not offline, and a tenant
        // configured for this repository.
        if (!isNoDownload() && !offline && config.hasTenant(repository)) {
            try {
                ModerneDownload download = ModerneDownload.findCached(repository, config.getTenant(repository), buildLogFile);
                if (download != null) {
                    try {
                        progressBar.intermediateResult(Icons.STEP + " Download from Moderne");
                        progressBar.setExtraMessage("Downloading LST from Moderne");
                        Files.write(buildLogFile, "Downloading LST from Moderne".getBytes(), StandardOpenOption.APPEND);

                        Duration totalLstBuildDuration = Duration.ZERO;
                        // A download can yield several jars. Each jar's stored time savings, in
                        // milliseconds, is summed, and the total becomes the avoidance savings
                        // that run uses to count a download.
                        for (Path jar : download.download(buildDir)) {
                            String downloadMessage = " Downloaded LST " + Links.link(jar, repository.getRootDir());
                            progressBar.intermediateResult(Icons.SUCCESS + downloadMessage);
                            Files.write(buildLogFile, downloadMessage.getBytes(), StandardOpenOption.APPEND);
                            totalLstBuildDuration = totalLstBuildDuration.plus(Objects.requireNonNull(Build2.load(jar)).getTimeSavingsMillis(), ChronoUnit.MILLIS);
                        }
                        PrometheusMeterRegistry registry = metricsRecorder.getRegistry();
                        // Records a Downloaded activity entry with the elapsed time since
                        // buildStart and zero source files and weight.
                        new ActivityLog().insert(new ActivityLog.Build(buildId, null,
                                        repository.getGitProvenance().getOrigin(),
                                        repository.getRepositoryPath(),
                                        repository.getGitProvenance().getBranch(),
                                        ActivityLog.Outcome.Downloaded, Duration.ofNanos(System.nanoTime() - buildStart),
                                        Duration.ZERO, null, null, 0,
                                        0, buildDir),
                                registry);
                        if (isStreaming()) {
                            spec.commandLine().getOut().println("+ downloaded");
                        }
                        return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStart), totalLstBuildDuration);
                    } catch (Throwable t) {
                        String downloadMsg = " Failed to download the LST from Moderne. Proceeding to build the LST locally";
                        LogUtils.logStackTrace(buildLogFile, downloadMsg, t);
                        progressBar.intermediateResult(Icons.WARNING + " " + downloadMsg);
                    }
                }
            } catch (Throwable t) {
                String checkFailMsg = "Unable to check whether the LST is already in Moderne. Proceeding to build the LST locally";
                LogUtils.logStackTrace(buildLogFile, checkFailMsg, t);
                progressBar.intermediateResult(Icons.WARNING + " " + checkFailMsg);
            }
        } else {
            // Lists every reason that applies. With --offline and no tenant, for example, both
            // lines are written to the log.
            List<String> disabledAutoDownloadMessage = new ArrayList<>();
            if (isNoDownload()) {
                disabledAutoDownloadMessage.add("  * Building with --no-download");
            }
            if (offline) {
                disabledAutoDownloadMessage.add("  * Building with --offline");
            }
            if (!config.hasTenant(repository)) {
                disabledAutoDownloadMessage.add("  * No Moderne tenant configuration found for this repository");
            }

            try {
                Files.write(buildLogFile, ("Not checking for matching LST in Moderne because:\n" + String.join("\n", disabledAutoDownloadMessage)).getBytes(), StandardOpenOption.APPEND);
            } catch (IOException e) {
                // This write sits outside the catching blocks of buildRepository, so an
                // IOException here propagates to run's per-partition catch.
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    /**
     * Writing without open options creates or truncates build.log, so every later write in this
     * class appends after this header line.
     */
    private Path createBuildLog(Repository repository, IndentProgressBar progressBar, Path buildDir) {
        Path buildLogFile = buildDir.resolve("build.log");
        try {
            Files.write(buildLogFile, ("Build log for " + repository + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!isDryRun()) {
            progressBar.intermediateResult("Build output will be written to " + Links.link(buildLogFile, repository.getRootDir()));
        }
        return buildLogFile;
    }

    /**
     * Returns one entry per manifest.csv found: the one directly in the directory, or else those
     * found by searching every subdirectory recursively. Each line counts as one source file;
     * lines containing ",ParseError," add their first comma-separated field to the error list.
     */
    private List<ManifestFileInfo> readManifests(Path buildToolOutput) throws IOException {
        List<ManifestFileInfo> manifestFileInfo = new ArrayList<>(1);
        Path manifestCsv = buildToolOutput.resolve("manifest.csv");
        if (Files.exists(manifestCsv)) {
            int lines;
            List<String> errorFiles = new ArrayList<>();
            try (Stream<String> manifest = Files.lines(manifestCsv)) {
                List<String> manifestContent = manifest.collect(Collectors.toList());
                lines = manifestContent.size();
                String line;
                for (String value : manifestContent) {
                    line = value;
                    if (line.contains(",ParseError,")) {
                        errorFiles.add(line.substring(0, line.indexOf(',')));
                    }
                }
            }
            manifestFileInfo.add(new ManifestFileInfo(lines, errorFiles));
        } else {
            File[] files;
            // listFiles returns null when the path is not a readable directory; that case yields
            // an empty list.
            if ((files = buildToolOutput.toFile().listFiles()) != null) {
                for (File file : files) {
                    // build subprojects can be nested at any level
                    if (file.isDirectory()) {
                        manifestFileInfo.addAll(readManifests(file.toPath()));
                    }
                }
            }
        }
        return manifestFileInfo;
    }

    /**
     * Sends one GraphQL mutation describing the build and each step to the tenant, unless the
     * tenant's host and API host are the same URI or the command is offline. A failed send only
     * prints a warning and, for a CommandException, appends its message to the build log.
     */
    private void reportBuildMetrics(Repository repository, IndentProgressBar progressBar,
                                    ArrayList<BuildStepResult> buildStepResults, long buildStart, int totalSourceFiles,
                                    boolean failed, Tenant tenant, Path buildLogFile) {
        try {
            if (tenant.getHost().toURI().equals(tenant.getApiHost().toURI())) {
                // Do not report if the tenant host and api host are the same.
                return;
            }
        } catch (URISyntaxException e) {
            // A host that cannot be converted to a URI aborts the report with a CommandException,
            // which the caller's finally block then records as a build failure.
            throw new CommandException("Unable to process tenant host " + tenant.getHost() +
                    " as a URL", e);
        }

        Duration buildDuration = Duration.ofNanos(System.nanoTime() - buildStart);
        String query = "mutation($cliBuildResult:CliBuildResultInput!) {\n  reportModerneCliBuildResult(input:$cliBuildResult)\n}";

        // A failure recorded for the repository reports failure even when every step that ran
        // succeeded; an empty step list, as after a download, reports success.
        boolean success = !failed && buildStepResults.stream().allMatch(BuildStepResult::isSuccess);

        String buildUrl = null;
        // Only a Jenkins environment contributes a build link; for any other environment the
        // buildJobLink field is left out of the payload.
        BuildEnvironment buildEnvironment = BuildEnvironment.build(System::getenv);
        if (buildEnvironment instanceof JenkinsBuildEnvironment) {
            JenkinsBuildEnvironment jenkinsBuildEnvironment = (JenkinsBuildEnvironment) buildEnvironment;
            buildUrl = jenkinsBuildEnvironment.getBuildUrl();
        }

        String buildJobLink = buildUrl == null ? "" : String.format("    \"buildJobLink\": \"%s\",\n", escapeJson(buildUrl));

        // The JSON is assembled by string formatting, so every free-text value passes through
        // escapeJson to keep quotes, backslashes and line breaks from breaking the literal.
        String result = String.format("{\n" +
                        "  \"cliBuildResult\": {\n" +
                        "    \"repository\": {\n" +
                        "      \"origin\": \"%s\",\n" +
                        "      \"path\": \"%s\",\n" +
                        "      \"branch\": \"%s\"\n" +
                        "    },\n" +
                        "    \"success\": %s,\n" +
                        "    \"buildTimeMs\": %d,\n" +
                        "    \"sourceFiles\": %d,\n" +
                        "    \"operatingSystem\": \"%s\",\n" +
                        "    \"cliVersion\": \"%s\",\n" +
                        "%s" + // buildJobLink goes here
                        "    \"buildTools\": [\n" +
                        "%s\n" +
                        "    ]\n" +
                        "  }\n" +
                        "}",
                escapeJson(repository.getGitProvenance().getRepositoryOrigin()),
                escapeJson(repository.getRepositoryPath()),
                escapeJson(Optional.ofNullable(repository.getBranch()).orElse("")),
                success,
                buildDuration.toMillis(),
                totalSourceFiles,
                OperatingSystem.get(),
                Versions.getCliVersion(),
                buildJobLink,
                buildStepResults.stream()
                        .map(step -> {
                            String version = step.getBuildStep().getVersion();
                            String versionLine = String.format("        \"version\": \"%s\",\n", escapeJson(version));

                            String tool;
                            // The tool name is chosen from the step's simple class name;
                            // unrecognised classes are reported as "Unknown" and also produce a
                            // warning on the progress bar.
                            switch (step.getBuildStep().getClass().getSimpleName()) {
                                case "MavenBuildStep":
                                    tool = "Maven";
                                    break;
                                case "GradleBuildStep":
                                    tool = "Gradle";
                                    break;
                                case "ResourceBuildStep":
                                    tool = "Native";
                                    break;
                                case "BazelBuildStep":
                                    tool = "Bazel";
                                    break;
                                case "DotNetBuildStep":
                                    tool = "DotNet";
                                    break;
                                case "PythonBuildStep":
                                    tool = "Python";
                                    break;
                                case "JavaScriptBuildStep":
                                    tool = "JavaScript";
                                    break;
                                default:
                                    progressBar.intermediateResult(Icons.WARNING + " Unknown build tool " + step.getBuildStep().getClass().getSimpleName());
                                    tool = "Unknown";
                            }

                            return String.format("      {\n" +
                                            "        \"step\": \"%s\",\n" +
                                            "        \"success\": %s,\n" +
                                            "        \"buildTimeMs\": %d,\n" +
                                            "%s" +
                                            "        \"sourceFiles\": %d\n" +
                                            "      }",
                                    tool,
                                    step.isSuccess(),
                                    step.getTime().toMillis(),
                                    versionLine,
                                    step.getSourceFileCount()
                            );
                        }).collect(Collectors.joining(",\n"))
        );

        if (!offline) {
            GraphqlRequest graphqlRequest = new GraphqlRequest(query, result, tenant);
            try {
                graphqlRequest.response();
                progressBar.intermediateResult(Icons.SUCCESS + " Reported build metrics to Moderne");
            } catch (Throwable ignore) {
                progressBar.intermediateResult(Icons.WARNING + " Failed to report build metrics to Moderne");
                // Only a CommandException has its message appended to the build log; other
                // failures leave just the progress warning.
                if (ignore instanceof CommandException) {
                    CommandException commandException = (CommandException) ignore;
                    try {
                        Files.write(buildLogFile, commandException.getMessage().getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        progressBar.intermediateResult(Icons.WARNING + " Failed to write build log");
                    }
                }
            }
        }
    }

    // Escapes a value for use inside a JSON string literal; null stays null
    private static @Nullable String escapeJson(@Nullable String value) {
        // Backslashes are replaced first so that those added for quotes and control characters are
        // not doubled; for example a"b becomes a\"b.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /**
     * Records one activity entry for a locally built partition, with the Maven and Gradle versions
     * taken from the step results.
     */
    private static void logBuildActivity(String buildId, Path buildDir, Repository repository, ActivityLog.Outcome success,
                                         ArrayList<BuildStepResult> stepResults, long buildStart, int totalSourceFiles, int weight,
                                         PrometheusMeterRegistry buildTimePublisher) {
        Duration buildDuration = Duration.ofNanos(System.nanoTime() - buildStart);
        ActivityLog activityLog = new ActivityLog();
        // Origin and branch must be non-null here; run already rejects partitions with blank Git
        // metadata before they reach this point.
        GitProvenance scmMetadata = Objects.requireNonNull(repository.getGitProvenance());
        activityLog.insert(new ActivityLog.Build(
                        buildId,
                        null,
                        Objects.requireNonNull(scmMetadata.getOrigin()),
                        repository.getRepositoryPath(),
                        Objects.requireNonNull(scmMetadata.getBranch()),
                        success,
                        buildDuration,
                        Duration.ZERO,
                        stepResults.stream().map(BuildStepResult::getBuildStep).filter(MavenBuildStep.class::isInstance)
                                .map(MavenBuildStep.class::cast).filter(mvn -> mvn.getTools() != null)
                                .flatMap(mvn -> mvn.getTools().stream())
                                .map(Maven::getVersion)
                                .findFirst()
                                .orElseGet(() -> stepResults.stream().map(BuildStepResult::getBuildStep).filter(MavenBuildStep.class::isInstance)
                                        .map(MavenBuildStep.class::cast)
                                        .map(MavenBuildStep::getVersion)
                                        .findFirst().orElse(null)),
                        stepResults.stream().map(BuildStepResult::getBuildStep).filter(GradleBuildStep.class::isInstance)
                                .map(GradleBuildStep.class::cast).filter(gradle -> gradle.getTools() != null)
                                .flatMap(gradle -> gradle.getTools().stream())
                                .map(Gradle::getVersion)
                                .findFirst()
                                .orElseGet(() -> stepResults.stream().map(BuildStepResult::getBuildStep).filter(GradleBuildStep.class::isInstance)
                                        .map(GradleBuildStep.class::cast)
                                        .map(GradleBuildStep::getVersion)
                                        .findFirst().orElse(null)),
                        totalSourceFiles,
                        weight,
                        buildDir),
                buildTimePublisher);
    }

    /**
     * Runs Clean.Builds with the argument 1 against the repository and reports how many older
     * builds it deleted.
     */
    private static void cleanOldBuilds(Repository r, IndentProgressBar progressBar) {
        Clean.Result result = new Clean.Builds(1).cleanRepository(r);
        progressBar.intermediateResult(Icons.SUCCESS + " Cleaned " + result.getDeleted() + " older builds.");
    }

    /**
     * Null-safe read of the optional download group, mirroring isStreaming and isDryRun.
     */
    private boolean isNoDownload() {
        return downloadOptions != null && downloadOptions.noDownload;
    }
}
