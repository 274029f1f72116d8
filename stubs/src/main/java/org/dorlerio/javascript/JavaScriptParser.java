// Stand-in for the outside refactoring engine's JavaScriptParser: only the members this program calls.
package org.dorlerio.javascript;

import java.nio.file.Path;
import java.util.UUID;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.marker.Markers;

/**
 * Reads JavaScript and TypeScript files into compilation units that keep their text. The engine
 * parses them in a separate Node process; the stand-in starts none, so the remoting installation
 * is kept but not used.
 */
public class JavaScriptParser extends PlainTextFormatParser {
    private static final String[] EXTENSIONS = {".js", ".jsx", ".mjs", ".cjs", ".ts", ".tsx", ".mts", ".cts"};

    private JavaScriptParser() {
    }

    public static Builder usingRemotingInstallation(Path installationDir) {
        return new Builder(installationDir);
    }

    @Override
    public boolean accept(Path path) {
        String name = path.toString();
        for (String extension : EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String defaultFileName() {
        return "source.js";
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new JS.CompilationUnit(id, sourcePath, markers, text);
    }

    public static class Builder {
        private final Path installationDir;

        Builder(Path installationDir) {
            this.installationDir = installationDir;
        }

        public JavaScriptParser build() {
            return new JavaScriptParser();
        }
    }
}
