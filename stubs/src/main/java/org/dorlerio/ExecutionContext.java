// Stand-in for the outside refactoring engine's ExecutionContext: messages keyed by name, and an error sink.
package org.dorlerio;

import org.dorlerio.internal.lang.Nullable;

import java.util.function.Consumer;

public interface ExecutionContext {
    void putMessage(String key, @Nullable Object value);

    <T> @Nullable T getMessage(String key);

    Consumer<Throwable> getOnError();
}
