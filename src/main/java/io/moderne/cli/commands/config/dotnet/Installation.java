/*
 * Defines the "installation" command group for DotNet. Edit validates user-supplied installation
 * directories and stores them globally, list prints what DotNetInstallation.installed reports, and
 * delete clears the stored directories. Edit checks every path before storing any, so one bad path
 * aborts the whole update. List hands show() a read-only ConfigLookup whose value is computed on
 * each get. It then formats the result as a table aligned in three columns, optionally narrowed to
 * one name.
 */
package io.moderne.cli.commands.config.dotnet;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.ConfigLookup;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "installation",
        header = "Configures locations of DotNet that can be used by build tools.",
        description = "Must be configured before you can run the build command if DotNet is installed in non-standard locations.",
        subcommands = {Installation.Edit.class, Installation.Delete.class, Installation.ListDotNet.class})
public class Installation extends StandardCommand {
    @CommandLine.Command(name = "edit",
            header = "Configures locations of DotNet that can be used by build tools.",
            description = "Must be configured before you can run the build command if DotNet is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * Index 0..* with arity 1..* gathers every positional argument and requires at least one.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*",
                description = "The paths on disk where DotNet installations can be found.")
        List<Path> dotnetInstallations;

        @Override
        public void run() {
            log("Configuring extra DotNet installations");

            // This is a validation pass only: the found installation is discarded. Because forEach
            // runs before set, the first path without an installation throws a CommandException
            // naming that path, and nothing is stored.
            dotnetInstallations.forEach(installation -> DotNetInstallation.installation(installation, DotNetInstallation.Tool.UserProvided).orElseThrow(() -> {
                return new CommandException(new StringBuilder("No DotNet installations found at ")
                        .append(installation)
                        .toString());
            }));

            set(ConfigKeys.dotNetInstallations(), dotnetInstallations);
        }
    }

    @CommandLine.Command(name = "list",
            header = "Displays the detected and configured DotNet installations in the order in which they will be selected, " +
                    "constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListDotNet extends GlobalConfigCommand {

        /**
         * When --named is absent the field stays null and filterByName keeps every installation.
         */
        @CommandLine.Option(names = "--named",
                description = "Filter the list of DotNet installations to .")
        private @Nullable String named;

        @Override
        public void run() {
            log("Listing available DotNet installations");
            // Installations are detected by DotNetInstallation.installed rather than read from a
            // config file. This ad hoc lookup lets show() render them. It has no backing file, so
            // a write throws.
            show(new ConfigLookup() {
                        @Override
                        public final void set(@Nullable Object value) {
                            throw new UnsupportedOperationException("This property is read-only");
                        }

                        @Override
                        public final Object get(@Nullable Repository repository) {
                            // The repository is passed straight through, and the annotation allows
                            // it to be null.
                            return DotNetInstallation.installed(repository);
                        }
                    },
                    "No DotNet installations were found.",
                    r -> {
                        // filterByName is called once for each of the three streams because a
                        // stream can be consumed only once. Each call re-filters the same list.
                        // With no matches, both widths fall back to 0.
                        int nameColLength = filterByName((List<DotNetInstallation>) r)
                                .map(dotNet -> dotNet.getNames().get(0).length())
                                .max(Integer::compareTo)
                                .orElse(0);
                        int descColLength = filterByName((List<DotNetInstallation>) r)
                                .map(dotNet -> dotNet.getTool().getDescription().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        // Padding plus the two single spaces from the format aligns the columns.
                        // With first names of lengths 6 and 10, the width is 10. The shorter name
                        // gets 4 pad spaces, so both descriptions start at column 12. The
                        // description column is aligned the same way before the executable.
                        return filterByName((List<DotNetInstallation>)r)
                                .map(dotNet -> String.format("%s %s %s %s %s",
                                        dotNet.getNames().get(0),
                                        StringUtils.repeat(" ", nameColLength - dotNet.getNames().get(0).length()),
                                        dotNet.getTool().getDescription(),
                                        StringUtils.repeat(" ", descColLength - dotNet.getTool().getDescription().length()),
                                        dotNet.getExecutable()))
                                .collect(Collectors.joining("\n"));
                    });
        }

        /**
         * List.contains compares with equals, so matching is exact and case-sensitive. A match on
         * any of an installation's names keeps it, but the table prints only its first name.
         */
        private Stream<DotNetInstallation> filterByName(List<DotNetInstallation> r) {
            return r.stream()
                    .filter(runtime -> {
                        if(named != null) {
                            if(!runtime.getNames().contains(named)) {
                                return false;
                            }
                        }
                        return true;
                    });
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured DotNet installations. The CLI will revert to using only detectable DotNet installations.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Removing the configured DotNet installations.");
            // Only the user-supplied directories stored under this key are removed.
            remove(ConfigKeys.dotNetInstallations());
        }
    }
}
