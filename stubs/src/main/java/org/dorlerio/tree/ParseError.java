// Stand-in for the outside refactoring engine's ParseError: a file a parser failed on, kept with its text and a
// ParseExceptionResult marker saying why.
package org.dorlerio.tree;

import org.dorlerio.ParseExceptionResult;
import org.dorlerio.Tree;
import org.dorlerio.internal.PlainSourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public class ParseError extends PlainSourceFile {
    public ParseError(UUID id, Path sourcePath, Markers markers, String text) {
        super(id, sourcePath, markers, text);
    }

    public static ParseError build(Class<?> parserClass, Path sourcePath, String text, Throwable t) {
        return new ParseError(Tree.randomId(), sourcePath,
                Markers.EMPTY.add(ParseExceptionResult.build(parserClass, t)), text);
    }
}
