/*
 * Records an apply step for one repository as a trace.json in the apply directory, carrying the
 * sync, build and run stages taken from the run trace. A Sample starts the clock, may load the run
 * trace once through run, and on record writes a new ApplyTrace with its own apply stage.
 * Sample.read restores a sample from a trace.json that was already written, so the outcome can be
 * recorded later by another step.
 */
package io.moderne.cli.trace;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;

@Getter
public class ApplyTrace extends CommandTrace {
    SyncTrace.SyncStage sync;
    BuildTrace.BuildStage build;
    RunTrace.RunStage run;
    ApplyStage apply;

    String org;
    RepositoryId repository;

    /**
     * When trace.json is missing, only the apply stage, org and repository are filled in, and the
     * other stages are null.
     */
    public static ApplyTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
        if (!dir.resolve("trace.json").toFile().exists()) {
            //noinspection DataFlowIssue
            ApplyTrace applyTrace = new ApplyTrace();
            applyTrace.apply = new ApplyStage();
            applyTrace.org = org;
            applyTrace.repository = repository.getId();
            return applyTrace;
        }
        return Objects.requireNonNull(fromJson((dir.resolve("trace.json")), ApplyTrace.class));
    }

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path applyDir) {
        return new Sample(organization.getId(), repository.getId(), applyDir);
    }

    @Getter
    public static class ApplyStage implements Stage {
        private Outcome outcome;
        private ZonedDateTime startTime;
        private ZonedDateTime endTime;
        private Path log;
        private String id;
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path applyDir;

        /**
         * Stays null unless run is called or the sample comes from read; in that case record
         * writes empty placeholder stages.
         */
        @Nullable RunTrace run;

        ApplyStage apply = new ApplyStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * The first call reads the run trace; any later call keeps that result.
         */
        public Sample run(String organization, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
            if (run == null) {
                run = RunTrace.read(organization, repository, dir);
            }
            return this;
        }

        public void record(Outcome outcome) {
            ApplyTrace trace = new ApplyTrace();

            if (run != null) {
                trace.sync = run.getSyncStage();
                trace.build = run.getBuildStage();
                trace.run = run.getRunStage();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
            }

            trace.org = organization;
            trace.repository = repository;

            trace.apply = apply;
            // The sample's ApplyStage is changed in place, so a second record replaces the outcome
            // and end time written by the first.
            trace.apply.outcome = outcome;
            trace.apply.startTime = startTime;
            trace.apply.endTime = ZonedDateTime.now();
            // For example, an applyDir ending in abc gives the stage id abc, and its log is
            // expected at abc/git-apply.log.
            trace.apply.id = applyDir.getFileName().toString();
            trace.apply.log = applyDir.resolve("git-apply.log");

            trace.toJson(applyDir.resolve("trace.json"));
        }

        public static Sample read(Path applyDir) {
            ApplyTrace applyTrace = CommandTrace.fromJson(applyDir.resolve("trace.json"), ApplyTrace.class);
            if (applyTrace == null) {
                throw new IllegalStateException("Expected an apply trace to have been initiated at " + applyDir.resolve("trace.json"));
            }

            Sample sample = new Sample(applyTrace.getOrg(), applyTrace.getRepository(), applyDir);
            // Rebuilds a RunTrace from the stored run, build and sync stages, passed in that
            // order, so record copies them back unchanged.
            sample.run = new RunTrace(applyTrace.run, applyTrace.build, applyTrace.sync, applyTrace.getOrg(), applyTrace.getRepository());
            return sample;
        }
    }
}
