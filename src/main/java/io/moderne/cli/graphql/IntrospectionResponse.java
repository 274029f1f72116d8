package io.moderne.cli.graphql;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The answer to a {@code __type(name: ...)} query: the fields of an object type, or the input
 * fields of an input type. The list not asked for is null.
 */
@Value
public class IntrospectionResponse {
    @Nullable
    List<Field> fields;
    @Nullable
    List<Field> inputFields;

    @Value
    public static class Field {
        String name;
    }
}
