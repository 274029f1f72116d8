package io.moderne.cli.version;

/**
 * No installed JDK satisfies the required constraints.
 */
public class NoMatchingJdkException extends NoMatchingVersionException {
    public NoMatchingJdkException(String message) {
        super(message);
    }
}
