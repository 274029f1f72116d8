package io.moderne.cli.graphql;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Immutable value; every field except the changeset is expected to be present.
 */
@Value
@Getter
public class Repository {
    RepositoryScmType scmType;
    String origin;
    String path;
    String branch;
    /**
     * The only field allowed to be null.
     */
    @Nullable
    String changeset;
}
