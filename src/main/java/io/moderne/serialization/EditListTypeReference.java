/*
 * Carries the generic List-of-edits type for Jackson reads; the iterator argument is unused.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

final class EditListTypeReference extends TypeReference<List<ModerneLargeSourceSet$Edit>> {
    EditListTypeReference(final PageEditIterator iterator) {
    }
}
