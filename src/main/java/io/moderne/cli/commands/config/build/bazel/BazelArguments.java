/*
 * Sets up the Bazel "arguments" command group, whose edit, show and delete subcommands manage the
 * extra arguments for Bazel. All three keep the value in config.bazelStartupOptions(). Edit stores
 * the raw unmatched tokens, show prints them joined by spaces or a fallback message, and delete
 * removes them.
 */
package io.moderne.cli.commands.config.build.bazel;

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
        header = "Configure Bazel build arguments.",
        description = "Build arguments are added to the end of the Bazel command line when building LSTs.",
        subcommands = {
                BazelArguments.Delete.class,
                BazelArguments.Edit.class,
                BazelArguments.Show.class
        }
)
public class BazelArguments extends StandardCommand {

    @AllArgsConstructor
    @NoArgsConstructor
    @Command(
            name = "edit",
            header = "Configure Bazel build arguments.",
            description = "Build arguments are added to the end of the Bazel command line when building LSTs."
    )
    public static class Edit extends ConfigCommand {

        @Unmatched
        List<String> arguments;

        @Override
        public void run() {
            announce("Configuring Bazel plugin settings");
            // The check runs after announce, so the progress message is printed before the "No
            // arguments provided." error. Null and empty lists are both rejected.
            if (arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }
            save(config.bazelStartupOptions(), arguments);
        }
    }

    @Command(
            name = "show",
            header = "Displays the configured Bazel additional build arguments."
    )
    public static class Show extends ConfigCommand {

        @Override
        public void run() {
            announce("Retrieving the additional build arguments for Bazel");
            // A stored list such as [--jobs, 4] prints as "--jobs 4".
            show(config.bazelStartupOptions(), "No additional build arguments are being appended to Bazel commands.",
                    arguments -> String.join(" ", arguments));
        }
    }

    @Command(
            name = "delete",
            header = "Removes additional build arguments for Bazel."
    )
    public static class Delete extends ConfigCommand {

        @Override
        public void run() {
            announce("Removing the additional build arguments for Bazel");
            // Removes the stored arguments, after which show prints its fallback message.
            removeConfig(config.bazelStartupOptions());
        }
    }

}
