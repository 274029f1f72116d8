/*
 * Builds the metrics registry the command line uses and decides which meters it carries. The
 * static registry method creates a Prometheus registry, sets common tags, installs prefix-based
 * deny filters and then binds this class's own bindTo, which attaches the standard Micrometer JVM
 * and system binders. The filters are installed before anything is bound, so they already apply to
 * every binder's meters. When asked, the registry also joins Micrometer's global composite, so
 * meters recorded through the static Metrics API reach it too.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class CoreMetrics implements MeterBinder {
    /**
     * Matched as name prefixes, so a meter such as rewrite.visitor.count is dropped as well as one
     * named exactly rewrite.visitor.
     */
    private static final List<String> DENY = Arrays.asList("rewrite.visitor", "rewrite.scan.configure");

    /**
     * Creates a Prometheus registry with the core metrics bound to it and the
     * denied meter name prefixes filtered out.
     * @param tags Tags to be added to all metrics.
     * @param addToGlobal Whether to also add the registry to the global registry.
     * @return A new metrics registry.
     */
    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Configured before any meter is registered, so every bound meter carries these tags.
        registry.config().commonTags(tags);
        for (String deny : DENY) {
            MeterFilter filter = MeterFilter.denyNameStartsWith(deny);
            registry.config().meterFilter(filter);
        }
        // Binding runs after the filters are in place, because Micrometer applies filters only to
        // meters registered after they are added.
        new CoreMetrics().bindTo(registry);
        if (addToGlobal) {
            Metrics.addRegistry(registry);
        }
        return registry;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        new ClassLoaderMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        // Heap pressure is averaged over a 60 second look-back window and re-checked every 20
        // seconds.
        new JvmHeapPressureMetrics(Tags.empty(), Duration.ofSeconds(60), Duration.ofSeconds(20)).bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        // Disk space is reported for the volume holding the .moderne configuration directory, not
        // the working directory.
        new DiskSpaceMetrics(ConfigurationDirectory.dotModerne().toFile()).bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }
}
