package io.moderne.cli.ui;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.DurationUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Setter;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

public class AnimatedProgressBar implements AutoCloseable, ProgressBar {
    /**
     * A single thread runs both the fixed-rate refresh and the debounced refresh, so those never
     * overlap each other. step and setMax still call refresh from the caller's thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // The default factory creates a non-daemon thread; it stops when maybeStopScheduledUpdate
        // shuts the executor down.
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setName("progress-bar");
        return thread;
    });
    private volatile @Nullable ScheduledFuture<?> debounceUpdate;
    private static final int DEFAULT_TERMINAL_WIDTH = 80;

    private static @Nullable Terminal TERMINAL;
    private static final boolean CAN_ERASE_LINE = RichTerminalDetector.isLineErasureSupported();

    private static final String CLEAR_LINE = "\033[2K";

    /**
     * Sequence erasing the entire current line. Issuing this allows updating the current line in
     * place.
     *
     * <p>If line erasure is not supported, this is "\n", so the progress bar still works with
     * simple new lines.
     */
    private static final String ERASE_LINE = CAN_ERASE_LINE ? "\033[2K\r" : "\n";

    private static final String MOVE_UP = "\033[1A";

    private static final String CARRIAGE_RETURN = "\r";

    /** DEC Private Mode 2026: begin synchronized update. */
    private static final String BEGIN_SYNCHRONIZED_UPDATE = "\033[?2026h";

    /** DEC Private Mode 2026: end synchronized update. */
    private static final String END_SYNCHRONIZED_UPDATE = "\033[?2026l";

    /** Hide the terminal cursor while repainting, so it doesn't flicker between lines. */
    private static final String HIDE_CURSOR = "\033[?25l";

    /** Show the terminal cursor again after repainting. */
    private static final String SHOW_CURSOR = "\033[?25h";

    private final long start = System.nanoTime();
    /**
     * Volatile because refresh rewrites it on the progress thread while caller threads read it
     * through drawProgressBar.
     */
    private volatile int maxLength = getTerminalWidth();
    /**
     * A fair lock shared by print and renderSynchronized, so frames and messages from different
     * threads are never interleaved on the output.
     */
    private final Lock lock = new ReentrantLock(true);
    private final PrintWriter out;
    private @Nullable String extraMessage;
    private int max = -1;
    private int current;
    private volatile boolean indeterminate = true;
    private volatile boolean finished;
    private volatile @Nullable ScheduledFuture<?> scheduledUpdate;
    @Setter
    private @Nullable AtomicInteger concurrentTasks;

    // Multi-task progress tracking
    // Thread-local task ID for per-subproject task association
    private static final ThreadLocal<@Nullable String> TASK_CONTEXT = new ThreadLocal<>();
    // Active tasks with their progress state (ConcurrentHashMap for thread-safe iteration during updates)
    private final ConcurrentHashMap<String, TaskProgressState> taskStates = new ConcurrentHashMap<>();
    // Overall multi-task progress (counter-based)
    private final AtomicInteger overallCurrent = new AtomicInteger();
    private final AtomicInteger overallSuccessful = new AtomicInteger();
    private final AtomicInteger overallSkipped = new AtomicInteger();
    private final AtomicInteger overallFailed = new AtomicInteger();
    private volatile int overallMax;
    /**
     * The number of rows the status block occupies on screen; overwriteStatusLines and finish use
     * it to find the top of that block.
     */
    private volatile int lastRenderedLineCount;

    private final RenderMode maxCapability;
    private RenderMode renderMode;

    /** Terminal rendering capability, setting an initial mode. */
    private enum RenderMode {
        /** Full cursor movement: multi-task status lines updated in place. */
        MultiLine,
        /** Single line erase/rewrite with carriage return. */
        SingleLine,
        /** No ability for repainting; events get printed as new lines. */
        EventOnly
    }

