/*
 * Holds the options that every clone subcommand mixes in, so the target directory and the git
 * clone tuning flags are parsed the same way for each source.
 */
package io.moderne.cli.commands.git.clone;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CloneOptions {
    /**
     * Positional index 0 is taken here, which is why each subcommand declares its own source
     * argument at index 1.
     */
    @CommandLine.Parameters(index = "0", description = "The directory to clone all projects into. This directory will be created if it doesn't exist.")
    Path cloneInto;

    /**
     * Boxed and nullable so that leaving the option out can be told apart from any number given.
     */
    @CommandLine.Option(names = "--limit", description = "The maximum number of repositories to clone.")
    @Nullable
    Integer limit;

    @CommandLine.Option(names = "--filter", description = "Equivalent to the @|bold git clone --filter|@ option.")
    @Nullable
    String filter;

    @CommandLine.Option(names = "--depth", description = "Equivalent to the @|bold git clone --depth|@ option.")
    @Nullable
    String depth;

    @CommandLine.Option(names = "--single-branch")
    boolean singleBranch;
}
