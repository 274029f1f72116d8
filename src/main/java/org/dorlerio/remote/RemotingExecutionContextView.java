/*
 * Gives typed access to the remoting context stored as a message in an execution context, wrapping
 * any other context when asked.
 */
package org.dorlerio.remote;

import org.dorlerio.DelegatingExecutionContext;
import org.dorlerio.ExecutionContext;
import org.jspecify.annotations.Nullable;

/**
 * The remoting context kept in an execution context.
 */
public class RemotingExecutionContextView extends DelegatingExecutionContext {
    /**
     * The message key the remoting context is stored under. Whatever stores it must use this same
     * string.
     */
    private static final String REMOTING_CONTEXT = "org.dorlerio.remote.remotingContext";

    public RemotingExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static RemotingExecutionContextView view(ExecutionContext ctx) {
        // A context that is already a view is returned unchanged, so wrapping never adds a second
        // layer.
        return ctx instanceof RemotingExecutionContextView v ? v : new RemotingExecutionContextView(ctx);
    }

    public @Nullable RemotingContext getRemotingContext() {
        return getMessage(REMOTING_CONTEXT);
    }
}
