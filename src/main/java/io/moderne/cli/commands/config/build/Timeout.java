/*
 * Sets up the "timeout" command group, which can be nested under several build-tool commands.
 * Picocli injects the enclosing command into parent. Each subcommand reaches its Timeout instance
 * through its own @ParentCommand field and asks timeoutConfig() which setting to read or write. As
 * a result, one set of edit, show and delete commands serves the Gradle, Maven, Bazel and .NET
 * timeouts.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.commands.config.build.bazel.Bazel;
import io.moderne.cli.commands.config.build.dotnet.DotNet;
import io.moderne.cli.commands.config.gradle.Gradle;
import io.moderne.cli.commands.config.maven.Maven;
import io.moderne.cli.config.ConfigLookup;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@NoArgsConstructor
@Command(
        name = "timeout",
        header = "Configure the build timeout.",
        description = "Limits the amount of time the CLI will wait for a single execution of the build tool.",
        subcommands = {
        Timeout.Delete.class,
        Timeout.Edit.class,
        Timeout.Show.class
})
public class Timeout extends StandardCommand {

    // Picks the timeout setting of the build tool this command is nested under; null for any other parent.
    protected final ConfigLookup<Duration> timeoutConfig() {
        // Gradle and Maven both map to config.buildTimeout(), so setting the timeout under either
        // one changes both. Bazel and .NET each have a separate setting.
        if(parent instanceof Gradle) {
            return config.buildTimeout();
        } else if(parent instanceof Maven) {
            return config.buildTimeout();
        } else if(parent instanceof Bazel) {
            return config.bazelTimeout();
        } else if(parent instanceof DotNet) {
            return config.dotnetTimeout();
        }
        return null;
    }

    // Picocli fills this with the command instance that directly contains timeout. Its runtime
    // type is what selects the setting in timeoutConfig.
    @ParentCommand
    Object parent;

    @Command(
            name = "delete",
            header = "Removes the configured build timeout."
    )
    public static class Delete extends ConfigCommand {

        /**
         * Injected Timeout instance; through it, the build tool that contains it decides which
         * setting gets removed.
         */
        @ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            announce("Removing the build timeout");
            removeConfig(timeout.timeoutConfig());
        }
    }

    @Command(
            name = "show",
            header = "Displays the configured build timeout."
    )
    public static class Show extends ConfigCommand {

        @ParentCommand
        Timeout timeout;

        @Override
        public void run() {
            announce("Retrieving the build timeout");
            // Duration.toString prints ISO-8601, so a stored 90 minutes shows as PT1H30M.
            show(timeout.timeoutConfig(), "No build timeout has been set. Using the default value.", Duration::toString);
        }
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Command(
            name = "edit",
            header = "Configure the timeout for build operations.",
            description = "Limits the amount of time the CLI will wait for a single execution of the build tool. " +
                    "Setting this to too high of a value may cause mass ingestion to hang or appear to hang."
    )
    public static class Edit extends ConfigCommand {

        @ParentCommand
        Timeout timeout;

        /**
         * Picocli converts the token to a Duration, so "PT1H30M" becomes 90 minutes. Text that
         * cannot be parsed fails before run is called.
         */
        @Parameters(index = "0", description =
                "The duration of the timeout expressed as an ISO-8601 duration. " +
                        "For example: 'PT1H' for one hour, 'PT30M' for 30 minutes, 'PT1H30M' for one hour and 30 minutes.")
        Duration duration;

        @Override
        public void run() {
            announce("Configuring the build timeout");
            // The duration is saved to the setting of whichever build tool encloses this command.
            save(timeout.timeoutConfig(), duration);
        }
    }
}
