/*
 * Defines the "protocol" command group, which sets, prints and resets the ordered list of git wire
 * protocols used for cloning, stored globally under ConfigKeys.cloneProtocols(). Edit stores the
 * protocols in the order given, with repeats removed. Show describes that order in one sentence.
 * Delete removes the key, and the messages report the fallback as SSH then HTTPS. A protocol's
 * position in the list is its precedence.
 */
package io.moderne.cli.commands.config.clone;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.GitProtocol;

import java.util.List;
import java.util.stream.Collectors;

import picocli.CommandLine;

@CommandLine.Command(name = "protocol",
        header = "Configures the wire protocol(s) that are used for cloning.",
        description = "All subsequent clones from Moderne organizations will use these settings. Clones from JSON or CSV " +
                      "use the explicitly provided clone URL without attempting to change the protocol.",
        subcommands = {Protocol.Delete.class, Protocol.Edit.class, Protocol.Show.class})
public class Protocol extends StandardCommand {

    @CommandLine.Command(name = "edit",
        header = "Configures the wire protocols that are used for cloning.",
        description = "All subsequent clones will use these settings. The default is SSH and then HTTPS. ")
    public static class Edit extends GlobalConfigCommand {

        /**
         * Arity 1..* makes picocli reject the command when no protocol is given, so protocols
         * holds at least one entry when run executes.
         */
        @CommandLine.Parameters(index = "0", arity = "1..*",
                description = "The protocol(s) to use for cloning. Must be one or both of 'ssh' or 'https' (case " +
                              "insensitive). The order in which they are provided establishes the order of precedence " +
                              "for subsequent clones.")
        List<GitProtocol> protocols;

        @Override
        public void run() {
            // distinct() keeps the first occurrence of each protocol and preserves order. For
            // example, "https ssh https" is stored as https, ssh.
            log("Configuring the wire protocol(s) used for cloning");
            set(ConfigKeys.cloneProtocols(), protocols.stream().distinct().collect(Collectors.toList()));
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the wire protocols that are used for cloning.",
            description = "This set governs all subsequent clone attempts.")
    public static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            log("Retrieving the configured wire protocols used for cloning");
            show(ConfigKeys.cloneProtocols(), "Clones will be attempted first with SSH and then with HTTPS.", protocols -> {
                // Only the first two entries are named in the sentence. Any later entries are not
                // printed.
                if(protocols.size() > 1 ) {
                    return new StringBuilder("Clones will be attempted first with ")
                            .append(protocols.get(0))
                            .append(" and then ")
                            .append(protocols.get(1))
                            .toString();
                }
                // A single entry means clones have no second protocol to fall back on.
                return new StringBuilder("Clones will be attempted only with ").append(protocols.get(0)).toString();
            });
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Restores the default clone protocols.",
            description = "The default is to attempt SSH and then HTTPS clones.")
    public static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            log("Restoring the default clone protocols");
            // Removing the key, rather than writing a default list, is what restores the default
            // order.
            remove(ConfigKeys.cloneProtocols());
        }
    }
}
