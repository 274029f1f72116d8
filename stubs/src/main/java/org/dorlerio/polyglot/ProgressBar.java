// Stand-in for the outside refactoring engine's ProgressBar: only the members this program calls and implements.
package org.dorlerio.polyglot;

import org.dorlerio.internal.lang.Nullable;

public interface ProgressBar extends AutoCloseable {
    void intermediateResult(@Nullable String message);

    void finish(String message);

    void step();

    ProgressBar setExtraMessage(String extraMessage);

    ProgressBar setMax(int max);

    @Override
    void close();
}
