/*
 * Shared base for the clone subcommands: it adds the metadata-only flag and a guard that each
 * subcommand calls before cloning, so a directory that already holds an organization context is
 * not cloned into again.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.CommandException;
import io.moderne.cli.Organization;
import io.moderne.cli.commands.StandardCommand;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

public class CloneCommand extends StandardCommand {
    @CommandLine.Option(names = {"--metadata-only", "--metadata"},
            description = "Do not perform a traditional git clone, but rather just record the repository " +
                    "origin, path, branch, and changeset in a 'repository' folder.",
            defaultValue = "false")
    protected boolean metadataOnly;

    protected static void checkNoOrganizationContext(Path cloneInto) {
        Organization organizationContext;
        // A non-null result from Organization.load2 means the target already has a context; the
        // thrown error names that organization and suggests either syncing it or choosing another
        // directory.
        if ((organizationContext = Organization.load2(cloneInto)) != null) {
            throw new CommandException(Ansi.ansi().a(cloneInto).a(" already has an organizations context for ").bold().a(organizationContext.getName()).boldOff(),
                    Ansi.ansi().a("Run ").bold().a("mod git sync moderne").boldOff().a(" to synchronize the current organization").toString(),
                    "Clone into a different directory");
        }
    }
}
