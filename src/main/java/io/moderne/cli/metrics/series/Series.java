/*
 * Immutable metric series identity, made of a name plus labels, that renders as name{key="value",}
 * and sorts by name and then by labels.
 */
package io.moderne.cli.metrics.series;

import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Value;

@Value
public class Series implements Comparable {
    String name;
    @Getter(AccessLevel.NONE)
    Map<String, String> labels;

    @Override
    public final String toString() {
        if (labels.isEmpty()) {
            return name;
        }

        // Each label becomes key="value", and the joining suffix adds a trailing comma, so name
        // http with {code=200} prints http{code="200",}.
        return name + "{" + labels.entrySet().stream()
                .map(kv -> kv.getKey() + "=\"" + kv.getValue() + "\"")
                .collect(Collectors.joining(",", "", ",")) + "}";
    }

    @Override
    public int compareTo(Object o) {
        // A non-Series argument throws ClassCastException here, because the raw Comparable accepts
        // any Object.
        Series s2 = (Series) o;
        Series s1 = this;

        int nameCompare = name.compareTo(s2.name);

        if (nameCompare != 0) {
            return nameCompare;
        }

        // Labels are compared pair by pair in each map's iteration order, key before value, and
        // the first differing pair decides.
        Iterator<Map.Entry<String, String>> s1LabelsIterator = s1.labels.entrySet().iterator();
        Iterator<Map.Entry<String, String>> s2LabelsIterator = s2.labels.entrySet().iterator();

        while (s1LabelsIterator.hasNext() || s2LabelsIterator.hasNext()) {
            // The series whose labels run out first sorts earlier, so {a=1} compared with
            // {a=1,b=2} returns -1.
            if (!s1LabelsIterator.hasNext()) {
                return -1;
            } else if (!s2LabelsIterator.hasNext()) {
                return 1;
            }

            Map.Entry<String, String> kv1 = s1LabelsIterator.next();
            Map.Entry<String, String> kv2 = s2LabelsIterator.next();
            int keyCompare = kv1.getKey().compareTo(kv2.getKey());
            if (keyCompare != 0) {
                return keyCompare;
            }

            int valCompare = kv1.getValue().compareTo(kv2.getValue());
            if (valCompare != 0) {
                return valCompare;
            }
        }

        // Equal names and equal label pairs in the same order count as equal.
        return 0;
    }
}
