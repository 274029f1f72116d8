/*
 * Bundles the log files of one recipe run across a repository group into a zip. Add takes the run
 * to be the greatest latest-run id among the selected repositories. It copies each partition's
 * .log files from that run's directory into the zip through LogBundle, and collects the
 * organizations of the partitions that had logs. While the zip is still open, it has mod-java
 * append one manifest section per organization to runs/manifest.csv. Only after the zip is closed
 * does it point the user to the file.
 */
package io.moderne.cli.commands.log;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(name = "runs", header = "Bundle the logs of recipe runs.",
        description = "Adds the recipe run logs of each repository to a zip, with a manifest of the run from the activity log.",
        subcommands = {
                Runs.Add.class
        })
public class Runs extends StandardCommand {

    @CommandLine.Command(name = "add", header = "Add recipe run logs to a zip.",
            description = "Adds the logs of the most recent recipe run to the zip, making the zip when it does not exist.")
    public static class Add extends MultiRepositoryCommand {

        @CommandLine.Parameters(index = "1", description = "The zip file to add the logs to.")
        Path zip;

        @CommandLine.Option(names = "--last-run", required = true, description = "Add the logs of the most recent recipe run. " +
                "The last recipe run is determined from the whole repository group, not on an individual repository basis.")
        boolean lastRun;

        @Override
        @SneakyThrows
        public void run() {
            List<Repository> repositories = listRepositories();
            // The greatest run id of the group, as --last-recipe-run selects it.
            String runId = null;
            for (Repository repository : repositories) {
                String latest = repository.latestRun();
                // Ids are compared as strings with compareTo, so for latest ids "a" and "b" the
                // run is "b". A repository with no run (null) is skipped.
                if (latest != null && (runId == null || latest.compareTo(runId) > 0)) {
                    runId = latest;
                }
            }
            // Reached only when no selected repository has any run, which includes an empty
            // selection.
            if (runId == null) {
                throw new CommandException("No recipe run was found", Ansi.ansi().render("Run @|bold mod run|@ first").toString());
            }
            printStep("Adding the logs of recipe run " + runId + " to " + zip);
            // Insertion-ordered and free of duplicates, so each organization gets one manifest
            // append, in first-seen order. Null organization names are allowed.
            Set<@Nullable String> organizations = new LinkedHashSet<>();
            int added = 0;
            // Resources close in reverse order, so the zip file system is closed, and the zip
            // written out, before the receiver and the progress bar.
            try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size());
                 RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar);
                 FileSystem bundle = LogBundle.open(zip)) {
                for (Repository repo : repositories) {
                    for (Repository repository : repo.getPartitions()) {
                        printRepository(progressBar, repository);
                        progressBar.indent();
                        Path runDir = repository.recipeRunDir(runId);
                        List<Path> logs = List.of();
                        if (Files.isDirectory(runDir)) {
                            try (Stream<Path> files = Files.list(runDir)) {
                                // Sorting by path fixes the order in which files are added to the
                                // zip and listed in the message.
                                logs = files.filter(f -> f.getFileName().toString().endsWith(".log")).sorted().collect(Collectors.toList());
                            }
                        }
                        if (logs.isEmpty()) {
                            progressBar.intermediateResult(Icons.WARNING + " No log of this recipe run found");
                        } else {
                            for (Path log : logs) {
                                // Each log lands at runs/REPOSITORY/RUNID/FILE, and a file already
                                // there from an earlier add is replaced.
                                LogBundle.add(bundle, log, "runs", repository.getRepositoryPath(), runId);
                            }
                            organizations.add(repository.getOrganizationName());
                            // Counts partitions that contributed logs, not repositories; a
                            // partition without logs only gets a warning.
                            added++;
                            progressBar.intermediateResult(Icons.SUCCESS + " Added " + logs.stream()
                                    .map(l -> l.getFileName().toString()).collect(Collectors.joining(", ")));
                        }
                        progressBar.unindent().step();
                    }
                }
                // The lambda needs an effectively final variable, and runId is reassigned in the
                // loop above.
                String id = runId;
                // Called inside the try so the bundle is still open; the receiver's port is handed
                // to mod-java as its progress bar port.
                LogBundle.appendManifest(bundle, "runs", path, receiver.getPort(), (modJava, manifest) -> {
                    for (String organization : organizations) {
                        modJava.appendRunLogManifest(manifest, id, organization);
                    }
                });
                progressBar.finish("\nAdded the run logs of " + repositoryCount(added));
            }
            // Runs after the try, so the zip has been closed and written before the user is
            // pointed to it.
            printNextSteps(List.of("Share " + Links.link(zip)));
        }
    }
}
