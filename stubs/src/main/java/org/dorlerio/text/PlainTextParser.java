// Stand-in for the outside refactoring engine's PlainTextParser: reads the files matching its glob masks
// (relative to a root) into PlainText.
package org.dorlerio.text;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class PlainTextParser extends PlainTextFormatParser {
    private final Path root;
    private final List<PathMatcher> masks;

    private PlainTextParser(Path root, List<PathMatcher> masks) {
        this.root = root;
        this.masks = masks;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        Path relative = path.isAbsolute() && path.startsWith(root) ? root.relativize(path) : path;
        for (PathMatcher mask : masks) {
            if (mask.matches(relative)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new PlainText(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.txt";
    }

    public static class Builder {
        private Path root = Path.of("").toAbsolutePath();
        private final List<PathMatcher> masks = new ArrayList<>();

        /** Glob masks relative to the root; a leading double-star directory also matches files directly in the root. */
        public Builder plainTextMasks(Path root, Collection<String> masks) {
            this.root = root.toAbsolutePath();
            for (String mask : masks) {
                this.masks.add(FileSystems.getDefault().getPathMatcher("glob:" + mask));
                if (mask.startsWith("**/")) {
                    this.masks.add(FileSystems.getDefault().getPathMatcher("glob:" + mask.substring(3)));
                }
            }
            return this;
        }

        public PlainTextParser build() {
            return new PlainTextParser(root, List.copyOf(masks));
        }
    }
}
