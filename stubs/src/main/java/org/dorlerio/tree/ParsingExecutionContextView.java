// Stand-in for the outside refactoring engine's ParsingExecutionContextView: the parsing listener kept in a context.
package org.dorlerio.tree;

import org.dorlerio.DelegatingExecutionContext;
import org.dorlerio.ExecutionContext;

public class ParsingExecutionContextView extends DelegatingExecutionContext {
    private static final String PARSING_LISTENER = "org.dorlerio.parsingListener";

    public ParsingExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static ParsingExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof ParsingExecutionContextView v ? v : new ParsingExecutionContextView(ctx);
    }

    public ParsingExecutionContextView setParsingListener(ParsingEventListener listener) {
        putMessage(PARSING_LISTENER, listener);
        return this;
    }

    public ParsingEventListener getParsingListener() {
        ParsingEventListener listener = getMessage(PARSING_LISTENER);
        return listener == null ? ParsingEventListener.NOOP : listener;
    }
}
