package io.moderne.cli.config;

import lombok.Value;

/**
 * The active user, as `mod config user edit` stores it.
 */
@Value
public class User {
    String name;
    String email;
}
