/*
 * Defines the "scm" command group. Add, remove and show act on the global list of ScmRemoteConfig
 * entries; the deprecated gitlab and bitbucket groups and the moderne sync command sit beside
 * them. Two shared helpers support the subcommands: parseService maps a user-typed SCM type to a
 * GitRemote.Service, and formatConfigurations renders a list grouped by service. Add and remove
 * copy the stored list, change the copy, save it and print the result through
 * formatConfigurations.
 */
package io.moderne.cli.commands.config.scm;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ScmRemoteConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.dorlerio.GitRemote;

import picocli.CommandLine;

@CommandLine.Command(
  name = "scm",
  header = {
    "Configures source code management."
  },
  description = {
    ""
  },
  descriptionHeading = " ",
  subcommands = {
    GitLab.class, // (DEPRECATED)
    Bitbucket.class, // (DEPRECATED)
    Moderne.class,
    Scm.Add.class,
    Scm.Remove.class,
    Scm.Show.class
  })
public class Scm extends StandardCommand {

  // Groups entries by service and orders the groups by service name. Each group prints as a bold
  // name line followed by one "  - uri" line per entry, in list order. For example, GitLab u1 and
  // GitHub u2 print the GitHub group first. An empty list gives an empty string.
  static String formatConfigurations(List<ScmRemoteConfig> configurations) {
    Ansi ansi = Ansi.ansi();
    configurations.stream()
      .collect(Collectors.groupingBy(ScmRemoteConfig::getService))
      .entrySet().stream()
      .sorted(Comparator.comparing(it -> it.getKey().name()))
      .forEach(it -> {
        GitRemote.Service service = it.getKey();
        List<ScmRemoteConfig> list = it.getValue();
        ansi.bold().a(service.name()).boldOff().a("\n");
        list.forEach(config -> {
          String alternates = "";
          // Alternates are printed with List.toString, so an entry with alternates u2 and u3 ends
          // in " [u2, u3]".
          if (!config.getAlternateUris().isEmpty()) {
            // Append a space if there are any alternates
            alternates = " " + config.getAlternateUris();
          }
          ansi.a("  - ").a(config.getUri().toString()).a(alternates).a("\n");
        });
      });
    return ansi.toString();
  }

  // Matches case-insensitively after lowercasing, and accepts underscore spellings:
  // "Azure_Dev_Ops" and "azuredevops" both give AzureDevOps, and "BITBUCKET_CLOUD" gives
  // BitbucketCloud.
  static GitRemote.Service parseService(String type) {
    switch (type.toLowerCase()) {
      case "github":
        return GitRemote.Service.GitHub;
      case "gitlab":
        return GitRemote.Service.GitLab;
      case "bitbucket":
        return GitRemote.Service.Bitbucket;
      case "bitbucketcloud":
      case "bitbucket_cloud":
        return GitRemote.Service.BitbucketCloud;
      case "azuredevops":
      case "azure_devops":
      case "azure_dev_ops":
        return GitRemote.Service.AzureDevOps;
      default:
        // An unknown type becomes a CommandException without cause or stack trace, whose
        // suggestion lists every GitRemote.Service constant name joined by commas.
        throw CommandException.builder("Unable to parse SCM type: " + type)
          .showCause(false)
          .showStack(false)
          .suggest("Use one of: " + Arrays.stream(GitRemote.Service.values())
            .map(Enum::name)
            .collect(Collectors.joining(", "))
          ).build();
    }
  }

  @CommandLine.Command(
    name = "remove",
    description = "(INCUBATING) Remove an SCM configuration by type and URL"
  )
  public static class Remove extends GlobalConfigCommand {
    @CommandLine.Parameters(index = "0", arity = "1")
    String type;

    @CommandLine.Parameters(index = "1", arity = "1")
    String baseUrl;

    @Override
    public void run() {
      printStep("Removing an SCM configuration.");
      // Works on a mutable copy, so the list returned by get() is not changed in place; a null
      // stored value counts as an empty list.
      List<ScmRemoteConfig> newConfig = new ArrayList<>();
      List<ScmRemoteConfig> scmConfigs = config.scmRemoteConfigs().get();
      if (scmConfigs != null) {
        newConfig.addAll(scmConfigs);
      }
      // Removes every entry whose service equals the parsed type and whose URI text equals baseUrl
      // exactly, so "u/" does not remove an entry stored as "u".
      newConfig.removeIf(config -> {
        if (parseService(type).equals(config.getService()) && config.getUri().toString().equals(baseUrl)) {
          return true;
        }
        return false;
      });
      save(config.scmRemoteConfigs(), newConfig);
      // Prints the entries that remain after the removal.
      spec.commandLine().getOut().println(formatConfigurations(newConfig));
    }
  }

  @CommandLine.Command(
    name = "add",
    description = "(INCUBATING) Add an SCM configuration"
  )
  public static class Add extends GlobalConfigCommand {

    @CommandLine.Parameters(
      index = "0",
      description = "The SCM type",
      arity = "1"
    )
    String type;

    @CommandLine.Parameters(
      index = "1",
      description = "The primary SCM URL",
      arity = "1"
    )
    String baseUrl;

    /**
     * Arity "1..*" lets one --alternate-url take several values; the field stays null when the
     * option is absent, which run handles.
     */
    @CommandLine.Option(names = "--alternate-url", description = "Alternate SCM URLs", arity = "1..*")
    List<String> alternateUrls;

    @Override
    public void run() {
      printStep("Adding an SCM configuration.");
      // A missing option becomes an empty list, so the new entry always has a non-null alternates
      // list.
      List<URI> alternates = alternateUrls == null ? Collections.emptyList() :
        alternateUrls.stream().map(URI::create).collect(Collectors.toList());
      // The type is parsed before the stored list is read, so an unknown type fails before
      // anything is saved.
      ScmRemoteConfig scmRemoteConfig = new ScmRemoteConfig(URI.create(baseUrl), parseService(type), alternates);

      // Add config, replacing any existing configuration that matches it
      List<ScmRemoteConfig> newConfig = new ArrayList<>();
      List<ScmRemoteConfig> scmConfigs = config.scmRemoteConfigs().get();
      if (scmConfigs != null) {
        // Entries for which matches(new entry) is true are reported and dropped, and the others
        // are kept in their stored order.
        for (ScmRemoteConfig config : scmConfigs) {
          if (config.matches(scmRemoteConfig)) {
            spec.commandLine().getOut().println("Replacing existing " + config.getService() + " configuration: " + config.getUri());
          } else {
            newConfig.add(config);
          }
        }
      }
      // The new entry always goes last, after any kept entries.
      newConfig.add(scmRemoteConfig);

      save(config.scmRemoteConfigs(), newConfig);

      spec.commandLine().getOut().println(formatConfigurations(newConfig));
    }
  }

  @CommandLine.Command(name = "show",
    header = {
      "Displays the configured SCMs"
    }
  )
  public static class Show extends GlobalConfigCommand {
    @Override
    public void run() {
      printStep("Retrieving the configured SCMs");
      // Uses the same grouped formatting that add and remove print after saving.
      show(config.scmRemoteConfigs(),
        "No SCM is configured.",
        Scm::formatConfigurations);
    }
  }
}
