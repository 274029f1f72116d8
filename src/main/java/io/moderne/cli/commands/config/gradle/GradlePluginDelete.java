package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.config.ConfigKeys;

/**
 * The body of {@code mod config gradle plugin delete}: removes the plugin version and repository.
 */
public final class GradlePluginDelete implements Runnable {

  private final Plugin$Delete delete;

  public GradlePluginDelete(final Plugin$Delete delete) {
    this.delete = delete;
  }

  @Override
  public void run() {
    delete.printStep("Removing the configured Gradle plugin settings");
    ConfigKeys.GRADLE_PLUGIN_VERSION.set(null);
    ConfigKeys.GRADLE_PLUGIN_REPOSITORY.set(null);
  }
}
