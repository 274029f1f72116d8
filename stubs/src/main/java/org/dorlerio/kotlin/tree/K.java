// Stand-in for the outside refactoring engine's K tree: only the members this program calls.
package org.dorlerio.kotlin.tree;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

/** The kotlin trees. The stand-in keeps a whole source file as its text (no syntax tree). */
public interface K extends Tree {

    final class CompilationUnit extends PlainSourceFile implements K {
        public CompilationUnit(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
