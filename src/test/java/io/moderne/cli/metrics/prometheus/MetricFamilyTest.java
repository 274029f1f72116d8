/*
 * Checks the Prometheus text a MetricFamily renders: HELP and TYPE lines with the type in lower
 * case, then one line per sample in map order, labels in braces with a trailing comma, unlabelled
 * samples bare, values as Java doubles, and no final newline.
 */
package io.moderne.cli.metrics.prometheus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricFamilyTest {

    @Test
    void rendersPrometheusTextBlock() {
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("outcome", "success");
        // LinkedHashMap keeps insertion order, so the two sample lines come out in the order put
        // here.
        Map<Sample, Double> metrics = new LinkedHashMap<>();
        metrics.put(new Sample("mod_build_seconds_count", labels), 3.0);
        metrics.put(new Sample("mod_build_seconds_sum", Map.of()), 1.5);

        MetricFamily family = new MetricFamily("mod_build_seconds", "Build time", MetricType.SUMMARY, metrics);

        assertEquals("""
                # HELP mod_build_seconds Build time
                # TYPE mod_build_seconds summary
                mod_build_seconds_count{outcome="success",} 3.0
                mod_build_seconds_sum 1.5""", family.toString());
    }
}
