// Stand-in for the outside refactoring engine's Properties tree: a Properties.File keeps the file's text and prints it back.
package org.dorlerio.properties.tree;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Properties extends Tree {
    class File extends PlainSourceFile implements Properties {
        public File(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
