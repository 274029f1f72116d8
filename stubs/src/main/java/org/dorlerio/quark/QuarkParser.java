// Stand-in for the outside refactoring engine's QuarkParser: accepts any file and records it as a Quark without
// reading it.
package org.dorlerio.quark;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Markers;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;

import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class QuarkParser implements Parser {

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        ParsingEventListener listener = ParsingExecutionContextView.view(ctx).getParsingListener();
        return StreamSupport.stream(sources.spliterator(), false).map(input -> {
            SourceFile quark = new Quark(Tree.randomId(), input.getRelativePath(relativeTo), Markers.EMPTY);
            listener.parsed(input, quark);
            return quark;
        });
    }

    @Override
    public boolean accept(Path path) {
        return true;
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve("file");
    }

    public static class Builder {
        public QuarkParser build() {
            return new QuarkParser();
        }
    }
}
