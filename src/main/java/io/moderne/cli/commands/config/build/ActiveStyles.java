/*
 * Sets up the "active-styles" command group, whose subcommands set, print and remove an override
 * of the styles used when building LSTs. Each subcommand prints a progress message with announce
 * and then works on config.activeStyles(). Edit joins its positional values into one
 * space-separated string before saving; show formats the stored value with a space join.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "active-styles",
        header = "Configure the active styles to use when building LSTs.",
        description = "Overriding active styles circumvents auto-detection of styles in the production of LSTs.",
        subcommands = {
        ActiveStyles.Delete.class,
        ActiveStyles.Edit.class,
        ActiveStyles.Show.class,
})
public class ActiveStyles extends StandardCommand {

    @Command(
            name = "edit",
            header = "Configure the active styles to use when building LSTs.",
            description = "Overriding active styles circumvents auto-detection of styles in the production of LSTs."
    )
    public static class Edit extends ConfigCommand {

        /**
         * The range index 0..* with arity 1..* takes every positional value and requires at least
         * one, so edit with no styles is a parse error.
         */
        @Parameters(index = "0..*", arity = "1..*", description =
                "Additional build arguments that are added to the end of the Gradle command line.")
        List<String> activeStyles;

        @Override
        public void run() {
            announce("Configuring Gradle plugin settings");
            // The list is stored as one string, so styles A and B are saved as "A B".
            save(config.activeStyles(), String.join(" ", activeStyles));
        }

    }

    @Command(
            name = "show",
            header = "Displays the configured overriding active styles."
    )
    public static class Show extends ConfigCommand {

        @Override
        public void run() {
            announce("Retrieving the overriding active styles");

            // The fallback message is printed when no override is stored, meaning style
            // auto-detection stays in effect.
            show(config.activeStyles(), "No override of styles is configured.", arguments -> String.join(" ", arguments));
        }
    }

    @Command(
            name = "delete",
            header = "Removes overriding active styles."
    )
    public static class Delete extends ConfigCommand {

        @Override
        public void run() {
            announce("Removing override of active styles");
            // Removing the override lets LST production go back to auto-detecting styles.
            removeConfig(config.activeStyles());
        }
    }
}
