package io.moderne.cli.commands.audit;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

/**
 * Groups the audits of the activity log kept locally.
 */
@CommandLine.Command(name = "audit",
        header = "(INCUBATING) Perform an audit of recent activity.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                Builds.class,
                Runs.class
        }
)
public class Audit extends StandardCommand {
}
