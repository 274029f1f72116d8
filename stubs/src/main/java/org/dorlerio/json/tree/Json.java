// Stand-in for the outside refactoring engine's Json tree: a Json.Document keeps the file's text and prints it back.
package org.dorlerio.json.tree;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Json extends Tree {
    class Document extends PlainSourceFile implements Json {
        public Document(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
