/*
 * Picocli "show" subcommand that reads the tenant from the shared GlobalConfiguration and prints
 * the host that Moderne API calls go to, or a notice when none is set.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.commons.GlobalConfiguration;
import io.moderne.commons.Tenant;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "show",
        header = "Displays the artifact repository configuration.",
        description = "",
        descriptionHeading = " ")
class Moderne$Show extends StandardCommand {
    @Override
    public void run() {
        printStep("Retrieving the configured Moderne tenant");
        Tenant tenant = GlobalConfiguration.getInstance().findTenant();
        // findTenant gives null when no tenant is configured, and the early return keeps getHost
        // from being called on it.
        if (tenant == null) {
            spec.commandLine().getOut().println(Ansi.ansi().render("There is no currently configured Moderne tenant."));
            return;
        }
        spec.commandLine().getOut().println(Ansi.ansi().render(String.format("API calls to Moderne will be directed to @|bold %s|@",
                tenant.getHost())));
    }
}
