package io.moderne.cli.graphql;

/**
 * The GraphQL type name of a repository, asked for as {@code scmType:__typename}.
 */
public enum RepositoryScmType {
    GitHubRepository,
    GitLabRepository,
    BitbucketRepository,
    BitbucketCloudRepository,
    AzureDevOpsRepository
}
