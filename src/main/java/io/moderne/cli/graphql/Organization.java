/*
 * Immutable organization value that links to its parent organization and its statistics, forming a
 * chain of ancestors.
 */
package io.moderne.cli.graphql;

import lombok.Value;

@Value
public class Organization {
    String id;
    String name;
    Organization parent;
    Statistics statistics;
}
