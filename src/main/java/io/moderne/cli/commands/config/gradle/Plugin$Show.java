/*
 * Defines the picocli show command for Gradle plugin settings, whose run delegates the printing to
 * GradlePluginShow and then ShowPluginSettings.
 */
package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "show", header = "Displays the configured Gradle plugin settings.")
public class Plugin$Show extends StandardCommand {

    @Override
    public void run() {
        // Hands this command to GradlePluginShow.
        new GradlePluginShow(this).run();
    }
}
