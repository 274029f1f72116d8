package io.moderne.cli.graphql;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The body of a GraphQL answer: the data asked for, or the errors the server reported.
 */
@Getter
@NoArgsConstructor
public class GraphqlResponse<T> {
    @Nullable
    T data;

    @Nullable
    List<Error> errors;

    @Getter
    @NoArgsConstructor
    public static class Error {
        String message;
    }
}
