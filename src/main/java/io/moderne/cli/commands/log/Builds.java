/*
 * Bundles the build log that each selected repository reports as its latest into a zip, then
 * appends a manifest entry for every build it added. The Add subcommand lists repositories, opens
 * the zip through LogBundle and copies each log under a "builds" entry keyed by repository path
 * and build id. Build ids are gathered as logs are added and are used once the loop ends, for the
 * manifest and the summary.
 */
package io.moderne.cli.commands.log;

import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "builds", header = "Bundle the logs of LST builds.",
        description = "Adds the build logs of each repository to a zip, with a manifest of the builds from the activity log.",
        subcommands = {
                Builds.Add.class
        })
public class Builds extends StandardCommand {

    @CommandLine.Command(name = "add", header = "Add build logs to a zip.",
            description = "Adds the log of the most recent build of each repository to the zip, making the zip when it does not exist.")
    public static class Add extends MultiRepositoryCommand {

        @CommandLine.Parameters(index = "1", description = "The zip file to add the logs to.")
        Path zip;

        @CommandLine.Option(names = "--last-build", required = true, description = "Add the logs of the most recent build of each repository.")
        boolean lastBuild;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repositories = listRepositories();
            printStep("Adding build logs to " + zip);
            // A LinkedHashSet keeps the manifest in the order logs were added and records a build
            // id shared by several repositories only once.
            Set<String> buildIds = new LinkedHashSet<>();
            // The receiver's port is handed to appendManifest below. The progress bar, the
            // receiver and the zip are all closed when the block ends.
            try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size());
                 RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar);
                 FileSystem bundle = LogBundle.open(zip)) {
                for (Repository repository : repositories) {
                    printRepository(progressBar, repository);
                    progressBar.indent();
                    File buildLog = repository.latestBuildLog();
                    // A repository without a build log is skipped with a warning but still
                    // advances the progress bar.
                    if (buildLog == null) {
                        progressBar.intermediateResult(Icons.WARNING + " No build log found");
                    } else {
                        // The build id is the name of the directory holding the log, so a log at
                        // builds/abc/build.log gives the id abc.
                        String buildId = buildLog.getParentFile().getName();
                        LogBundle.add(bundle, buildLog.toPath(), "builds", repository.getRepositoryPath(), buildId);
                        buildIds.add(buildId);
                        progressBar.intermediateResult(Icons.SUCCESS + " Added the log of build " + buildId);
                    }
                    progressBar.unindent().step();
                }
                // This runs after the loop so the manifest sees every collected id. With no ids,
                // the callback appends nothing.
                LogBundle.appendManifest(bundle, "builds", path, receiver.getPort(), (modJava, manifest) -> {
                    for (String buildId : buildIds) {
                        modJava.appendBuildLogManifest(manifest, buildId);
                    }
                });
                // One id prints "build" and any other count prints "builds", so zero prints "0
                // builds".
                progressBar.finish("\nAdded the logs of " + buildIds.size() + " build" + (buildIds.size() == 1 ? "" : "s"));
            }
            printNextSteps(List.of("Share " + Links.link(zip)));
        }
    }
}
