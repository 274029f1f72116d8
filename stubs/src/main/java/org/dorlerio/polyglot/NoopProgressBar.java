// Stand-in for the outside refactoring engine's NoopProgressBar: a progress bar that shows nothing.
package org.dorlerio.polyglot;

import org.dorlerio.internal.lang.Nullable;

public class NoopProgressBar implements ProgressBar {
    @Override
    public void intermediateResult(@Nullable String message) {
    }

    @Override
    public void finish(String message) {
    }

    @Override
    public void step() {
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        return this;
    }

    @Override
    public ProgressBar setMax(int max) {
        return this;
    }

    @Override
    public void close() {
    }
}
