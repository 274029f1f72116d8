package io.moderne.cli.commands;

import picocli.CommandLine.Command;

/**
 * List the repositories that can be built and published.
 */
@Command(
        name = "list",
        header = "Lists the repositories that can be built and published.",
        description = "",
        descriptionHeading = " "
)
public class ListRepositories extends MultiRepositoryCommand {

    @Override
    public void run() {
        // The returned list is discarded; the command exists for the effects of the listing call.
        listRepositories();
    }
}
