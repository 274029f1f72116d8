/*
 * Defines the volume command and its edit, delete and show subcommands, which act on the
 * local-path slot of the LST source setting. They follow the same flow as the artifactory
 * commands: print a message, take the value from a.d(), and pass it to an inherited a(...)
 * overload. Edit builds a new a from a null store and the given path. Delete and show receive the
 * current a through a lambda, and the path is printed through Links.link.
 */
package io.moderne.cli.commands.config.artifacts;

import io.moderne.cli.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.a;
import io.moderne.cli.config.p;

import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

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
        }
)
@NoArgsConstructor
@SuperBuilder
public class Volume extends StandardCommand {

    @NoArgsConstructor
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    @SuperBuilder
    static class Edit extends ConfigCommand {

        /**
         * Taken as the first positional argument and converted to a Path by picocli; the code does
         * not check that it exists.
         */
        @CommandLine.Parameters(index = "0", description = "The location on disk that LSTs will be published to.")
        Path location;

        @Override
        public void run() {
            a(String.format(
                    "Configuring volume LST source %s",
                    Links.link(location)));

            p config = a.d();
            a.a_2 newArtifactStore = null;
            // The new value pairs the path with a null store, unlike the delete lambdas, which
            // carry the other slot over from the current value.
            a(config, new a(newArtifactStore, location));
        }
    }

    @NoArgsConstructor
    @CommandLine.Command(
            name = "delete",
            header = "Removes the volume LST configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    static class Delete extends ConfigCommand {
        @Override
        public void run() {

            a("Removing the configured volume LST source");

            p config = a.d();

            // Keeps the store in the first slot (c.a()) and nulls only the path, mirroring
            // artifactory delete, which keeps the second slot.
            a(config, (a c) -> new a(c.a(), null));
        }
    }

    @NoArgsConstructor
    @CommandLine.Command(
            name = "show",
            header = "Displays the volume LST configuration.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    static class Show extends ConfigCommand {
        @Override
        public void run() {

            a("Retrieving the volume LST source");

            p config = a.d();

            a(config, "", (a c) -> {
                // A null second slot means no volume is set, and the returned text says that mod
                // publish needs one.
                if (c.b() == null) {
                    return Ansi.ansi().render("There is no currently configured volume for LSTs. @|bold mod publish|@ will not work until one is configured.").toString();
                } else {
                    return "Artifacts are published to " + Links.link(c.b());
                }
            });
        }
    }
}
