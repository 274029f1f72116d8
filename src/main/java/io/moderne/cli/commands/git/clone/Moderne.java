/*
 * Clones a named Moderne organization. After the organization-context guard, it builds an
 * Organization from the name, the metadata-only flag, the shared clone options, an empty list and
 * null, and hands it to the Moderne sync routine.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.Organization;
import io.moderne.cli.commands.git.Sync;

import java.util.ArrayList;

import picocli.CommandLine;

@CommandLine.Command(name = "moderne",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Clones the repositories in an organization on Moderne.",
        description = "The repositories are cloned at the same branch and changeset of the LST that represents that " +
                "repository in the organization in Moderne so that a subsequent @|bold mod build|@ will trivially match " +
                "and download the LST from Moderne. ")
class Moderne extends CloneCommand {
    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @CommandLine.Parameters(index = "1", description = "The name of an organization in Moderne. All repositories in that organization will be cloned at the branch and commit of their current LSTs.")
    private String organization;

    @Override
    public void run() {
        printStep("Cloning organization from Moderne ");

        // Runs before the sync, so an existing context in the target directory stops the command
        // before the sync starts.
        checkNoOrganizationContext(cloneOptions.cloneInto);
        Sync.Moderne.syncOrganization(this, new Organization(organization, metadataOnly, cloneOptions, new ArrayList<>(), null), false, null);
    }
}
