/*
 * Groups the artifactory and volume commands under a single artifacts command, which has no
 * options or logic of its own.
 */
package io.moderne.cli.commands.config.artifacts;

import io.moderne.cli.commands.StandardCommand;

import lombok.experimental.SuperBuilder;

import picocli.CommandLine;

@CommandLine.Command(
        name = "artifacts",
        header = "Configures the storage layer for LSTs to be published to and downloaded from. Must be configured before you can run the publish command.",
        description = "",
        descriptionHeading = " ",
        subcommands = {Artifactory.class, Volume.class}
)
@SuperBuilder
public class Artifacts extends StandardCommand {
    // @SuperBuilder supplies only a builder-taking constructor, so this explicit no-arg
    // constructor is what picocli uses to create the command reflectively.
    public Artifacts() {
    }
}
