/*
 * Defines the maven command group, whose edit, show and delete subcommands manage the Maven
 * repository held in the artifact store via config.artifactStore(). Edit resolves credentials into
 * one Authorization header value, prompting for a missing password when a console is attached. It
 * then passes a MavenConfig inside a new ArtifactStore with a null volume. Show reports the
 * repository URL or a notice, and delete clears the repository while keeping the volume.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ArtifactStore;

import java.net.URL;
import java.util.Base64;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "maven",
        header = "Configures a Maven-formatted artifact repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Maven repository.",
        parameterListHeading = "%n",
        subcommands = {
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        }
)
public class Maven extends StandardCommand {

    // Builds the Maven repository part of the store; it extends ConfigCommand, unlike the
    // Artifactory and volume edits.
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends ConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
        URL url;

        /**
         * Null when neither --authorization nor --user/--password is passed; the group is
         * exclusive, so both cannot be combined.
         */
        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            info(String.format("Configuring Maven artifact repository LST source %s", url));
            String token = null;
            if (authorization != null) {
                // Without a username and password the raw --authorization value becomes the header
                // token as given.
                if (authorization.usernamePassword == null) {
                    token = authorization.authorization;
                } else {
                    UsernamePassword usernamePassword = authorization.usernamePassword;
                    // The prompt happens only when the password is still null after parsing and a
                    // console exists. Console.readPassword does not echo input and returns null at
                    // end of stream, in which case the password stays null.
                    if (usernamePassword.password == null && System.console() != null) {
                        char[] typed = System.console().readPassword("Enter value for --password: ");
                        usernamePassword.password = typed == null ? null : new String(typed);
                    }
                    // Basic authentication value: Base64 of user, colon, password, using the
                    // platform default charset. For user a and password b, the bytes of a:b encode
                    // to YTpi, giving Basic YTpi.
                    token = "Basic " + Base64.getEncoder()
                            .encodeToString((usernamePassword.user + ":" + usernamePassword.password).getBytes());
                }
            }

            // The volume is set to null, and the token may be null when no authorization was
            // given.
            save(config.artifactStore(), new ArtifactStore(new ArtifactStore.MavenConfig(url, token, skipSsl), null));
        }
    }

    // Exclusive choice between a user and password pair and a ready-made --authorization header
    // value.
    static class Authorization {

        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }

    // Both options are required once the group is used; arity 0..1 lets --password appear without
    // a value.
    static class UsernamePassword {

        @CommandLine.Option(names = "--user", required = true, description = "The user to authenticate with.")
        String user;

        @CommandLine.Option(names = "--password", required = true, interactive = true, arity = "0..1", description = "The password to authenticate with.")
        String password;
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            info("Retrieving the configured Maven artifact repository LST source");
            show(config.artifactStore(),
                    "",
                    artifactStore -> {
                        // A missing repository yields a notice naming the publish command in bold
                        // instead of a URL.
                        if (artifactStore.repository() == null) {
                            return Ansi.ansi().render("There is no currently configured Maven artifact repository LST source. @|bold mod publish|@ will not work until one is configured.").toString();
                        }
                        return "Artifacts are published to " + artifactStore.repository().url();
                    });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the Maven artifact repository repository configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {

        @Override
        public void run() {
            info("Removing the configured Maven artifact repository LST source");
            // Keeps the existing volume and drops only the repository.
            update(config.artifactStore(), artifactStore -> new ArtifactStore(null, artifactStore.volume()));
        }
    }
}
