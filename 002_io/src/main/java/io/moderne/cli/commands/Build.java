/*
 * Builds LST artifacts for each selected repository, first trying to download a matching artifact
 * from the configured tenant and otherwise running each applicable build tool in turn. run walks
 * the repositories and skips those that are metadata-only with no LST or that lack Git origin,
 * branch or change. It hands the rest to buildRepository, and every path records its failure in
 * one insertion-ordered map keyed by repository. Each attempt writes a build.log inside a
 * per-operation directory, adds an activity-log entry and metrics, and may post a JSON build
 * summary through a GraphQL mutation. When all repositories are done, the first recorded failure
 * becomes the cause of a thrown CommandException; otherwise a summary of follow-up commands is
 * printed.
 */
package io.moderne.cli.commands;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.LstArtifact;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.build.BuildContext;
import io.moderne.cli.build.BuildTool;
import io.moderne.cli.build.GradleBuildTool;
import io.moderne.cli.build.LstDownload;
import io.moderne.cli.build.MavenBuildTool;
import io.moderne.cli.config.Configuration;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.config.TenantConfigs;
import io.moderne.cli.config.Versions;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.metrics.a.BuildMetrics;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.DurationUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.serialization.OriginHelper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.Accessors;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.marker.ci.JenkinsBuildEnvironment;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

import static io.moderne.cli.ui.Icons.CLEANED;
import static io.moderne.cli.ui.Icons.REPORTED;
import static io.moderne.cli.ui.Icons.SUCCESS;
import static io.moderne.cli.ui.Icons.WARNING;
import static io.moderne.cli.Links.link;
import static io.moderne.cli.utils.LogUtils.logCommandInfo;
import static io.moderne.cli.utils.LogUtils.logStackTrace;
import static java.util.Collections.singletonMap;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toList;
import static org.fusesource.jansi.Ansi.ansi;
import static org.dorlerio.internal.StringUtils.isBlank;

/**
 * picocli binds the options below before run is called. downloadOptions stays null when neither
 * flag of its group is given, which is why noDownload and the --download-only check both test it
 * for null first.
 */
@CommandLine.Command(name = "build",
        header = "Generates LST artifacts for one or more repositories.",
        description = "Once generated, the artifacts can be uploaded to your artifact management tool so that Moderne can ingest them or they can be used to run recipes locally.\n\n" +
                "While it is possible to manually build and publish your artifacts, we strongly recommend automating this. Please see the @|bold moderneinc/mass-ingest-example|@ repository on GitHub for an idea of how to do that.\n\n" +
                "If the path itself is not a Git repository, then this command will recursively look through the directories to find Git repositories that match the @|bold repository-*|@ options.\n\n" +
                "If this command executes successfully, the LST artifact for each project will be stored in a @|bold .moderne/build|@ directory inside of each repository that is built.\n\n" +
                "If you've set up a connection with Moderne (by running the @|bold mod config moderne|@ command), this command will attempt to download LST artifacts from Moderne instead of building them locally. This will allow you to quickly run recipes and make changes. If you do not want this command to look for LST artifacts in Moderne, you can add the @|bold --no-download|@ flag.")
public class Build extends MultiRepositoryCommand {

    /**
     * Besides being passed into the build context, this flag also turns off the download attempt
     * in buildRepository and the GraphQL report in logReport.
     */
    @CommandLine.Option(names = "--offline", description = "When an underlying build tool has an offline mode, enable it.")
    boolean offline;

    /**
     * With the bare flag picocli supplies the fallback 5005; without the flag the field stays
     * null. It is handed unchanged to BuildContext.create.
     */
    @CommandLine.Option(names = "--jvm-debug", description = "Start a JDWP server on this port and pause for a remote debug connection.", arity = "0..1", fallbackValue = "5005", hidden = true)
    @Nullable
    private Integer jvmDebug;

    /**
     * picocli argument groups are exclusive by default, so --no-download and --download-only
     * cannot be given together.
     */
    @CommandLine.ArgGroup
    DownloadOptions downloadOptions;

    private static class DownloadOptions {

        @CommandLine.Option(names = "--no-download", description = "Do not attempt to download LSTs from Moderne.")
        boolean noDownload;

        @CommandLine.Option(names = "--download-only", description = "Only download LSTs from Moderne. If no download is available, do not build the LST from source.")
        boolean onlyDownload;
    }

