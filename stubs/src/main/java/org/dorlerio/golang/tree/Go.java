// Stand-in for the outside refactoring engine's Go tree: the type of GolangParser's results (the program names none).
package org.dorlerio.golang.tree;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

/** The golang trees. The stand-in keeps a whole source file as its text (no syntax tree). */
public interface Go extends Tree {

    final class CompilationUnit extends PlainSourceFile implements Go {
        public CompilationUnit(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
