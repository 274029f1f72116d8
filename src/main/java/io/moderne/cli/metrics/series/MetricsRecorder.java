package io.moderne.cli.metrics.series;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.metrics.prometheus.ScrapeFileWriter;

import java.nio.file.Path;

/**
 * The metrics of one command (a build, a run): its registry, tagged with the command, written to
 * the scrape file under the configuration directory while the command runs. A scope opened for a
 * build step or a repository's run marks the metrics file that step writes.
 */
public class MetricsRecorder extends ScrapeFileWriter {

    public MetricsRecorder(Path dotModerne, Tags tags) {
        super(dotModerne, tags);
    }

    @Override
    public MetricsRecorder start() {
        super.start();
        return this;
    }
}
