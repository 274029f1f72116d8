/*
 * Immutable page of organization edges, with paging info and a count.
 */
package io.moderne.cli.graphql;

import java.util.List;

import lombok.Value;

@Value
public class OrganizationConnection {
    List<OrganizationEdge> edges;
    PageInfo pageInfo;
    int count;
}
