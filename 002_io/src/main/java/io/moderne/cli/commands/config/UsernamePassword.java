/*
 * Picocli option group holding a user and a password, which getAuthorization turns into an HTTP
 * Basic Authorization header value.
 */
package io.moderne.cli.commands.config;

import java.util.Base64;

import picocli.CommandLine;

public class UsernamePassword {
    @CommandLine.Option(names = "--user",
            required = true,
            description = "The user to authenticate with.")
    private String user;

    @CommandLine.Option(names = "--password",
            required = true,
            interactive = true,
            arity = "0..1",
            description = "The password to authenticate with.")
    private String password;

    public String getAuthorization() {
        // With arity 0..1 and interactive, --password may be given with no value; if password is
        // still null and a console exists, it is read from that console.
        if (password == null && System.console() != null) {
            char[] typed = System.console().readPassword("Enter value for --password: ");
            password = typed == null ? null : new String(typed);
        }
        // Example: user admin and password pw give "Basic YWRtaW46cHc=", the Base64 of admin:pw;
        // getBytes uses the platform default charset.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
    }
}
