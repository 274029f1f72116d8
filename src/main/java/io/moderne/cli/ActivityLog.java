/*
 * Keeps a local history of builds and recipe runs in an H2 MVStore file, and reports timing,
 * weight and size metrics for each to a Micrometer registry. Each record is stored as JSON under
 * its build or run id in one of two maps, "builds" and "runs". The value for an id is a list, so
 * inserting again under the same id appends rather than replaces. Store access goes through run,
 * which opens the store, hands the map to a callback, commits and closes. Nested calls on the same
 * thread reuse the open map through a thread-local, so an insert reads the existing list and
 * writes the extended one within one open store.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.dorlerio.internal.lang.Nullable;

/**
 * The open map is cached per thread, so each thread opens its own store for its outermost call.
 * When the file is locked by another holder, run waits and retries rather than failing at once.
 */
@SuppressWarnings("unused")
public class ActivityLog {

    /**
     * Read at the start of each outermost run call and resolved to its canonical path there, so
     * the store file is opened per call and not held open between calls.
     */
    @Nullable
    Path file;

    /**
     * JavaTimeModule lets this mapper write and read the Duration fields of Build and Run. The
     * same mapper encodes each id's list to bytes and decodes it back.
     */
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    public ActivityLog() {
        // Uses a file named activity.log in the directory that ConfigurationDirectory.dotModerne
        // returns; nothing is opened until the first store access.
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    /**
     * A null file keeps the log in memory only, for the length of each outermost call.
     */
    public ActivityLog(@Nullable Path file) {
        this.file = file;
    }

    /**
     * Reports the run's metrics, then appends the run to the list kept under its run id. The
     * outcome must be non-null, since its name is lowercased into a tag; e.g. Outcome.MetadataOnly
     * becomes the tag value metadataonly.
     */
    public void insert(Run run, MeterRegistry registry) {
        // A run without a run time records no timer sample, but it is still stored below.
        if (run.getRunTime() != null) {
            // The SLA boundaries at 1, 2, 3, 5, 10 and 15 minutes add cumulative bucket counts, so
            // a 4-minute run counts in the 5, 10 and 15 minute buckets. Micrometer returns the
            // meter already registered for the same name and tags, so samples with one outcome
            // accumulate in one timer.
            Timer.builder("moderne.cli.run")
                    .sla(
                            Duration.ofMinutes(1),
                            Duration.ofMinutes(2),
                            Duration.ofMinutes(3),
                            Duration.ofMinutes(5),
                            Duration.ofMinutes(10),
                            Duration.ofMinutes(15)
                    )
                    .description("The time it takes to run recipes")
                    .tag("outcome", run.getOutcome().toString().toLowerCase())
                    .register(registry)
                    .record(run.getRunTime());
        }

        // Weight is a nullable Integer on Run, so only runs that carry one add a sample.
        if (run.getWeight() != null) {
            DistributionSummary.builder("moderne.cli.run.weight")
                    .description("The weight of LST elements in builds")
                    .register(registry)
                    .record(run.getWeight());
        }

        // The lambda runs inside the store opened for the runs map. The runs call below is nested
        // and reuses that same map through the thread-local, so the read and the write see one
        // store and are committed together.
        run("runs", db -> {
            List<Run> runs = runs(run.getRunId());
            // With no earlier entry for this id, a new list is started, so the first insert stores
            // a one-element list.
            if (runs == null) {
                runs = new ArrayList<>();
            }
            // Appending means a second insert with the same run id keeps both runs; e.g. two
            // inserts under id r1 leave a two-element list there.
            runs.add(run);
            try {
                // The whole list is rewritten as one JSON array each time, so the cost of an
                // insert grows with the number of runs already under this id.
                db.put(run.getRunId(), mapper.writeValueAsBytes(runs));
            } catch (JsonProcessingException e) {
                // Wrapping here makes a serialization failure leave run as an
                // UncheckedIOException, the same type run uses for other IOExceptions.
                throw new UncheckedIOException(e);
            }
            // The value is ignored; the callback must return something because CallableFunction
            // has a result type.
            return 0;
        });
    }

    /**
     * Reports build metrics tagged with outcome and build tool, then appends the build to the list
     * under its build id, in the same way runs are appended.
     */
    public void insert(Build build, MeterRegistry registry) {
        // Gradle wins when both versions are set. For example, gradleVersion 8.5 gives "gradle
        // 8.5", mavenVersion 3.9.6 alone gives "maven 3.9.6", and neither gives "other". Because
        // the version is part of the tag, each tool version gets its own meters.
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle " + build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven " + build.getMavenVersion();
        }

        // Unlike runs, every build records a timer sample, so the build time is expected to be
        // set. Samples are split by outcome and by the build tool tag.
        Timer.builder("moderne.cli.build")
                .sla(
                        Duration.ofMinutes(1),
                        Duration.ofMinutes(2),
                        Duration.ofMinutes(3),
                        Duration.ofMinutes(5),
                        Duration.ofMinutes(10),
                        Duration.ofMinutes(15)
                )
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getBuildTime());

