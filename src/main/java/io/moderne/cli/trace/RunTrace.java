package io.moderne.cli.trace;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Trace of a run command. It carries the sync and build stages forward ahead of its own run
 * stage, which names the recipe that ran.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class RunTrace extends CommandTrace {
    public static final RunStage EMPTY_RUN_STAGE = new RunStage();

    RunStage runStage;
    BuildTrace.BuildStage buildStage;
    SyncTrace.SyncStage syncStage;

    String org;
    RepositoryId repository;

    /**
     * Without a trace.json in dir, returns a placeholder with only the run stage, org and
     * repository set.
     */
    public static RunTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
        if (!dir.resolve("trace.json").toFile().exists()) {
            RunTrace runTrace = new RunTrace();
            runTrace.runStage = new RunStage();
            runTrace.org = org;
            runTrace.repository = repository.getId();
            return runTrace;
        }
        // Fails if trace.json exists but fromJson yields null.
        return Objects.requireNonNull(fromJson(dir.resolve("trace.json"), RunTrace.class));
    }

    @Getter
    public static class RunStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
        String recipeId;
    }
}
