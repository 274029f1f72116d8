package io.moderne.serialization.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.dorlerio.SourceFile;

/**
 * Maps every file of a list, naming the file that failed when a mapping throws.
 */
public final class FileListMapper {
    private FileListMapper() {
    }

    /**
     * Returns the given list when no file changed (by identity), otherwise a new list in the same
     * order. A failure is rethrown as IllegalStateException with the message and the file's path.
     */
    public static List<SourceFile> mapFiles(String errorMessage, List<SourceFile> sourceFiles, UnaryOperator<SourceFile> mapping) {
        List<SourceFile> mapped = null;
        for (int i = 0; i < sourceFiles.size(); i++) {
            SourceFile file = sourceFiles.get(i);
            SourceFile result;
            try {
                result = mapping.apply(file);
            } catch (RuntimeException e) {
                throw new IllegalStateException(errorMessage + " " + (file == null ? "null" : file.getSourcePath()), e);
            }
            if (result != file && mapped == null) {
                mapped = new ArrayList<>(sourceFiles.subList(0, i));
            }
            if (mapped != null) {
                mapped.add(result);
            }
        }
        return mapped == null ? sourceFiles : mapped;
    }
}
