/*
 * Immutable holder for an organization's repository count.
 */
package io.moderne.cli.graphql;

import lombok.Value;

@Value
public class Statistics {
    int repositories;
}
