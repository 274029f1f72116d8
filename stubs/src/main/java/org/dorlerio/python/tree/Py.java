// Stand-in for the outside refactoring engine's Py tree: only the members this program calls.
package org.dorlerio.python.tree;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

/** The python trees. The stand-in keeps a whole source file as its text (no syntax tree). */
public interface Py extends Tree {

    final class CompilationUnit extends PlainSourceFile implements Py {
        public CompilationUnit(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
