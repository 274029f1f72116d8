package io.moderne.cli.metrics.prometheus;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

/**
 * Ordering compares rendered text, so compareTo accepts only other Sample instances.
 */
@Value
public class Sample implements Comparable<Object> {
    String name;
    @Getter(AccessLevel.NONE)
    Map<String, String> labels;

    @Override
    public String toString() {
        if (labels.isEmpty()) {
            return name;
        }

        // Labels follow map iteration order. For example, name up with {a=1} renders as
        // up{a="1",}. The Prometheus text format permits the trailing comma.
        return name + labels.entrySet().stream()
                .map(kv -> kv.getKey() + "=\"" + kv.getValue() + "\"")
                .collect(Collectors.joining(",", "{", ",}"));
    }

    @Override
    public int compareTo(Object o) {
        Sample other = (Sample) o;
        return toString().compareTo(other.toString());
    }
}
