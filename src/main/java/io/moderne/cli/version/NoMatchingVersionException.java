package io.moderne.cli.version;

/**
 * No version satisfies the required constraints.
 */
public class NoMatchingVersionException extends RuntimeException {
    public NoMatchingVersionException(String message) {
        super(message);
    }
}
