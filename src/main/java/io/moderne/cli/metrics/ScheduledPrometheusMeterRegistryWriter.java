package io.moderne.cli.metrics;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Rewrites a metrics file with the scrape of one registry, on the schedule of
 * {@link ScheduledMetricsWriter} and once more when closed; the build plugins write their
 * metrics.txt this way for the CLI to collect.
 */
public class ScheduledPrometheusMeterRegistryWriter extends ScheduledMetricsWriter {
    private final PrometheusMeterRegistry registry;

    public ScheduledPrometheusMeterRegistryWriter(Path metrics, PrometheusMeterRegistry registry) {
        super(metrics);
        this.registry = registry;
    }

    @Override
    protected void write(FileWriter file) throws IOException {
        file.write(registry.scrape());
    }
}
