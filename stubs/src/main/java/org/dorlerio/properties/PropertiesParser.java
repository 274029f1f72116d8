// Stand-in for the outside refactoring engine's PropertiesParser: reads each accepted file into a Properties.File that keeps its text.
package org.dorlerio.properties;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.properties.tree.Properties;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class PropertiesParser extends PlainTextFormatParser {

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".properties");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Properties.File(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.properties";
    }
}
