// Stand-in for the outside refactoring engine's YamlParser: reads each accepted file into a Yaml.Documents that keeps its text.
package org.dorlerio.yaml;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.yaml.tree.Yaml;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class YamlParser extends PlainTextFormatParser {

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".yml") || name.endsWith(".yaml");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Yaml.Documents(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.yaml";
    }
}
