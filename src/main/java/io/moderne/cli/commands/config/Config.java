/*
 * Picocli "config" parent command with no body of its own; it only groups the configuration
 * subcommands listed in its annotation, so each is run as config followed by its name.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.gradle.Gradle;
import io.moderne.cli.commands.config.http.Http;
import io.moderne.cli.commands.config.maven.Maven;
import io.moderne.cli.commands.config.recipe.Recipes;

import picocli.CommandLine;

/**
 * Adding a configuration area means registering its command class in this subcommands list.
 */
@CommandLine.Command(name = "config",
        header = "Global configuration options that are required by some CLI commands.",
        description = "Configuration set here is used as needed in all subsequent commands.",
        subcommands = {
                Artifacts.class,
                Environment.class,
                Gradle.class,
                Http.class,
                Java.class,
                Maven.class,
                Recipes.class,
                Moderne.class
        }
)
public class Config extends StandardCommand {
}
