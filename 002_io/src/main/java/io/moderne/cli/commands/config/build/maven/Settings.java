/*
 * Defines the "settings" command group, which records, prints and clears the path of a Maven
 * settings.xml file under ConfigKeys.mavenSettings(). Edit turns its one positional argument into
 * a Path and stores it. Show renders the stored path through Links.link, and Delete removes the
 * key. The subcommands share nothing but that stored value.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.nio.file.Paths;

import picocli.CommandLine;

@CommandLine.Command(name = "settings",
        header = "Configure Maven settings.",
        description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used when Maven is being used to resolve recipe dependencies or run recipes. You can also use an environment variable that points to location of the file with @|bold `$${ENV_VAR}`|@ syntax.",
        subcommands = {Settings.Delete.class, Settings.Edit.class, Settings.Show.class})
public class Settings extends StandardCommand {

    @CommandLine.Command(name = "edit", 
            header = "Configure Maven settings.",
            description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used when Maven is being used to resolve recipe dependencies or run recipes.")
    public static class Edit extends ConfigCommand {
        /**
         * Index 0 with the default arity makes the path a required positional argument.
         */
        @CommandLine.Parameters(index = "0", description = "The location of a Maven @|italic settings.xml|@ file to use.")
        String settingsXml;

        @Override
        public void run() {
            // Paths.get only parses the text, so a missing file is still stored. A string that is
            // not a valid path throws InvalidPathException before set is reached, and nothing is
            // written.
            log("Configuring Maven settings file");
            set(ConfigKeys.mavenSettings(), Paths.get(settingsXml));
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured Maven settings.",
            description = "", descriptionHeading = " ")
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            log("Retrieving the configured Maven settings");
            // The formatted line ends with its own newline after the linked path.
            show(ConfigKeys.mavenSettings(), "There is no currently configured Maven settings.",
                    settings -> String.format("A maven settings file has been configured: %s\n", Links.link(settings)));
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured Maven settings.",
            description = "", descriptionHeading = " ")
    static class Delete extends ConfigCommand {

        @Override
        public void run() {
            log("Removing the configured Maven settings");
            // Only the settings key is removed. The file on disk is left alone.
            remove(ConfigKeys.mavenSettings());
        }
    }
}
