// Stand-in for the outside refactoring engine's Yaml tree: a Yaml.Documents keeps the file's text and prints it back.
package org.dorlerio.yaml.tree;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Yaml extends Tree {
    class Documents extends PlainSourceFile implements Yaml {
        public Documents(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
