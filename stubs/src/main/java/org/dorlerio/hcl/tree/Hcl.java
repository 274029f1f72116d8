// Stand-in for the outside refactoring engine's Hcl tree: a Hcl.ConfigFile keeps the file's text and prints it back.
package org.dorlerio.hcl.tree;

import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Hcl extends Tree {
    class ConfigFile extends PlainSourceFile implements Hcl {
        public ConfigFile(UUID id, Path sourcePath, Markers markers, String text) {
            super(id, sourcePath, markers, text);
        }
    }
}