    private static final int BAR_LENGTH = 13;
    private static final boolean UNICODE = RichTerminalDetector.isUtf8ExtendedSupported();
    private static final String OPEN_BRACKET = UNICODE ? "\u2502" : "<";
    private static final String CLOSE_BRACKET = UNICODE ? "\u2502" : ">";
    /**
     * Matches CSI sequences such as ESC[1;32m; other escape forms count toward visible length.
     */
    private static final Pattern ANSI_ESCAPE = Pattern.compile("\u001B\\[[0-9;]*[A-Za-z]");
    private static final String RESET = "\u001B[m";
    /**
     * 9 levels of fill: space + 8 Braille characters.
     * Index 0 = empty, 1–7 = partial Braille dot patterns,
     * index 8 = full Braille block.
     */
    private static final char[] PARTIAL_BLOCKS = {' ', '\u2804', '\u2806', '\u2807', '\u2847', '\u2867', '\u2877', '\u28F7', '\u28FF'};

    private static final String ASCII_BLOCK = "=";
    private static final String ASCII_SPACE = "-";
    private static final char ASCII_HEAD = '>';
    private static final String ELAPSED = "[%s]";

    public static synchronized int getTerminalWidth() {
        Terminal terminal = getTerminal();
        int width = terminal.getWidth();
        // Widths under 10, including 0 from a terminal that cannot report its size, fall back to
        // 80 columns.
        if (width >= 10) {
            return width;
        }
        // Fall back to the default for unknown or very small reported widths
        return DEFAULT_TERMINAL_WIDTH;
    }

    public AnimatedProgressBar(PrintWriter out) {
        this.out = out;
        // Detect capability
        if (RichTerminalDetector.isFullCursorMovementSupported()) {
            maxCapability = RenderMode.MultiLine;
        } else if (CAN_ERASE_LINE) {
            maxCapability = RenderMode.SingleLine;
        } else {
            maxCapability = RenderMode.EventOnly;
        }
        // Start in single-line mode; multi-line rendering is enabled through setMultiTask
        renderMode = maxCapability == RenderMode.MultiLine ? RenderMode.SingleLine : maxCapability;
    }

    /**
     * Enable multi-task progress tracking. Only takes effect when the terminal supports full cursor movement.
     */
    public void setMultiTask(boolean multiTask) {
        // Passing false never downgrades a mode already set.
        if (multiTask && maxCapability == RenderMode.MultiLine) {
            renderMode = RenderMode.MultiLine;
        }
    }

    /**
     * Set the task ID context for the current thread. All subsequent progress calls
     * (step, setMax, setExtraMessage) on this thread are associated with this task.
     */
    public static void setTaskContext(String taskId) {
        TASK_CONTEXT.set(taskId);
    }

    /**
     * Clear the task ID context for the current thread.
     */
    public static void clearTaskContext() {
        TASK_CONTEXT.remove();
    }

    /**
     * Register a new task for per-task progress tracking.
     */
    public TaskProgressState registerTask(String taskId) {
        TaskProgressState state = new TaskProgressState(taskId);
        taskStates.put(taskId, state);
        return state;
    }

    /**
     * Get the task state associated with the current thread context, or null for single-task mode.
     */
    private @Nullable TaskProgressState getCurrentTaskState() {
        String taskId = TASK_CONTEXT.get();
        if (taskId == null) {
            return null;
        }
        return taskStates.get(taskId);
    }

    /**
     * Mark a task as completed and remove it from the active task list.
     */
    public void completeTask(String taskId) {
        TaskProgressState state = taskStates.get(taskId);
        if (state != null) {
            state.finished = true;
            // Once removed from the map, the task no longer appears in the status block; the
            // debounced refresh repaints without it.
            taskStates.remove(taskId);
            scheduleDebouncedUpdate();
        }
    }

    /**
     * Increment the overall multi-task counter, recording the outcome's category where there is one.
     */
    public void stepOverall(TaskOutcome outcome) {
        overallCurrent.incrementAndGet();
        // CANCELED raises only overallCurrent, so the successful, skipped and failed totals can
        // add up to less than the processed count.
        switch (outcome) {
            case SUCCEEDED -> overallSuccessful.incrementAndGet();
            case SKIPPED -> overallSkipped.incrementAndGet();
            case FAILED -> overallFailed.incrementAndGet();
            default -> {
                // No category bump (CANCELED): only contributes to the overall progress count.
            }
        }
    }

