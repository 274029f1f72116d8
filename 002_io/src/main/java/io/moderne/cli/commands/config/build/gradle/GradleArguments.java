/*
 * Sets up the Gradle "arguments" command group, whose edit, show and delete subcommands manage the
 * extra arguments added to the end of Gradle command lines. Each subcommand prints a progress
 * message with perform and then calls a perform overload on lookups.gradleArguments(). Edit writes
 * the setting, show prints it or a fallback message, and delete removes it.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Unmatched;

@Command(
        name = "arguments",
        header = "Configure Gradle build arguments.",
        description = "Build arguments are added to the end of the Gradle command line when building LSTs.",
        subcommands = {
                GradleArguments.Delete.class,
                GradleArguments.Edit.class,
                GradleArguments.Show.class
        }
)
public class GradleArguments extends StandardCommand {

    @AllArgsConstructor
    @NoArgsConstructor
    @Command(
            name = "edit",
            header = "Configure Gradle build arguments.",
            description = "Build arguments are added to the end of the Gradle command line when building LSTs."
    )
    public static class Edit extends ConfigCommand {

        @Unmatched
        List<String> arguments;

        @Override
        public void run() {
            perform("Configuring Gradle plugin settings");
            applyArguments();
        }

        /**
         * The command is split out from run and is public and final, so it can be called directly
         * on an instance built with the all-args constructor. A null or empty list is rejected
         * before anything is saved.
         */
        public final void applyArguments() {
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }
            perform(lookups.gradleArguments(), arguments);
        }
    }

    @Command(
            name = "show",
            header = "Displays the configured Gradle additional build arguments."
    )
    public static class Show extends ConfigCommand {

        @Override
        public void run() {
            perform("Retrieving the additional build arguments for Gradle");
            // A stored list such as [--info, -x, test] prints as the single line "--info -x test".
            perform(lookups.gradleArguments(), "No additional build arguments are being appended to Gradle commands.",
                    arguments -> String.join(" ", arguments));
        }
    }

    @Command(
            name = "delete",
            header = "Removes additional build arguments for Gradle."
    )
    public static class Delete extends ConfigCommand {

        @Override
        public void run() {
            perform("Removing the additional build arguments for Gradle");
            // The single-argument perform overload clears the setting without needing any input.
            perform(lookups.gradleArguments());
        }
    }

}
