/*
 * Announces the step, reads the Maven plugin version from the shared GlobalConfiguration instance
 * and prints it to the command line's output writer.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

@CommandLine.Command(name = "show", header = "Displays the configured Maven plugin version.")
class Plugin$Show extends StandardCommand {

    @Override
    public void run() {
        // The step line is printed before the configuration is read, so it appears even if reading
        // throws.
        printStep("Retrieving the configured Maven plugin version");
        String mavenPluginVersion = GlobalConfiguration.getInstance().getMavenPluginVersion();
        // The version is formatted with %s, so a null version prints as "null".
        this.spec.commandLine().getOut().printf("Using the %s version of moderne-lst-maven-plugin%n", mavenPluginVersion);
    }
}
