// Stand-in for the outside refactoring engine's Quark: a file known only by its path; its content is not read.
package org.dorlerio.quark;

import lombok.Getter;
import org.dorlerio.Cursor;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

@Getter
public class Quark implements SourceFile {
    private final UUID id;
    private final Path sourcePath;
    private final Markers markers;

    public Quark(UUID id, Path sourcePath, Markers markers) {
        this.id = id;
        this.sourcePath = sourcePath;
        this.markers = markers;
    }

    @Override
    public String print(Cursor cursor) {
        return "";
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends SourceFile> T withMarkers(Markers markers) {
        return (T) (markers == this.markers ? this : new Quark(id, sourcePath, markers));
    }
}
