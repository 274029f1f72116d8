/*
 * Picocli subcommand for cleaning CLI build artifacts: picocli sets the optional keep count, then
 * run passes this whole command to CleanBuildsAction.
 */
package io.moderne.cli.commands;

import io.moderne.cli.build.CleanBuildsAction;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Clean build artifacts produced by the CLI.
 */
@Command(
        name = "builds",
        header = "Clean build artifacts produced by the CLI.",
        description = "Can be filtered to only clean certain artifacts."
)
public class Clean$Builds extends MultiRepositoryCommand {

    /**
     * A bare --keep yields the fallback value 1; without the flag the field stays null.
     */
    @Option(names = "--keep", fallbackValue = "1", description = "Keep this many run artifacts and clean all others.")
    public @Nullable Integer keepLatest;

    @Override
    public void run() {
        new CleanBuildsAction(this).run();
    }

    public Clean$Builds() {
    }

    /**
     * Lets callers set the keep count directly, without picocli parsing.
     */
    public Clean$Builds(final Integer keepLatest) {
        this.keepLatest = keepLatest;
    }
}
