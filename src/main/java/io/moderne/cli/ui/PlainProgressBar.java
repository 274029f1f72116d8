/*
 * Reports progress as plain printed lines rather than redrawing a bar in place. Each render prints
 * the percentage (only once a max is set), the elapsed time and the pending message, then clears
 * that message. A single scheduler thread re-renders every ten seconds, so a suppressed message
 * still appears later. setExtraMessage throttles bursts by counting the updates it skipped, and
 * the next printed line reports that count. close calls finish("Done") and then cancels the
 * periodic task.
 */
package io.moderne.cli.ui;

import io.moderne.cli.utils.DurationUtils;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@RequiredArgsConstructor
public class PlainProgressBar implements ProgressBar {
    private static final long DELAY_SECONDS = 10;

    /**
     * One thread is shared by every instance, so every bar's periodic renders run on it.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("progress-bar");
        return thread;
    });

    @Nullable
    private String message;

    @Nullable
    private Long lastExtraMessage;

    @Nullable
    private Integer extraMessagesNotLogged;

    private int max = -1;
    private int current;
    private boolean finished;

    private final PrintWriter out;
    /**
     * The first run has zero delay, but render prints only when a message is pending.
     */
    private final ScheduledFuture<?> scheduledUpdate = EXECUTOR.scheduleAtFixedRate(() -> {
        if (!finished) {
            render();
        }
    }, 0, DELAY_SECONDS, TimeUnit.SECONDS);

    @Override
    public synchronized void intermediateResult(@Nullable String message) {
        this.message = message;
        this.lastExtraMessage = null;
        render();
    }

    @Override
    public synchronized void finish(String message) {
        if (!finished) {
            this.extraMessagesNotLogged = null;
            this.finished = true;
            // This reports 100% once max is positive, even if some steps were never counted.
            this.current = max;
            this.message = message;
            render();
        }
    }

    @Override
    public void step() {
        current++;
    }

    private synchronized void render() {
        if (message != null) {
            // For example, current 3 and max 12 gives 0.25, which prints as " 25% ".
            int percentage = (int) (normalizedProgress() * 100);
            // The elapsed text is padded to eight characters so that messages line up.
            String elapsed = "(" + DurationUtils.formatDuration(totalElapsed()) + ")";
            out.println(Ansi.ansi()
                    .a((max < 0 ? "" : String.format("%3d%% ", percentage)))
                    .a(elapsed + StringUtils.repeat(" ", Math.max(0, 8 - elapsed.length())) + " ")
                    .a(message)
                    .a(extraMessagesNotLogged == null ? "" : " (" + extraMessagesNotLogged + " other updates not logged)")
                    .toString());
            // Clearing both fields means later ticks print nothing until a new message is set.
            this.extraMessagesNotLogged = null;
            this.message = null;
        }
    }

    @Override
    public synchronized ProgressBar setExtraMessage(String extraMessage) {
        this.message = extraMessage;
        // A call within ten seconds of the previous extra message is counted instead of printed.
        // The timestamp is reset on every call, so a steady stream is printed only by the
        // scheduled ticks.
        if (lastExtraMessage != null && Duration.ofNanos(System.nanoTime() - lastExtraMessage).getSeconds() <= DELAY_SECONDS) {
            if (extraMessagesNotLogged == null) {
                extraMessagesNotLogged = 1;
            } else {
                extraMessagesNotLogged++;
            }
        } else {
            render();
        }
        lastExtraMessage = System.nanoTime();
        return this;
    }

    @Override
    public ProgressBar setMax(int max) {
        this.max = max;
        this.current = 0;
        return this;
    }

    @Override
    public void close() {
        finish("Done");
        scheduledUpdate.cancel(true);
    }

    private double normalizedProgress() {
        // The default max of -1 ends up here and gives 0.
        if (max <= 0) {
            return 0.0;
        }
        if (current > max) {
            return 1.0;
        }
        return current / (double) max;
    }

    private Duration totalElapsed() {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    private final long start = System.nanoTime();
}
