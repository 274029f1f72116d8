// Stand-in for the outside organizations library's RepositoryId: only the members this program calls.
package io.moderne.organizations;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.jspecify.annotations.Nullable;

/** Identifies a repository by origin, path and branch, optionally narrowed to a partition; written to trace.json by Jackson. */
@Getter
@EqualsAndHashCode
@ToString
public class RepositoryId {
    private final String origin;
    private final String path;
    private final @Nullable String branch;
    @Getter(lombok.AccessLevel.NONE)
    @JsonProperty
    private final @Nullable String partition;

    @JsonCreator
    public RepositoryId(@JsonProperty("origin") String origin, @JsonProperty("path") String path,
                        @JsonProperty("branch") @Nullable String branch, @JsonProperty("partition") @Nullable String partition) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.partition = partition;
    }

    public RepositoryId withoutPartition() {
        return partition == null ? this : new RepositoryId(origin, path, branch, null);
    }
}
