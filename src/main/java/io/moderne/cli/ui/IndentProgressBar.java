package io.moderne.cli.ui;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

/**
 * Wraps another progress bar and prefixes intermediate messages with spaces. Lombok generates the
 * (delegate, cancellationChecker) constructor.
 */
@RequiredArgsConstructor
public class IndentProgressBar implements ProgressBar {

    private final ProgressBar delegate;
    private final Supplier<Boolean> cancellationChecker;
    private int indent;

    public IndentProgressBar(ProgressBar delegate) {
        // When wrapping another IndentProgressBar, cancellation is read through to it. Any other
        // delegate is never reported as canceled.
        this(delegate, delegate instanceof IndentProgressBar ?
                ((IndentProgressBar) delegate)::isCanceled :
                () -> false);
    }

    /**
     * Set the concurrent tasks counter on the underlying AnimatedProgressBar.
     *
     * @param concurrentTasks counter of active threads during concurrent execution
     */
    public void setConcurrentTasks(AtomicInteger concurrentTasks) {
        // Walks down nested wrappers to the first AnimatedProgressBar. With any other delegate
        // type the counter is dropped.
        if (delegate instanceof AnimatedProgressBar) {
            ((AnimatedProgressBar) delegate).setConcurrentTasks(concurrentTasks);
        } else if (delegate instanceof IndentProgressBar) {
            ((IndentProgressBar) delegate).setConcurrentTasks(concurrentTasks);
        }
    }

    /**
     * Enable multi-task mode on the underlying AnimatedProgressBar.
     *
     * @param multiTask true if more than one task is running in parallel
     */
    public void setMultiTask(boolean multiTask) {
        if (delegate instanceof AnimatedProgressBar) {
            ((AnimatedProgressBar) delegate).setMultiTask(multiTask);
        } else if (delegate instanceof IndentProgressBar) {
            ((IndentProgressBar) delegate).setMultiTask(multiTask);
        }
    }

    public IndentProgressBar indent() {
        // The counter grows by 2 and is used as a repeat count of two spaces. For example, one
        // indent() call gives a 4-space prefix and two calls give 8.
        indent += 2;
        return this;
    }

    public IndentProgressBar unindent() {
        // Clamped at zero, so extra unindent() calls cannot produce a negative repeat count.
        indent = Math.max(0, indent - 2);
        return this;
    }

    public IndentProgressBar blankLine() {
        // This goes straight to the delegate, so the blank line carries no indent prefix.
        delegate.intermediateResult(" ");
        return this;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        // A null message is concatenated as the text "null" after the prefix.
        delegate.intermediateResult(StringUtils.repeat("  ", indent) + message);
    }

    @Override
    public void finish(String message) {
        // Final messages are passed through without indentation.
        delegate.finish(message);
    }

    @Override
    public void close() {
        delegate.close();
    }

    /**
     * Increment the step counter by 1.
     */
    @Override
    public void step() {
        delegate.step();
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        delegate.setExtraMessage(extraMessage);
        return this;
    }

    @Override
    public IndentProgressBar setMax(int max) {
        delegate.setMax(max);
        return this;
    }

    /**
     * Get the underlying AnimatedProgressBar, looking through nested IndentProgressBars.
     *
     * @return the AnimatedProgressBar, or null if there is none
     */
    public @Nullable AnimatedProgressBar getAnimatedProgressBar() {
        if (delegate instanceof AnimatedProgressBar) {
            return (AnimatedProgressBar) delegate;
        } else if (delegate instanceof IndentProgressBar) {
            return ((IndentProgressBar) delegate).getAnimatedProgressBar();
        }
        return null;
    }

    /**
     * Check if cancellation was requested.
     *
     * @return true if the cancellation checker reports cancellation
     */
    public boolean isCanceled() {
        return cancellationChecker.get();
    }
}
