package io.moderne.cli.commands.config.gradle;

import io.moderne.cli.gradle.plugin.show.ShowPluginSettings;

/**
 * The body of {@code mod config gradle plugin show}: the settings are printed by
 * {@link ShowPluginSettings}, which writes to the show command's output.
 */
public final class GradlePluginShow implements Runnable {

  private final Plugin$Show show;

  public GradlePluginShow(final Plugin$Show show) {
    this.show = show;
  }

  @Override
  public void run() {
    new ShowPluginSettings(show).run();
  }
}