    /**
     * In a dry run the steps are still planned, numbered and printed, but no tool runs, no
     * artifact is assembled and the closing run hint is not added.
     */
    @CommandLine.Option(names = "--dry-run", description = "Do not actually build the LST(s), but list the steps that would be required to do so.")
    boolean dryRun;

    /**
     * Compared case-insensitively as a prefix of each tool's simple class name, so "mav" would
     * select a class named Maven. Tools that do not match are skipped before the step counter
     * advances.
     */
    @CommandLine.Option(names = "--only-tool", description = "Only execute the specified step.", hidden = true)
    String onlyTool;

    /**
     * Processes repositories one after another. A failure in one repository is stored in
     * buildFailures and the loop goes on, so a single bad repository does not stop the others from
     * building.
     */
    @Override
    @SneakyThrows
    public void run() {
        // Only downloaded artifacts add to this total. Local builds return Duration.ZERO as their
        // avoidance saving.
        Duration totalAvoidanceTimeSavings = Duration.ZERO;
        List<Repository> repositories = listRepositories();
        printCommandHeader("Building LST(s)");

        List<Object> summary = new ArrayList<>();
        LinkedHashMap<Repository, Throwable> buildFailures = new LinkedHashMap<>();

        // A single cache file with a random name is shared by all repositories in this invocation
        // and removed in the finally block below, even when the loop throws.
        Path mavenCacheFile = ConfigurationDirectory.dotModerne().resolve("maven-" + IdGenerator.randomId() + ".cache");
        boolean partialSuccess = false;
        // One id for the whole invocation. It names the build subdirectory in every repository and
        // tags every activity-log entry, which groups all builds from one run together.
        String operationId = IdGenerator.randomId();

        // Resources close in reverse order: metrics first, then the remote receiver, then the
        // progress bar.
        try (IndentProgressBar progressBar = createProgressBar();
             RemoteProgressBarReceiver progressBarReceiver = new RemoteProgressBarReceiver(progressBar);
             BuildMetrics buildMetrics = new BuildMetrics(ConfigurationDirectory.dotModerne(), Tags.of("command", "build")).start()) {
            for (Repository repository : repositories) {
                prepareRepository(progressBarReceiver, repository);

                // Each of the three branches below ends with a matching unindent, so the nesting
                // level is back to where it started before the next repository.
                progressBar.indent();
                // The build directory is the repository's build dir plus the operation id, so
                // earlier runs keep their own directories until cleanOlderBuilds removes them.
                Path buildDirectory = repository.mkdir(repository.buildDir().resolve(operationId));
                // This must come before every later write, because those writes pass only APPEND.
                // Without CREATE, Files.write fails on a missing file.
                Path buildLogFile = writeBuildLog(repository, progressBar, buildDirectory);
                GitProvenance gitProvenance = repository.getGitProvenance();

                // Nothing can be downloaded or built here, so the repository is counted as a
                // failure with a fixed message instead of calling buildRepository.
                if (repository.isMetadataOnly() && repository.isNoLst()) {
                    // Repository was cloned with metadata only and no LST was found
                    progressBar.intermediateResult(WARNING +
                            " This repository was cloned with metadata only. It cannot be built, and no LST was found in Moderne.");
                    logMetadataOnly(operationId, buildDirectory, repository, buildMetrics.registry(), true);
                    buildFailures.put(repository, new IllegalStateException("LST missing in Moderne."));
                    progressBar.unindent();
                } else if (gitProvenance == null ||
                        isBlank(gitProvenance.getOrigin()) ||
                        isBlank(gitProvenance.getBranch()) ||
                        isBlank(gitProvenance.getChange())) {
                    progressBar.intermediateResult(WARNING + " Skipped because of missing Git metadata.");
                    buildFailures.put(repository, new IllegalStateException("Missing Git metadata"));
                    try {
                        // A null provenance gets a single explanatory line. A partial one logs all
                        // three values so the blank field can be seen.
                        if (gitProvenance == null) {
                            Files.write(buildLogFile, "No git metadata could be read from the repository".getBytes(), StandardOpenOption.APPEND);
                        } else {
                            Files.write(buildLogFile, "Some git provenance was found, but at least one required field was missing".getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLogFile, ("Origin: " + gitProvenance.getOrigin() + "\n").getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLogFile, ("Branch: " + gitProvenance.getBranch() + "\n").getBytes(), StandardOpenOption.APPEND);
                            Files.write(buildLogFile, ("Change: " + gitProvenance.getChange() + "\n").getBytes(), StandardOpenOption.APPEND);
                        }
                        // The provenance may be null here, so origin and branch are recorded as
                        // the literal "unknown" with the InvalidScmMetadata outcome.
                        new ActivityLog().insert(new ActivityLog.Build(
                                        operationId, null, "unknown", repository.getRepositoryPath(), "unknown",
                                        ActivityLog.Outcome.InvalidScmMetadata,
                                        Duration.ZERO, Duration.ZERO,
                                        null, null,
                                        0, 0, buildDirectory),
                                buildMetrics.registry());
                    } catch (IOException e) {
                        progressBar.intermediateResult(WARNING + " Failed to write build log");
                    }
                    progressBar.unindent();
                } else {
                    // buildRepository reports failures by adding to buildFailures rather than by
                    // throwing, so the loop goes on to the next repository.
                    BuildResults buildResults = buildRepository(repository, operationId, buildDirectory, buildLogFile,
                            progressBar, progressBarReceiver, mavenCacheFile, buildFailures, buildMetrics);
                    // Becomes true once any repository returns at least one tool result and all of
                    // its results succeeded. Downloaded, metadata-only, download-only and dry-run
                    // repositories return no results and leave it unchanged.
                    partialSuccess |= buildResults.allSucceeded();

                    // If a parse error occurred in any build tool, mention running the FindParseFailures recipe
                    if (buildResults.buildTools.stream()
                            .anyMatch(bt -> bt.parseErrorCount() > 0)) {
                        // The FindParseFailures hint is added at most once, however many
                        // repositories hit parse errors.
                        if (summary.stream().noneMatch(line -> line.toString().contains("FindParseFailures"))) {
                            summary.add(ansi().render(String.format("Run @|bold mod run %s --recipe FindParseFailures|@ to analyze the parse errors", path)));
                        }
                    }

                    totalAvoidanceTimeSavings = totalAvoidanceTimeSavings.plus(buildResults.avoidanceTimeSavings);
                    progressBar.unindent();
                }
            }

            progressBar.finish("Built " + repositories.size() + " repositories.");
            DurationUtils.printTimeSavings(spec.commandLine().getOut(), totalAvoidanceTimeSavings);
        } finally {
            // Cache cleanup runs even if the loop threw. A delete failure is reported but not
            // rethrown, so it cannot hide the original exception.
            try {
                Files.deleteIfExists(mavenCacheFile);
            } catch (IOException e) {
                reportException(new CommandException("Failed to delete Maven cache file " + mavenCacheFile, e));
            }
        }

        // LinkedHashMap keeps insertion order, so the cause is the earliest failure. With three
        // failed repositories the message reads "3 repositories failed to build".
        if (!buildFailures.isEmpty()) {
            Map.Entry<Repository, Throwable> firstFile = buildFailures.entrySet().iterator().next();
            throw CommandException
                    .builder((buildFailures.size() == 1 ?
                            "A repository" : buildFailures.size() + " repositories") +
                            " failed to build. The exception for the failure" +
                            " on " + firstFile.getKey().toAnsi() + " is shown above.")
                    .cause(firstFile.getValue())
                    .partialSuccess(partialSuccess)
                    .build();
        }

        // The recipe hint only makes sense when something was actually built, so it is left out
        // for dry runs and for an empty repository list.
        if (!dryRun && !repositories.isEmpty()) {
            summary.add(ansi().render(String.format("Run @|bold mod run %s --recipe=<RecipeName>|@", path)));
        }

        printSummary(summary);
    }

