/*
 * Defines the jdk command group, which records, lists and removes extra JDK locations. Edit checks
 * every given path with JavaRuntime before passing the list to saveConfig under
 * config.javaHomes(), and delete clears that property. List reads no stored value: it gives
 * showConfig a read-only lookup over JavaRuntime.installed, then formats the runtimes as aligned
 * columns, narrowed by the optional --named value.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigLookup;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "jdk", header = "Configures locations of JDKs that can be used by build tools.",
        description = "Must be configured before you can run the build command if JDKs are in non-standard locations.",
        subcommands = {
        Jdk.Edit.class,
        Jdk.Delete.class,
        Jdk.ListJdks.class,
})
public class Jdk extends StandardCommand {

    @CommandLine.Command(name = "edit", header = "Configures locations of JDKs that can be used by build tools.",
            description = "Must be configured before you can run the build command if JDKs are in non-standard locations.")
    static class Edit extends GlobalConfigCommand {

        /**
         * Picocli requires at least one path here (arity 1..*), so run never sees an empty list
         * from the command line.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "The paths on disk where JDK installations can be found.")
        List<Path> javaHomes;

        @Override
        public void run() {
            printStep("Configuring extra JDK installations");
            // All paths are checked before anything is saved, so one bad path aborts the command
            // and leaves the stored list unchanged.
            javaHomes.forEach(javaHome -> {
                // A path passes if it is itself a JDK home or if JDKs can be listed beneath it; it
                // is rejected only when both lookups come back empty.
                if (JavaRuntime.javaHome(javaHome, JavaRuntime.Tool.UserProvided).isEmpty() &&
                    JavaRuntime.listJdks(javaHome, JavaRuntime.Tool.UserProvided).isEmpty()) {
                    throw new CommandException("No JDK(s) found at " + javaHome);
                }
            });
            saveConfig(config.javaHomes(), javaHomes);
        }
    }

    @CommandLine.Command(name = "list", header = "Displays the detected and configured JDK installations in the order in which they will be selected, constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListJdks extends GlobalConfigCommand {

        /**
         * When set, only runtimes whose names include this exact string are shown; when null, all
         * runtimes are shown.
         */
        @CommandLine.Option(names="--named", description = "Filter the list of JDKs to .")
        private @Nullable String named;

        @Override
        public void run() {
            printStep("Listing available JDKs");
            // Read-only view of the installed JDKs
            showConfig(new ConfigLookup<List<JavaRuntime>>() {
                @Override
                protected final void write(@Nullable List<JavaRuntime> value, Path configFile) {
                    throw new UnsupportedOperationException("This property is read-only");
                }

                @Override
                protected final @Nullable List<JavaRuntime> read(Path configFile) {
                    throw new UnsupportedOperationException("Should not be called");
                }

                @Override
                public @Nullable List<JavaRuntime> get() {
                    return JavaRuntime.installed(null);
                }

                @Override
                public final List<JavaRuntime> get(@Nullable Repository r) {
                    return JavaRuntime.installed(r);
                }
            }, "No JDKs were found.", runtimes -> {
                // Widths come from the filtered rows only, and an empty result gives 0. Each
                // runtime needs at least one name, since get(0) is read.
                int longestName = filterByName(runtimes).map(javaRuntime -> javaRuntime.getNames().get(0).length())
                        .max(Integer::compareTo)
                        .orElse(0);
                int longestProvider = filterByName(runtimes).map(javaRuntime -> javaRuntime.getTool().getDescription().length())
                        .max(Integer::compareTo)
                        .orElse(0);

                // Each row is name, padding, provider, padding and java, joined by single spaces.
                // With first names of length 6 and 10, the shorter one gets 4 pad spaces, so the
                // provider columns line up.
                return filterByName(runtimes).map(javaRuntime -> String.format("%s %s %s %s %s",
                                javaRuntime.getNames().get(0),
                                StringUtils.repeat(" ", longestName - javaRuntime.getNames().get(0).length()),
                                javaRuntime.getTool().getDescription(),
                                StringUtils.repeat(" ", longestProvider - javaRuntime.getTool().getDescription().length()),
                                javaRuntime.getJava()))
                        .collect(Collectors.joining("\n"));
            });
        }

        /**
         * Builds a fresh stream on each call. The formatter needs this because it streams the
         * runtimes three times, and a stream cannot be reused.
         */
        private Stream<JavaRuntime> filterByName(List<JavaRuntime> runtimes) {
            return runtimes.stream()
                    .filter(runtime -> {
                        if (named != null) {
                            if (!runtime.getNames().contains(named)) {
                                return false;
                            }
                        }
                        return true;
                    });
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured JDK installations. The CLI will revert to using only detectable JDKs.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printStep("Removing the configured JDK installations.");
            deleteConfig(config.javaHomes());
        }
    }
}
