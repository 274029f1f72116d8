/*
 * Picocli settings group for the Maven settings file, exposing delete, edit and show subcommands
 * while still accepting a hidden, deprecated positional path. Run with that path, it forwards to
 * Settings$Edit and then prints a warning that points to the edit subcommand; run without it, it
 * prints usage.
 */
package io.moderne.cli.commands.config.maven;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.Icons;

import picocli.CommandLine;

import static org.fusesource.jansi.Ansi.ansi;

@CommandLine.Command(name = "settings", header = "Configure Maven settings.",
        description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used " +
                "when Maven is being used to resolve recipe dependencies or run recipes." +
                " You can also use an environment variable that points to location of the file with @|bold ${ENV_VAR}|@ syntax.",
        subcommands = { Settings$Delete.class, Settings$Edit.class, Settings$Show.class })
public class Settings extends StandardCommand {

    // Optional through arity 0..1, so it stays null when the group is invoked without an argument.
    @CommandLine.Parameters(index = "0", arity = "0..1", hidden = true,
            description = "The location of a Maven @|italic settings.xml|@ file to use.\n" +
                    "This is DEPRECATED. Please use @|bold mod config maven settings edit|@ instead.")
    @Deprecated
    private String settingsXml;

    @Deprecated
    @Override
    public void run() {
        if (settingsXml == null) {
            this.spec.commandLine().usage(this.spec.commandLine().getOut());
        } else {

            // The edit command is built by hand rather than by picocli, so its field and spec are
            // copied from this command to give it the value and a command line to write to.
            Settings$Edit settingsEdit = new Settings$Edit();
            settingsEdit.settingsXml = settingsXml;
            settingsEdit.spec = this.spec;
            settingsEdit.run();

            this.spec.commandLine().getOut().println(ansi().a(Icons.WARNING + " Please use ")
                    .bold().a("mod config maven settings edit").boldOff().a(" instead."));
        }
    }
}
