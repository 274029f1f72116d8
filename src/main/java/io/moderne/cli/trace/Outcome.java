package io.moderne.cli.trace;

/**
 * Final state of a recorded stage, written into each trace.
 */
public enum Outcome {
    Succeeded,
    Failed,
    Canceled,
    Skipped,
}
