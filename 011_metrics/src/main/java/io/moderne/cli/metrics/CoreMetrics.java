/*
 * Builds a Prometheus meter registry that carries JVM and host statistics for the whole process.
 * `registry` creates it, optionally joins it to Micrometer's global composite, applies common tags
 * and name-prefix deny filters, and then has `bindTo` attach the standard JVM and system binders.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.config.ConfigurationDirectory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Common meter registry for JVM and system stats.
 * That is, metrics that aren't specific to a particular part of program but are global across the whole application.
 */
public class CoreMetrics implements MeterBinder {
    // Meter name prefixes that are excluded from the registry.
    private static final List<String> DENY = Arrays.asList(
            "rewrite.visitor",
            "rewrite.scan.configure"
    );

    /**
     * Tags and deny filters are set before `bindTo` runs, so every core meter registered
     * afterwards gets the tags and passes through the filters.
     */
    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        if (addToGlobal) {
            // Once joined to the global composite, meters created through the static `Metrics` API
            // are also recorded here.
            Metrics.addRegistry(registry);
        }
        registry.config().commonTags(tags);

        for (String deny : DENY) {
            // Each prefix becomes its own filter, so a meter named `rewrite.visitor.count` is
            // rejected while `rewrite.scan.run` passes.
            MeterFilter filter = MeterFilter.denyNameStartsWith(deny);
            registry.config().meterFilter(filter);
        }

        new CoreMetrics().bindTo(registry);
        return registry;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        new ClassLoaderMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        // Heap pressure is averaged over a 60-second lookback window and re-evaluated every 20
        // seconds.
        new JvmHeapPressureMetrics(Tags.empty(), Duration.ofSeconds(60), Duration.ofSeconds(20)).bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        // Reports free and total space for the filesystem that holds the `.moderne` configuration
        // directory.
        new DiskSpaceMetrics(ConfigurationDirectory.dotModerne().toFile()).bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }
}
