// Stand-in for the outside refactoring engine's JavaParser: only the members this program calls.
package org.dorlerio.java;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.Markers;

/**
 * Reads .java files into compilation units that keep their text (no syntax tree, no types), each
 * marked with the running JDK as its {@link JavaVersion}. The classpath is kept but not used.
 */
public class JavaParser extends PlainTextFormatParser {
    private final List<Path> classpath;
    private final boolean logCompilationWarningsAndErrors;

    private JavaParser(List<Path> classpath, boolean logCompilationWarningsAndErrors) {
        this.classpath = classpath;
        this.logCompilationWarningsAndErrors = logCompilationWarningsAndErrors;
    }

    public static Builder fromJavaVersion() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".java");
    }

    @Override
    protected String defaultFileName() {
        return "Source.java";
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        String level = System.getProperty("java.specification.version", "");
        return new J.CompilationUnit(id, sourcePath, markers.add(new JavaVersion(Tree.randomId(),
                System.getProperty("java.runtime.version", ""), System.getProperty("java.vm.vendor", ""), level, level)), text);
    }

    public static class Builder {
        private final List<Path> classpath = new ArrayList<>();
        private boolean logCompilationWarningsAndErrors;

        public Builder classpath(Collection<Path> classpath) {
            this.classpath.clear();
            this.classpath.addAll(classpath);
            return this;
        }

        public Builder logCompilationWarningsAndErrors(boolean log) {
            this.logCompilationWarningsAndErrors = log;
            return this;
        }

        public JavaParser build() {
            return new JavaParser(new ArrayList<>(classpath), logCompilationWarningsAndErrors);
        }
    }
}
