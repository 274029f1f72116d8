/*
 * Pairs a source file with its group key and the index of its LST file in that group's path list,
 * which the iterator uses to skip files by LST file or by group.
 */
package io.moderne.serialization.buffer;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.dorlerio.SourceFile;

@Data
@AllArgsConstructor
final class SourceFileGroup {
    private final String group;
    private final int lstIndex;
    private final SourceFile sourceFile;

    @Override
    public String toString() {
        return "SourceFileBuffer.SourceFileGroup(group=" + group + ", lstIndex=" + lstIndex +
                ", sourceFile=" + sourceFile + ")";
    }
}
