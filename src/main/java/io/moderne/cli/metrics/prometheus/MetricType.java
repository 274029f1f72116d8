package io.moderne.cli.metrics.prometheus;

/**
 * The lower-cased constant name becomes the TYPE line in the exposition text.
 */
public enum MetricType {
    GAUGE,
    SUMMARY,
    COUNTER,
    HISTOGRAM
}
