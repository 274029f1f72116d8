// Stand-in for the outside refactoring engine's HclParser: reads each accepted file into a Hcl.ConfigFile that keeps its text.
package org.dorlerio.hcl;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.hcl.tree.Hcl;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class HclParser extends PlainTextFormatParser {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public HclParser build() {
            return new HclParser();
        }
    }

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".tf") || name.endsWith(".tfvars") || name.endsWith(".hcl");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Hcl.ConfigFile(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.tf";
    }
}
