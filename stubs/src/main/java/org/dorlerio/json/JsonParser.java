// Stand-in for the outside refactoring engine's JsonParser: reads each accepted file into a Json.Document that keeps its text.
package org.dorlerio.json;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.json.tree.Json;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class JsonParser extends PlainTextFormatParser {

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".json");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Json.Document(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.json";
    }
}
