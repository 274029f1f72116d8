/*
 * Keeps a persistent log of builds in an H2 MVStore file and reports each inserted build to a
 * Micrometer registry. Records live in one map named "builds", keyed by build id, whose value is
 * the JSON encoding of the list of builds stored under that id, so a repeated id adds to its list
 * instead of replacing it. Every read and write goes through run, which opens the store, binds the
 * map to the current thread, commits and closes. Calls made from inside a run callback reuse the
 * bound map instead of reopening the file. last and after walk the map in its sorted key order.
 */
package io.moderne.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.dorlerio.internal.lang.Nullable;

public class ActivityLog {
    /**
     * Location of the MVStore file; it is turned into a canonical path each time the store is
     * opened.
     */
    Path file;
    /**
     * JavaTimeModule lets the Duration fields of Build be written to JSON and read back.
     */
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    public ActivityLog() {
        // The default log is activity.log inside the directory that
        // ConfigurationDirectory.dotModerne returns.
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(Path file) {
        this.file = file;
    }

    /**
     * Metrics are recorded before the store is touched, so a failure while recording metrics
     * leaves the log unchanged.
     */
    public void insert(Build build, MeterRegistry registry) {
        // The tag is "other" when neither version is set, and Gradle wins when both are, so such a
        // build is tagged "gradle " followed by its Gradle version.
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle " + build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven " + build.getMavenVersion();
        }

        // The six SLA durations become histogram buckets, so build times are counted against
        // thresholds from one to fifteen minutes. The outcome tag is the enum name lowercased, so
        // MetadataOnly becomes "metadataonly". Registering the same name and tags again returns
        // the existing timer, so each insert adds to one meter per tag combination.
        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3),
                        Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getBuildTime());

        // Weight and file count go into separate summaries that are tagged only by build tool, not
        // by outcome.
        DistributionSummary.builder("moderne.cli.build.weight")
                .description("The weight of LST elements in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getWeight());

        DistributionSummary.builder("moderne.cli.build.size")
                .description("The number of files in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getTotalSourceFiles());

        // builds is called inside this callback, finds the map bound to this thread and reads it
        // directly, so the read and the put share one open store and one commit.
        run(db -> {
            List<Build> builds = builds(build.getBuildId());
            // An id with no entry yet starts an empty list. A known id gets this build appended
            // after the earlier ones.
            if (builds == null) {
                builds = new ArrayList<>();
            }
            builds.add(build);
            try {
                // The whole list is serialized again and rewritten under the id on every insert.
                db.put(build.getBuildId(), mapper.writeValueAsBytes(builds));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            // The result is ignored; run only needs some return type.
            return 0;
        });
    }

    public Set<String> buildIds() {
        // Copying into a LinkedHashSet keeps the map's key order in a set that is still usable
        // after run closes the store.
        return run(db -> new LinkedHashSet<>(db.keySet()));
    }

    /**
     * Gives the id of the greatest key in the map's ordering, which need not be the build inserted
     * most recently; null whenever last returns null.
     */
    public @Nullable String lastBuildId() {
        List<Build> last = last();
        return last == null ? null : last.get(0).getBuildId();
    }

    public @Nullable List<Build> last() {
        // If lastKey yields null, as on an empty map, builds(null) returns null.
        return run(db -> builds(db.lastKey()));
    }

    /**
     * With a null id the walk starts at the first key and includes it. With a given id only
     * strictly greater keys are returned, and that id need not exist. For keys a, b, c:
     * after(null) gives the lists for a, b, c; after("a") gives b, c; after("bb") gives c.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        return run(db -> {
            // Copied into a local because the lambda reassigns it while stepping through the keys,
            // and a captured parameter must stay effectively final.
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();

            if (id == null) {
                id = db.firstKey();
                after.add(builds(id));
            }

            if (id != null) {
                String next;
                // higherKey gives the next key strictly greater than id, or null past the last
                // one, which ends the loop.
                while ((next = db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }

            return after;
        });
    }

    /**
     * Opens its own store when called directly, or uses the thread's map when called from within
     * another run callback. Returns null for a null id or an absent key.
     */
    public @Nullable List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run(db -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            // The anonymous TypeReference keeps the List<Build> element type, so Jackson builds
            // Build objects through their JsonCreator constructor.
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {
            });
        });
    }

    /**
     * Set only while an outer run call has the store open, so nested run calls on the same thread
     * use that map instead of opening the file a second time.
     */
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * Makes at most five attempts, pausing two seconds after each locked-file failure, so a lock
     * held throughout fails after about ten seconds of waiting. An IOException from resolving the
     * path or from the callback is rethrown unchecked.
     */
    private <T> T run(CallableFunction<MVMap<String, byte[]>, T> f) {
        for (int i = 0; i < 5; i++) {
            try {
                MVMap<String, byte[]> map = mapByThread.get();
                if (map == null) {
                    // The store is closed at the end of each outermost call, which releases the
                    // file for other processes.
                    try (MVStore db = MVStore.open(file.toFile().getCanonicalFile().toString())) {
                        map = db.openMap("builds");
                        // Bound before f runs so that nested calls made by f find it.
                        mapByThread.set(map);
                        T ret = f.call(map);
                        // Reached only when f returns normally.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        // another process holds the store; wait and retry
                        if (e.getMessage().startsWith("The file is locked")) {
                            //noinspection BusyWait
                            try {
                                // An interrupt during this wait restores the interrupt flag and
                                // ends the attempts.
                                Thread.sleep(2000);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                throw new IllegalStateException("Interrupted while waiting for activity log", ie);
                            }
                        } else {
                            // Store errors other than a locked file are not retried.
                            throw e;
                        }
                    } finally {
                        // Runs after the catch block, so the binding is cleared whether the call
                        // returned, threw or is about to retry, and the next outer call opens a
                        // fresh store.
                        mapByThread.remove();
                    }
                } else {
                    // Nested call: f works on the outer call's store, and its changes are
                    // committed by that outer call, not here.
                    return f.call(map);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Reached only after five locked-file failures in a row.
        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    /**
     * Like a Function, except that the callback may throw IOException and may return null.
     */
    @FunctionalInterface
    interface CallableFunction<K, V> {
        @Nullable
        V call(K map) throws IOException;
    }

    /**
     * The constant name, lowercased, is the outcome tag that insert puts on the build timer.
     */
    public enum Outcome {
        Success,
        Failure,
        MetadataOnly,
        NoLst,
        InvalidScmMetadata,
        Downloaded
    }

    /**
     * Immutable record of one build and the element type of the lists stored in the log.
     */
    public static class Build {
        private final String buildId;

        @Nullable
        private final String buildName;
        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;
        private final Outcome outcome;
        /**
         * This is the value that the build timer in insert records.
         */
        private final Duration buildTime;
        private final Duration dependencyResolutionTime;
        @Nullable
        private final String mavenVersion;
        @Nullable
        private final String gradleVersion;
        /**
         * totalSourceFiles and weight feed the size and weight summaries in insert.
         */
        private final int totalSourceFiles;
        private final long weight;
        private final Path buildDir;

        /**
         * Jackson calls this constructor when reading stored lists, matching each JSON property to
         * a parameter by its name.
         */
        @JsonCreator
        public Build(
                @JsonProperty("buildId") String buildId,
                @JsonProperty("buildName") @Nullable String buildName,
                @JsonProperty("repositoryOrigin") String repositoryOrigin,
                @JsonProperty("repositoryPath") String repositoryPath,
                @JsonProperty("repositoryBranch") String repositoryBranch,
                @JsonProperty("outcome") Outcome outcome,
                @JsonProperty("buildTime") Duration buildTime,
                @JsonProperty("dependencyResolutionTime") Duration dependencyResolutionTime,
                @JsonProperty("mavenVersion") @Nullable String mavenVersion,
                @JsonProperty("gradleVersion") @Nullable String gradleVersion,
                @JsonProperty("totalSourceFiles") int totalSourceFiles,
                @JsonProperty("weight") long weight,
                @JsonProperty("buildDir") Path buildDir) {
            this.buildId = buildId;
            this.buildName = buildName;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.buildTime = buildTime;
            this.dependencyResolutionTime = dependencyResolutionTime;
            this.mavenVersion = mavenVersion;
            this.gradleVersion = gradleVersion;
            this.totalSourceFiles = totalSourceFiles;
            this.weight = weight;
            this.buildDir = buildDir;
        }

        public Build withBuildId(final String buildId) {
            // Returns this when the argument is the same reference, else a copy with only this
            // field replaced. An equal but distinct String still produces a copy; the other with
            // methods follow the same rule, where primitives and enum values compare by value.
            return this.buildId == buildId ? this : new Build(buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withBuildName(final String buildName) {
            return this.buildName == buildName ? this : new Build(this.buildId, buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryOrigin(final String repositoryOrigin) {
            return this.repositoryOrigin == repositoryOrigin ? this : new Build(this.buildId, this.buildName, repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryPath(final String repositoryPath) {
            return this.repositoryPath == repositoryPath ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryBranch(final String repositoryBranch) {
            return this.repositoryBranch == repositoryBranch ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withOutcome(final Outcome outcome) {
            return this.outcome == outcome ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withBuildTime(final Duration buildTime) {
            return this.buildTime == buildTime ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withDependencyResolutionTime(final Duration dependencyResolutionTime) {
            return this.dependencyResolutionTime == dependencyResolutionTime ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withMavenVersion(final String mavenVersion) {
            return this.mavenVersion == mavenVersion ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withGradleVersion(final String gradleVersion) {
            return this.gradleVersion == gradleVersion ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withTotalSourceFiles(final int totalSourceFiles) {
            return this.totalSourceFiles == totalSourceFiles ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withWeight(final long weight) {
            return this.weight == weight ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, weight, this.buildDir);
        }

        public Build withBuildDir(final Path buildDir) {
            return this.buildDir == buildDir ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, buildDir);
        }

        public String getBuildId() {
            return buildId;
        }

        /**
         * Returns null when the build was created with a null name, despite the unannotated
         * signature.
         */
        public String getBuildName() {
            //noinspection DataFlowIssue
            return buildName;
        }

        public String getRepositoryOrigin() {
            return repositoryOrigin;
        }

        public String getRepositoryPath() {
            return repositoryPath;
        }

        public String getRepositoryBranch() {
            return repositoryBranch;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public Duration getBuildTime() {
            return buildTime;
        }

        public Duration getDependencyResolutionTime() {
            return dependencyResolutionTime;
        }

        //noinspection DataFlowIssue
        public String getMavenVersion() {
            // Null when the build has no Maven version; insert checks this when choosing the build
            // tool tag.
            return mavenVersion;
        }

        //noinspection DataFlowIssue
        public String getGradleVersion() {
            // Null when the build has no Gradle version; insert checks this first when choosing
            // the build tool tag.
            return gradleVersion;
        }

        public int getTotalSourceFiles() {
            return totalSourceFiles;
        }

        public long getWeight() {
            return weight;
        }

        public Path getBuildDir() {
            return buildDir;
        }
    }
}