        // weight and totalSourceFiles are primitives, so every build adds one sample to each of
        // these two summaries, zero included; e.g. 120 files add a sample of 120 to
        // moderne.cli.build.size.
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

        // Same read-append-write as for runs, but in the builds map; the nested builds call reuses
        // this map.
        run("builds", db -> {
            List<Build> builds = builds(build.getBuildId());
            if (builds == null) {
                builds = new ArrayList<>();
            }
            builds.add(build);
            try {
                db.put(build.getBuildId(), mapper.writeValueAsBytes(builds));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    /**
     * Returns the builds under the greatest build id in the map's key order. For String keys that
     * order is lexicographic, not insertion order: with ids b9 and b10 stored, lastKey is b9. An
     * empty map gives a null key, which builds turns into null.
     */
    @Nullable
    public List<Build> last() {
        return run("builds", db -> builds((String) db.lastKey()));
    }

    /**
     * Lists the build lists for the ids after buildId in key order; each entry is the full list
     * stored under one id. A given buildId is itself excluded and need not exist, since higherKey
     * finds the next greater key either way.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        return run("builds", db -> {
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();
            // With no starting id, the walk begins at the first key and adds its list, so the
            // result covers the whole map. On an empty map firstKey is null, so the result is a
            // list holding a single null and the loop below is skipped.
            if (id == null) {
                id = (String) db.firstKey();
                after.add(builds(id));
            }
            if (id != null) {
                String next = null;
                // higherKey returns the smallest key strictly greater than id, so each step
                // advances one key and the loop ends after the last key. For example, keys a, b
                // and c, starting from a, yield the lists of b and c.
                while ((next = (String) db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }
            // Each builds call in the loop is nested and reuses this map, so the whole walk
            // happens in one open store.
            return after;
        });
    }

    /**
     * Returns the list stored under id, or null when id is null or absent. A null id returns
     * without opening the store.
     */
    @Nullable
    public List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("builds", db -> {
            // A missing key gives null bytes, and null is returned rather than an empty list, so
            // callers must handle null.
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            // The anonymous TypeReference keeps the generic element type, so Jackson builds Build
            // objects through the annotated constructor instead of plain maps.
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {
            });
        });
    }

    /**
     * Same lookup as builds, but in the runs map; null for a null or unknown id.
     */
    @Nullable
    public List<Run> runs(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("runs", db -> {
            byte[] runBytes = db.get(id);
            if (runBytes == null) {
                return null;
            }
            return mapper.readValue(runBytes, new TypeReference<List<Run>>() {
            });
        });
    }

    /**
     * Holds the map of the store opened by this thread's outermost run call. It is set only while
     * that call is in progress, which is how a nested call recognizes that it is nested.
     */
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * Runs function against a map, opening the store only for the outermost call on this thread.
     * Up to 5 attempts are made, and an attempt is retried only when the store reports the file
     * locked, after a 2 second pause. A file that stays locked therefore fails after about 10
     * seconds of waiting. Other store errors are rethrown.
     */
    private <T> T run(String activity, CallableFunction<MVMap<String, byte[]>, T> function) {
        for (int i = 0; i < 5; i++) {
            try {
                // A nested call finds the map set and takes the else branch. The activity name is
                // then ignored and the outer call's map is used, e.g. a runs call nested in a
                // builds callback would read the builds map.
                MVMap<String, byte[]> map = mapByThread.get();
                if (map == null) {
                    // The canonical path makes different spellings of the same file open one
                    // store. getCanonicalFile can throw IOException, which is wrapped as
                    // UncheckedIOException below. A null file opens an in-memory store for this
                    // outermost call, so nothing reaches disk.
                    try (MVStore db = MVStore.open(file != null ? file.toFile().getCanonicalFile().toString() : null)) {
                        map = db.openMap(activity);
                        // The map is cached before function is called, so calls made from inside
                        // function reuse it instead of opening the store a second time.
                        mapByThread.set(map);
                        T ret = function.call(map);
                        // Reached only when function returns normally. Nested calls never commit,
                        // so all writes of one outermost call are committed here together.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        // Only a lock held elsewhere is retried, and the check goes by the text of
                        // the exception's message.
                        if (e.getMessage().startsWith("The file is locked")) {
                            try {
                                // One 2 second pause per failed attempt; the loop then tries to
                                // open the store again.
                                Thread.sleep(2_000);
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag so callers can still see it, then
                                // stops retrying at once.
                                Thread.currentThread().interrupt();
                                throw new IllegalStateException("Interrupted while waiting for activity log", ie);
                            }
                        } else {
                            throw e;
                        }
                    } finally {
                        // The cached map is dropped after the outermost call, whose store is now
                        // closed, so the next top-level call opens the store afresh and the map of
                        // the activity it names.
                        mapByThread.remove();
                    }
                } else {
                    // Nested call: there is no open, commit or close here, because the outer call
                    // owns the store and commits once function returns there.
                    return function.call(map);
                }
            } catch (IOException e) {
                // Besides path resolution, this also covers IOExceptions thrown by function, such
                // as a JSON read failure in builds or runs.
                throw new UncheckedIOException(e);
            }
        }

        // Reached only after 5 attempts each found the file locked, since every other path returns
        // or throws.
        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    /**
     * Immutable record of one build, as stored in the builds map and read back by Jackson; the
     * with methods return changed copies.
     */
    public static class Build {
        private final String buildId;

        @Nullable
        private final String buildName;

        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;
        private final Outcome outcome;

        private final Duration buildTime;
        private final Duration dependencyResolutionTime;

        @Nullable
        private final String mavenVersion;

        @Nullable
        private final String gradleVersion;

        private final int totalSourceFiles;

        /**
         * Recorded in the build weight summary; being a long, it is always present, unlike Run's
         * nullable weight.
         */
        private final long weight;

        private final Path buildDir;

        /**
         * Every property is named explicitly, so Jackson can call this constructor without
         * parameter-name metadata; these names are the JSON keys expected when reading.
         */
        @JsonCreator
        public Build(
                @JsonProperty("buildId")
                String buildId,

                @JsonProperty("buildName") @Nullable
                String buildName,

                @JsonProperty("repositoryOrigin")
                String repositoryOrigin,

                @JsonProperty("repositoryPath")
                String repositoryPath,

                @JsonProperty("repositoryBranch")
                String repositoryBranch,

                @JsonProperty("outcome")
                Outcome outcome,

                @JsonProperty("buildTime")
                Duration buildTime,

                @JsonProperty("dependencyResolutionTime")
                Duration dependencyResolutionTime,

                @JsonProperty("mavenVersion") @Nullable
                String mavenVersion,

                @JsonProperty("gradleVersion") @Nullable
                String gradleVersion,

                @JsonProperty("totalSourceFiles")
                int totalSourceFiles,

                @JsonProperty("weight")
                long weight,

                @JsonProperty("buildDir")
                Path buildDir) {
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

        /**
         * Each with method compares by reference. It returns this when handed the very same object
         * and otherwise a full copy with one field replaced, so an equal but distinct String still
         * yields a copy.
         */
        public Build withBuildId(final String buildId) {
            return this.buildId == buildId ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withBuildName(final String buildName) {
            return this.buildName == buildName ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withRepositoryOrigin(final String repositoryOrigin) {
            return this.repositoryOrigin == repositoryOrigin ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withRepositoryPath(final String repositoryPath) {
            return this.repositoryPath == repositoryPath ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withRepositoryBranch(final String repositoryBranch) {
            return this.repositoryBranch == repositoryBranch ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withOutcome(final Outcome outcome) {
            return this.outcome == outcome ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withBuildTime(final Duration buildTime) {
            return this.buildTime == buildTime ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withDependencyResolutionTime(final Duration dependencyResolutionTime) {
            return this.dependencyResolutionTime == dependencyResolutionTime ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withMavenVersion(final String mavenVersion) {
            return this.mavenVersion == mavenVersion ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withGradleVersion(final String gradleVersion) {
            return this.gradleVersion == gradleVersion ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        /**
         * The int and long withers compare by value, so passing the current count returns this.
         */
        public Build withTotalSourceFiles(final int totalSourceFiles) {
            return this.totalSourceFiles == totalSourceFiles ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withWeight(final long weight) {
            return this.weight == weight ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public Build withBuildDir(final Path buildDir) {
            return this.buildDir == buildDir ? this : new Build(buildId, buildName, repositoryOrigin, repositoryPath, repositoryBranch, outcome, buildTime, dependencyResolutionTime, mavenVersion, gradleVersion, totalSourceFiles, weight, buildDir);
        }

        public String getBuildId() {
            return buildId;
        }

        public String getBuildName() {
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

        public String getMavenVersion() {
            return mavenVersion;
        }

        public String getGradleVersion() {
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

    /**
     * Immutable record of one recipe run, as stored in the runs map. Fields marked nullable may be
     * absent, and insert skips the metric for a missing run time or weight.
     */
    public static class Run {
        private final String runId;
        private final String recipe;

        /**
         * Option values are untyped Objects, so after a JSON round trip they come back as the
         * types Jackson picks for plain JSON values, such as strings, numbers, booleans, lists and
         * maps.
         */
        private final Map<String, Object> recipeOptions;

        private final String organization;
        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;
        private final Outcome outcome;

        @Nullable
        private final Duration runTime;

        @Nullable
        private final Date lstCreationTime;

        @Nullable
        private final Integer weight;

        /**
         * The constructor reads this from the JSON property filesChanged, not from a property
         * named after the field.
         */
        @Nullable
        private final Long fixResults;

        @Nullable
        private final Long searchResults;

        @Nullable
        private final Long errors;

        @Nullable
        private final Integer dataTables;

        private final Path runDir;

        /**
         * As in Build, every property is named explicitly for Jackson; runDir may be null when
         * read.
         */
        @JsonCreator
        public Run(@JsonProperty("runId")
                   String runId,

                   @JsonProperty("recipe")
                   String recipe,

                   @JsonProperty("recipeOptions")
                   Map<String, Object> recipeOptions,

                   @JsonProperty("organization")
                   String organization,

                   @JsonProperty("repositoryOrigin")
                   String repositoryOrigin,

                   @JsonProperty("repositoryPath")
                   String repositoryPath,

                   @JsonProperty("repositoryBranch")
                   String repositoryBranch,

                   @JsonProperty("outcome")
                   Outcome outcome,

                   @JsonProperty("runTime") @Nullable
                   Duration runTime,

                   @JsonProperty("lstCreationTime") @Nullable
                   Date lstCreationTime,

                   @JsonProperty("weight") @Nullable
                   Integer weight,

                   @JsonProperty("filesChanged") @Nullable
                   Long fixResults,

                   @JsonProperty("searchResults") @Nullable
                   Long searchResults,

                   @JsonProperty("errors") @Nullable
                   Long errors,

                   @JsonProperty("dataTables") @Nullable
                   Integer dataTables,

                   @JsonProperty("runDir") @Nullable
                   Path runDir) {
            this.runId = runId;
            this.recipe = recipe;
            this.recipeOptions = recipeOptions;
            this.organization = organization;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.runTime = runTime;
            this.lstCreationTime = lstCreationTime;
            this.weight = weight;
            this.fixResults = fixResults;
            this.searchResults = searchResults;
            this.errors = errors;
            this.dataTables = dataTables;
            this.runDir = runDir;
        }

        public Run withRunId(final String runId) {
            return this.runId == runId ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRecipe(final String recipe) {
            return this.recipe == recipe ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRecipeOptions(final Map<String, Object> recipeOptions) {
            return this.recipeOptions == recipeOptions ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withOrganization(final String organization) {
            return this.organization == organization ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRepositoryOrigin(final String repositoryOrigin) {
            return this.repositoryOrigin == repositoryOrigin ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRepositoryPath(final String repositoryPath) {
            return this.repositoryPath == repositoryPath ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRepositoryBranch(final String repositoryBranch) {
            return this.repositoryBranch == repositoryBranch ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withOutcome(final Outcome outcome) {
            return this.outcome == outcome ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRunTime(final Duration runTime) {
            return this.runTime == runTime ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withLstCreationTime(final Date lstCreationTime) {
            return this.lstCreationTime == lstCreationTime ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        /**
         * Integer and Long withers compare boxed references, so an equal value held in a different
         * box produces a copy rather than this.
         */
        public Run withWeight(final Integer weight) {
            return this.weight == weight ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withFixResults(final Long fixResults) {
            return this.fixResults == fixResults ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withSearchResults(final Long searchResults) {
            return this.searchResults == searchResults ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withErrors(final Long errors) {
            return this.errors == errors ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withDataTables(final Integer dataTables) {
            return this.dataTables == dataTables ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public Run withRunDir(final Path runDir) {
            return this.runDir == runDir ? this : new Run(runId, recipe, recipeOptions, organization, repositoryOrigin, repositoryPath, repositoryBranch, outcome, runTime, lstCreationTime, weight, fixResults, searchResults, errors, dataTables, runDir);
        }

        public String getRunId() {
            return runId;
        }

        public String getRecipe() {
            return recipe;
        }

        public Map<String, Object> getRecipeOptions() {
            return recipeOptions;
        }

        public String getOrganization() {
            return organization;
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

        public Duration getRunTime() {
            return runTime;
        }

        public Date getLstCreationTime() {
            return lstCreationTime;
        }

        public Integer getWeight() {
            return weight;
        }

        public Long getFixResults() {
            return fixResults;
        }

        public Long getSearchResults() {
            return searchResults;
        }

        public Long getErrors() {
            return errors;
        }

        public Integer getDataTables() {
            return dataTables;
        }

        public Path getRunDir() {
            return runDir;
        }
    }

    /**
     * Stored in JSON by constant name and lowercased for the metric outcome tag, e.g.
     * InvalidScmMetadata becomes invalidscmmetadata. Renaming a constant leaves stored records
     * that use the old name unreadable with the default mapper settings.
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
     * Callback handed to run. It may return null, which run passes through, and may throw
     * IOException, which run wraps as UncheckedIOException.
     */
    interface CallableFunction<K, V> {
        @Nullable
        V call(K map) throws IOException;
    }


}
