// Stand-in for the outside refactoring engine's ParseExceptionResult marker: why a file failed to parse.
package org.dorlerio;

import lombok.Value;
import org.dorlerio.marker.Marker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

@Value
public class ParseExceptionResult implements Marker {
    UUID id;
    String parserType;
    String exceptionType;
    String message;

    public static ParseExceptionResult build(Class<?> parserClass, Throwable t) {
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        return new ParseExceptionResult(Tree.randomId(), parserClass.getSimpleName(), t.getClass().getName(), stack.toString());
    }
}
