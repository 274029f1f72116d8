/*
 * A picocli argument group used by Artifacts$Edit, which accepts exactly one of: username/password
 * credentials, or a raw --authorization header value.
 */
package io.moderne.cli.commands.config;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;

class Artifacts$Authorization {
        @ArgGroup(exclusive = false, multiplicity = "1")
        Artifacts$UsernamePassword usernamePassword;

        @Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }
