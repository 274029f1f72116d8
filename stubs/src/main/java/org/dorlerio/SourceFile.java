// Stand-in for the outside refactoring engine's SourceFile: only the members this program calls.
package org.dorlerio;

import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Predicate;

public interface SourceFile extends Tree {
    UUID getId();

    Path getSourcePath();

    <T extends SourceFile> T withMarkers(Markers markers);

    default String printAll() {
        return print(new Cursor(null, "root"));
    }

    /** A plain file's weight is the length of its text. */
    default long getWeight(Predicate<Object> uniqueIdentity) {
        return printAll().length();
    }

    default String printAll(PrintOutputCapture<Integer> out) {
        out.append(printAll());
        return out.getOut();
    }
}
