/*
 * Holds three optional regex options and decides whether a repository's git provenance satisfies
 * them. Origin and path are combined into one regex that must match the whole origin string, and
 * the branch is checked separately afterwards.
 */
package io.moderne.cli.commands;

import io.moderne.cli.Repository;

import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.GitProvenance;

import picocli.CommandLine;

/**
 * With the no-arg constructor all three patterns are null, and matches2 then accepts any
 * repository whose origin is non-null.
 */
@NoArgsConstructor
@AllArgsConstructor
public class RepositorySelector {
    @Nullable
    @CommandLine.Option(names = "--repository-origin", description = "Restricts the command to only run against repositories that " +
            "have an origin that matches this.\n\n" +
            "Supports partial matches (e.g., if the origin is *git@github.com:foo/bar* - all of the following would match " +
            "this: github.com:foo/bar, github.com, foo, and foo/bar).")
    private Pattern origin;

    @Nullable
    @CommandLine.Option(names = "--repository-path", description = "Restricts the command to only run against repositories that " +
            "have a path (a combination of the organization/project and the repository name) that matches this.\n\n" +
            "Supports partial matches (e.g., if the repository is in the @|italic foo|@ organization and is called @|italic bar|@ - " +
            "all of the following would match this: foo/bar, foo/.*, foo, and bar).")
    private Pattern path;

    @Nullable
    @CommandLine.Option(names = "--repository-branch", description = "Restricts the command to only run against repositories " +
            "that are currently on this branch.")
    private Pattern branch;

    public final boolean matches2(Repository r) {
        String regexPrefix = ".*";
        if (origin != null) {
            regexPrefix += origin.pattern();
        }
        if (path != null) {
            regexPrefix += ".?" + path.pattern();
        } else {
            // Without a path option, any characters, or none, may follow the origin pattern.
            regexPrefix += ".*";
        }
        // The optional .git suffix lets a pattern ending at the repository name still match an
        // origin that ends in .git.
        regexPrefix += "(?:\\.git)?$";

        GitProvenance gp = r.getGitProvenance();
        // matches() requires the whole origin to fit the regex; a null origin rejects the
        // repository whatever the options are.
        if (gp.getOrigin() != null && Pattern.compile(regexPrefix)
                .matcher(gp.getOrigin()).matches()) {
            // The branch is tested only after the origin passes; when the branch option is set, a
            // repository with no known branch is rejected.
            if (branch != null) {
                return gp.getBranch() != null && branch.matcher(gp.getBranch()).matches();
            }
            return true;
        }
        return false;
    }
}
