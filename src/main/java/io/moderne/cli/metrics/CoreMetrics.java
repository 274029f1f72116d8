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

import lombok.NoArgsConstructor;

/**
 * Binds the JVM and system meters that every CLI registry exposes.
 */
@NoArgsConstructor
public class CoreMetrics implements MeterBinder {
    /**
     * Meters whose names start with these prefixes are dropped from every registry built here.
     */
    private static final List<String> DENY = Arrays.asList("rewrite.visitor", "rewrite.scan.configure");

    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Only when asked, so that the global Metrics facade also records into this registry.
        if (addToGlobal) {
            Metrics.addRegistry(registry);
        }
        // Common tags and deny filters are set before any binding. Micrometer applies them only to
        // meters registered afterwards, so later binding is what makes them reach every core
        // meter.
        registry.config().commonTags(tags);
        for (String deny : DENY) {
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
        // Heap pressure uses a 60 s lookback window and tests every 20 s.
        new JvmHeapPressureMetrics(Tags.empty(), Duration.ofSeconds(60), Duration.ofSeconds(20)).bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        // Disk space is reported for the volume that holds the .moderne directory.
        new DiskSpaceMetrics(ConfigurationDirectory.dotModerne().toFile()).bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }
}
