// Stand-in for the outside refactoring engine's ParsingEventListener: told about each file a parser produced.
package org.dorlerio.tree;

import org.dorlerio.Parser;
import org.dorlerio.SourceFile;

@FunctionalInterface
public interface ParsingEventListener {
    ParsingEventListener NOOP = (input, sourceFile) -> {
    };

    void parsed(Parser.Input input, SourceFile sourceFile);
}
