/*
 * Subcommand show that reads the Maven plugin version from GlobalConfiguration and prints it in a
 * sentence that names moderne-lst-maven-plugin.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine.Command;

@Command(name = "show",
        header = "Displays the configured Maven plugin version.")
class MavenPluginShow extends StandardCommand {

    @Override
    public void run() {
        printStep("Retrieving the configured Maven plugin version");
        String mavenPluginVersion = GlobalConfiguration.getInstance().getMavenPluginVersion();
        // The value is printed as returned; a null version would appear as the text null through
        // printf's %s.
        spec.commandLine().getOut().printf("Using the %s version of moderne-lst-maven-plugin%n", mavenPluginVersion);
    }
}
