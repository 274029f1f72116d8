/*
 * Records a repository checkout as a trace. read either loads trace.json from the checkout
 * directory or builds a new trace with an empty checkout stage. start returns a Sample, which
 * collects the branch, the uncommitted-changes flag and an optional apply trace. Sample.record
 * copies the sync, build, run and apply stages from that apply trace, or uses empty stages when
 * none was loaded. It then fills in the checkout stage's outcome, timing, id and log path, and
 * writes trace.json into the checkout directory.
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

@SuppressWarnings("unused")
@Getter
public class CheckoutTrace extends CommandTrace {

    SyncTrace.SyncStage sync;

    BuildTrace.BuildStage build;

    RunTrace.RunStage run;

    ApplyTrace.ApplyStage apply;

    CheckoutStage checkout;

    String org;

    RepositoryId repository;

    public static CheckoutTrace read(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path checkoutDir) {
        // When there is no trace.json, only checkout, org and repository are set, so sync, build,
        // run and apply stay null.
        if (!checkoutDir.resolve("trace.json").toFile().exists()) {
            CheckoutTrace trace = new CheckoutTrace();
            trace.checkout = new CheckoutStage();
            trace.org = org;
            trace.repository = repositorySpec.getId();
            return trace;
        }
        // The existence check above means fromJson should find the file, and requireNonNull turns
        // any null result into an immediate failure.
        return Objects.requireNonNull(fromJson(checkoutDir.resolve("trace.json"), CheckoutTrace.class));
    }

    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path checkoutDir) {
        return new Sample(org.getId(), repositorySpec.getId(), checkoutDir);
    }

    @Getter
    public static class CheckoutStage implements Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        Path log;
        String id;
        String branch;
        boolean uncommittedChanges;
    }

    @RequiredArgsConstructor
    public static class Sample {
        final String organization;
        final RepositoryId repository;
        final Path checkoutDir;

        @Nullable
        ApplyTrace apply;
        CheckoutStage checkout = new CheckoutStage();
        /**
         * The start time is captured when the Sample is constructed, so the stage's elapsed time
         * runs from start until record.
         */
        ZonedDateTime startTime = ZonedDateTime.now();

        /**
         * Only the first call loads the apply trace; later calls keep it and ignore their
         * arguments.
         */
        public Sample apply(String org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path applyDir) {
            if (apply == null) {
                this.apply = ApplyTrace.read(org, repositorySpec, applyDir );
            }
            return this;
        }

        public Sample branch(String branch) {
            this.checkout.branch = branch;
            return this;
        }

        public Sample uncommittedChanges(boolean uncommittedChanges) {
            this.checkout.uncommittedChanges = uncommittedChanges;
            return this;
        }

        /**
         * For a checkoutDir of /x/checkouts/abc, the id becomes "abc" and the log becomes
         * /x/checkouts/abc/git-checkout.log.
         */
        public void record(Outcome outcome) {
            CheckoutTrace trace = new CheckoutTrace();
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
            // The Sample's own stage object is handed over and then mutated, so a second record
            // call rewrites it with a new outcome and end time.
            trace.checkout = checkout;
            trace.checkout.outcome = outcome;
            trace.checkout.startTime = startTime;
            trace.checkout.endTime = ZonedDateTime.now();
            trace.checkout.id = checkoutDir.getFileName().toString();
            trace.checkout.log = checkoutDir.resolve("git-checkout.log");
            trace.toJson(checkoutDir.resolve("trace.json"));
        }
    }
}