    /**
     * Returns the single active task when exactly one is registered, else null. With multiple
     * parallel tasks there's no single meaningful position, so callers fall back
     * to the overall counter instead.
     */
    private @Nullable TaskProgressState singleActiveTask() {
        // Any other count, including zero, yields null.
        if (taskStates.size() != 1) {
            return null;
        }
        return taskStates.values().iterator().next();
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        if (finished) {
            return;
        }
        // The periodic repaint starts even when the message is empty.
        maybeStartScheduledUpdate();
        if (message == null || message.isEmpty()) {
            return;
        }
        switch (renderMode) {
            case MultiLine -> clearStatusLinesAndPrintMessage(ERASE_LINE + message);
            // The message takes its own line and the bar is redrawn on the line below it.
            case SingleLine -> {
                // Print one line of output and redraw the single active progress line.
                print(ERASE_LINE + message + System.lineSeparator() + drawProgressBar());
            }
            case EventOnly -> {
                // Without repaint support, print the message on its own line.
                print(message + System.lineSeparator());
            }
        }
    }

    @Override
    public void finish(String message) {
        if (StringUtils.isBlank(message)) {
            throw new CommandException("Progress bar should not be finished with a blank message");
        }
        // If inside a task context, complete just that task instead of the whole bar
        TaskProgressState taskState = getCurrentTaskState();
        // Inside a task context only that task is completed and the bar keeps running; the blank
        // check above still applies.
        if (taskState != null) {
            completeTask(taskState.taskId);
            return;
        }
        // Repeated finish or close calls are no-ops once finished is set.
        try {
            lock.lock();
            if (!finished) {
                maybeStopScheduledUpdate();
                finished = true;
                StringBuilder sb = new StringBuilder();
                // Computed before anything is written; the synchronized-update markers are emitted
                // only when status lines need erasing.
                boolean hadStatusLines = renderMode == RenderMode.MultiLine && lastRenderedLineCount > 0;
                if (hadStatusLines) {
                    // Erase multi-task status lines before printing the final message.
                    sb.append(BEGIN_SYNCHRONIZED_UPDATE);
                    appendClearStatusLines(sb);
                }
                if (renderMode != RenderMode.EventOnly) {
                    sb.append(ERASE_LINE);
                }
                // Prefix a space when the message starts with a new line
                sb.append(String.format("%s%s (%s)", message.charAt(0) == '\n' ? " " : "", message,
                        DurationUtils.formatDuration(totalElapsed())));
                if (hadStatusLines) {
                    sb.append(END_SYNCHRONIZED_UPDATE);
                }
                println(sb.toString());
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        finish("Done");
    }

    @Override
    public void step() {
        // If inside a task context, increment only this task's counter
        TaskProgressState taskState = getCurrentTaskState();
        if (taskState != null) {
            // In a task context the repaint is debounced instead of immediate, so steps from many
            // parallel tasks coalesce into one refresh per 50 ms.
            taskState.current++;
            maybeStartScheduledUpdate();
            scheduleDebouncedUpdate();
            return;
        }
        // Outside a task context each step repaints at once.
        current++;
        maybeStartScheduledUpdate();
        refresh();
    }

    private void print(String message) {
        try {
            lock.lock();
            out.print(message);
            out.flush();
        } finally {
            lock.unlock();
        }
    }

    private void println(String message) {
        print(message + System.lineSeparator());
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        maybeStartScheduledUpdate();
        TaskProgressState taskState = getCurrentTaskState();
        if (taskState != null) {
            taskState.extraMessage = extraMessage;
        }
        // The bar-level message is set even in a task context, so the single-line bar shows the
        // latest message from any thread.
        this.extraMessage = extraMessage;
        scheduleDebouncedUpdate();
        return this;
    }

    // Debounce updates to avoid excessive screen refreshes
    private void scheduleDebouncedUpdate() {
        if (debounceUpdate != null) {
            debounceUpdate.cancel(false);
        }
        // Only the latest request survives: an earlier pending refresh is cancelled. cancel(false)
        // lets a refresh that is already running complete.
        debounceUpdate = executor.schedule(this::refresh, 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public AnimatedProgressBar setMax(int max) {
        // If inside a task context, set max on the task state
        TaskProgressState taskState = getCurrentTaskState();
        if (taskState != null) {
            // A max of 0 or below marks the task indeterminate; current restarts at 0 on every
            // call.
            taskState.indeterminate = max <= 0;
            taskState.current = 0;
            taskState.max = max;
            scheduleDebouncedUpdate();
            return this;
        }

        indeterminate = max <= 0;
        current = 0;
        this.max = max;
        // Setting overallMax here is what makes drawProgressBar and the status block report task
        // and repo counters.
        overallMax = max;

        maybeStartScheduledUpdate();

        refresh();
        return this;
    }

    private static org.fusesource.jansi.Ansi applyColor(org.fusesource.jansi.Ansi ansi,
                                                        ModerneColors color) {
        return RichTerminalDetector.isTrueColorSupported()
                ? ansi.fgRgb(color.getR(), color.getG(), color.getB())
                : ansi.fg(color.getIndex());
    }

    /**
     * Visible width of a string once {@link #ANSI_ESCAPE} color sequences are stripped, approximating
     * the terminal's display columns (one per char; exact for the single-cell glyphs
     * we render).
     */
    static int visibleLength(String s) {
        return ANSI_ESCAPE.matcher(s).replaceAll("").length();
    }

    /**
     * Truncate a possibly ANSI-colored line to at most {@code width} visible columns, ending in an
     * ellipsis and a color reset. Utilized to clip callers' own ANSI-formatted strings,
     * which would otherwise wrap across lines.
     */
    static String clipToWidth(String line, int width) {
        if (width <= 0 || visibleLength(line) <= width) {
            return line;
        }
        String ellipsis = UNICODE ? "\u2026" : "...";
        // Example: width 10 with the Unicode ellipsis (length 1) keeps 9 visible characters plus
        // the ellipsis; with "..." it keeps 7. Escape sequences copied along the way use none of
        // this budget.
        int budget = Math.max(0, width - ellipsis.length());
        StringBuilder sb = new StringBuilder(line.length());
        Matcher escape = ANSI_ESCAPE.matcher(line);
        int visible = 0;
        int i = 0;
        while (i < line.length() && visible < budget) {
            // find(i) resets the matcher and searches from i, so start() == i is needed to be sure
            // the sequence begins exactly here. An ESC that starts no CSI sequence is copied as
            // one visible column.
            if (line.charAt(i) == '\u001B' && escape.find(i) && escape.start() == i) {
                sb.append(line, i, escape.end()); // copy the whole escape sequence, it adds no width
                i = escape.end();
            } else {
                sb.append(line.charAt(i));
                visible++;
                i++;
            }
        }
        // RESET is appended so a color opened in the kept part does not spill onto the following
        // output.
        return sb.append(ellipsis).append(RESET).toString();
    }

    private String drawProgressBar() {
        // With exactly one active task, reflect that task's own progress and indeterminate state.
        // With multiple parallel tasks there is no single meaningful position, so fall back to
        // the repo-level counter.
        int cur = current;
        int mx = max;
        boolean indet = indeterminate;
        // A positive overallMax switches the bar from the bar-level counter to either the single
        // task's own progress or the overall repo counter.
        if (overallMax > 0) {
            TaskProgressState singleTask = singleActiveTask();
            if (singleTask != null) {
                cur = singleTask.current;
                mx = singleTask.max;
                indet = singleTask.indeterminate;
            } else {
                cur = overallCurrent.get();
                mx = overallMax;
                // The overall counter always has a known total, so it is never drawn as
                // indeterminate.
                indet = false;
            }
        }

        // A non-positive max yields 0 and the ratio is capped at 1.0. Example: cur 3 of 12 gives
        // 0.25.
        double progress = mx <= 0 ? 0 : Math.min(1.0, (double) cur / mx);
        Duration totalElapsed = totalElapsed();
        long tenths = toTenths(totalElapsed);

        org.fusesource.jansi.Ansi ansi = org.fusesource.jansi.Ansi.ansi()
                .bold();

        applyColor(ansi, ModerneColors.Blue).a(OPEN_BRACKET);

        applyColor(ansi, ModerneColors.Green);
        appendBarFill(ansi, tenths, indet, progress, cur, mx);

        applyColor(ansi, ModerneColors.Blue).a(CLOSE_BRACKET);

        if (!indet) {
            // The percentage is truncated, not rounded: 0.999 shows as 99%.
            int percentage = (int) (progress * 100);
            ansi.a(String.format(" %d%%", percentage));
        }

        String elapsed = String.format(ELAPSED, DurationUtils.formatDuration(totalElapsed));
        applyColor(ansi, ModerneColors.Grey).a(' ').a(elapsed);

        if (concurrentTasks != null) {
            String running = String.format("[%d running]", concurrentTasks.get());
            applyColor(ansi, ModerneColors.Purple).a(' ').a(running);
        }

        appendExtraMessage(ansi, extraMessage);

        return ansi.reset().toString();
    }

    private static void drawAsciiBar(org.fusesource.jansi.Ansi ansi, long tenths, boolean indet, double progress, int cur, int mx) {
        if (indet) {
            // pos runs over 0..25 and mirrors above 13. Example: tenths 20 gives pos 20, which
            // becomes 6. The bar is pos dashes, "==>", then 13-pos dashes, 16 characters in all.
            int pos = (int) (tenths % (BAR_LENGTH * 2));
            if (pos > BAR_LENGTH) {
                pos = BAR_LENGTH * 2 - pos;
            }
            ansi.a(StringUtils.repeat(ASCII_SPACE, pos));
            ansi.a(ASCII_BLOCK).a(ASCII_BLOCK).a(ASCII_HEAD);
            ansi.a(StringUtils.repeat(ASCII_SPACE, BAR_LENGTH - pos));
        } else {
            // Example: progress 0.5 gives 6 '=' then '>', a space and 6 '-'. The head is drawn
            // only while cur < mx, which keeps integral at 12 or less, so the repeat count stays
            // non-negative.
            int integral = (int) (progress * BAR_LENGTH);
            ansi.a(StringUtils.repeat(ASCII_BLOCK, integral));
            if (cur < mx) {
                ansi.a(ASCII_HEAD);
                ansi.a(' ');
                ansi.a(StringUtils.repeat(ASCII_SPACE, BAR_LENGTH - integral - 1));
            }
        }
    }

    private static void appendBarFill(org.fusesource.jansi.Ansi ansi, long tenths, boolean indeterminate, double progress, int cur, int max) {
        if (UNICODE) {
            if (indeterminate) {
                ansi.a(renderIndeterminateBar(tenths, BAR_LENGTH));
            } else {
                ansi.a(renderDeterminateBar(progress, BAR_LENGTH));
            }
        } else {
            drawAsciiBar(ansi, tenths, indeterminate, progress, cur, max);
        }
    }

    /**
     * Render a determinate progress bar using 8 levels of fill per cell.
     * Uses the partial Braille characters of {@link #PARTIAL_BLOCKS} for sub-cell progress tracking,
     * 8× finer than whole-cell characters.
     */
    static String renderDeterminateBar(double progress, int barLength) {
        // Example: progress 0.5 over 13 cells gives 52 eighths, so 6 full cells,
        // PARTIAL_BLOCKS[4], then 6 spaces, 13 cells in all. Progress 1.0 gives 104 eighths: 13
        // full cells, no partial.
        double fillEighths = progress * barLength * 8;
        int fullCells = (int) (fillEighths / 8);
        int partialEighths = (int) (fillEighths % 8);

        StringBuilder sb = new StringBuilder(barLength);
        // The i < barLength bound keeps the bar at barLength cells even if progress exceeds 1.0.
        for (int i = 0; i < fullCells && i < barLength; i++) {
            sb.append(PARTIAL_BLOCKS[8]);
        }
        if (fullCells < barLength && partialEighths > 0) {
            sb.append(PARTIAL_BLOCKS[partialEighths]);
            fullCells++;
        }
        for (int i = fullCells; i < barLength; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Render an indeterminate (activity) bar using a triangle-wave Gaussian pulse
     * with 8 sub-cell levels. A bright pulse sweeps back and forth, advancing one cell
     * (8 sub-cells) per tenth. Center cells are bright (full blocks),
     * edge cells dim, with smooth partial-block transitions at the boundaries.
     *
     * @param tenths current animation tenth (each = 8 sub-cell steps = 1 cell)
     * @param barLength number of cells in the bar
     * @return rendered bar string
     */
    static String renderIndeterminateBar(long tenths, int barLength) {
        // The cell sequence spans barLength*8 levels (8 sub-cell levels per cell)
        int cycleLength = barLength * 8 * 2; // full back-and-forth cycle
        // With barLength 13 the cycle is 208 sub-steps and subPos ends up in 0..104. Example:
        // tenths 15 gives 120, which mirrors to 88.
        int subPos = (int) (tenths * 8 % cycleLength);
        // Mirror the sawtooth to bounce: 0→max→0→max…
        if (subPos >= barLength * 8) {
            subPos = cycleLength - subPos;
        }

        StringBuilder sb = new StringBuilder(barLength);
        for (int cell = 0; cell < barLength; cell++) {
            // Gaussian falloff per cell: center = cell*8 + 4 sub-cell index
            double cellCenter = cell * 8.0 + 4.0;
            double distance = Math.abs(cellCenter - subPos);
            // σ=10 gives a soft Gaussian bell that reaches 0 by ~20 sub-cells away
            int intensity = (int) (8 * Math.exp(-(distance * distance) / 200.0));
            // Keeps the value a valid index into the 9-entry PARTIAL_BLOCKS array.
            intensity = Math.max(0, Math.min(8, intensity));
            sb.append(PARTIAL_BLOCKS[intensity]);
        }
        return sb.toString();
    }

    private String drawProgressBarForTask(TaskProgressState state) {
        Duration elapsed = state.elapsed();
        long tenths = toTenths(elapsed);
        double progress = state.normalizedProgress();

        org.fusesource.jansi.Ansi ansi = org.fusesource.jansi.Ansi.ansi().bold();
        applyColor(ansi, ModerneColors.Blue).a(OPEN_BRACKET);
        applyColor(ansi, ModerneColors.Green);
        appendBarFill(ansi, tenths, state.indeterminate, progress, state.current, state.max);
        applyColor(ansi, ModerneColors.Blue).a(CLOSE_BRACKET);

        if (!state.indeterminate) {
            // " %3d%%" is always 5 characters, as is the blank padding in the indeterminate
            // branch, so the elapsed and id columns line up across task lines.
            ansi.a(String.format(" %3d%%", (int) (progress * 100)));
        } else {
            ansi.a("     ");
        }

        String elapsedStr = String.format(ELAPSED, DurationUtils.formatDuration(elapsed));
        applyColor(ansi, ModerneColors.Grey).a(' ').a(elapsedStr);
        applyColor(ansi, ModerneColors.Purple).a(" [").a(state.taskId).a("]");

        appendExtraMessage(ansi, state.extraMessage);

        return ansi.reset().toString();
    }

    private String buildOverallStatusMessage() {
        int cur = overallCurrent.get();
        int total = overallMax;
        int successful = overallSuccessful.get();
        int skipped = overallSkipped.get();
        int failed = overallFailed.get();

        org.fusesource.jansi.Ansi ansi = org.fusesource.jansi.Ansi.ansi().bold();
        applyColor(ansi, ModerneColors.Blue)
                .a(String.format("Processed %d/%d repos", cur, total));

        List<String> parts = new ArrayList<>();
        if (successful > 0) {
            parts.add(applyColor(org.fusesource.jansi.Ansi.ansi(), ModerneColors.Green)
                    .a(successful + " successful").reset().toString());
        }
        if (skipped > 0) {
            parts.add(applyColor(org.fusesource.jansi.Ansi.ansi(), ModerneColors.Yellow)
                    .a(skipped + " skipped").reset().toString());
        }
        if (failed > 0) {
            parts.add(applyColor(org.fusesource.jansi.Ansi.ansi(), ModerneColors.Red)
                    .a(failed + " failed").reset().toString());
        }

        if (!parts.isEmpty()) {
            ansi.a(" (").a(String.join(", ", parts));
            applyColor(ansi, ModerneColors.Blue).a(")");
        }

        applyColor(ansi, ModerneColors.Grey).a(" [")
                .a(DurationUtils.formatDuration(totalElapsed())).a("]");

        return ansi.reset().toString();
    }

    /** Builds the multi-task status lines, without escape/repaint framing. */
    private List<String> buildStatusLines() {
        List<TaskProgressState> active = new ArrayList<>();
        for (TaskProgressState state : taskStates.values()) {
            // Finished states can still appear during a concurrent iteration of the map; the flag
            // filters them out.
            if (!state.finished) {
                active.add(state);
            }
        }
        // Sorted oldest first, so on overflow the sublist keeps the most recently started tasks
        // and the "...and N more" line comes first.
        active.sort(Comparator.comparingLong(s -> s.startTime));

        List<String> lines = new ArrayList<>();
        // At most 13 task lines, plus one overflow line and one overall line, so 15 rows at most.
        int overflow = active.size() - MAX_VISIBLE_TASK_LINES;
        List<TaskProgressState> visible;
        if (overflow > 0) {
            visible = active.subList(active.size() - MAX_VISIBLE_TASK_LINES, active.size());
            lines.add(String.format("  ...and %d more", overflow));
        } else {
            visible = active;
        }
        for (TaskProgressState state : visible) {
            lines.add(drawProgressBarForTask(state));
        }
        if (overallMax > 0) {
            lines.add(buildOverallStatusMessage());
        }
        // Clip each line to the terminal width so it renders on exactly one row; otherwise a wrapped
        // (too-wide) line spills onto a second row that overwriteStatusLines can't keep track of,
        // leaving stale rows behind.
        lines.replaceAll(line -> clipToWidth(line, renderWidth()));
        return lines;
    }

    /**
     * Move back over the previously rendered block and overwrite it downward, then record the
     * new block size in {@code lastRenderedLineCount}.
     */
    private void overwriteStatusLines(StringBuilder sb, List<String> newLines) {
        // The cursor rests at the end of the last status line, since no trailing line separator is
        // written, so the top of a block of N lines is N-1 rows up; the carriage return then puts
        // it in column 0.
        for (int i = 1; i < lastRenderedLineCount; i++) {
            sb.append(MOVE_UP);
        }
        if (lastRenderedLineCount > 0) {
            sb.append(CARRIAGE_RETURN);
        }
        for (int i = 0; i < newLines.size(); i++) {
            sb.append(CLEAR_LINE).append(newLines.get(i));
            if (i < newLines.size() - 1) {
                sb.append(System.lineSeparator());
            }
        }
        // Clear leftover lines if the block shrank
        for (int i = newLines.size(); i < lastRenderedLineCount; i++) {
            sb.append(System.lineSeparator()).append(CLEAR_LINE);
        }
        // Move cursor back up past the cleared leftover lines
        for (int i = newLines.size(); i < lastRenderedLineCount; i++) {
            sb.append(MOVE_UP);
        }
        // The next overwrite relies on this count to know how many rows to climb; it must match
        // the number of rows actually written, which is why buildStatusLines clips each line to
        // one row.
        lastRenderedLineCount = newLines.size();
    }

    private void appendClearStatusLines(StringBuilder sb) {
        if (lastRenderedLineCount > 0) {
            // Pass no lines to clear all, leaving the active line ready to be overwritten or terminated.
            overwriteStatusLines(sb, Collections.emptyList());
        }
    }

    /** Wraps an output frame in DEC synchronized-update markers with the cursor hidden. */
    private void renderSynchronized(Consumer<StringBuilder> body) {
        try {
            lock.lock();
            StringBuilder sb = new StringBuilder();
            sb.append(BEGIN_SYNCHRONIZED_UPDATE);
            sb.append(HIDE_CURSOR);
            body.accept(sb);
            sb.append(SHOW_CURSOR);
            sb.append(END_SYNCHRONIZED_UPDATE);
            out.print(sb);
            out.flush();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clear previous status lines, emit a new message, then redraw the status block so the
     * terminal continues to display all active tasks.
     */
    private void clearStatusLinesAndPrintMessage(String message) {
        renderSynchronized(sb -> {
            appendClearStatusLines(sb);
            sb.append(message).append(System.lineSeparator());
            List<String> statusLines = buildStatusLines();
            for (int i = 0; i < statusLines.size(); i++) {
                sb.append(CLEAR_LINE).append(statusLines.get(i));
                if (i < statusLines.size() - 1) {
                    sb.append(System.lineSeparator());
                }
            }
            // The block was already cleared and the message printed above it, so the new lines are
            // written straight out rather than overwritten; the count is still recorded for the
            // next refresh.
            lastRenderedLineCount = statusLines.size();
        });
    }

    private void refreshMultiLine() {
        renderSynchronized(sb -> overwriteStatusLines(sb, buildStatusLines()));
    }

    private void refreshSingleLine() {
        if (CAN_ERASE_LINE) {
            print(ERASE_LINE + singleLineBar());
        }
    }

    /** Renders the clipped single-line progress bar, visible for testing. */
    String singleLineBar() {
        return clipToWidth(drawProgressBar(), renderWidth());
    }

    // Render up to the second to last column; writing to the last column can trigger a new line.
    private int renderWidth() {
        return maxLength - 1;
    }

    private void refresh() {
        try {
            lock.lock();
            if (finished) {
                return;
            }
            // The width is re-read on every refresh, so terminal resizes affect the next frame.
            maxLength = getTerminalWidth();
            switch (renderMode) {
                case MultiLine -> {
                    refreshMultiLine();
                }
                case SingleLine -> {
                    refreshSingleLine();
                }
                case EventOnly -> {
                    // Event-only mode never repaints
                }
            }
        } catch (Exception ignored) {
        } finally {
            lock.unlock();
        }
    }

    private Duration totalElapsed() {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    private static long toTenths(Duration d) {
        // Example: 2.35 s gives 20 + 3 = 23 tenths.
        return d.getSeconds() * 10 + d.getNano() / 100_000_000;
    }

    private void appendExtraMessage(org.fusesource.jansi.Ansi ansi, @Nullable String extra) {
        if (extra != null && !extra.isEmpty()) {
            ansi.boldOff();

            applyColor(ansi, ModerneColors.Grey).a(' ');
            // Columns left on the row after everything appended so far. Example: width 80 with 50
            // visible columns used leaves 30.
            int remainingLength = maxLength - visibleLength(ansi.toString());
            ansi.a(truncateExtraMessage(extra, remainingLength));
        }
    }

    /**
     * Best effort to truncate the extra progress bar message to the lowest amount of characters possible,
     * while still indicating to the user that some of what it conveys was truncated.
     * @return At most {@code remainingLength} visible characters: the message itself, its start, or its
     * end prefixed by 3 dots if it was too long.
     */
    static String truncateExtraMessage(String message, int remainingLength) {
        if (remainingLength <= 0) {
            return "";
        }
        if (message.length() <= remainingLength) {
            return message;
        }
        if (remainingLength <= 3) {
            return message.substring(0, remainingLength);
        }
        // Best effort: show some indication that the message was truncated.
        return "..." + message.substring(message.length() - remainingLength + 3);
    }

    private static final int MAX_VISIBLE_TASK_LINES = 13;

    public enum TaskOutcome {
        SUCCEEDED, SKIPPED, FAILED, CANCELED
    }

    /** Per-task progress state for multi-line status display, returned by {@link #registerTask(String)}. */
    public static class TaskProgressState {
        final String taskId;
        final long startTime;
        volatile int max;
        volatile int current;
        volatile boolean indeterminate = true;
        volatile boolean finished;
        volatile @Nullable String extraMessage;

        TaskProgressState(String taskId) {
            this.taskId = taskId;
            this.startTime = System.nanoTime();
        }

        Duration elapsed() {
            return Duration.ofNanos(System.nanoTime() - startTime);
        }

        double normalizedProgress() {
            if (max <= 0) return 0;
            if (current > max) return 1.0;
            return (double) current / max;
        }
    }

    private static Terminal getTerminal() {
        // Created lazily; the only caller, getTerminalWidth, is static synchronized, so the
        // terminal is built once.
        if (TERMINAL == null) {
            try {
                TERMINAL = TerminalBuilder.builder()
                        .dumb(true)
                        .graphemeCluster(false)
                        .build();
            } catch (IOException e) {
                throw new RuntimeException("This should never happen! Dumb terminal should have been created.");
            }
        }

        return TERMINAL;
    }

    private void maybeStartScheduledUpdate() {
        // Event-only mode never starts the repaint task. The zero initial delay paints the first
        // frame immediately.
        if (scheduledUpdate == null && renderMode != RenderMode.EventOnly) {
            // Update displayed message every 200ms (progress, time elapsed)
            scheduledUpdate = executor.scheduleAtFixedRate(this::refresh, 0, 200, TimeUnit.MILLISECONDS);
        }
    }

    private void maybeStopScheduledUpdate() {
        ScheduledFuture<?> su = scheduledUpdate;
        if (su != null) {
            // cancel(true) interrupts a refresh in progress, and shutdownNow also drops any
            // pending debounced refresh.
            su.cancel(true);
            finished = true;
            scheduledUpdate = null;
        }
        executor.shutdownNow();
    }
}
