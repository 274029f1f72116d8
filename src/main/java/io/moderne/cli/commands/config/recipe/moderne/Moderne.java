package io.moderne.cli.commands.config.recipe.moderne;

import io.moderne.cli.commands.StandardCommand;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import picocli.CommandLine.Command;

/**
 * Groups the commands that install recipes found in Moderne into the local marketplace; it does
 * no work of its own.
 */
@Command(name = "moderne",
        header = "Configures which Moderne recipes should be installed and used in the local CLI marketplace.",
        description = "The recipes installed will then be available to run locally.",
        subcommands = {Install.class, Sync.class})
@SuperBuilder
@NoArgsConstructor
public class Moderne extends StandardCommand {
}
