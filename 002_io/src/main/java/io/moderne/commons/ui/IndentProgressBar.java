/*
 * Wraps another progress bar and prefixes each intermediate message with five spaces per indent
 * level, so nested steps print indented. All other calls pass straight to the delegate. The indent
 * count is mutable state kept between calls, raised by indent and lowered by unindent, so a caller
 * pairs them around a nested section.
 */
package io.moderne.commons.ui;

import lombok.RequiredArgsConstructor;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.polyglot.ProgressBar;

@RequiredArgsConstructor
public class IndentProgressBar implements ProgressBar {
    private final ProgressBar delegate;
    private int indent;

    public IndentProgressBar indent() {
        indent++;
        return this;
    }

    public IndentProgressBar unindent() {
        // Keeps the count from going below zero, so an extra unindent at level 0 leaves it at 0.
        indent = Math.max(0, indent - 1);
        return this;
    }

    public IndentProgressBar blankLine() {
        // Sends a single space straight to the delegate, so the blank line gets no indent prefix.
        delegate.intermediateResult(" ");
        return this;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        // At indent 2 the message "done" goes out as ten spaces followed by "done". A null message
        // is joined as the text "null".
        delegate.intermediateResult(StringUtils.repeat("     ", indent) + message);
    }

    @Override
    public void finish(String message) {
        delegate.finish(message);
    }

    @Override
    public void close() {
        delegate.close();
    }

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
}
