/*
 * Holds mutable progress for an LST build so that build code can record it while other threads
 * read it: project counts, per-step source file counts, failed steps, warnings, per-project
 * timings, phase timestamps, the current step and a failure reason. Every field is volatile,
 * atomic, or a concurrent or synchronized collection. The public getters return read-only views
 * or, for failed steps, a copy, while the "Mutable" getters expose the live maps for writers.
 * clear resets counts, collections, current step and failure reason, but leaves the start time,
 * cached elapsed time and phase timestamps unchanged.
 */
package io.moderne.cli.mcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Tracks the status of an LST build operation.
 */
@Getter
public class LstBuildStatus {

    @Setter private volatile int totalProjects;

    /**
     * Maps a build step name to its source file count; writers change it through
     * getSourceFilesByBuildStepMutable.
     */
    private final Map<String, Integer> sourceFilesByBuildStep = new ConcurrentHashMap<>();
    /**
     * A synchronized list must be locked by hand while iterating, which getFailedBuildSteps does
     * when it copies it.
     */
    private final List<String> failedBuildSteps = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, ProjectTiming> projectTimings = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets readers iterate the view from getBuildWarnings while warnings are added,
     * each iteration seeing a fixed snapshot.
     */
    private final List<String> buildWarnings = new CopyOnWriteArrayList<>();
    /**
     * The explicit getter and setter below take the place of Lombok's, so callers deal in plain
     * ints, not the AtomicInteger.
     */
    private final AtomicInteger completedProjects = new AtomicInteger();

    /** Epoch millis when the current build session started, or 0 if not started. */
    private volatile long buildStartedAt;

    /** Cumulative elapsed millis for completed builds, cached at build completion. */
    private volatile long cachedBuildElapsedMs;

    /**
     * Phase timestamps stay 0 until a caller sets them.
     */
    @Setter private volatile long gradleStartedAt;
    @Setter private volatile long gradleFinishedAt;
    @Setter private volatile long mavenStartedAt;
    @Setter private volatile long mavenFinishedAt;

    private volatile @Nullable String currentBuildStep;
    private volatile @Nullable String failureReason;

    /**
     * Each call overwrites the start time; clear does not reset it.
     */
    public void markBuildStarted() {
        this.buildStartedAt = System.currentTimeMillis();
    }

    /**
     * The fields are reset one after another, not atomically, so a reader running at the same time
     * may see some already cleared and others not yet.
     */
    public void clear() {
        sourceFilesByBuildStep.clear();
        failedBuildSteps.clear();
        buildWarnings.clear();
        projectTimings.clear();
        completedProjects.set(0);
        totalProjects = 0;
        currentBuildStep = null;
        failureReason = null;
    }

    public void setCurrentBuildStep(@Nullable String step) {
        this.currentBuildStep = step;
    }

    public void addFailedBuildStep(String step) {
        failedBuildSteps.add(step);
    }

    public void addBuildWarning(String warning) {
        buildWarnings.add(warning);
    }

    public void setFailureReason(String reason) {
        this.failureReason = reason;
    }

    public void setCachedBuildElapsedMs(long elapsedMs) {
        this.cachedBuildElapsedMs = elapsedMs;
    }

    public int getCompletedProjects() {
        return completedProjects.get();
    }

    public void setCompletedProjects(int value) {
        completedProjects.set(value);
    }

    public @Nullable String getCurrentBuildStep() {
        return currentBuildStep;
    }

    public @Nullable String getFailureReason() {
        return failureReason;
    }

    /**
     * The unmodifiable view is backed by the live map, so readers see later updates.
     */
    public Map<String, Integer> getSourceFilesByBuildStep() {
        return Collections.unmodifiableMap(sourceFilesByBuildStep);
    }

    /** Internal: returns the mutable map. */
    public Map<String, Integer> getSourceFilesByBuildStepMutable() {
        return sourceFilesByBuildStep;
    }

    /**
     * Copying under the list's own lock gives callers a snapshot that later additions do not
     * change.
     */
    public List<String> getFailedBuildSteps() {
        synchronized (failedBuildSteps) {
            return Collections.unmodifiableList(new ArrayList<>(failedBuildSteps));
        }
    }

    public Map<String, ProjectTiming> getProjectTimings() {
        return Collections.unmodifiableMap(projectTimings);
    }

    /** Internal: returns mutable map for timing updates. */
    public Map<String, ProjectTiming> getProjectTimingsMutable() {
        return projectTimings;
    }

    /**
     * A live read-only view: warnings added later show up in it.
     */
    public List<String> getBuildWarnings() {
        return Collections.unmodifiableList(buildWarnings);
    }

    /**
     * Immutable, so updating a project's timing means putting a new instance into the map from
     * getProjectTimingsMutable.
     */
    public record ProjectTiming(String projectPath, String projectDir, long metadataReadyAt, long parseStartedAt,
                                long parseFinishedAt, int sourceFileCount) {
    }
}
