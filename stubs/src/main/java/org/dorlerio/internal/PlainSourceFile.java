// Stand-in helper for the outside refactoring engine's source files: a source file that keeps its path, text and
// markers and prints its text back unchanged. The format trees (Json.Document, Xml.Document, ...) extend it.
package org.dorlerio.internal;

import lombok.Getter;
import org.dorlerio.Cursor;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

@Getter
public abstract class PlainSourceFile implements SourceFile, Cloneable {
    private final UUID id;
    private Path sourcePath;
    private Markers markers;
    private String text;

    protected PlainSourceFile(UUID id, Path sourcePath, Markers markers, String text) {
        this.id = id;
        this.sourcePath = sourcePath;
        this.markers = markers;
        this.text = text;
    }

    @Override
    public String print(Cursor cursor) {
        return text;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends SourceFile> T withMarkers(Markers markers) {
        if (markers == this.markers) {
            return (T) this;
        }
        PlainSourceFile copy = copy();
        copy.markers = markers;
        return (T) copy;
    }

    @SuppressWarnings("unchecked")
    public <T extends PlainSourceFile> T withText(String text) {
        if (text.equals(this.text)) {
            return (T) this;
        }
        PlainSourceFile copy = copy();
        copy.text = text;
        return (T) copy;
    }

    @SuppressWarnings("unchecked")
    public <T extends PlainSourceFile> T withSourcePath(Path sourcePath) {
        if (sourcePath.equals(this.sourcePath)) {
            return (T) this;
        }
        PlainSourceFile copy = copy();
        copy.sourcePath = sourcePath;
        return (T) copy;
    }

    private PlainSourceFile copy() {
        try {
            return (PlainSourceFile) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + sourcePath + ")";
    }
}
