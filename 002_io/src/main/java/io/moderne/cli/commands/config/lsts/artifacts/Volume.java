/*
 * Defines the hidden volume command group, which manages a disk location for LSTs in the artifact
 * store reached through config.artifactStore(). Edit builds a store holding only the given path,
 * with a null repository, and show prints the volume as a link or a notice when it is unset.
 * Delete rebuilds the store with the volume cleared and the repository kept, mirroring the
 * repository deletes in the sibling commands.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "volume",
        header = "Configures the volume that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this volume mount.",
        parameterListHeading = "%n",
        subcommands = {
                Volume.Edit.class,
                Volume.Delete.class,
                Volume.Show.class
        },
        hidden = true
)
public class Volume extends StandardCommand {

    // Sets the volume from the single positional path argument.
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The location on disk that LSTs will be published to.")
        Path location;

        @Override
        public void run() {
            info(String.format("Configuring volume LST source %s", Links.link(location)));
            // The repository is passed as null, so the store built here holds only the volume.
            save(config.artifactStore(), new ArtifactStore(null, location));
        }
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the volume LST configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            info("Retrieving the volume LST source");
            show(config.artifactStore(),
                    "",
                    artifactStore -> {
                        // A null volume yields a notice naming the publish command in bold;
                        // otherwise the location is shown through Links.link.
                        if (artifactStore.volume() == null) {
                            return Ansi.ansi()
                                    .render("There is no currently configured volume for LSTs. @|bold mod publish|@ will not work until one is configured.")
                                    .toString();
                        }
                        return "Artifacts are published to " + Links.link(artifactStore.volume());
                    });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the volume LST configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            info("Removing the configured volume LST source");
            // Copies the current repository into the new store and clears only the volume.
            update(config.artifactStore(), artifactStore -> new ArtifactStore(artifactStore.repository(), null));
        }
    }
}
