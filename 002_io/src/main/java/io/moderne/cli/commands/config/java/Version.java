/*
 * Defines the version command group, which stores, shows and removes a named JDK choice under
 * config.jdkVersion(). Edit saves the given name unchanged. Show turns the stored value into a
 * sentence and treats the value auto as a request for detection from the repository.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "version", header = "Configures the JDK to use.",
    description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed.",
    subcommands = {
        Version.Edit.class,
        Version.Delete.class,
        Version.Show.class,
    })
public class Version extends StandardCommand {

    @AllArgsConstructor
    @NoArgsConstructor
    @CommandLine.Command(name = "edit", header = "Configures the JDK to use.",
        description = "Configure a name like \"17\", \"17-tem\", or \"17.0.6-tem\" depending on the degree of control needed.")
    public static class Edit extends ConfigCommand {

        /**
         * Takes exactly one positional value. The value auto is not handled here and is stored
         * like any other name.
         */
        @CommandLine.Parameters(index = "0", description = "The named JDK to use. If set to \"auto\", the CLI will revert to " +
                                               "detecting the correct JDK to use from signals available in the repository.")
        String selectedJdk;

        @Override
        public void run() {
            this.printStep("Configuring JVM options");
            saveJdk();
        }

        /**
         * Stores selectedJdk without checking it against installed runtimes, so an Edit built
         * through the all-args constructor behaves the same as run.
         */
        public final void saveJdk() {
            saveConfig(config.jdkVersion(), selectedJdk);
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured JDK version.",
        descriptionHeading = "%n")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printStep("Retrieving the configured JDK version");
            showConfig(config.jdkVersion(), "No JDK version was configured. The correct JDK to use will be detected from repository context.", jdk -> {
                // Only the exact lowercase string auto selects the detection message. Any other
                // value, such as 17-tem, is quoted into the precedence sentence.
                if (jdk.equals("auto")) {
                    return "JDK will be auto-detected from repository context";
                }
                return String.format("The highest precedence JDK matching \"%s\" will be selected.", jdk);
            });
        }
    }

    @CommandLine.Command(name = "delete", header = "Reverts to auto-detection of a JDK to use when building a repository.",
        descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printStep("Removing the configured JDK version");
            deleteConfig(config.jdkVersion());
        }
    }
}
