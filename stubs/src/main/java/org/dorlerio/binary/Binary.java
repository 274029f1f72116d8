// Stand-in for the outside refactoring engine's Binary: a file kept as bytes.
package org.dorlerio.binary;

import lombok.Getter;
import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.Markers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

@Getter
public class Binary implements SourceFile {
    private final UUID id;
    private final Path sourcePath;
    private final Markers markers;
    private final byte[] bytes;

    public Binary(UUID id, Path sourcePath, Markers markers, byte[] bytes) {
        this.id = id;
        this.sourcePath = sourcePath;
        this.markers = markers;
        this.bytes = bytes;
    }

    public byte[] printAllAsBytes(ExecutionContext ctx) {
        return bytes.clone();
    }

    /** Each byte as one ISO-8859-1 character, so the print holds every byte. */
    @Override
    public String print(Cursor cursor) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends SourceFile> T withMarkers(Markers markers) {
        return (T) (markers == this.markers ? this : new Binary(id, sourcePath, markers, bytes));
    }
}
