/*
 * Holds the trace of a checkout command: the sync, build and run stages it reuses plus its own
 * checkout stage, which records the outcome, a count of uncommitted changes and the stage's start
 * and end times.
 */
package io.moderne.cli.trace;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CheckoutTrace extends CommandTrace {
    private final SyncTrace.SyncStage sync;
    private final BuildTrace.BuildStage build;
    private final RunTrace.RunStage run;
    /**
     * The checkout stage is stored under the name apply.
     */
    private final CheckoutStage apply;

    @Getter
    @Builder(builderClassName = "Partial")
    public static class CheckoutStage implements Stage {
        private final Outcome outcome;
        private final int uncommittedChanges;
        private final ZonedDateTime startTime;
        private final ZonedDateTime endTime;
    }
}
