/*
 * Defines the artifactory command and its edit, delete and show subcommands, which act on the
 * Artifactory slot of the LST source setting. Each subcommand prints a message with a(...), takes
 * a value from a.d() and passes it to an inherited a(...) overload: edit passes a newly built a,
 * while delete and show pass a lambda that receives the current a. Edit reduces the credentials to
 * one authorization string, either the raw --authorization value or a Basic header built from
 * --user and --password. The Authorization and UsernamePassword classes hold the picocli argument
 * groups that make these two forms mutually exclusive.
 */
package io.moderne.cli.commands.config.artifacts;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.a;
import io.moderne.cli.config.p;

import java.net.URL;
import java.util.Base64;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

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
@NoArgsConstructor
@SuperBuilder
public class Artifactory extends StandardCommand {

    @NoArgsConstructor
    @CommandLine.Command(
            name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository."
    )
    @SuperBuilder
    static class Edit extends ConfigCommand {

        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
        URL url;

        /**
         * Multiplicity 1 on this group means exactly one of its members must appear: either
         * --authorization or the user/password pair.
         */
        @CommandLine.ArgGroup(multiplicity = "1")
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", defaultValue = "false", description = "If this parameter is included, SSL verification will be skipped.")
        boolean skipSsl;

        @Override
        public void run() {
            a(String.format(
                    "Configuring Artifactory LST source %s",
                    url));

            p config = a.d();

            String resolvedAuthorization;
            // A null usernamePassword means picocli matched the --authorization branch, so that
            // value is used unchanged.
            if (authorization.usernamePassword == null) {
                resolvedAuthorization = authorization.authorization;
            } else {
                UsernamePassword userNamePassword = authorization.usernamePassword;
                // When no console is attached the password is not prompted for here and stays
                // null, so it ends up in the encoded string as null.
                if (userNamePassword.password == null && System.console() != null) {
                    char[] typed = System.console().readPassword("Enter value for --password: ");
                    userNamePassword.password = typed == null ? null : new String(typed);
                }
                // The user and password are joined with a colon, encoded with the platform default
                // charset and then Base64; user alice with password secret gives "Basic
                // YWxpY2U6c2VjcmV0".
                resolvedAuthorization = "Basic " + Base64.getEncoder().encodeToString((userNamePassword.user + ":" + userNamePassword.password).getBytes());
            }

            // The first constructor argument takes the store; the location argument is null, in
            // contrast to volume edit, which passes a null store and a path.
            a.a_2 newArtifactStore = new a.a_2(url, resolvedAuthorization, skipSsl);
            a(config, new a(newArtifactStore, null));
        }
    }

    @NoArgsConstructor
    @CommandLine.Command(
            name = "delete",
            header = "Removes the Artifactory repository configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    static class Delete extends ConfigCommand {
        @Override
        public void run() {

            a("Removing the configured Artifactory LST source");

            p config = a.d();

            // Keeps the second slot (c.b()) and nulls the first, so only the Artifactory part of
            // the current value is dropped.
            a(config, (a c) -> new a(null, c.b()));
        }
    }

    @NoArgsConstructor
    @CommandLine.Command(
            name = "show",
            header = "Displays the Artifactory repository configuration.",
            description = "",
            descriptionHeading = " "
    )
    @SuperBuilder
    static class Show extends ConfigCommand {
        @Override
        public void run() {

            a("Retrieving the configured Artifactory LST source");

            p config = a.d();

            a(config, "", (a c) -> {
                // A null first slot means no Artifactory store is set; the bold markup is rendered
                // by Jansi into ANSI escapes before returning.
                if (c.a() == null) {
                    return Ansi.ansi().render("There is no currently configured Artifactory LST source. @|bold mod publish|@ will not work until one is configured.").toString();
                } else {
                    return "Artifacts are published to " + c.a().a();
                }
            });
        }
    }

    // The ArgGroup is exclusive by default, so picocli fills in at most one of these two fields
    // and leaves the other null.
    static class Authorization {
        /**
         * Non-exclusive with multiplicity 1, so --user and --password must be given together
         * whenever this branch is chosen.
         */
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user", required = true, description = "The user to authenticate with.")
        String user;

        /**
         * Because it is interactive with arity 0..1, --password given with no value makes picocli
         * prompt for it rather than taking the next argument.
         */
        @CommandLine.Option(names = "--password", required = true, interactive = true, arity = "0..1", description = "The password to authenticate with.")
        String password;
    }
}
