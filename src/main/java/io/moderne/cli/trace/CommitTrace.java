/*
 * Records a commit step for one repository as a trace.json in the commit directory, with every
 * earlier stage: sync, build, run, apply and add. A Sample starts the clock and can load an
 * earlier add trace, an earlier apply trace or both; record takes the earlier stages from the add
 * trace if there is one, else from the apply trace, else writes empty placeholders. Sample.read
 * restores a sample from disk, including its commit stage, so a branch set before a restart is
 * kept.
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
public class CommitTrace extends CommandTrace {
    SyncTrace.SyncStage sync;
    BuildTrace.BuildStage build;
    RunTrace.RunStage run;
    ApplyTrace.ApplyStage apply;
    AddTrace.AddStage add;
    CommitStage commit;

    String org;
    RepositoryId repository;

    /**
     * With no trace.json, only the commit stage, org and repository are set, and the earlier stage
     * fields stay null.
     */
    public static CommitTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
        if (!dir.resolve("trace.json").toFile().exists()) {
            //noinspection DataFlowIssue
            CommitTrace commitTrace = new CommitTrace();
            commitTrace.commit = new CommitStage();
            commitTrace.org = org;
            commitTrace.repository = repository.getId();
            return commitTrace;
        }
        return Objects.requireNonNull(fromJson((dir.resolve("trace.json")), CommitTrace.class));
    }

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path dir) {
        return new Sample(organization.getId(), repository.getId(), dir);
    }

    @Getter
    public static class CommitStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
        String branch;
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path commitDir;

        /**
         * Both are optional; add wins over apply in record, because the add trace already carries
         * the apply stage.
         */
        @Nullable AddTrace add;
        @Nullable ApplyTrace apply;

        CommitStage commit = new CommitStage();
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Reads the add trace only on the first call; later calls keep it.
         */
        public Sample add(String organization, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
            if (add == null) {
                add = AddTrace.read(organization, repository, dir);
            }
            return this;
        }

        public Sample apply(String organization, RepositorySpec<RepositoryDirectory.Partition> repository, Path dir) {
            if (apply == null) {
                apply = ApplyTrace.read(organization, repository, dir);
            }
            return this;
        }

        public void record(Outcome outcome) {
            CommitTrace trace = new CommitTrace();

            if (add != null) {
                trace.sync = add.getSync();
                trace.build = add.getBuild();
                trace.run = add.getRun();
                trace.apply = add.getApply();
                trace.add = add.getAdd();
            } else if (apply != null) {
                trace.sync = apply.getSync();
                trace.build = apply.getBuild();
                trace.run = apply.getRun();
                trace.apply = apply.getApply();
                trace.add = new AddTrace.AddStage();
            } else {
                trace.sync = new SyncTrace.SyncStage();
                trace.build = BuildTrace.EMPTY_BUILD_STAGE;
                trace.run = RunTrace.EMPTY_RUN_STAGE;
                trace.apply = new ApplyTrace.ApplyStage();
                trace.add = new AddTrace.AddStage();
            }

            trace.org = organization;
            trace.repository = repository;

            // Changed in place, so the branch set through branch is kept in the written stage.
            trace.commit = commit;
            trace.commit.outcome = outcome;
            trace.commit.startTime = startTime;
            trace.commit.endTime = ZonedDateTime.now();
            // The id is the directory's last path element, for example abc for a commitDir ending
            // in abc.
            trace.commit.id = commitDir.getFileName().toString();
            trace.commit.log = commitDir.resolve("git-commit.log");

            // Replaces any trace.json already in the commit directory.
            trace.toJson(commitDir.resolve("trace.json"));
        }

        public static Sample read(Path commitDir) {
            CommitTrace commitTrace = CommandTrace.fromJson(commitDir.resolve("trace.json"), CommitTrace.class);
            if (commitTrace == null) {
                throw new IllegalStateException("Expected a commit trace to have been initiated at " + commitDir.resolve("trace.json"));
            }

            Sample sample = new Sample(commitTrace.getOrg(), commitTrace.getRepository(), commitDir);
            // The stored stages are placed in a synthetic AddTrace, so record takes the first
            // branch and writes them back unchanged.
            sample.add = new AddTrace();
            sample.add.sync = commitTrace.sync;
            sample.add.build = commitTrace.build;
            sample.add.run = commitTrace.run;
            sample.add.apply = commitTrace.apply;
            sample.add.add = commitTrace.add;
            // Unlike the add and apply samples, the stored commit stage is restored, though record
            // still replaces its start time with this sample's.
            sample.commit = commitTrace.commit;
            return sample;
        }

        /**
         * Sets the branch on the stage record will write, and returns the sample so calls can be
         * chained.
         */
        public Sample branch(String branch) {
            commit.branch = branch;
            return this;
        }
    }
}
