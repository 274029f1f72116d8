/*
 * Prints the Gradle plugin version and repository from the global configuration to the output of
 * the wrapped Plugin$Show command. Equality, hash and string form depend only on that command
 * reference.
 */
package io.moderne.cli.gradle.plugin.show;

import io.moderne.cli.commands.config.gradle.Plugin$Show;
import io.moderne.commons.GlobalConfiguration;

public final class ShowPluginSettings implements Runnable {

  private final Plugin$Show show;

  public ShowPluginSettings(final Plugin$Show show) {
    this.show = show;
  }

  @Override
  public final void run() {
    show.printStep("Retrieving the configured Gradle plugin settings");

    GlobalConfiguration cfg = GlobalConfiguration.getInstance();

    String lstGradleMbeddedVersion = cfg.getGradlePluginVersion();
    String lstGradleRepository = cfg.getGradlePluginRepository();

    // Output goes through the command line's own writer rather than System.out.
    show.spec.commandLine().getOut().printf("Using the %s version of moderne-lst-gradle-plugin%n", lstGradleMbeddedVersion);
    // A null repository means none is configured, so the default sources are named instead.
    show.spec.commandLine().getOut().printf(
      "Using %s to resolve the moderne-lst-gradle-plugin%n",
      lstGradleRepository == null ? "Maven Central and OSS Sonatype" : lstGradleRepository
    );
  }

  @Override
  public final boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof ShowPluginSettings)) {
      return false;
    }
    ShowPluginSettings other = (ShowPluginSettings) o;
    return show == null ? other.show == null : show.equals(other.show);
  }

  @Override
  public final int hashCode() {
    // With a null command the hash is 59 + 43 = 102.
    return 59 + (show == null ? 43 : show.hashCode());
  }

  @Override
  public final String toString() {
    return "PluginImpl.ShowImpl(show=" + show + ")";
  }
}
