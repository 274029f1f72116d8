package io.moderne.cli.commands.log;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * Groups the commands that bundle the logs of builds and recipe runs, for instance to share with
 * support.
 */
@CommandLine.Command(name = "log",
        header = "Bundle the logs of builds and recipe runs.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                Builds.class,
                Runs.class
        }
)
public class Log extends StandardCommand {
}
