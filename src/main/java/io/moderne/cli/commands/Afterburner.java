/*
 * Walks every partition of each selected repository and, for each one with a latest build, runs a
 * mod-java afterburner on that build's LST. The mod-java process reports progress back through the
 * receiver's port. Partitions with no build get a warning instead. A shared counter of processed
 * partitions feeds the closing summary.
 */
package io.moderne.cli.commands;

import io.moderne.cli.Build2;
import io.moderne.cli.ModJava;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.IndentProgressBar;

import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;

import org.dorlerio.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

/**
 * Post-processes the latest LST of each repository, through the mod-java afterburner command, so
 * that recipe runs load it faster.
 */
@CommandLine.Command(name = "afterburner", header = "(INCUBATING) Post-process built LSTs.",
        description = "Post-processes the most recent LST of each repository in place, so that recipe runs load it faster.")
public class Afterburner extends MultiRepositoryCommand {

    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();
        printStep("Post-processing LSTs");
        int processed = 0;
        // The receiver is declared after the bar, so try-with-resources closes it first, while the
        // bar it forwards to is still open.
        try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size());
             RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(progressBar)) {
            for (Repository repo : repositories) {
                for (Repository repository : repo.getPartitions()) {
                    printRepository(progressBar, repository);
                    progressBar.indent();
                    Build2 build = repository.latestBuild();
                    if (build == null) {
                        progressBar.intermediateResult(Icons.WARNING + " Skipping because no LST was found");
                    } else {
                        // The LST's own directory is used both to build the mod-java process and
                        // to hold its afterburner.log.
                        Path buildDir = build.getLstPath().getParent();
                        ModJava.builder(buildDir, buildDir.resolve("afterburner.log"), receiver.getPort()).build()
                                .afterburner(build.getLstPath());
                        // This counts partitions, not top-level repositories, so the summary
                        // reports partitions.
                        processed++;
                        progressBar.intermediateResult(Icons.SUCCESS + " Post-processed " + build.getLstPath().getFileName());
                    }
                    // Both branches reach this line, so each indent above is undone before the bar
                    // steps.
                    progressBar.unindent().step();
                }
            }
            progressBar.finish("\nPost-processed the LSTs of " + repositoryCount(processed));
        }
    }
}
