/*
 * Names the four kinds of stored page file by file-name prefix. It maps error/edit flags to plain
 * or generated kinds, and plain kinds to their generated counterparts.
 */
package io.moderne.serialization;

import java.util.Arrays;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
enum StoredFileType {
    /**
     * Each generated prefix ends with a plain one, yet startsWith checks on names never mix them
     * up, because "generated-" comes first.
     */
    GENERATE_EDIT("generated-edits-"),
    GENERATE_ERROR("generated-errors-"),
    EDIT("edits-"),
    ERROR("errors-");

    public static StoredFileType[] copyValues() {
        return values().clone();
    }

    static StoredFileType generatedFor(boolean isError) {
        if (isError) {
            return GENERATE_ERROR;
        }
        return GENERATE_EDIT;
    }

    static StoredFileType fileFor(boolean isError) {
        if (isError) {
            return ERROR;
        }
        return EDIT;
    }

    /**
     * Yields prefixes in declaration order; EditIndex joins them with "|" into its name pattern.
     */
    public static Stream<String> prefixes() {
        return Arrays.stream(StoredFileType.copyValues())
                .map(StoredFileType::getPrefix);
    }

    @Getter
    final String prefix;

    public final StoredFileType toGenerated() {
        switch (this) {
            case EDIT:
                return GENERATE_EDIT;
            case ERROR:
                return GENERATE_ERROR;
            // Generated kinds map to themselves.
            default:
                return this;
        }
    }
}
