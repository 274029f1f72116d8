/*
 * Picocli delete subcommand whose run passes this command to a new GradlePluginDelete and runs it,
 * leaving all the work to that class.
 */
package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", header = "Removes the configured Gradle plugin settings.")
public class Plugin$Delete extends StandardCommand {

    @Override
    public void run() {
        new GradlePluginDelete(this).run();
    }
}
