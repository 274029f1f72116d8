package io.moderne.serialization;

import org.dorlerio.internal.lang.Nullable;

/**
 * Narrows a changeset: to the edits whose identifying path contains {@code pathFilter}, or, when
 * {@code onlyErrors} is true, to the edits of sources with errors. Both null keeps every edit.
 * Changesets are cached per filter, so equal filters share one changeset.
 */
public record ChangesetFilter(@Nullable Boolean onlyErrors, @Nullable String pathFilter) {
}
