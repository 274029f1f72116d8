// Stand-in for the outside organizations library's RepositorySpec: only the members this program calls.
package io.moderne.organizations;

import lombok.Getter;
import lombok.Setter;
import org.jspecify.annotations.Nullable;

/** A repository of an organization: its id, how it is ingested and published, and (T) where it is materialized locally. */
public class RepositorySpec<T> {
    @Getter
    private final @Nullable RepositoryId id;
    private final @Nullable String cloneUrl;
    private final @Nullable String changeset;
    private final @Nullable String defaultBranch;
    private final @Nullable IngestSpec ingest;
    @Getter
    private final @Nullable Publication publication;
    @Getter
    @Setter
    private @Nullable T materialized;

    public RepositorySpec(@Nullable RepositoryId id, @Nullable String cloneUrl, @Nullable String changeset,
                          @Nullable String defaultBranch, @Nullable IngestSpec ingest,
                          @Nullable Publication publication, @Nullable T materialized) {
        this.id = id;
        this.cloneUrl = cloneUrl;
        this.changeset = changeset;
        this.defaultBranch = defaultBranch;
        this.ingest = ingest;
        this.publication = publication;
        this.materialized = materialized;
    }
}
