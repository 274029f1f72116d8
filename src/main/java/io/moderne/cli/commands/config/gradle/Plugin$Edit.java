/*
 * Picocli edit subcommand that collects the Gradle plugin version and an optional repository URL
 * as public fields, then passes itself to a new GradlePluginEdit and runs it.
 */
package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.commands.StandardCommand;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "edit", header = "Configure Gradle plugin settings.",
        description = "Configure the Gradle plugin used to build LSTs.")
public class Plugin$Edit extends StandardCommand {
    /**
     * Picocli assigns latest.release when --version is omitted, so this is not null after parsing.
     */
    @CommandLine.Option(names = "--version", description = "The version of the Moderne Gradle plugin that should be used to build the artifacts." +
            "\n\nDefaults to @|bold ${DEFAULT-VALUE}|@.",
            defaultValue = "latest.release")
    public String version;
    /**
     * Stays null when --repository-url is not given.
     */
    @CommandLine.Option(names = "--repository-url", description = "For Gradle projects, this can be specified as a Maven repository cache/mirror to check before any other repositories.")
    @Nullable
    public String repository;

    @Override
    public void run() {
        new GradlePluginEdit(this).run();
    }
}
