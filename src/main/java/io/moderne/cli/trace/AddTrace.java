/*
 * Records an add step for one repository as a trace.json file in the add directory, along with the
 * sync, build, run and apply stages that came before it. A Sample is created when the step starts,
 * may load the earlier apply trace through apply, and on record builds a fresh AddTrace, copies
 * the earlier stages in and writes the file. Sample.read rebuilds a sample from a trace.json that
 * was already written, so a later process can record the outcome of the same add.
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
public class AddTrace extends CommandTrace {
    SyncTrace.SyncStage sync;
    BuildTrace.BuildStage build;
    RunTrace.RunStage run;
    ApplyTrace.ApplyStage apply;
    AddStage add;

    String org;
    RepositoryId repository;

    /**
     * Without a trace.json only the add stage, org and repository are set; the sync, build, run
     * and apply fields stay null.
     */
    public static AddTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
        if (!dir.resolve("trace.json").toFile().exists()) {
            //noinspection DataFlowIssue
            AddTrace addTrace = new AddTrace();
            addTrace.add = new AddStage();
            addTrace.org = org;
            addTrace.repository = repository.getId();
            return addTrace;
        }
        // Throws NullPointerException when the file exists but fromJson yields null.
        return Objects.requireNonNull(fromJson((dir.resolve("trace.json")), AddTrace.class));
    }

    /**
     * The clock for the stage starts here, because the Sample's startTime is set when it is built.
     */
    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path dir) {
        return new Sample(organization.getId(), repository.getId(), dir);
    }

    @Getter
    public static class AddStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path addDir;

        /**
         * Loaded at most once; it stays null when apply was never called.
         */
        @Nullable ApplyTrace apply;

        AddStage add = new AddStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Only the first call reads from disk, so later calls with other arguments are ignored.
         */
        public Sample apply(String organization, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
            if (apply == null) {
                apply = ApplyTrace.read(organization, repository, dir);
            }
            return this;
        }

        public void record(Outcome outcome) {
            AddTrace trace = new AddTrace();

            // Without an earlier apply trace, the earlier stages are written as empty placeholders
            // so the JSON always has each stage.
            if (apply != null) {
                trace.sync = apply.getSync();
                trace.build = apply.getBuild();
                trace.run = apply.getRun();
                trace.apply = apply.getApply();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
                trace.apply = new ApplyTrace.ApplyStage();
            }

            trace.org = organization;
            trace.repository = repository;

            // The sample's own AddStage object is filled in, so calling record twice overwrites
            // the same stage with the newer outcome and end time.
            trace.add = add;
            trace.add.outcome = outcome;
            trace.add.startTime = startTime;
            trace.add.endTime = ZonedDateTime.now();
            // The stage id is the last path element, so an addDir ending in abc gives the id abc.
            trace.add.id = addDir.getFileName().toString();
            trace.add.log = addDir.resolve("git-add.log");

            // Overwrites any trace.json already in the directory.
            trace.toJson(addDir.resolve("trace.json"));
        }

        /**
         * The earlier stages are copied from the file into a synthetic ApplyTrace so that record
         * writes them back unchanged, while the add stage and startTime begin fresh.
         */
        public static Sample read(Path addDir) {
            AddTrace addTrace = CommandTrace.fromJson(addDir.resolve("trace.json"), AddTrace.class);
            if (addTrace == null) {
                throw new IllegalStateException("Expected an add trace to have been initiated at " + addDir.resolve("trace.json"));
            }

            Sample sample = new Sample(addTrace.getOrg(), addTrace.getRepository(), addDir);
            sample.apply = new ApplyTrace();
            sample.apply.sync = addTrace.sync;
            sample.apply.build = addTrace.build;
            sample.apply.run = addTrace.run;
            sample.apply.apply = addTrace.apply;
            return sample;
        }
    }
}
