package io.moderne.cli.graphql;

import lombok.Value;

/**
 * The organization root field of a repositories page query.
 */
@Value
public class OrganizationResponse {
    RepositoryConnection repositoriesPages;
}
