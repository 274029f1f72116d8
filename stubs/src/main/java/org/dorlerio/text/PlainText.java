// Stand-in for the outside refactoring engine's PlainText: a text file kept as it is.
package org.dorlerio.text;

import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public class PlainText extends PlainSourceFile {
    public PlainText(UUID id, Path sourcePath, Markers markers, String text) {
        super(id, sourcePath, markers, text);
    }
}
