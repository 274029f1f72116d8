/*
 * Publishes the latest LST build of each selected repository partition to the configured artifact
 * store and shows one result per partition on an indented progress bar. For each partition it
 * resolves the artifact store and loads the latest build. Downloaded or already published builds
 * are skipped, a build is published when a remote target is set, and otherwise it is counted as
 * published. Exceptions are logged to a file in the partition's dotModerne directory and collected
 * in insertion order. After every partition is handled, collected failures become one
 * CommandException when output is enabled; otherwise a summary of published and skipped counts
 * finishes the bar.
 */
package io.moderne.cli.commands;

import io.moderne.cli.Build2;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "publish", header = "Publishes the LST artifacts for one or more projects.",
        description = "Once published to your artifact repository, Moderne will be able to ingest them " +
                "and they will, in turn, be usable inside of Moderne.\n\n" +
                "You must run @|bold mod build|@ before you can run this command." +
                " You also must set up an artifact repository connection by running @|bold mod config lsts artifacts|@ before this command will work.")
public class Publish extends MultiRepositoryCommand {

    /**
     * Passed as given to each repository's getPartitions call; it stays null when the option is
     * not supplied.
     */
    @CommandLine.Option(names = "--partition", arity = "0..*",
            description = "(INCUBATING) The name of the partitions to publish. If not specified, the recipe will publish " +
                    "all partitions (or the whole repository if there are no partitions).")
    private @Nullable List<String> partitions;

    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();
        printStep("Publishing LST(s)");

        // Kept in insertion order so the first entry is the first partition that failed, which the
        // final exception names and uses as its cause.
        Map<Repository, Throwable> failures = new LinkedHashMap<>();
        // These counters count partitions, not repositories: a repository with two partitions that
        // both publish adds 2.
        int repositoriesPublished = 0;
        int repositoriesAlreadyPublished = 0;
        // try-with-resources releases the bar even when the failure exception below is thrown from
        // inside the block.
        try (IndentProgressBar pb = createProgressBar().setMax(repositories.size())) {
            for (Repository repo : repositories) {
                for (Repository repoToRun : repo.getPartitions(partitions)) {
                    printRepository(pb, repoToRun);
                    // The finally block unindents and steps on every path, including continue and
                    // caught exceptions, so indentation stays balanced.
                    pb.indent();

                    try {
                        // Resolved per partition, so partitions may map to different stores. A
                        // missing store, or one with neither a remote nor a local location, fails
                        // only this partition through the catch below and does not stop the loop.
                        ArtifactStore artifactStore = (ArtifactStore) config.artifacts().resolve(repoToRun);
                        if (artifactStore == null || (artifactStore.getRemote() == null && artifactStore.getLocal() == null)) {
                            throw new CommandException("No artifact store is configured. Please run `mod config lsts artifacts` " +
                                    "to configure the location where LSTs are published.");
                        }

                        Build2 build;
                        // Load failures are handled apart from the outer catch: they print a
                        // warning and the error and skip the partition, but they are never added
                        // to failures, so they never make the command fail.
                        try {
                            build = repoToRun.latestBuild();
                        } catch (Throwable t) {
                            pb.intermediateResult(Icons.WARNING + " Skipping because the LST was found, but could not be loaded");
                            if (t instanceof Build2.BuildLoadException) {
                                // BuildLoadException is rewrapped with the partition so the
                                // printed error names it.
                                printError(((Build2.BuildLoadException) t).forRepository(repoToRun));
                            } else {
                                printError(t);
                            }
                            // continue still runs the finally block, so the unindent and the
                            // progress step happen here too.
                            continue;
                        }

                        // A null build means no LST exists for this partition.
                        if (build != null) {
                            pb.setExtraMessage(build.getName() + ":" + build.getVersion());

                            // Downloaded builds are skipped and not counted in either total.
                            if (build.isDownloaded()) {
                                pb.intermediateResult(Icons.SUCCESS + " Skipping because the latest LST was " +
                                        "downloaded, not built");
                            } else if (artifactStore.getRemote() != null) {
                                // The publish result reports whether the artifact was already at
                                // the remote location, which decides which counter grows.
                                Build2.PublishResult publishResult = build.publish(artifactStore.getRemote().getTarget());
                                if (publishResult.isAlreadyPublished()) {
                                    pb.intermediateResult(Icons.SUCCESS + " Skipping because the latest LST was already " +
                                            "published at " + publishResult.getLocation());
                                    repositoriesAlreadyPublished++;
                                } else {
                                    pb.intermediateResult(Icons.SUCCESS + " Published " + publishResult.getLocation());
                                    repositoriesPublished++;
                                }
                            } else {
                                pb.intermediateResult(Icons.SUCCESS + " Copied to ?");
                                repositoriesPublished++;
                            }
                        } else {
                            pb.intermediateResult(Icons.WARNING + " Skipping because no LST was found");
                        }
                    } catch (Exception e) {
                        // The full stack trace goes to publish-error.log, and the bar shows a
                        // short message numbered by how many failures have been collected so far.
                        Path p = repoToRun.dotModerne().resolve("publish-error.log");
                        LogUtils.logStackTrace(p, "LST publishing failed with an exception", e);
                        failures.put(repoToRun, e);
                        pb.intermediateResult(errorMessage("Publish LST produced an error.", repoToRun, p, failures.size()));
                    } finally {
                        pb.unindent().step();
                    }
                }
            }

            // Failures turn into an exception only when output is enabled; otherwise control falls
            // through to the summary. partialSuccess is set when at least one partition was
            // published or already published. Example: three failures give "3 repositories failed
            // to publish" with the first failure as cause.
            if (isOutputEnabled() && !failures.isEmpty()) {
                Map.Entry<Repository, Throwable> firstFailure = failures.entrySet().iterator().next();
                throw CommandException.builder((failures.size() == 1 ? "A repository" : failures.size() + " repositories") +
                                " failed to publish. The exception for the failure on " + firstFailure.getKey()
                                        .toAnsi() + " is shown above.")
                        .cause(firstFailure.getValue())
                        .partialSuccess(repositoriesPublished > 0 || repositoriesAlreadyPublished > 0)
                        .showCause(true).build();
            }

            String message;
            // Example: 2 published and 1 already published gives "Published 2 LSTs and skipped
            // publishing 1 up to date LST"; both zero gives "No LSTs published".
            if (repositoriesAlreadyPublished == 0 && repositoriesPublished == 0) {
                message = "No LSTs published";
            } else if (repositoriesAlreadyPublished == 0) {
                message = "Published " + repositoriesPublished + " LST" +
                        (repositoriesPublished == 1 ? "" : "s");
            } else if (repositoriesPublished == 0) {
                message = "Skipped " + repositoriesAlreadyPublished + " up to date LST" +
                        (repositoriesAlreadyPublished == 1 ? "" : "s");
            } else {
                message = "Published " + repositoriesPublished + " LST" + (repositoriesPublished == 1 ? "" : "s") +
                        " and skipped publishing " + repositoriesAlreadyPublished + " up to date LST" +
                        (repositoriesAlreadyPublished == 1 ? "" : "s");
            }
            pb.finish("\n" + message);
        }
    }
}
