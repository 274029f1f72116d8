package io.moderne.cli.trace;

import java.nio.file.Path;
import java.time.ZonedDateTime;

import lombok.Getter;

/**
 * Trace of a build command. Later traces carry its stage forward; when no build was traced they
 * hold {@link #EMPTY_BUILD_STAGE}.
 */
public class BuildTrace extends CommandTrace {

    public static final BuildStage EMPTY_BUILD_STAGE = new BuildStage();

    @Getter
    public static class BuildStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
    }
}
