/*
 * Immutable pairing of one organization with its pagination cursor.
 */
package io.moderne.cli.graphql;

import lombok.Value;

@Value
public class OrganizationEdge {
    Organization node;
    String cursor;
}
