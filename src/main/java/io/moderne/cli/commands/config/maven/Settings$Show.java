/*
 * Reports the Maven settings configuration: it first prints the environment variable name when
 * GlobalConfiguration has one, then prints either a message that nothing is configured or the
 * configured path as a link.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Links;

import java.nio.file.Path;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

@CommandLine.Command(name = "show", header = "Displays the configured Maven settings.",
        description = "", descriptionHeading = " ")
class Settings$Show extends StandardCommand {
    @Override
    public void run() {
        printStep("Retrieving the configured Maven settings");
        GlobalConfiguration instance = GlobalConfiguration.getInstance();

        // A non-null value means the settings come from an environment variable, whose name is
        // shown in bold.
        String mavenSettingsEnv = instance.getMavenSettingsEnv();
        if (mavenSettingsEnv != null) {
            this.spec.commandLine().getOut().println(
                    ansi().render(Icons.INFO + " Configured via environment variable @|bold " + mavenSettingsEnv + "|@")
                            .toString());
        }

        // Read from the singleton again; the path report below prints whether or not the
        // environment variable line appeared.
        Path mavenSettingsPath = GlobalConfiguration.getInstance().getMavenSettingsPath();
        if (mavenSettingsPath == null) {
            this.spec.commandLine().getOut().println(ansi().render("There is no currently configured Maven settings."));
        } else {
            assert instance.getMavenSettingsPath() != null;
            this.spec.commandLine().getOut().printf("A maven settings file has been configured: %s%n", Links.link(mavenSettingsPath));
        }
    }
}
