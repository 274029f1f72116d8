/*
 * Wraps a polyglot ProgressBar and forwards intermediate results, the extra message and close to
 * it unchanged; the type parameter C appears in no member.
 */
package io.moderne.cli.commands.task;

import org.dorlerio.polyglot.ProgressBar;

/**
 * The progress bar of a task of command C.
 */
public class TaskProgressBar<C extends MultiTaskCommand> implements AutoCloseable {
    private final ProgressBar bar;

    public TaskProgressBar(ProgressBar bar) {
        this.bar = bar;
    }

    public void intermediateResult(String message) {
        bar.intermediateResult(message);
    }

    public void setExtraMessage(String extraMessage) {
        bar.setExtraMessage(extraMessage);
    }

    @Override
    public void close() {
        bar.close();
    }
}
