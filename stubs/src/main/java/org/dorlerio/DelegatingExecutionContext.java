// Stand-in for the outside refactoring engine's DelegatingExecutionContext: the base of the context views
// (HttpSenderExecutionContextView, MavenExecutionContextView, ParsingExecutionContextView).
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;

import java.util.function.Consumer;

public class DelegatingExecutionContext implements ExecutionContext {
    private final ExecutionContext delegate;

    public DelegatingExecutionContext(ExecutionContext delegate) {
        this.delegate = delegate instanceof DelegatingExecutionContext d ? d.delegate : delegate;
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        delegate.putMessage(key, value);
    }

    @Override
    public <T> @Nullable T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return delegate.getOnError();
    }
}
