/*
 * Defines the options command group, which stores, shows and deletes JVM options under
 * config.jvmOptions(). Edit takes every argument picocli did not match and strips one layer of
 * quoting and a leading backslash from each, in place. It then stores the list, and show prints
 * the stored value unchanged.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "options", header = "Configures JVM options added to tools building LSTs.",
        description = "Must be configured before you can run the build command if non-standard VM options are required.",
        subcommands = {
        JvmOptions.Edit.class,
        JvmOptions.Delete.class,
        JvmOptions.Show.class,
})
public class JvmOptions extends StandardCommand {

    @AllArgsConstructor
    @NoArgsConstructor
    @CommandLine.Command(name = "edit", header = "Configures JVM options added to tools building LSTs.",
            description = "Must be configured before you can run the build command if non-standard VM options are required.")
    public static class Edit extends ConfigCommand {

        /**
         * Collects every argument picocli did not match, so dash-prefixed values such as -Xmx4g
         * are taken as data rather than as options.
         */
        @CommandLine.Unmatched
        List<String> options;

        @Override
        public void run() {
            if (options == null || options.isEmpty()) {
                throw new CommandException("No JVM options provided.");
            }

            this.printStep("Configuring JVM options");
            for (int i = 0; i < options.size(); i++) {
                String option = options.get(i);
                // A matching pair of double or single quotes is removed once, so '-Xmx4g' becomes
                // -Xmx4g. The length check keeps a lone quote character intact.
                if (option.length() > 1 && ((option.startsWith("\"") && option.endsWith("\"")) ||
                    (option.startsWith("'") && option.endsWith("'")))) {
                    option = option.substring(1, option.length() - 1);
                }

                // Drop a leading backslash escape
                if (option.startsWith("\\")) {
                    // This runs after quote stripping, so a quoted "\-Dx" loses both its quotes
                    // and its backslash and becomes -Dx.
                    option = option.substring(1);
                }

                // The cleaned value is written back in place, so the cleaned list is what
                // saveOptions stores.
                options.set(i, option);
            }
            saveOptions();
        }

        /**
         * Stores the current options field as is, so a caller that fills it through the all-args
         * constructor skips the cleanup done in run.
         */
        public final void saveOptions() {
            saveConfig(config.jvmOptions(), options);
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured JVM options.",
            descriptionHeading = "%n")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printStep("Retrieving configured JVM options");
            showConfig(config.jvmOptions(),
                    "No JVM options were found.",
                    jvmOpts -> jvmOpts);
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes configured JVM options. The CLI will no longer use custom JVM options.",
            descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printStep("Removing the configured JVM options");
            deleteConfig(config.jvmOptions());
        }
    }
}
