/*
 * Sets up the Bazel "executable" command group, whose edit, show and delete subcommands store,
 * print and remove the Bazel executable name in config.bazelExecutable(). The group class extends
 * no base command and has no logic of its own. It only lists the three subcommands, and each of
 * them does its work through announce plus save, show or removeConfig.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.config.ConfigCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(
        name = "executable",
        header = "Configure Bazel executable.",
        description = "Allows you to specify the location of a Bazel @|italic settings.xml|@ file that should " +
                "be used when Bazel is being used to resolve recipe dependencies or run recipes. " +
                "You can also use an environment variable that points to location of the file with @|bold `$${ENV_VAR}`|@ syntax.",
        subcommands = {
                Executable.Delete.class,
                Executable.Edit.class,
                Executable.Show.class
        }
)
public class Executable {

    @Command(
            name = "edit",
            header = "Configure the Bazel executable.",
            description = "Determines whether @|italic bazelisk|@ or @|italic bazel|@ will be used."
    )
    public static class Edit extends ConfigCommand {
        /**
         * A required positional, because a single-valued index 0 parameter defaults to arity 1.
         * The value can be a bare name found on PATH or a fully qualified path.
         */
        @Parameters(index = "0",
                description = "The bazel executable to use. This can be just @|italic bazelisk|@ or @|italic bazel|@ "
                        + "if either is on PATH or a fully qualified executable name if not."
        )
        String executable;

        @Override
        public void run() {
            announce("Configuring Bazel executable");
            // The executable string is saved as given; it is not checked against PATH or the file
            // system.
            save(config.bazelExecutable(), executable);
        }
    }

    // The blank description and the one-space descriptionHeading keep this command's help output
    // short.
    @Command(
            name = "show",
            header = "Displays the configured Bazel executable.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            announce("Retrieving the configured Bazel executable");

            // The format string ends with a newline, so the message carries its own line break
            // after the quoted name, e.g. Bazel builds will use the executable 'bazelisk'.
            show(config.bazelExecutable(),"There is no currently configured Bazel executable.",
                    executable -> String.format("Bazel builds will use the executable '%s'\n", executable));

        }
    }

    @Command(
            name = "delete",
            header = "Removes the configured Bazel executable.",
            description = "The CLI will revert to its default mode of detecting the Bazel executable.",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {

        @Override
        public void run() {
            announce("Removing the configured Bazel executable");
            // Clearing the setting lets the CLI go back to detecting the Bazel executable by
            // default.
            removeConfig(config.bazelExecutable());
        }
    }
}
