// Stand-in for the outside refactoring engine's PythonParser: only the members this program calls.
package org.dorlerio.python;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.python.tree.Py;
import org.dorlerio.internal.lang.Nullable;

/**
 * Reads .py files into compilation units that keep their text. The engine parses Python in a
 * separate Python process; the stand-in starts none, so the remoting installation, log file and
 * timeout are kept but not used.
 */
public class PythonParser extends PlainTextFormatParser {
    private PythonParser() {
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static Builder usingRemotingInstallation(Path installationDir) {
        return new Builder(installationDir);
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".py");
    }

    @Override
    protected String defaultFileName() {
        return "source.py";
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Py.CompilationUnit(id, sourcePath, markers, text);
    }

    public static class Builder {
        private final @Nullable Path installationDir;
        private @Nullable Path logFile;
        private long parseTimeoutMillis;

        Builder(@Nullable Path installationDir) {
            this.installationDir = installationDir;
        }

        public Builder logFile(Path logFile) {
            this.logFile = logFile;
            return this;
        }

        public Builder parseTimeout(long timeout, TimeUnit unit) {
            this.parseTimeoutMillis = unit.toMillis(timeout);
            return this;
        }

        public PythonParser build() {
            return new PythonParser();
        }
    }
}
