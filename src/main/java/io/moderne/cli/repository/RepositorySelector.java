/*
 * Holds three picocli options, each parsed as a regular expression Pattern, that limit which
 * repositories a command runs against: origin, path and branch. Lombok generates the getters and
 * both constructors, so picocli or plain code can create a selector. An option that is not given
 * on the command line keeps a null field.
 */
package io.moderne.cli.repository;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import org.dorlerio.internal.lang.Nullable;

import picocli.CommandLine;

/**
 * The generated all-args constructor takes origin, path and branch in that order, the order the
 * fields are declared.
 */
@AllArgsConstructor
@NoArgsConstructor
public class RepositorySelector {

    @CommandLine.Option(names = "--repository-origin", description = "Restricts the command to only run against repositories that have an origin that matches this.\n\n" +
            "Supports partial matches (e.g., if the origin is @|italic git@github.com:foo/bar|@ - all of the following would match this: " +
            "github.com:foo/bar, github.com, foo, and foo/bar).")
    @Getter
    @Nullable
    private Pattern origin;

    /**
     * In picocli help text, @|italic ...|@ prints the enclosed words in italics.
     */
    @CommandLine.Option(names = "--repository-path", description = "Restricts the command to only run against repositories that have a " +
            "path (a combination of the organization/project and the repository name) that matches this.\n\n" +
            "Supports partial matches (e.g., if the repository is in the @|italic foo|@ organization and is called @|italic bar|@ - all of the following would match this: " +
            "foo/bar, foo/.*, foo, and bar).")
    @Getter
    private Pattern path;

    @CommandLine.Option(names = "--repository-branch", description = "Restricts the command to only run against repositories that are currently on this branch.")
    @Getter
    @Nullable
    private Pattern branch;
}
