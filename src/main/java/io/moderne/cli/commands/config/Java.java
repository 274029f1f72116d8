/*
 * Defines a picocli "java" command whose edit, delete and list subcommands manage JDK locations
 * through the shared GlobalConfiguration singleton and JdkInstallation. Edit and delete only write
 * to that configuration, while list only reads the installations JdkInstallation.findAll reports
 * and prints them. The subcommands share no fields, so they can run in any order.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.jdk.JdkInstallation;
import io.moderne.commons.GlobalConfiguration;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "java",
        header = "Configures locations of JDKs that can be used by build tools.",
        description = "Must be configured before you can run the build command if JDKs are in non-standard locations.",
        subcommands = {
                Java.Edit.class,
                Java.Delete.class,
                Java.List.class
        })
public class Java extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures locations of JDKs that can be used by build tools.",
            description = "Must be configured before you can run the build command if JDKs are in non-standard locations.")
    static class Edit extends StandardCommand {
        /**
         * Any number of paths is accepted, and whatever list is parsed is passed unchanged to the
         * global configuration.
         */
        @CommandLine.Parameters(index = "0..*", description = "The paths on disk where JDK installations can be found")
        private java.util.List<Path> javaHomes;

        @Override
        public void run() {
            printStep("Configuring extra JDK installations");
            // The parsed paths go to setJdkLocations as given; nothing here checks that they exist
            // or hold a JDK.
            GlobalConfiguration.getInstance().setJdkLocations(javaHomes);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured JDK installations. The CLI will revert to using only detectable JDKs.",
            descriptionHeading = "%n")
    static class Delete extends StandardCommand {

        @Override
        public void run() {
            printStep("Removing the configured JDK installations");
            // Takes no parameters, so the whole configured set is dropped at once rather than
            // single entries.
            GlobalConfiguration.getInstance().removeJdkLocations();
        }
    }

    // Because this nested class is named List, it shadows java.util.List inside Java, which is why
    // Edit's field spells out java.util.List.
    @CommandLine.Command(name = "list",
            header = "Displays the detected and configured JDK installations.",
            descriptionHeading = "%n")
    static class List extends StandardCommand {

        @Override
        public void run() {
            printStep("Listing available JDKs");
            // findAll returns an unordered Set, so the results are sorted by version and then by
            // path to keep the listing stable between runs.
            Set<JdkInstallation> jdkRuntimes = JdkInstallation.findAll();
            if (jdkRuntimes.isEmpty()) {
                // This message appears only when no JDK was found through either configuration or
                // detection.
                spec.commandLine().getOut().println(Ansi.ansi().render("There are not currently configured or detectable JDKs."));
            } else {
                // Sorting by version and then path turns installations 17 at /b, 11 at /a and 17
                // at /a into lines in the order 11 /a, 17 /a, 17 /b, each printed like "Java 17
                // JDK was found at /a".
                jdkRuntimes.stream().sorted(Comparator.comparing(JdkInstallation::getVersion).thenComparing(JdkInstallation::getPath)).forEach(javaRuntime -> spec.commandLine().getOut().println(String.format("Java %d JDK was found at %s", javaRuntime.getVersion(), javaRuntime.getPath())));
            }
        }
    }
}
