/*
 * Provides the deprecated "bitbucket base-urls" command group with edit, show and delete
 * subcommands, all acting on the config.bitbucketRemotes() entry. Each subcommand prints its step,
 * then a bold notice naming the matching "mod config scm" command, and then saves, shows or
 * removes the stored list of base URLs. The @|bold ...|@ text in the descriptions is picocli
 * markup, which is rendered as bold in help output.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.util.List;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(
  name = "bitbucket",
  header = {
    "(DEPRECATED) Configures Bitbucket."
  },
  description = {
    "(DEPRECATED) use @|bold mod config scm show|add|remove|@ in stead"
  },
  subcommands = {
    Bitbucket.BaseUrls.class
  })
public class Bitbucket extends StandardCommand {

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
      // Index "*" collects every positional argument in order, so "edit u1 u2" yields the
      // two-element list [u1, u2].
      @CommandLine.Parameters(index = "*", description = "The base URLs to use when determining paths.")
      List<String> baseUrls;

      @Override
      public void run() {
        printStep("Configuring the base URLs");

        // Sends the notice to picocli's output writer, with ANSI bold codes around the replacement
        // command name.
        spec.commandLine().getOut().println(
          Ansi.ansi()
            .a("(DEPRECATED) Use ")
            .bold()
            .a("mod config scm add").boldOff().a(" instead.")
            .toString()
        );

        // Saves the collected arguments as one list under the Bitbucket remotes entry.
        save(config.bitbucketRemotes(), baseUrls);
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

        spec.commandLine().getOut().println(
          Ansi.ansi()
            .a("(DEPRECATED) Your Bitbucket base-URLs are automatically migrated. Use ")
            .bold()
            .a("mod config scm show").boldOff().a(" instead.")
            .toString()
        );

        // A stored list is joined with single spaces, so [u1, u2] prints as "u1 u2"; the message
        // is used when nothing is stored.
        show(config.bitbucketRemotes(),
          "No base URL is configured.",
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

        // Removes the whole entry at once, not single URLs.
        removeConfig(config.bitbucketRemotes());
      }
    }
  }
}
