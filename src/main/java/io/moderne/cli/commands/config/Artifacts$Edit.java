/*
 * Stores the artifact repository URL, an Authorization header and the skip-SSL flag as a new
 * ArtifactSource. The header is taken verbatim from --authorization, or is built as HTTP Basic
 * credentials from --user and --password. The result is passed to ConfigCommand.save together with
 * the current configuration.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ArtifactSource;

import java.net.URL;
import java.util.Base64;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "edit", header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
        description = "All subsequent publish and download commands will use this artifact repository.")
class Artifacts$Edit extends ConfigCommand {
    @Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
    URL url;

    @ArgGroup(multiplicity = "1")
    Artifacts$Authorization authorization;

    @Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
    boolean skipSsl;

    @Override
    public void run() {
        announce(String.format("Configuring artifact source %s", url));
        ArtifactConfig config = ArtifactSource.getConfig();

        String authorizationHeader;
        // The enclosing group is exclusive with multiplicity 1, so a null usernamePassword means
        // --authorization was the option given.
        if (authorization.usernamePassword == null) {
            authorizationHeader = authorization.authorization;
        } else {
            Artifacts$UsernamePassword usernamePassword = authorization.usernamePassword;
            // The password option is interactive and may have been left empty on the command line
            if (usernamePassword.password == null && System.console() != null) {
                char[] typed = System.console().readPassword("Enter value for --password: ");
                usernamePassword.password = typed == null ? null : new String(typed);
            }
            // Basic credentials are "user:password" Base64-encoded. For example, "user:pass" gives
            // "Basic dXNlcjpwYXNz".
            byte[] userNamePasswordBytes = (usernamePassword.user + ":" + usernamePassword.password).getBytes();
            authorizationHeader = "Basic " + Base64.getEncoder()
                    .encodeToString(userNamePasswordBytes);
        }

        save(config, new ArtifactSource(url, authorizationHeader, skipSsl));
    }
}
