/*
 * Announces the lookup, then hands the artifact configuration to ConfigCommand.show. It supplies a
 * bold-formatted notice for when no repository is configured, and a formatter that prints the
 * repository URL.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ArtifactSource;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;

@Command(name = "show", header = "Displays the artifact repository configuration.",
        description = "", descriptionHeading = " ")
class Artifacts$Show extends ConfigCommand {
    @Override
    public void run() {
        announce("Retrieving the configured artifact source");
        ArtifactConfig config = ArtifactSource.getConfig();
        show(config, Ansi.ansi().render("There is no currently configured artifact repository. @|bold mod publish|@ will not work until one is configured.").toString(),
                repo -> repo.getUrl().toString());
    }
}
