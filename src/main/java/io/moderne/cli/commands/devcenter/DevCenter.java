/*
 * Declares the devcenter command group, which adds no behavior of its own and routes to the Run
 * subcommand.
 */
package io.moderne.cli.commands.devcenter;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "devcenter",
        header = "DevCenter operations.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                Run.class
        }
)
public class DevCenter extends StandardCommand {
}