    /**
     * Works in phases: optionally download from the tenant, stop early for metadata-only,
     * --download-only or dry-run cases, otherwise run each applicable tool and assemble an
     * artifact. Any exception is caught and put into buildFailures under this repository. The
     * finally block then writes the report and activity entry, and cleans older builds after a
     * success. The returned tool results are empty whenever no tool ran.
     */
    private BuildResults buildRepository(
            Repository repository,
            String operationId,
            Path buildDirectory,
            Path buildLogFile,
            IndentProgressBar progressBar,
            RemoteProgressBarReceiver progressBarReceiver,
            Path mavenCacheFile,
            LinkedHashMap<Repository, Throwable> buildFailures,
            BuildMetrics buildMetrics) {
        TenantConfigs tenantConfigs = configuration.tenantConfigs();
        // One start time measures the download, the whole build and the reported duration, so
        // every duration below includes the time spent planning.
        long buildStart = System.nanoTime();
        int sourceFileCount = 0;
        ArrayList<BuildToolResult> buildToolResults = new ArrayList<>();
        boolean downloaded = false;
        boolean skipped = false;
        LstArtifact artifact = null;
        try {
            progressBar.setExtraMessage("Making a plan");

            // Any of the three conditions skips the download. The reasons are written to the log,
            // and the code then goes on to the local build.
            if (noDownload() || offline || !tenantConfigs.hasTenant(repository)) {
                List<String> messages = new ArrayList<>();
                if (noDownload()) {
                    messages.add("  * Building with --no-download");
                }
                if (offline) {
                    messages.add("  * Building with --offline");
                }
                if (!tenantConfigs.hasTenant(repository)) {
                    messages.add("  * No Moderne tenant configuration found for this repository");
                }

                try {
                    Files.write(buildLogFile,
                            ("Not checking for matching LST in Moderne because:\n" + String.join("\n", messages)).getBytes(),
                            StandardOpenOption.APPEND);
                } catch (IOException e) {
                    // The wrapped exception is caught by the outermost catch of this method and
                    // recorded as this repository's failure.
                    throw new RuntimeException(e);
                }

            } else {
                try {
                    // A null result means no matching artifact was found, and control drops
                    // through to a local build.
                    LstDownload download = LstDownload.forRepository(repository, tenantConfigs.tenantFor(repository), buildLogFile);
                    if (download != null) {
                        try {
                            progressBar.intermediateResult("> Step 1 - download from Moderne");
                            progressBar.setExtraMessage("Downloading LST from Moderne");
                            Files.write(buildLogFile, "Downloading LST from Moderne".getBytes(), StandardOpenOption.APPEND);
                            Duration downloadAvoidanceTimeSavings = Duration.ZERO;
                            // Each downloaded artifact adds the build time stored in it to the
                            // saving. For example, two artifacts recorded at 90,000 and 30,000 ms
                            // give two minutes saved.
                            for (Path path : download.paths(buildDirectory)) {
                                String msg = " Downloaded LST " + Links.link(path, repository.getRootDir());
                                progressBar.intermediateResult(SUCCESS + msg);
                                Files.write(buildLogFile, msg.getBytes(), StandardOpenOption.APPEND);
                                LstArtifact downloadedArtifact = LstArtifact.load(path);
                                downloadAvoidanceTimeSavings = downloadAvoidanceTimeSavings.plus(requireNonNull(downloadedArtifact).durationMillis(), ChronoUnit.MILLIS);
                            }
                            // Setting this makes the finally block skip logReport and logBuild,
                            // because the Downloaded entry below already records this attempt.
                            downloaded = true;

                            new ActivityLog().insert(new ActivityLog.Build(operationId, null,
                                            repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                                            ActivityLog.Outcome.Downloaded, Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO,
                                            null, null, 0, 0, buildDirectory),
                                    buildMetrics.registry());

                            // Returns an empty result list, so allSucceeded is false for a
                            // download. The finally block still runs and cleans older builds
                            // because nothing failed or was skipped.
                            return new BuildResults(buildToolResults, Duration.ofNanos(System.nanoTime() - buildStart), downloadAvoidanceTimeSavings);
                        } catch (Throwable t) {
                            String msg = " Failed to download the LST from Moderne. Proceeding to build the LST locally";
                            logStackTrace(buildLogFile, msg, t);
                            progressBar.intermediateResult(WARNING + msg);
                        }
                    }
                } catch (Throwable t) {
                    String msg = "Unable to check whether the LST is already in Moderne. Proceeding to build the LST locally";
                    logStackTrace(buildLogFile, msg, t);
                    progressBar.intermediateResult(WARNING + msg);
                }
            }

            // Reached only when no download succeeded. The finally block skips logBuild for
            // metadata-only repositories, so logMetadataOnly is the only activity entry.
            if (repository.isMetadataOnly()) {
                // Repository was cloned with metadata only; there is no source to build
                progressBar.intermediateResult("This repository was cloned with metadata only. It cannot be built.");
                logMetadataOnly(operationId, buildDirectory, repository, buildMetrics.registry(), repository.isNoLst());
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
            }

            // skipped keeps the finally block from logging a build or cleaning older builds, since
            // nothing was produced.
            if (downloadOptions != null && downloadOptions.onlyDownload) {
                // Downloads were requested but nothing was downloaded; skip the build
                progressBar.intermediateResult("Skipping build because --download-only was specified");
                skipped = true;
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
            }

            try {
                BuildContext ctx = BuildContext.create(
                        repository,
                        buildDirectory,
                        mavenCacheFile,
                        offline,
                        jvmDebug,
                        progressBar
                );

                // Counts only the tools that pass both filters, so step numbers stay consecutive.
                // If the first of three tools does not apply, the second one is labelled Step 1.
                int i = 0;
                for (BuildTool buildTool : ctx.tools()) {
                    // A tool that already holds a failure adds a failed result and throws. The
                    // catch below records it, and no later tool runs.
                    if (buildTool.failure() != null) {
                        buildToolResults.add(new BuildToolResult(buildTool, false, Duration.ZERO, 0, 0));
                        throw buildTool.failure();
                    }

                    if (onlyTool != null && !buildTool.getClass().getSimpleName().toLowerCase().startsWith(onlyTool.toLowerCase())) {
                        continue;
                    }

                    if (!buildTool.applies(ctx)) {
                        continue;
                    }

                    i++;
                    Path outputDir = buildTool.outputDir(ctx);
                    // An empty output directory means the tool works at the repository root, so no
                    // location suffix is printed. Otherwise output looks like "> Step 1 - <name>
                    // in ./api" on Unix.
                    if (outputDir.toString().isEmpty()) {
                        progressBar.intermediateResult(String.format("%s Step %d - %s", ">", i, buildTool.displayName()));
                    } else {
                        progressBar.intermediateResult(String.format("%s Step %d - %s in .%s%s", ">", i, buildTool.displayName(), File.separator, outputDir));
                    }
                    if (!dryRun) {
                        progressBar.indent();
                        long stepStart = System.nanoTime();
                        // Each step gets its own directory named from the step number and the
                        // lowercased class name; a class named Maven at step 1 gives "1-maven".
                        Path resolve = buildDirectory.resolve(i + "-" + buildTool.getClass().getSimpleName().toLowerCase());
                        Path stepBuildDirectory = repository.mkdir(resolve);
                        // The recorder writes this step's metrics to metrics.txt in the step
                        // directory and closes when the step ends, whether it succeeded or failed.
                        try (BuildMetrics.Recorder recorder = buildMetrics.recorder(
                                stepBuildDirectory.resolve("metrics.txt")
                        )) {
                            buildTool.run(ctx, stepBuildDirectory, progressBarReceiver);
                            // The tool is expected to leave manifest.csv in its step directory.
                            // With no manifest, the step counts as zero sources and no parse
                            // errors.
                            ManifestFileInfo manifestFileInfo = readManifest(stepBuildDirectory);
                            sourceFileCount += manifestFileInfo.sourceFileCount();
                            int parseErrorCount = manifestFileInfo.filesWithParseErrors().size();
                            if (parseErrorCount > 0) {
                                progressBar.intermediateResult(String.format(
                                        "%s %d source%s produced parse errors",
                                        WARNING, parseErrorCount, parseErrorCount == 1 ? "" : "s"
                                ));
                                logCommandInfo(buildLogFile, singletonMap("Files with parse errors", manifestFileInfo.filesWithParseErrors()));
                            }
                            buildToolResults.add(new BuildToolResult(
                                    buildTool,
                                    true,
                                    Duration.ofNanos(System.nanoTime() - stepStart),
                                    manifestFileInfo.sourceFileCount(),
                                    parseErrorCount
                            ));
                        } catch (IOException e) {
                            buildToolResults.add(new BuildToolResult(
                                    buildTool,
                                    false,
                                    Duration.ofNanos(System.nanoTime() - stepStart),
                                    0,
                                    0
                            ));
                            buildFailures.put(repository, new UncheckedIOException(e));
                            logStackTrace(buildLogFile, "BUILD FAILED with an exception", e);
                            break;
                        } catch (Throwable t) {
                            buildToolResults.add(new BuildToolResult(
                                    buildTool,
                                    false,
                                    Duration.ofNanos(System.nanoTime() - stepStart),
                                    0,
                                    0
                            ));
                            buildFailures.put(repository, t);
                            logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
                            break;
                        } finally {
                            progressBar.unindent();
                        }
                    }
                }
            } catch (Throwable t) {
                buildFailures.put(repository, t);
                logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
            }

            // A dry run returns here even if a failure was recorded above. In that case the
            // finally block still logs a Failure entry, because failed overrides skipped.
            if (dryRun) {
                skipped = true;
                return new BuildResults(Collections.emptyList(), Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
            }

            if (buildFailures.containsKey(repository)) {
                progressBar.intermediateResult(WARNING + " Failed to build an LST.");
            } else {
                // The artifact is assembled from everything the steps left in buildDirectory. A
                // null result counts as a failure even though every tool succeeded.
                artifact = LstArtifact.build(
                        repository,
                        buildDirectory,
                        buildLogFile,
                        Duration.ofNanos(System.nanoTime() - buildStart)
                );
                if (artifact == null) {
                    progressBar.intermediateResult(WARNING + " Build process reported success but did not produce a valid LST");
                    buildFailures.put(repository, new IllegalStateException("Build process reported success but did not produce a valid LST jar in " + link(buildDirectory, repository.getRootDir())));
                } else {
                    progressBar.intermediateResult(SUCCESS + " Built LST " + link(artifact.jar(), repository.getRootDir()));
                }
            }
        } catch (Throwable t) {
            buildFailures.put(repository, t);
            logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
        } finally {
            try {
                // The finally block decides whether to log from state set in the try: downloaded,
                // skipped and whether a failure was recorded.
                boolean failed = buildFailures.containsKey(repository);

                // Logging happens unless the attempt was a download or metadata-only, or was
                // skipped without failing. A dry run that hit an error is still logged as a
                // Failure.
                if (!downloaded && !repository.isMetadataOnly() && (failed || !skipped)) {
                    if (tenantConfigs.hasTenant(repository)) {
                        logReport(repository, progressBar, buildToolResults, buildStart, sourceFileCount, failed, tenantConfigs.tenantFor(repository));
                    }
                    logBuild(operationId, buildDirectory, repository, failed ? ActivityLog.Outcome.Failure : ActivityLog.Outcome.Success,
                            buildToolResults, buildStart, sourceFileCount, failed || artifact == null ? 0 : artifact.weight(), buildMetrics.registry());
                }

                // only clean old builds if the build was successful
                if (!failed && !skipped) {
                    cleanOlderBuilds(repository, progressBar);
                }
            } catch (Throwable t) {
                buildFailures.put(repository, t);
                logStackTrace(buildLogFile, "BUILD FAILED with an exception", t);
            }
        }
        // The normal local-build return. Its avoidance saving is always zero, because no time was
        // saved by building locally.
        return new BuildResults(buildToolResults, Duration.ofNanos(System.nanoTime() - buildStart), Duration.ZERO);
    }

    /**
     * Creates build.log, or truncates one left from a previous use of this directory, writing a
     * one-line header. A write failure is thrown unchecked and is not caught by run's loop.
     */
    private Path writeBuildLog(Repository repository, IndentProgressBar progressBar, Path buildDirectory) {
        Path buildLogFile = buildDirectory.resolve("build.log");
        try {
            Files.write(buildLogFile, ("Build log for " + repository + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (!dryRun) {
            progressBar.intermediateResult("Build output will be written to " + link(buildLogFile, repository.getRootDir()));
        }
        return buildLogFile;
    }

    /**
     * Every line of manifest.csv counts as one source file. A line containing ",ParseError,"
     * contributes its text before the first comma; for example "src/A.java,ParseError,x" adds
     * "src/A.java". When there is no manifest the result is 0 and an empty list.
     */
    @SneakyThrows
    private static Build.ManifestFileInfo readManifest(Path buildDirectory) {
        int sourceFileCount = 0;
        List<String> filesWithParseErrors = new ArrayList<>();

        Path manifest = buildDirectory.resolve("manifest.csv");
        if (Files.exists(manifest)) {
            try (Stream<String> stream = Files.lines(manifest)) {
                List<String> allSources = stream.collect(toList());
                sourceFileCount = allSources.size();
                for (String s : allSources) {
                    if (s.contains(",ParseError,")) {
                        filesWithParseErrors.add(s.substring(0, s.indexOf(',')));
                    }
                }
            }
        }
        return new Build.ManifestFileInfo(sourceFileCount, filesWithParseErrors);
    }

    /**
     * Builds the JSON payload by string formatting, escaping the free-text values, and sends it as
     * a GraphQL mutation to the tenant. Offline runs skip sending. A send failure only prints a
     * warning and never fails the build.
     */
    private void logReport(Repository repository, IndentProgressBar progressBar, ArrayList<BuildToolResult> buildTools, long start, int sourceFileCount, boolean failed, Tenant tenant) {
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        String mutation = "mutation($cliBuildResult:CliBuildResultInput!) {\n" +
                "  reportModerneCliBuildResult(input:$cliBuildResult)\n" +
                "}";
        // This is false when a failure was recorded for the repository, even if every tool
        // that ran succeeded.
        boolean success = !failed && buildTools.stream().allMatch(Build.BuildToolResult::success);
        GitProvenance gp = repository.getGitProvenance();
        String buildJobLink = null;
        // The CI environment is read from environment variables. Only a Jenkins environment
        // supplies a build URL.
        BuildEnvironment build = BuildEnvironment.build(System::getenv);
        if (build instanceof JenkinsBuildEnvironment) {
            JenkinsBuildEnvironment jenkinsEnv = (JenkinsBuildEnvironment) build;
            buildJobLink = jenkinsEnv.getBuildUrl();
        }

        // The link becomes either nothing or a complete JSON line with its trailing comma, so the
        // payload's %s slot is either empty or a well-formed field.
        if (buildJobLink == null) {
            buildJobLink = "";
        } else {
            buildJobLink = String.format("    \"buildJobLink\": \"%s\",\n", escapeJson(buildJobLink));
        }

        // Each tool result becomes one JSON object, and the objects are joined by ",\n" to form
        // the array body.
        String buildToolSection = buildTools.stream()
                .map(bt -> {
                    String bv = null;
                    // Only Maven and Gradle tools expose a version, so every other tool's entry
                    // has no "version" field.
                    if (bt.buildTool() instanceof MavenBuildTool) {
                        bv = ((MavenBuildTool) bt.buildTool()).version();
                    } else if (bt.buildTool() instanceof GradleBuildTool) {
                        bv = ((GradleBuildTool) bt.buildTool()).version();
                    }

                    String buildVersionSection = "";
                    if (bv != null) {
                        buildVersionSection += String.format(
                                "        \"version\": \"%s\",\n",
                                escapeJson(bv));
                    }

                    String step = "";
                    // The step label comes from the tool's simple class name. An unlisted class
                    // keeps the empty string and is reported as "step": "".
                    switch (bt.buildTool().getClass().getSimpleName()) {
                        case "Maven":
                            step = "Maven";
                            break;
                        case "Gradle":
                            step = "Gradle";
                            break;
                        case "ModJavaBuild":
                            step = "Modjava";
                            break;
                        case "Bazel":
                            step = "Bazel";
                            break;
                        case "NativeBuild":
                            step = "Native";
                            break;
                        default:
                            break;
                    }

                    // Every entry reports the source file count for that one tool.
                    return String.format(""
                                    + "      {\n"
                                    + "        \"step\": \"%s\",\n"
                                    + "        \"success\": %s,\n"
                                    + "        \"buildTimeMs\": %d,\n"
                                    + "%s"
                                    + "        \"sourceFiles\": %d\n"
                                    + "      }",
                            step,
                            bt.success(),
                            bt.time().toMillis(),
                            buildVersionSection,
                            bt.sourceFileCount()
                    );
                })
                .collect(Collectors.joining(",\n"));

        // A tenant-configured origin takes precedence over the Git origin before stripOrigin is
        // applied.
        String tenantOrigin = Configuration.instance().moderne().origin(repository);
        // The top-level sourceFiles is the sum over all steps, while each entry in buildTools
        // holds only its own step's count.
        String graphqlPayload = String.format(""
                        + "{\n"
                        + "  \"cliBuildResult\": {\n"
                        + "    \"repository\": {\n"
                        + "      \"origin\": \"%s\",\n"
                        + "      \"path\": \"%s\",\n"
                        + "      \"branch\": \"%s\"\n"
                        + "    },\n"
                        + "    \"success\": %s,\n"
                        + "    \"buildTimeMs\": %d,\n"
                        + "    \"sourceFiles\": %d,\n"
                        + "    \"operatingSystem\": \"%s\",\n"
                        + "    \"cliVersion\": \"%s\",\n"
                        + "%s"
                        + "    \"buildTools\": [\n%s\n"
                        + "    ]\n"
                        + "  }\n"
                        + "}",
                escapeJson(OriginHelper.stripOrigin(tenantOrigin != null ? tenantOrigin : gp.getOrigin())),
                escapeJson(repository.getRepositoryPath()),
                escapeJson(Optional.ofNullable(gp.getBranch()).orElse("")),
                success,
                duration.toMillis(),
                sourceFileCount,
                OperatingSystem.get(),
                Versions.getCliVersion(),
                buildJobLink,
                buildToolSection);

        if (!offline) {
            GraphqlRequest graphqlRequest = new GraphqlRequest(mutation, graphqlPayload, tenant);
            try {
                graphqlRequest.response();
                progressBar.intermediateResult(REPORTED + " Reported build metrics to Moderne");
            } catch (Throwable err) {
                progressBar.intermediateResult(WARNING + " Failed to report build metrics to Moderne");
            }
        }
    }

    // Escapes backslashes and quotes so the value can sit inside a JSON string literal
    private static @Nullable String escapeJson(@Nullable String value) {
        // Backslashes must be doubled before quotes are escaped; otherwise the backslash added in
        // front of a quote would be doubled as well. For example, a"b\c becomes a\"b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Records the first Gradle version and the first Maven version found among the tool results,
     * or null when that tool did not run.
     */
    private static void logBuild(String operationId, Path buildDirectory, Repository repository, ActivityLog.Outcome outcome, ArrayList<BuildToolResult> buildTools, long start,
                                 int sourceFileCount, int lstWeight, PrometheusMeterRegistry registry) {
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        new ActivityLog().insert(new ActivityLog.Build(operationId, null,
                        repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                        outcome, duration, Duration.ZERO,
                        buildTools.stream()
                                .map(Build.BuildToolResult::buildTool)
                                .filter(bt -> bt instanceof GradleBuildTool)
                                .map(bt -> ((GradleBuildTool) bt).version())
                                .findFirst()
                                .orElse(null),
                        buildTools.stream()
                                .map(Build.BuildToolResult::buildTool)
                                .filter(bt -> bt instanceof MavenBuildTool)
                                .map(bt -> ((MavenBuildTool) bt).version())
                                .findFirst()
                                .orElse(null),
                        sourceFileCount, lstWeight, buildDirectory),
                registry);
    }

    /**
     * noLst selects the NoLst outcome over MetadataOnly. Both record zero durations, zero sources
     * and no tool versions.
     */
    private static void logMetadataOnly(String operationId, Path buildDirectory, Repository repository,
                                        PrometheusMeterRegistry registry, boolean noLst) {
        new ActivityLog().insert(new ActivityLog.Build(operationId, null,
                        repository.getGitProvenance().getOrigin(), repository.getRepositoryPath(), repository.getGitProvenance().getBranch(),
                        noLst ? ActivityLog.Outcome.NoLst : ActivityLog.Outcome.MetadataOnly, Duration.ZERO, Duration.ZERO,
                        null,
                        null,
                        0, 0, buildDirectory),
                registry);
    }

    /**
     * Builds older than this run are removed using Clean's logic, and the removed count is shown
     * on the progress bar.
     */
    private static void cleanOlderBuilds(Repository repository, IndentProgressBar progressBar) {
        Clean.Builds builds = new Clean.Builds(1);
        Clean.Result result = builds.clean(repository);
        progressBar.intermediateResult(CLEANED + " Cleaned " + result.removed() + " older builds.");
    }

    /**
     * The argument group is null when neither of its flags was given, which is treated as
     * downloads being allowed.
     */
    private boolean noDownload() {
        return downloadOptions != null && downloadOptions.noDownload;
    }

    @Value
    @Accessors(fluent = true)
    private static class ManifestFileInfo {
        int sourceFileCount;
        List<String> filesWithParseErrors;
    }

    /**
     * A failed tool is recorded with success false and zero source and parse-error counts,
     * whatever it had done before failing.
     */
    @Value
    @Accessors(fluent = true)
    public static class BuildToolResult {
        BuildTool buildTool;
        boolean success;
        Duration time;
        int sourceFileCount;
        int parseErrorCount;
    }

    /**
     * avoidanceTimeSavings is non-zero only for the download path; every other path returns
     * Duration.ZERO.
     */
    @Value
    @Accessors(fluent = true)
    public static class BuildResults {
        List<BuildToolResult> buildTools;
        Duration buildTime;
        Duration avoidanceTimeSavings;

        public boolean allSucceeded() {
            // An empty result list returns false, so downloaded, metadata-only, download-only and
            // dry-run attempts never count as successes.
            return buildTools.stream().allMatch(BuildToolResult::success) && !buildTools.isEmpty();
        }
    }
}
