/*
 * Picocli edit subcommand that prints a bold status line, then stores the Maven plugin version in
 * the GlobalConfiguration singleton.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

@CommandLine.Command(name = "edit", header = "Configure Maven plugin settings.",
        description = "Configure the Maven plugin used to build LSTs.")
public class Plugin$Edit extends StandardCommand {

    /**
     * Picocli assigns RELEASE when --version is omitted, so parsing never leaves this null for
     * setMavenPluginVersion.
     */
    @CommandLine.Option(names = "--version", description = "The version of the Moderne Maven plugin that should be used to build the artifacts." +
            "\n\nDefaults to @|bold ${DEFAULT-VALUE}|@.",
            defaultValue = "RELEASE")
    private String version;

    @Override
    public void run() {
        // Writes to the command line's output stream with Jansi bold formatting instead of going
        // through printStep.
        this.spec.commandLine().getOut().println(ansi().bold().a("> Configuring the Maven plugin version").boldOff());
        GlobalConfiguration.getInstance().setMavenPluginVersion(version);
    }
}
