// Stand-in for the outside refactoring engine's GolangParser: only the members this program calls.
package org.dorlerio.golang;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.SourceFile;
import org.dorlerio.golang.tree.Go;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;

/** Reads .go files into compilation units that keep their text (the engine's Go server is not used). */
public class GolangParser extends PlainTextFormatParser {
    private GolangParser() {
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".go");
    }

    @Override
    protected String defaultFileName() {
        return "main.go";
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Go.CompilationUnit(id, sourcePath, markers, text);
    }

    public static class Builder {
        public GolangParser build() {
            return new GolangParser();
        }
    }
}
