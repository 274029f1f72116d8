package io.moderne.commons;

import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.ci.BuildEnvironment;

/**
 * The older commands' view of the configuration: getters and setters over the keys of
 * {@link ConfigKeys}, the same ones the build reads.
 */
public final class GlobalConfiguration {
    private static final GlobalConfiguration INSTANCE = new GlobalConfiguration();

    private GlobalConfiguration() {
    }

    public static GlobalConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * The CI system detected from the environment variables, or null on a developer machine.
     */
    public @Nullable BuildEnvironment getBuildEnvironment() {
        return BuildEnvironment.build(System::getenv);
    }

    public String getVersion() {
        return Versions.getCliVersion();
    }

    public String getAstWriteVersion() {
        return Versions.getAstWriteVersion();
    }

    /**
     * An empty or missing list removes the setting.
     */
    public void setJdkLocations(@Nullable List<Path> jdkLocations) {
        ConfigKeys.JDK_LOCATIONS.set(jdkLocations == null || jdkLocations.isEmpty() ? null : jdkLocations);
    }

    public void removeJdkLocations() {
        ConfigKeys.JDK_LOCATIONS.set(null);
    }

    public @Nullable String getMavenPluginVersion() {
        return ConfigKeys.MAVEN_PLUGIN_VERSION.get();
    }

    public void setMavenPluginVersion(String version) {
        ConfigKeys.MAVEN_PLUGIN_VERSION.set(version);
    }

    public void removeMavenPluginVersion() {
        ConfigKeys.MAVEN_PLUGIN_VERSION.set(null);
    }

    public @Nullable String getGradlePluginVersion() {
        return ConfigKeys.GRADLE_PLUGIN_VERSION.get();
    }

    public @Nullable String getGradlePluginRepository() {
        return ConfigKeys.GRADLE_PLUGIN_REPOSITORY.get();
    }

    /**
     * Stored as given: a path, or an environment variable reference such as {@code ${M2_SETTINGS}}
     * that is looked up each time the settings are read.
     */
    public void setMavenSettings(String settingsXml) {
        ConfigKeys.MAVEN_SETTINGS_LOCATION.set(settingsXml);
    }

    public void removeMavenSettings() {
        ConfigKeys.MAVEN_SETTINGS_LOCATION.set(null);
    }

    /**
     * The environment variable the settings location refers to, or null when it is a plain path.
     */
    public @Nullable String getMavenSettingsEnv() {
        String location = ConfigKeys.MAVEN_SETTINGS_LOCATION.get();
        if (location == null) {
            return null;
        }
        Matcher matcher = ConfigKeys.ENV_REFERENCE.matcher(location);
        return matcher.matches() ? matcher.group(1) : null;
    }

    /**
     * The settings file the location resolves to, as the Maven build step uses it.
     */
    public @Nullable Path getMavenSettingsPath() {
        return ConfigKeys.MAVEN_SETTINGS.get();
    }
}
