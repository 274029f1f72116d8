package io.moderne.cli.graphql;

import java.util.List;

import lombok.Value;

/**
 * One page of an organization's repositories as edges, with paging state in pageInfo and the
 * organization's total in count.
 */
@Value
public class RepositoryConnection {
    List<RepositoryEdge> edges;
    PageInfo pageInfo;
    int count;
}
