/*
 * Carries one repository to clone from either subcommand to Clone.cloneRepositories, which names
 * the clone directory from the URI and applies the optional build settings afterwards.
 */
package io.moderne.cli.commands.git;

import io.moderne.cli.CommandException;

import java.net.URISyntaxException;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import org.eclipse.jgit.transport.URIish;
import org.dorlerio.internal.lang.Nullable;

/**
 * The generated constructor takes the final fields in declaration order, so callers pass uri,
 * alternateUri, branch, changeset, then the five build settings.
 */
@RequiredArgsConstructor
@EqualsAndHashCode
final class CloneRepositoryRequest {
    final String uri;

    @Nullable
    final String alternateUri;

    /**
     * The last path segment of the URI, without a trailing ".git", names the clone directory.
     */
    public final String repositoryName() {
        try {
            URIish uri = new URIish(this.uri);
            return uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1).replaceAll("\\.git$", "");
        } catch (URISyntaxException e) {
            throw new CommandException("Unreadable URI " + uri, e);
        }
    }

    final String branch;

    @Nullable
    final String changeset;

    @Nullable
    final String java;

    @Nullable
    final String jvmOpts;

    @Nullable
    final String mavenArgs;

    @Nullable
    final String gradleArgs;

    @Nullable
    final String bazelRule;

    @Override
    public final String toString() {
        return "Clone.CloneRepositoryRequest(uri=" + uri + ", alternateUri=" + alternateUri +
               ", branch=" + branch + ", changeset=" + changeset + ", java=" + java +
               ", jvmOpts=" + jvmOpts + ", mavenArgs=" + mavenArgs + ", gradleArgs=" + gradleArgs +
               ", bazelRule=" + bazelRule + ")";
    }
}
