package io.moderne.cli.metrics.prometheus;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.config.Versions;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Periodically writes the scrape file as the merge of completed metrics, the active
 * scope's metrics and the current state of this process's registry.
 */
public class ScrapeFileWriter extends ScheduledMetricsWriter {
    /**
     * Guards activePath and pendingPaths, which are shared by scopes and the scheduled write.
     */
    private final Integer lock = 1;

    @Getter
    private final PrometheusMeterRegistry registry;
    /**
     * The path of the scope that is currently open; null when no scope is open.
     */
    private volatile @Nullable Path activePath;
    /**
     * Paths of closed scopes, waiting to be merged into completedPath on the next write.
     */
    private final ArrayList<Path> pendingPaths = new ArrayList<>();

    private final Path scrapePath;
    private final Path modPath;
    private final Path completedPath;

    public ScrapeFileWriter(Path dotModerne, Tags tags) {
        // The scheduler writes to scrape.txt, the same file as scrapePath.
        super(dotModerne.resolve("metrics").resolve("scrape.txt"));
        Path metricDir = dotModerne.resolve("metrics");
        this.scrapePath = metricDir.resolve("scrape.txt");
        this.completedPath = metricDir.resolve("metrics-completed.txt");
        this.modPath = metricDir.resolve("metrics-mod.txt");
        this.registry = CoreMetrics.registry(Tags.concat(Tags.of(
                        "process", "mod",
                        "cli.version", Versions.getCliVersion()), tags),
                false);
    }

    /**
     * Marks a path as active while open. Closing the scope hands the path off to be merged into
     * the completed metrics.
     */
    public final class WriteScope implements AutoCloseable {
        @Getter
        private final Path path;
        private ScrapeFileWriter owner = ScrapeFileWriter.this;

        public WriteScope(Path path) {
            this.path = path;
            // Opening a scope replaces any path that is already active; only one scope is tracked
            // at a time.
            synchronized (lock) {
                activePath = path;
            }
        }

        @Override
        public final void close() {
            // Holds the same lock as write, so the path moves from active to pending in one step.
            // A write never sees it in neither place.
            synchronized (owner.lock) {
                owner.pendingPaths.add(path);
                if (path.equals(owner.activePath)) {
                    owner.activePath = null;
                }
            }
        }
    }

    public final WriteScope openScope(Path path) {
        return new WriteScope(path);
    }

    public final ScrapeFileWriter begin() {
        return (ScrapeFileWriter) super.start();
    }

    @Override
    public ScheduledMetricsWriter start() {
        return (ScrapeFileWriter) super.start();
    }

    @Override
    public void close() {
        // Stops the scheduled writes first, then folds this process's last mod snapshot into the
        // completed file.
        super.close();
        try {
            Path[] paths = {completedPath, modPath};
            ScrapeFile merged = ScrapeFile.merge(Stream.of(paths).map(ScrapeFile::of).toArray(ScrapeFile[]::new));
            Files.write(completedPath, merged.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void write(FileWriter writer) throws IOException {
        synchronized (lock) {
            // Write the current state to the modPath (not the final scrapePath):
            Files.write(modPath, registry.scrape().getBytes(StandardCharsets.UTF_8));
            if (!pendingPaths.isEmpty()) {
                // If there are pendingPaths to complete... merge
                List<Path> paths = Stream.concat(Stream.of(completedPath), pendingPaths.stream()).collect(Collectors.toList());
                ScrapeFile merged = ScrapeFile.merge(paths.stream().map(ScrapeFile::of).toArray(ScrapeFile[]::new));
                Files.write(completedPath, merged.toString().getBytes(StandardCharsets.UTF_8));
                // Cleared only after the merged file is written. A failed write throws first and
                // leaves the paths pending for the next attempt.
                pendingPaths.clear();
            }
            // The aggregate written is the merge of:
            // (1) the contents that should be 'committed' (pendingPaths) aka completedPath
            // (2) any value associated with the current active path
            // (3) the current local registry/modPath to be committed next
            Path[] paths = {completedPath, activePath, modPath};
            ScrapeFile merged = ScrapeFile
                    .merge(Stream.of(paths).filter(Objects::nonNull).map(ScrapeFile::of).toArray(ScrapeFile[]::new));
            String aggregate = merged.toString();
            assert aggregate.length() >= (Files.exists(scrapePath) ? scrapePath.toFile().length() : 0) :
                    "Aggregate should stay the same size or grow on each subsequent write.";
            writer.write(aggregate);
        }
    }
}
