/*
 * Provides two deprecated GitLab command groups, "base-url" and "base-urls", which both read and
 * write the config.gitLabRemotes() entry. Each subcommand prints its step and a bold notice naming
 * the matching "mod config scm" command before it acts. The base-url group has only its own edit,
 * which stores a single URL. Its delete and show are the same classes as those of base-urls, so
 * both groups run the same code for those two actions.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.util.Collections;
import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
    name = "gitlab",
    header = {
            "(DEPRECATED) Configures GitLab."
    },
    description = {
            "Use @|bold mod config scm show|add|remove|@ in stead"
    },
    subcommands = {
            GitLab.BaseUrl.class,
            GitLab.BaseUrls.class
    })
public class GitLab extends StandardCommand {

    // Lists BaseUrls.Delete and BaseUrls.Show as subcommands, so "base-url show" and "base-urls
    // show" behave the same; only edit differs.
    @CommandLine.Command(
            name = "base-url",
            header = {
                    "(DEPRECATED) Configure the base URL."
            },
            description = {
                    "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead"
            },
            subcommands = {
                    BaseUrls.Delete.class,
                    BaseUrl.Edit.class,
                    BaseUrls.Show.class
            })
    @Deprecated
    public static class BaseUrl extends StandardCommand {

        @CommandLine.Command(name = "edit",
                header = {
                        "(DEPRECATED) Configure the base URL."
                },
                description = {
                        "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead"
                })
        public static class Edit extends GlobalConfigCommand {
            // Takes exactly one positional argument, unlike the list form in BaseUrls.Edit.
            @CommandLine.Parameters(index = "0", description = "The base URL to use when determining paths.")
            String baseUrl;

            @Override
            public void run() {
                printStep("Configuring the base URL");

                // The notice is printed before the value is saved.
                spec.commandLine().getOut().println(
                        Ansi.ansi()
                                .a("(DEPRECATED) Use ")
                                .bold()
                                .a("mod config scm add").boldOff().a(" instead.")
                                .toString()
                );

                // Wraps the single URL in a one-element list so it fits the list-shaped entry that
                // "base-urls edit" writes; a URL u is stored as [u].
                save(config.gitLabRemotes(), Collections.singletonList(baseUrl));
            }
        }
    }

    // List form of the command. Its subcommands are also reused by the base-url group.
    @CommandLine.Command(
            name = "base-urls",
            header = {
                    "(DEPRECATED) Configure the base URLs."
            },
            description = {
                    "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead"
            },
            subcommands = {
                    BaseUrls.Delete.class,
                    BaseUrls.Edit.class,
                    BaseUrls.Show.class
            })
    public static class BaseUrls extends StandardCommand {

        @CommandLine.Command(name = "edit",
                header = {
                        "(DEPRECATED) Configure one or more base URLs."
                },
                description = {
                        ""
                })
        public static class Edit extends GlobalConfigCommand {
            // Index "*" gathers all positional arguments, so several URLs can be given in one
            // call.
            @CommandLine.Parameters(index = "*", description = "The base URLs to use when determining paths.")
            List<String> baseUrls;

            @Override
            public void run() {
                printStep("Configuring the base URLs");

                spec.commandLine().getOut().println(
                        Ansi.ansi()
                                .a("(DEPRECATED) Use ")
                                .bold()
                                .a("mod config scm add").boldOff().a(" instead.")
                                .toString()
                );

                // Writes to the same entry as "base-url edit", replacing that entry's value with
                // the given list.
                save(config.gitLabRemotes(), baseUrls);
            }
        }

        @CommandLine.Command(name = "show",
                header = {
                        "(DEPRECATED) Displays the configured base URLs."
                }
        )
        public static class Show extends GlobalConfigCommand {
            @Override
            public void run() {
                printStep("Retrieving the configured base URL");

                // Printed before the stored value, to point users to the scm commands.
                spec.commandLine().getOut().println(
                        Ansi.ansi()
                                .a("(DEPRECATED) Your GitLab base-URLs are automatically migrated. Use ")
                                .bold()
                                .a("mod config scm show").boldOff().a(" instead.")
                                .toString()
                );

                // The message for an empty entry is also ANSI-formatted, with the command name in
                // bold; a stored list prints as its URLs joined by single spaces.
                show(config.gitLabRemotes(),
                        Ansi.ansi()
                                .a("No base URL is configured. Use ")
                                .bold()
                                .a("mod config scm show").boldOff().a(" instead.")
                                .toString(),
                        URLs -> String.join(" ", URLs));
            }
        }

        @CommandLine.Command(name = "delete",
                header = {
                        "(DEPRECATED) Removes base URL customization."
                }
        )
        public static class Delete extends GlobalConfigCommand {
            @Override
            public void run() {
                printStep("Removing the custom base URLs.");

                spec.commandLine().getOut().println(
                        Ansi.ansi()
                                .a("(DEPRECATED) Use ")
                                .bold()
                                .a("mod config scm remove").boldOff().a(" instead.")
                                .toString()
                );

                // This delete also runs for "base-url delete", because that group reuses this
                // class.
                removeConfig(config.gitLabRemotes());
            }
        }
    }
}
