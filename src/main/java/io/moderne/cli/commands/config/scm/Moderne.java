/*
 * Provides "moderne sync", which fetches SCM configurations from the configured tenant with a
 * GraphQL query. It turns each result row into an ScmRemoteConfig and replaces the stored SCM
 * remote list with the result. It then prints a count and the grouped listing from
 * Scm.formatConfigurations. ScmToolConfiguration is the row type that the response is read into,
 * and it converts each row.
 */
package io.moderne.cli.commands.config.scm;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ScmRemoteConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import java.io.PrintWriter;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.dorlerio.GitRemote;

import picocli.CommandLine;

@CommandLine.Command(
  name = "moderne",
  header = {"(INCUBATING) Configures the SCM configuration with Moderne"},
  description = {""},
  descriptionHeading = " ",
  subcommands = {
    Moderne.Sync.class,
  }
)
public class Moderne extends StandardCommand {

  @CommandLine.Command(
      name = "sync",
      header = { "Synchronizes the SCM configuration with your Moderne instance" },
      description = { "" }
  )
  public static class Sync extends StandardCommand {

    @Override
    public void run() {
      printStep("Fetching SCM configurations from your Moderne instance");

      // The tenant is passed to the request below as the instance to query.
      Tenant tenant = config.tenant().get();
      // Asks only for resourceId, __typename and alternateUrls, the three fields that
      // ScmToolConfiguration holds; "{}" means the query has no variables.
      GraphqlRequest graphqlRequest = new GraphqlRequest("query query{\n" +
          "  scmConfigurations{\n" +
          "    resourceId\n" +
          "    __typename\n" +
          "    alternateUrls\n" +
          "  }\n" +
          "}", "{}", tenant
        );
      // Reads each row of the response into an ScmToolConfiguration, then converts the rows one by
      // one, keeping their order.
      List<ScmRemoteConfig> configurations = ScmToolConfiguration.toRemoteConfigurations(graphqlRequest.responseAsList(ScmToolConfiguration.class));

      // Update the config
      config.scmRemoteConfigs().set(configurations);

      PrintWriter out = spec.commandLine().getOut();
      // The stored list was already replaced above, so an empty result also clears the local SCM
      // configurations.
      if (configurations.isEmpty()) {
        out.println("No SCM configurations found in your Moderne instance");
        return;
      }
      // Builds a singular or plural phrase: a size of 1 prints "1 SCM configuration: " and a size
      // of 3 prints "3 SCM configurations: ".
      out.println("Successfully fetched " +
        configurations.size() +
        " SCM configuration" +
        (configurations.size() == 1 ? "" : "s") +
        ": ");
      out.println(Scm.formatConfigurations(configurations));

    }
  }

  @RequiredArgsConstructor
  @EqualsAndHashCode
  @ToString
  private static final class ScmToolConfiguration {
    /**
     * Maps the GraphQL __typename field onto typeName.
     */
    @JsonProperty("__typename")
    private final String typeName;
    private final String resourceId;
    private final List<String> alternateUrls;

    static List<ScmRemoteConfig> toRemoteConfigurations(List<ScmToolConfiguration> toolConfigurations) {
      return toolConfigurations.stream()
        .map(ScmToolConfiguration::toRemoteConfiguration)
        .collect(Collectors.toList());
    }

    private ScmRemoteConfig toRemoteConfiguration() {
      // Strips one trailing "Configuration" from the type name, so "GitHubConfiguration" becomes
      // "GitHub", and then looks up the service by that name.
      GitRemote.Service service = GitRemote.Service.forName(typeName.replaceFirst("Configuration$", ""));
      // URI.create throws IllegalArgumentException on a malformed string, so one bad resourceId or
      // alternate URL stops the whole sync before anything is stored.
      return new ScmRemoteConfig(
        URI.create(resourceId),
        service,
        alternateUrls.stream()
          .map(URI::create)
          .collect(Collectors.toList()));
    }
  }
}
