/*
 * Defines the picocli "arguments" command group, whose edit, show and delete subcommands store,
 * print and clear a list of extra Maven build arguments. Each subcommand extends ConfigCommand and
 * works only through its set, show and remove helpers on ConfigKeys.mavenArguments(). The three
 * subcommands share no state except that stored value.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "arguments", header = "Configure Maven build arguments.", description = "Build arguments are added to the end of the Maven command line when building LSTs.", subcommands = {MavenArguments.Delete.class, MavenArguments.Edit.class, MavenArguments.Show.class})
public class MavenArguments extends StandardCommand {

    @CommandLine.Command(name = "edit", 
            header = "Configure Maven build arguments.", 
            description = "Build arguments are added to the end of the Maven command line when building LSTs.")
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {

        @CommandLine.Unmatched
        List<String> arguments;

        @Override
        public void run() {
            // Null and empty lists are both rejected, so an edit with no arguments never
            // overwrites what is already stored.
            if(arguments == null || arguments.isEmpty()) {
                throw new CommandException("No arguments provided.");
            }
            log("Configuring additional build arguments for Maven");
            applyArguments();
        }

        /**
         * Stores the list as given, replacing any earlier value. run calls this only after the
         * emptiness check.
         */
        public final void applyArguments() {
            set(ConfigKeys.mavenArguments(), arguments);
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured Maven additional build arguments.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            log("Retrieving the additional build arguments for Maven");
            // The formatter joins the stored list with single spaces. For example, [-DskipTests,
            // -T, 4] prints as "-DskipTests -T 4".
            show(ConfigKeys.mavenArguments(), "No additional build arguments are being appended to Maven commands.",
                    arguments -> String.join(" ", arguments));
        }
    }


    @CommandLine.Command(name = "delete", header = "Removes additional build arguments for Maven.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            log("Removing the additional build arguments for Maven");
            remove(ConfigKeys.mavenArguments());
        }
    }

}
