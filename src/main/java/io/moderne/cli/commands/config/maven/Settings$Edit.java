/*
 * Picocli edit subcommand that stores the path given as its single positional argument as the
 * Maven settings file in the GlobalConfiguration singleton.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "edit", header = "Configure Maven settings.",
        description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used " +
                "when Maven is being used to resolve recipe dependencies or run recipes.")
public class Settings$Edit extends StandardCommand {

    /**
     * Package-private so the deprecated Settings command can set it directly before calling run.
     */
    @CommandLine.Parameters(index = "0", description = "The location of a Maven @|italic settings.xml|@ file to use.")
    String settingsXml;

    @Override
    public void run() {
        printStep("Configuring Maven settings file");
        GlobalConfiguration instance = GlobalConfiguration.getInstance();
        instance.setMavenSettings(settingsXml);
    }
}
