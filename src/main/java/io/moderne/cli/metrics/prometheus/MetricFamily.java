package io.moderne.cli.metrics.prometheus;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.With;

@Value
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class MetricFamily {
    @EqualsAndHashCode.Include
    String name;
    @Getter(AccessLevel.NONE)
    String help;
    MetricType type;

    @With
    Map<Sample, Double> metrics;

    @Override
    public String toString() {
        // Renders one Prometheus text block: the HELP line, the TYPE line in lower case, then one
        // line per sample.
        return "# HELP " + name + " " + help + "\n" +
                "# TYPE " + name + " " + type.toString().toLowerCase() + "\n" +
                metrics.entrySet().stream()
                        .map(kv -> kv.getKey() + " " + kv.getValue())
                        .collect(Collectors.joining("\n"));
    }
}
