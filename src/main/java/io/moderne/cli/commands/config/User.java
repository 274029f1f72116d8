/*
 * Sets up the "user" command group, whose subcommands set, print and remove the active user in
 * global configuration. All three extend GlobalConfigCommand and work on config.user() through
 * announce, save, show and removeConfig.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(
        name = "user",
        header = "Configure the active user.",
        description = "The active user is reported for activity metrics in Moderne DX environments. " +
                "If not explicitly set in @|bold mod config|@, the active user is inferred from global git configuration.",
        subcommands = {
                User.Delete.class,
                User.Edit.class,
                User.Show.class
        }
)
public class User extends StandardCommand {

    @Command(
            name = "edit",
            header = "Configure the active user.",
            description = "The active user is reported for activity metrics in Moderne DX environments."
    )
    public static class Edit extends GlobalConfigCommand {

        /**
         * Both --name and --email are required options, so picocli refuses to run edit unless both
         * are given.
         */
        @Option(names = "--name", required = true, description = "The name of the active user.")
        String name;

        @Option(names = "--email", required = true, description = "The email of the active user.")
        String email;

        @Override
        public void run() {
            announce("Configuring the active user");
            // The config type is fully qualified because this command class is also called User.
            // Name and email are saved together as one value.
            save(config.user(), new io.moderne.cli.config.User(this.name, this.email));
        }
    }

    @Command(
            name = "show",
            header = "Displays the configured active user."
    )
    public static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            announce("Retrieving the configured active user");
            // The stored user prints as the name followed by the email in angle brackets, e.g.
            // "name <email>".
            show(config.user(), "No active user is configured.", u -> String.format("%s <%s>", u.getName(), u.getEmail()));
        }
    }

    @Command(
            name = "delete",
            header = "Removes the configured active user."
    )
    public static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            announce("Removing the configured active user.");
            // Removes the global user setting as a whole, both name and email.
            removeConfig(config.user());
        }
    }
}
