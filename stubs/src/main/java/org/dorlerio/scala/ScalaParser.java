// Stand-in for the outside refactoring engine's ScalaParser: only the members this program calls.
package org.dorlerio.scala;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.scala.tree.S;

/** Reads .scala and .sc files into compilation units that keep their text; the classpath is kept but not used. */
public class ScalaParser extends PlainTextFormatParser {
    private final List<Path> classpath;

    private ScalaParser(List<Path> classpath) {
        this.classpath = classpath;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        String name = path.toString();
        return name.endsWith(".scala") || name.endsWith(".sc");
    }

    @Override
    protected String defaultFileName() {
        return "Source.scala";
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new S.CompilationUnit(id, sourcePath, markers, text);
    }

    public static class Builder {
        private final List<Path> classpath = new ArrayList<>();

        public Builder classpath(Collection<Path> classpath) {
            this.classpath.clear();
            this.classpath.addAll(classpath);
            return this;
        }

        public ScalaParser build() {
            return new ScalaParser(new ArrayList<>(classpath));
        }
    }
}
