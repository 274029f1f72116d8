/*
 * Defines the picocli `maven` command group, whose edit, delete and show subcommands write, clear
 * and print the Maven artifact repository that LSTs are published to and downloaded from. Each
 * subcommand extends ConfigCommand and starts from the value returned by a.d(). It hands that
 * value to performInstance, consumePerformedInstance or perform, together with a new `a` or a
 * function that renders text. Edit gathers a URL, exactly one authorization choice and an SSL
 * flag, reduces the credentials to a single header value and stores all three together.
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

@CommandLine.Command(name = "maven",
        header = "Configures a Maven-formatted artifact repository that LSTs will be published to and downloaded from.",
        description = "All subsequent publish and download commands will use this Maven repository.",
        parameterListHeading = "%n",
        subcommands = {
                Maven.Edit.class,
                Maven.Delete.class,
                Maven.Show.class
        })
@SuperBuilder
@NoArgsConstructor
public class Maven extends StandardCommand {

    @CommandLine.Command(name = "delete",
            header = "Removes the Maven artifact repository repository configuration. The publish command will no longer function until another artifact source is configured.",
            description = "",
            descriptionHeading = " ")
    @SuperBuilder
    @NoArgsConstructor
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            out("Removing the configured Maven artifact repository LST source");
            // Builds a replacement `a` with null as its first argument and the existing store.b()
            // as its second, so that second value is carried over untouched.
            performInstance(a.d(), store -> new a(null, store.b()));
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the Maven artifact repository repository configuration.",
            description = "",
            descriptionHeading = " ")
    @SuperBuilder
    @NoArgsConstructor
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            out("Retrieving the configured Maven artifact repository LST source");
            consumePerformedInstance(a.d(),
                    "",
                    store -> {
                        // When store.a() is null, a hint naming `mod publish` is returned instead
                        // of reading a URL through the null.
                        if (store.a() == null) {
                            return Ansi.ansi().render("There is no currently configured Maven artifact repository LST source. @|bold mod publish|@ will not work until one is configured.").toString();
                        }
                        return "Artifacts are published to " + store.a().a();
                    });
        }
    }

    @CommandLine.Command(name = "edit",
            header = "Configures the repository that LSTs will be published to and downloaded from. Must be configured before you can run the publish command.",
            description = "All subsequent publish and download commands will use this artifact repository.")
    @SuperBuilder
    @NoArgsConstructor
    static class Edit extends ConfigCommand {
        @CommandLine.Parameters(index = "0", description = "The URL of the artifact repository that LSTs will be published to.")
        URL url;

        /**
         * Picocli groups are exclusive by default, so multiplicity 1 demands exactly one of
         * --authorization or the --user/--password pair. run relies on this when it takes a null
         * usernamePassword to mean --authorization was given.
         */
        @CommandLine.ArgGroup(multiplicity = "1")
        Authorization authorization;

        @CommandLine.Option(names = "--skip-ssl", description = "If this parameter is included, SSL verification will be skipped.", defaultValue = "false")
        boolean skipSsl;

        @Override
        public void run() {
            out(String.format("Configuring Maven artifact repository LST source %s", url));
            p store = a.d();
            URL url = this.url;
            String authorization;
            if (this.authorization.usernamePassword == null) {
                authorization = this.authorization.authorization;
            } else {
                UsernamePassword up = this.authorization.usernamePassword;
                // A prompt appears only when no password arrived and a console is attached.
                // readPassword does not echo input and returns null at end of stream, which the
                // null check carries through.
                if (up.password == null && System.console() != null) {
                    char[] typed = System.console().readPassword("Enter value for --password: ");
                    up.password = typed == null ? null : new String(typed);
                }
                // Builds an HTTP Basic header from user:password. For example, user u and password
                // p give "u:p", which encodes to "dTpw" and is stored as "Basic dTpw". getBytes
                // uses the platform default charset.
                authorization = "Basic " + Base64.getEncoder().encodeToString((up.user + ":" + up.password).getBytes());
            }
            // Stores a fresh `a` whose first argument bundles the URL, header and SSL flag and
            // whose second argument is null.
            perform(
                    store,
                    new a(new a.a_2(url, authorization, skipSsl), null)
            );
        }
    }

    static class UsernamePassword {
        @CommandLine.Option(names = "--user", description = "The user to authenticate with.", required = true)
        String user;

        /**
         * Interactive with arity 0..1, so --password may appear with or without a value; required
         * only within its group.
         */
        @CommandLine.Option(names = "--password", description = "The password to authenticate with.", interactive = true, arity = "0..1", required = true)
        String password;
    }

    // Outer argument group holding either a raw header value or the nested group, which is
    // non-exclusive so --user and --password come together.
    static class Authorization {
        @CommandLine.ArgGroup(exclusive = false, multiplicity = "1")
        UsernamePassword usernamePassword;

        @CommandLine.Option(names = "--authorization", description = "The authorization header value to use.")
        String authorization;
    }
}
