/*
 * Defines the artifactory command group, whose edit, delete and show subcommands read and write
 * the Artifactory part of the ArtifactSpec config property. Edit turns the parsed URL, credentials
 * and SSL flag into an ArtifactoryConfig and saves a new spec. Delete rewrites the stored spec
 * through updateProperty, setting the Artifactory entry to null and carrying over the Maven entry.
 * Show renders the stored spec as one line. The nested Authorization and UsernamePassword classes
 * are picocli argument groups that Edit reads after parsing.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ArtifactSpec;
import io.moderne.cli.config.ConfigProperty;

import java.net.URL;
import java.util.Base64;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * This parent command only groups the three subcommands listed here, and picocli dispatches to
 * them by name, for example artifactory show.
 */
@CommandLine.Command(name = "artifactory",
        header = "Configures the artifact repository to resolve recipes from.",
        description = "All subsequent recipe installation commands will use this Artifactory repository.",
        parameterListHeading = "%n",
        subcommands = {
                Artifactory.Edit.class,
                Artifactory.Delete.class,
                Artifactory.Show.class
        })
@SuperBuilder
@NoArgsConstructor
public class Artifactory extends StandardCommand {

    @CommandLine.Command(name = "delete",
            header = "Removes the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    @NoArgsConstructor
    static class Delete extends ConfigCommand {

        @Override
        public void run() {
            printStep("Removing the configured Artifactory recipe source");

            // updateProperty gives the lambda the stored spec and keeps its return value, so only
            // the Artifactory slot is cleared and the Maven configuration is passed through
            // unchanged.
            updateProperty(
                    ArtifactSpec.getProperty(),
                    (artifactStore) -> new ArtifactSpec(null, artifactStore.getMaven())
            );
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    @NoArgsConstructor
    static class Show extends ConfigCommand {

        @Override
        public void run() {
            printStep("Retrieving the configured Artifactory recipe source");

            showProperty(
                    ArtifactSpec.getProperty(),
                    "",
                    (artifactSpec) -> {
                        // Delete leaves this entry null, so the null case gets a message instead
                        // of reaching getUrl.
                        if (artifactSpec.getArtifactory() == null) {
                            return Ansi.ansi().render("There is no currently configured Artifactory recipe source.").toString();
                        }

                        return "Recipes are resolved from " + artifactSpec.getArtifactory().getUrl();
                    });
        }
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the artifact repository to resolve recipes from.",
            description = "All subsequent recipe installation commands will use this artifact repository."
    )
    @SuperBuilder
    @NoArgsConstructor
    static class Edit extends ConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that recipes will be resolved from.")
        URL url;

        /**
         * This group is exclusive by default and has multiplicity 1, so exactly one of the
         * user/password pair, --authorization or --jfrog-api-token is given, and the other fields
         * of Authorization stay null.
         */
        @CommandLine.ArgGroup(multiplicity = "1")
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false",
                description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            printStep(String.format("Configuring Artifactory recipe source %s", url));

            ConfigProperty prop = ArtifactSpec.getProperty();
            URL url = this.url;
            String authorization;
            // A null usernamePassword means --authorization or --jfrog-api-token was chosen; with
            // the token alone, authorization ends up null and the token is stored in its own
            // field.
            if (this.authorization.usernamePassword == null) {
                authorization = this.authorization.authorization;
            } else {
                UsernamePassword up = this.authorization.usernamePassword;
                // A bare --password leaves the value null, so it is read from the console without
                // echo; if readPassword returns null at end of input, the password stays null.
                if (up.password == null && System.console() != null) {
                    char[] typed = System.console().readPassword("Enter value for --password: ");
                    up.password = typed == null ? null : new String(typed);
                }
                // Builds an HTTP Basic header: user admin with password secret becomes
                // admin:secret, encoded as YWRtaW46c2VjcmV0 and stored as Basic YWRtaW46c2VjcmV0,
                // using the bytes of the platform default charset.
                String token = Base64.getEncoder().encodeToString((up.user + ":" + up.password).getBytes());
                authorization = "Basic " + token;
            }
            // Unlike delete, this saves a newly built spec with null as the Maven argument,
            // instead of transforming the stored one.
            saveProperty(prop, new ArtifactSpec(
                    new ArtifactSpec.ArtifactoryConfig(
                            url,
                            authorization,
                            this.authorization.jfrogApiToken,
                            skipSsl
                    ),
                    null
            ));
        }
    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user", description = "The user to authenticate with.", required = true)
        String user;

        /**
         * arity 0..1 lets --password appear without a value, while required inside the
         * non-exclusive group still forces the option itself to be present alongside --user.
         */
        @CommandLine.Option(names = "--password", arity = "0..1", interactive = true, description = "The password to authenticate with.", required = true)
        String password;
    }

    static class Authorization {

        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;

        @CommandLine.Option(names = "--jfrog-api-token", description = "The JFrog API token to use.")
        String jfrogApiToken;
    }
}
