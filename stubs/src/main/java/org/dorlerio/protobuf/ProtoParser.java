// Stand-in for the outside refactoring engine's ProtoParser: reads each accepted file into a Proto.Document that keeps its text.
package org.dorlerio.protobuf;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.protobuf.tree.Proto;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class ProtoParser extends PlainTextFormatParser {

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".proto");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Proto.Document(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.proto";
    }
}
