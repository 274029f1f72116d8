/*
 * Applies a transformation to each source file through ListUtils.map and passes null entries
 * through. Any failure is rethrown as an IllegalStateException whose message names the label, the
 * source path and the file's simple class name, with the original failure as its cause.
 */
package io.moderne.serialization.buffer;

import java.util.List;
import java.util.function.UnaryOperator;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.ListUtils;

public final class SourceFiles {
    public static List<SourceFile> mapFiles(String label, List<SourceFile> before, UnaryOperator<SourceFile> ambience) {
        return ListUtils.map(before, s -> {
            if (s == null) {
                return null;
            }
            try {
                return ambience.apply(s);
            } catch (Throwable t) {
                throw new IllegalStateException(label + " " + s.getSourcePath() +
                        " (source file type is " + s.getClass().getSimpleName() + ")", t);
            }
        });
    }
}
