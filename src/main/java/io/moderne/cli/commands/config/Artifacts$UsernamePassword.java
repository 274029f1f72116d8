/*
 * Both options are required together. --password takes an optional value and is interactive, so
 * picocli may prompt for it when no value is supplied.
 */
package io.moderne.cli.commands.config;

import picocli.CommandLine.Option;

class Artifacts$UsernamePassword {
        @Option(names = "--user", required = true, description = "The user to authenticate with.")
        String user;

        @Option(names = "--password", required = true, arity = "0..1", interactive = true, description = "The password to authenticate with.")
        String password;
    }
