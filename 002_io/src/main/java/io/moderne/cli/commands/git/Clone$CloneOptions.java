/*
 * Holds the options shared by both clone subcommands through picocli's mixin: the target directory
 * as positional parameter 0, a repository limit, and the --filter, --depth and --single-branch
 * values that cloneRepositories forwards to each git clone.
 */
package io.moderne.cli.commands.git;

import java.nio.file.Path;

import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

class CloneOptions {
    @CommandLine.Parameters(index = "0",
            description = "The directory to clone all projects into. This directory will " +
                          "be created if it doesn't exist.")
    Path cloneInto;

    @CommandLine.Option(names = "--limit",
            description = "The maximum number of repositories to clone.")
    Integer limit;

    @CommandLine.Option(names = "--filter")
    @Nullable
    String filter;

    @CommandLine.Option(names = "--depth")
    @Nullable
    String depth;

    @CommandLine.Option(names = "--single-branch")
    boolean singleBranch;
}
