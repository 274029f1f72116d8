package io.moderne.cli.graphql;

import lombok.Getter;
import lombok.Value;

/**
 * Immutable wrapper that holds one repository as the node of this edge.
 */
@Value
@Getter
public class RepositoryEdge {
    Repository node;
}
