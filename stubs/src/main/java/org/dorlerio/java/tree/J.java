// Stand-in for the outside refactoring engine's J tree: only the members this program calls.
package org.dorlerio.java.tree;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

/** The java trees. The stand-in keeps a whole source file as its text (no syntax tree). */
public interface J extends Tree {

    final class CompilationUnit extends PlainSourceFile implements J {
        public CompilationUnit(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
