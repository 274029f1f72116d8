/*
 * Holds picocli authorization input: a required username/password argument group plus an optional
 * raw authorization header value.
 */
package io.moderne.cli.commands.config;

import picocli.CommandLine;

public class Authorization {
    @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
    UsernamePassword usernamePassword;

    @CommandLine.Option(names = "--authorization",
            description = "The authorization header value to use.")
    String authorization;
}
