/*
 * Keeps a metrics file refreshed in the background for as long as a command runs. A subclass
 * supplies the content through write(FileWriter); start schedules it on a single-thread scheduler,
 * and close cancels the schedule and writes once more. Each pass reopens the file without append,
 * so it holds only the latest snapshot.
 */
package io.moderne.cli.metrics;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public abstract class ScheduledMetricsWriter implements AutoCloseable {

    private final ScheduledExecutorService scheduler;
    /**
     * When null, start schedules nothing and close writes nothing.
     */
    private final java.nio.file.@Nullable Path metrics;
    private @Nullable ScheduledFuture<?> writer;


    public ScheduledMetricsWriter(java.nio.file.@Nullable Path metrics) {
        this.metrics = metrics;
        // One thread is enough because the writes run one after another and never overlap.
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public ScheduledMetricsWriter start() {
        if (metrics != null) {
            if (!Files.exists(metrics.getParent())) {
                try {
                    Files.createDirectories(metrics.getParent());
                } catch (IOException e) {
                    throw new RuntimeException("Unable to create a " + metrics.getParent() + " directory to store metrics", e);
                }
            }
            // The first write comes 100 ms after start and then one every 5 seconds.
            writer = scheduler.scheduleAtFixedRate(this::write, 100, 5000, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    void write() {
        // Opening a FileWriter truncates the file, so a reader sees the newest snapshot only, or
        // an empty file while a write is in progress.
        try (FileWriter writer = new FileWriter(metrics.toFile())) {
            write(writer);
            writer.flush();
        } catch (Throwable ignored) {
        }
    }

    protected abstract void write(FileWriter file) throws IOException;

    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.cancel(true);
            }
            scheduler.shutdown();
            // The final write runs only if writing was started and the scheduler ended within 5
            // seconds, which keeps a last snapshot from racing an unfinished pass.
            if (writer != null && scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                write();
            }
        } catch (Throwable ignore) {
        }
    }
}
