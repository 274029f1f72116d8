/*
 * Sets up the deprecated Gradle "root" command group, whose edit, show and delete subcommands
 * manage the directory used as the Gradle root build. Each subcommand prints a progress message
 * with perform and then calls a perform overload on lookups.gradleRoot(). Edit stores one
 * directory string, show prints the stored value or a fallback message, and delete clears it. The
 * help text points users to build steps configuration instead.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(
        name = "root",
        header = "(DEPRECATED) Configure the directory containing the Gradle root build. " +
                "This could be `.` to force the CLI to use the root directory of the repository as the Gradle build and look no deeper.",
        description = "Use builds steps configuration instead. " +
                "When this is set, the CLI does not attempt to find root Gradle builds in subdirectories or siblings recursively.",
        subcommands = {
                GradleRoot.Delete.class,
                GradleRoot.Edit.class,
                GradleRoot.Show.class
        }
)
@Deprecated
public class GradleRoot extends StandardCommand {

    @AllArgsConstructor
    @NoArgsConstructor
    @Command(
            name = "edit",
            header = "(DEPRECATED) Configure the directory containing the Gradle root build.",
            description = "Use builds steps configuration instead. " +
                    "When this is set, the CLI does not attempt to find root Gradle builds in subdirectories or siblings recursively."
    )
    public static class Edit extends ConfigCommand {

        /**
         * As a single-valued positional at index 0, this parameter defaults to arity 1 in picocli.
         * Edit therefore needs exactly one directory, which can be "." for the repository root.
         */
        @Parameters(index = "0", description = "The directory containing the Gradle root build.")
        String root;

        @Override
        public void run() {
            perform("Configuring the directory containing the Gradle root build");
            // The string is stored exactly as given; the path is not resolved or checked here.
            perform(lookups.gradleRoot(), root);
        }
    }

    @Command(
            name = "show",
            header = "(DEPRECATED) Displays the configured directory containing the Gradle root build.",
            description = "Use build steps configuration instead."
    )
    public static class Show extends ConfigCommand {

        @Override
        public void run() {
            perform("Retrieving the configured directory containing the Gradle root build");
            // The identity formatter prints the stored directory unchanged. The fallback message
            // explains what happens when no directory has been set.
            perform(lookups.gradleRoot(), "The CLI will recursively navigate the repository looking for Gradle roots.", root -> root);
        }
    }

    @Command(
            name = "delete",
            header = "(DEPRECATED) Removes the configured directory containing the Gradle root build.",
            description = "(DEPRECATED) Use builds steps configuration instead."
    )
    public static class Delete extends ConfigCommand {

        @Override
        public void run() {
            perform("Removing the configured directory containing the Gradle root build");
            // Clears the setting, which brings back the recursive search described in the show
            // fallback message.
            perform(lookups.gradleRoot());
        }
    }

}
