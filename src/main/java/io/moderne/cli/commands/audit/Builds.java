/*
 * Implements a "builds list" command that only works in streaming mode. run scans each partition
 * of each selected repository for subdirectories of its build folder and gathers their names into
 * one descending, de-duplicated set. For each name it asks the activity log for the recorded
 * builds and prints a numbered header, then one marked line per build. Without --streaming, run
 * throws at once, and isOutputEnabled returns false exactly when streaming is on.
 */
package io.moderne.cli.commands.audit;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.commands.MultiRepositoryCommand;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * Parent command only: it has no behaviour of its own here and exists to group the list subcommand
 * under "builds".
 */
@CommandLine.Command(name = "builds", header = "(INCUBATING) Perform an audit of recent build activity.",
        description = "Sources information from the activity log kept locally to provide reports on LST building activity.",
        subcommands = {
                Builds.ListBuilds.class
        })
public class Builds extends StandardCommand {

    @CommandLine.Command(name = "list", header = "(INCUBATING) Prints build activity to standard output.",
            description = "Provides a form of build activity that can be directly consumed by reading standard output.")
    public static class ListBuilds extends MultiRepositoryCommand {

        /**
         * A primitive boolean, so it is false unless the flag is given, and run then rejects the
         * call.
         */
        @CommandLine.Option(names = "--streaming",
                description = "(INCUBATING) Stream results from the audit to the console as they are produced. This is intended to be machine readable for the creation of incremental experiences like usage search in the IDE.")
        @Nullable
        private boolean streaming;

        @Override
        public final boolean isOutputEnabled() {
            return !streaming;
        }

        @Override
        @SneakyThrows
        public void run() {
            // All work happens on this path; the else branch below exists only to fail with a
            // clear message.
            if (streaming) {
                List<Repository> repositories = listRepositories();
                printStep("Performing audit of recent builds");
                try (IndentProgressBar progressBar = createProgressBar()) {
                    // The maximum is the number of top-level repositories, not the number of
                    // partitions scanned below.
                    progressBar.setMax(repositories.size());
                    // Reversed natural order prints names in descending string order, e.g. "b"
                    // before "a", and the set keeps a name found in several partitions only once.
                    Set<String> builds = new TreeSet<>(Comparator.<String>naturalOrder().reversed());
                    for (Repository repo : repositories) {
                        // A repository may be split into partitions, and each partition has its
                        // own build folder that must be scanned.
                        for (Repository current : repo.getPartitions()) {
                            Path buildDir = current.dotModerne().resolve("build");
                            if (Files.exists(buildDir)) {
                                // listFiles returns null when the path is not a directory or
                                // cannot be read, and requireNonNull turns that into an exception
                                // instead of skipping the folder.
                                for (File file : Objects.requireNonNull(buildDir.toFile().listFiles())) {
                                    // Only directories count as builds, so plain files in the
                                    // build folder are ignored.
                                    if (file.isDirectory()) {
                                        builds.add(file.getName());
                                    }
                                }
                            }
                        }
                    }

                    ActivityLog log = new ActivityLog();
                    int i = 0;
                    PrintWriter out = spec.commandLine().getOut();
                    for (String version : builds) {
                        // The header is one-based because i starts at 0 and is only incremented
                        // after printing, e.g. the second of three names prints "[2 of 3] name".
                        out.println("[" + (i + 1) + " of " + builds.size() + "] " + version);
                        List<ActivityLog.Build> versionBuilds = log.builds(version);
                        // A null list means the log holds nothing for this name, so only the
                        // header line is printed.
                        if (versionBuilds != null) {
                            for (ActivityLog.Build build : versionBuilds) {
                                String displayName = build.getRepositoryPath() + "@" + build.getRepositoryBranch();
                                // Success and Downloaded print "+", the four failure-like outcomes
                                // print "!", and any other outcome prints nothing.
                                switch (build.getOutcome()) {
                                    case Success:
                                    case Downloaded:
                                        out.println("+ " + displayName);
                                        break;
                                    case NoLst:
                                    case Failure:
                                    case MetadataOnly:
                                    case InvalidScmMetadata:
                                        out.println("! " + displayName);
                                        break;
                                    default:
                                        // Ignore
                                        break;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else {
                // showCause(false) keeps the error to the message alone.
                throw CommandException
                        .builder("This command is only supported in --streaming mode currently.")
                        .showCause(false).build();
            }
        }
    }
}
