/*
 * Defines the parent "clone" command, whose only role here is to group the csv, json and moderne
 * subcommands that choose where the list of repositories comes from.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "clone",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Performs the equivalent of @|bold git clone|@ on multiple repositories.",
        description = "Rather than cloning one at a time, this operates on multiple repositories. " +
                "The list of repositories can be sourced from different places, like Moderne or a CSV.",
        subcommands = {Csv.class, Json.class, Moderne.class})
public class Clone extends StandardCommand {
}
