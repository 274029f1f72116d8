package io.moderne.cli.trace;

import java.nio.file.Path;
import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * Trace of a sync command. Later traces carry its stage forward; when no sync was traced they hold
 * an empty stage.
 */
public class SyncTrace extends CommandTrace {

    @Getter
    public static class SyncStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
    }
}
