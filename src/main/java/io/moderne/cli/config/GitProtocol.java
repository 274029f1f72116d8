/*
 * Enumerates the two Git protocol choices, SSH and HTTPS.
 */
package io.moderne.cli.config;

public enum GitProtocol {
    SSH,
    HTTPS
}
