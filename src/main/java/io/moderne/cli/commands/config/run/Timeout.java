/*
 * Defines the "timeout" command group, whose delete, show and edit subcommands all act on one
 * configuration entry. Each subcommand gets its parent through picocli and calls runTimeoutConfig,
 * which returns config.modJavaTimeout(). Delete removes the entry. Show prints it or a default
 * notice. Edit saves a Duration taken from the first positional argument.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigLookup;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(
  name = "timeout",
  header = {
    "Configure the run timeout."
  },
  description = {
    "Limits the amount of time the CLI will wait for a single execution of a recipe run."
  },
  subcommands = {
    Timeout.Delete.class,
    Timeout.Edit.class,
    Timeout.Show.class,
  }
)
@NoArgsConstructor
public class Timeout extends StandardCommand {

  // Names the lookup in one place so that delete, show and edit always act on the same entry; the
  // method is static, so calling it through the parent instance does not depend on that instance's
  // state.
  protected static ConfigLookup<Duration> runTimeoutConfig() {
    return config.modJavaTimeout();
  }

  @CommandLine.Command(name = "delete",
    header = {
      "Restores the configured run timeout to the default value."
    }
  )
  public static class Delete extends ConfigCommand {
    // Picocli sets this to the enclosing timeout command before run is called.
    @CommandLine.ParentCommand
    Timeout timeout;

    @Override
    public void run() {
      printStep("Removing the run timeout");
      removeConfig(timeout.runTimeoutConfig());
    }
  }

  @CommandLine.Command(name = "show",
    header = {
      "Displays the configured run timeout."
    }
  )
  public static class Show extends ConfigCommand {
    @CommandLine.ParentCommand
    Timeout timeout;

    @Override
    public void run() {
      printStep("Retrieving the run timeout");
      // A stored value is printed with Duration.toString, which gives ISO-8601 text such as
      // PT1H30M, the same form that edit accepts.
      show(timeout.runTimeoutConfig(), "No run timeout has been set. Using the default value.",
        Duration::toString);
    }
  }

  @CommandLine.Command(name = "edit",
    header = {
      "Configure the timeout for recipe runs."
    },
    description = {
      "Limits the amount of time the CLI will wait for a single execution of a recipe run."
    }
  )
  @AllArgsConstructor
  @NoArgsConstructor
  public static class Edit extends ConfigCommand {
    @CommandLine.ParentCommand
    Timeout timeout;

    // Picocli converts the first positional argument into a Duration, so 'PT1H30M' becomes a
    // 90-minute duration before run is called.
    @CommandLine.Parameters(
      index = "0",
      description = {
        "The duration of the timeout expressed as an ISO-8601 duration."
          + " For example: 'PT1H' for one hour, 'PT30M' for 30 minutes, 'PT1H30M' for one hour and 30 minutes."
      }
    )
    Duration duration;

    @Override
    public void run() {
      printStep("Configuring the run timeout");
      // Writes to the same lookup that show reads and delete removes.
      save(timeout.runTimeoutConfig(), duration);
    }
  }
}
