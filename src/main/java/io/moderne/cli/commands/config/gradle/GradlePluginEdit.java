package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.config.ConfigKeys;

/**
 * The body of {@code mod config gradle plugin edit}: stores the plugin version and the repository
 * it resolves from, the keys that {@code GlobalConfiguration} reads them back from. Each edit
 * replaces both, so an edit without {@code --repository-url} goes back to the default
 * repositories.
 */
public final class GradlePluginEdit implements Runnable {

  private final Plugin$Edit edit;

  public GradlePluginEdit(final Plugin$Edit edit) {
    this.edit = edit;
  }

  @Override
  public void run() {
    edit.printStep("Configuring the Gradle plugin settings");
    ConfigKeys.GRADLE_PLUGIN_VERSION.set(edit.version);
    ConfigKeys.GRADLE_PLUGIN_REPOSITORY.set(edit.repository);
  }
}
