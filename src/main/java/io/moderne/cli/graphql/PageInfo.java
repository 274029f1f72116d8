package io.moderne.cli.graphql;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * Paging state of a connection: the cursor to ask for the next page after, and whether one exists.
 */
@Value
public class PageInfo {
    @Nullable
    String endCursor;
    Boolean hasNextPage;
}
