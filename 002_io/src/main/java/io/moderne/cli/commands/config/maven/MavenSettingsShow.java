/*
 * Subcommand show that reports the Maven settings from GlobalConfiguration in two independent
 * parts. First, if an environment variable is recorded, it prints an info line naming it. Then it
 * prints either a notice that no settings exist or a link to the configured settings file. Both
 * parts can print in the same run.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine.Command;

@Command(name = "show",
        header = "Displays the configured Maven settings.", description = "", descriptionHeading = " ")
class MavenSettingsShow extends StandardCommand {
    @Override
    public void run() {
        printStep("Retrieving the configured Maven settings");
        GlobalConfiguration configuration = GlobalConfiguration.getInstance();
        String mavenSettingsEnv = configuration.getMavenSettingsEnv();
        // A non-null value is printed in bold after the info icon and the words naming it as an
        // environment variable.
        if (mavenSettingsEnv != null) {
            spec.commandLine().getOut().println(
                    Ansi.ansi()
                            .render(Icons.INFO + " Configured via environment variable @|bold " + mavenSettingsEnv + "|@")
                            .toString());
        }
        // Read again through getInstance() instead of the local configuration; the null check
        // below chooses between the notice and the file link.
        Path mavenSettingsPath = GlobalConfiguration.getInstance().getMavenSettingsPath();
        if (mavenSettingsPath == null) {
            spec.commandLine().getOut().println(Ansi.ansi().render("There is no currently configured Maven settings."));
        } else {
            assert configuration.getMavenSettingsPath() != null;
            spec.commandLine().getOut().printf("A maven settings file has been configured: %s%n", Links.link(mavenSettingsPath));
        }
    }
}
