/*
 * Defines the artifactory command group, whose edit, show and delete subcommands all work on the
 * artifact store entry reached through config.artifactStore(). Edit turns the URL, the optional
 * credentials and the SSL flag into an ArtifactoryConfig. It passes that on inside a new
 * ArtifactStore whose volume is null. Show prints the repository URL, or a notice when no
 * repository is set, and delete rebuilds the store with the repository cleared but the volume
 * kept.
 */
package io.moderne.cli.commands.config.lsts.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.commands.config.UsernamePassword;
import io.moderne.cli.config.ArtifactStore;

import java.net.URL;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
        name = "artifactory",
        header = "Configures the Artifactory repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Artifactory repository.",
        parameterListHeading = "%n",
        subcommands = {
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        }
)
public class Artifactory extends StandardCommand {

    // Builds the Artifactory repository part of the store from the positional URL, the optional
    // authorization group and --skip-ssl.
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    static class Edit extends GlobalConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
        URL url;

        /**
         * Picocli leaves this null when no authorization option is given. The group is exclusive
         * by default, so only one of its three choices may appear.
         */
        @CommandLine.ArgGroup
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            info(String.format("Configuring Artifactory LST source %s", url));
            // Token resolution: with a username and password the token comes from
            // toAuthorization(). Otherwise the raw --authorization value is used, which is null
            // when only --jfrog-api-token was given. For example, --jfrog-api-token X yields token
            // null and API token X.
            String token = null;
            if (authorization != null) {
                token = authorization.usernamePassword == null ? authorization.authorization : authorization.usernamePassword.toAuthorization();
            }

            // The new store carries a null volume, and the JFrog API token is stored apart from
            // the header token.
            save(config.artifactStore(), new ArtifactStore(new ArtifactStore.ArtifactoryConfig(url, token, authorization == null ? null : authorization.jfrogApiToken, skipSsl), null));
        }
    }

    // Mutually exclusive credential choices; the nested user and password group is non-exclusive,
    // so its options are given together.
    static class Authorization {

        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;

        @CommandLine.Option(names = "--jfrog-api-token", description = "The JFrog API token to use.")
        String jfrogApiToken;
    }

    @CommandLine.Command(
            name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends GlobalConfigCommand {

        @Override
        public void run() {
            info("Retrieving the configured Artifactory LST source");
            show(config.artifactStore(),
                    "",
                    artifactStore -> {
                        // With no repository a notice is returned that renders the publish command
                        // in bold; otherwise the repository URL is reported.
                        if (artifactStore.repository() == null) {
                            return Ansi.ansi().render("There is no currently configured Artifactory LST source. @|bold mod publish|@ will not work until one is configured.").toString();
                        }
                        return "Artifacts are published to " + artifactStore.repository().url();
                    });
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes the Artifactory repository configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    static class Delete extends GlobalConfigCommand {

        @Override
        public void run() {
            info("Removing the configured Artifactory LST source");
            // Only the repository is cleared; the existing volume is copied into the new store, so
            // a configured volume survives this delete.
            update(config.artifactStore(), artifactStore -> new ArtifactStore(null, artifactStore.volume()));
        }
    }
}
