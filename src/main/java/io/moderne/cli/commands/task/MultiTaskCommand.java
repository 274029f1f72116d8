package io.moderne.cli.commands.task;

import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.commands.MultiRepositoryCommand;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A command that runs tasks over the repositories under its path. {@link #start()} runs tasks
 * ({@link #runTask}) or queues them ({@link #addAction}); queued tasks run after it, in order. Then
 * the completion is printed: the one a task returned, else {@link #summarize()}. Failures recorded
 * by the tasks fail the command afterwards, as a partial success when some work succeeded.
 */
public abstract class MultiTaskCommand extends MultiRepositoryCommand {
    /**
     * Names this command's output directories, so separate runs do not overwrite each other.
     */
    protected final String runId = IdGenerator.randomId();

    private final List<Task> actions = new ArrayList<>();
    private final Map<Class<?>, Map<Object, Throwable>> failures = new LinkedHashMap<>();
    private int successes;
    private @Nullable Completion completion;

    public abstract void start();

    public abstract Completion summarize();

    protected final void addAction(Task action) {
        actions.add(action);
    }

    protected final void runTask(Task task) {
        Completion result = task.run();
        if (result != null) {
            completion = result;
        }
    }

    @Override
    public final void run() {
        start();
        for (Task action : actions) {
            runTask(action);
        }
        (completion == null ? summarize() : completion).print(this);

        for (Map.Entry<Class<?>, Map<Object, Throwable>> failed : failures.entrySet()) {
            Map.Entry<Object, Throwable> first = failed.getValue().entrySet().iterator().next();
            throw CommandException.builder(repositoryCount(failed.getValue().size()) + " failed. " +
                                           "The exception for the failure on " + first.getKey() + " is shown above.")
                    .cause(first.getValue())
                    .showCause(true)
                    .partialSuccess(successes > 0)
                    .build();
        }
    }

    public final void recordSuccess() {
        successes++;
    }

    /**
     * A unit of work of the given kind (e.g. a RepositoryWalker) failed.
     */
    public final void recordFailure(Class<?> kind, Object unit, Throwable t) {
        failures.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(unit, t);
    }

    /**
     * For example "2 repositories failed to execute the command git diff", or null when no unit of
     * that kind failed.
     */
    protected final @Nullable String failureSummary(Class<?> kind, String what) {
        Map<Object, Throwable> failed = failures.get(kind);
        return failed == null || failed.isEmpty() ? null : repositoryCount(failed.size()) + " failed " + what + ".";
    }

    /**
     * A task of this command. The items supplier gives what it steps over (or their number).
     */
    @Getter
    public abstract static class Task {
        private final MultiTaskCommand command;
        private final String label;
        private final Supplier<?> items;

        protected Task(MultiTaskCommand command, String label, Supplier<?> items) {
            this.command = command;
            this.label = label;
            this.items = items;
        }

        /**
         * A returned completion replaces the command's summary.
         */
        public abstract @Nullable Completion run();
    }

    /**
     * What the command prints when its tasks are done: messages, then next steps.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class Completion {
        private final List<String> messages;
        private final List<String> nextSteps;

        public static Builder builder() {
            return new Builder();
        }

        void print(MultiTaskCommand command) {
            if (!command.isOutputEnabled()) {
                return;
            }
            PrintWriter out = command.spec.commandLine().getOut();
            for (String message : messages) {
                out.println(message);
            }
            command.printNextSteps(nextSteps);
        }

        public static class Builder {
            private final List<String> messages = new ArrayList<>();
            private final List<String> nextSteps = new ArrayList<>();

            public Builder message(String message) {
                messages.add(message);
                return this;
            }

            public Builder messageIf(boolean condition, String message) {
                return condition ? message(message) : this;
            }

            /**
             * Adds the message when there is one.
             */
            public Builder append(@Nullable String message) {
                return message == null ? this : message(message);
            }

            public Builder nextSteps(String nextStep) {
                nextSteps.add(nextStep);
                return this;
            }

            public Completion build() {
                return new Completion(Collections.unmodifiableList(messages), Collections.unmodifiableList(nextSteps));
            }
        }
    }
}
