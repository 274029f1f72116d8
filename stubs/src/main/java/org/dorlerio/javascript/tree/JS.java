// Stand-in for the outside refactoring engine's JS tree: the type of JavaScriptParser's results (the program names none).
package org.dorlerio.javascript.tree;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

/** The javascript trees. The stand-in keeps a whole source file as its text (no syntax tree). */
public interface JS extends Tree {

    final class CompilationUnit extends PlainSourceFile implements JS {
        public CompilationUnit(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
