/*
 * Carries the generic List-of-SourceFile type for Jackson reads; the serializer passed to the
 * constructor is not used.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.dorlerio.SourceFile;

/**
 * Reference type for SourceFiles
 */
final class SourceFileListTypeReference extends TypeReference<List<SourceFile>> {
    SourceFileListTypeReference(final TreeSerializer serializer) {
    }
}
