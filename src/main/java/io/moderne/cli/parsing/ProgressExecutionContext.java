package io.moderne.cli.parsing;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;

/**
 * Execution contexts for parsing that move a progress bar one step for every file parsed, with
 * the file's path as the bar's extra message.
 */
public final class ProgressExecutionContext {
    private ProgressExecutionContext() {
    }

    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        return build(null, progressBar);
    }

    /**
     * The listener, when given, is told about each parsed file after the progress bar.
     */
    public static ParsingExecutionContextView build(@Nullable ParsingEventListener listener, ProgressBar progressBar) {
        ParsingExecutionContextView ctx = ParsingExecutionContextView.view(new InMemoryExecutionContext());
        ctx.setParsingListener((input, sourceFile) -> {
            progressBar.setExtraMessage(sourceFile.getSourcePath().toString());
            progressBar.step();
            if (listener != null) {
                listener.parsed(input, sourceFile);
            }
        });
        return ctx;
    }
}
