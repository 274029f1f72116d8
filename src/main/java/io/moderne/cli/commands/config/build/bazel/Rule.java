/*
 * Defines the picocli "rule" command group, whose delete, edit and show subcommands remove, store
 * and display the value under ConfigKeys.bazelRule(). Each subcommand announces its action first
 * and then hands the key to a helper inherited from ConfigCommand.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigKeys;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

/**
 * Groups the commands that read and write the ConfigKeys.bazelRule() setting.
 */
@SuperBuilder
@NoArgsConstructor
@Command(name = "rule",
        header = "Configure the Bazel rule used to build LSTs.",
        description = "The rule affects how the project is built.",
        subcommands = {
                Rule.Delete.class,
                Rule.Edit.class,
                Rule.Show.class
        })
public class Rule extends StandardCommand {

    // Takes no arguments and clears the Bazel rule key through removeConfig.
    @SuperBuilder
    @NoArgsConstructor
    @Command(name = "delete", header = "Removes Bazel build rule customization.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            announce("Removing the custom Bazel build rule and reverting to default.");
            removeConfig(ConfigKeys.bazelRule());
        }
    }

    @SuperBuilder
    @NoArgsConstructor
    @Command(name = "show", header = "Displays the configured Bazel build rule.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            announce("Retrieving the configured Bazel build rule");
            // The formatter treats the stored value as a list of strings and joins it with single
            // spaces, so ["a", "b"] prints as "a b".
            show(ConfigKeys.bazelRule(),
                    "No Bazel build rule is configured.",
                    arguments -> String.join(" ", arguments));
        }
    }

    @SuperBuilder
    @NoArgsConstructor
    @Command(name = "edit",
            header = "Configure Bazel build rule.",
            description = "")
    public static class Edit extends ConfigCommand {
        /**
         * Picocli fills this field from the first positional argument after "edit" before run is
         * called.
         */
        @Parameters(index = "0",
                description = "The Bazel build rule to use when building LSTs.")
        String rule;

        @Override
        public void run() {
            announce("Configuring the Bazel build rule");
            save();
        }

        /**
         * This is final, so subclasses cannot override it. It stores whatever rule currently
         * holds, so callers that skip picocli must set rule first, for example through the
         * builder.
         */
        public final void save() {
            save(ConfigKeys.bazelRule(), rule);
        }
    }

}
