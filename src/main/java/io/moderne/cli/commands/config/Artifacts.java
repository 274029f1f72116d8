/*
 * The parent "artifacts" command, which dispatches to the edit, delete and show subcommands that
 * manage the artifact repository configuration. It has no logic of its own.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "artifacts",
        header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
        description = "All subsequent publish and download commands will use this artifact repository.",
        parameterListHeading = "%n",
        subcommands = {Artifacts$Edit.class, Artifacts$Delete.class, Artifacts$Show.class})
public class Artifacts extends StandardCommand {
}
