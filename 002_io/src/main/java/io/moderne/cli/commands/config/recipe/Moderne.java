/*
 * Groups the install and sync subcommands under "moderne" and adds no behaviour of its own beyond
 * StandardCommand.
 */
package io.moderne.cli.commands.config.recipe;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "moderne",
        header = "Configures which Moderne recipes should be installed and used in the local CLI marketplace.",
        description = "The recipes installed will then be available to run locally.",
        subcommands = {
                Moderne$Install.class,
                Moderne$Sync.class
        })
public class Moderne extends StandardCommand {
}
