// Stand-in for the outside refactoring engine's Xml tree: a Xml.Document keeps the file's text and prints it back.
package org.dorlerio.xml.tree;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Xml extends Tree {
    class Document extends PlainSourceFile implements Xml {
        public Document(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
