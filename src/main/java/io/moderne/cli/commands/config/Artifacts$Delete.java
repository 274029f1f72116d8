/*
 * Announces the removal, then passes the current artifact configuration to ConfigCommand's
 * removeConfig to drop the stored artifact repository.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.config.ArtifactSource;

import picocli.CommandLine.Command;

@Command(name = "delete", header = "Removes the artifact repository configuration. The publish command will no longer function until another artifact repository is configured.",
        description = "", descriptionHeading = " ")
class Artifacts$Delete extends ConfigCommand {
    @Override
    public void run() {
        announce("Removing the configured artifact source");
        removeConfig(ArtifactSource.getConfig());
    }
}
