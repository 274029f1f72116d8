/*
 * Picocli subcommand for cleaning CLI run artifacts: picocli sets the optional keep count, then
 * run passes this whole command to CleanRunsAction.
 */
package io.moderne.cli.commands;

import io.moderne.cli.build.CleanRunsAction;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Clean run artifacts produced by the CLI.
 */
@Command(
        name = "runs",
        header = "Clean run artifacts produced by the CLI.",
        description = "Can be filtered to only clean certain artifacts."
)
public class Clean$Runs extends MultiRepositoryCommand {

    /**
     * A bare --keep yields the fallback value 1; without the flag the field stays null.
     */
    @Option(names = "--keep", fallbackValue = "1", description = "Keep this many run artifacts and clean all others.")
    public @Nullable Integer keepLatest;

    @Override
    public void run() {
        new CleanRunsAction(this).run();
    }

    public Clean$Runs() {
    }

    /**
     * Lets callers set the keep count directly, without picocli parsing.
     */
    public Clean$Runs(final Integer keepLatest) {
        this.keepLatest = keepLatest;
    }
}
