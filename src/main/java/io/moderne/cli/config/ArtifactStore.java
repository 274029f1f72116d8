/*
 * Holds the recipe artifact store configuration: an ordered, read-only list of repositories of
 * several kinds plus an optional local directory, along with the feature flags that shape its
 * default. Callers resolve RECIPE_ARTIFACTS; when nothing is configured its default builds a
 * single unauthenticated Maven store unless NO_MAVEN_CENTRAL is true. Reads go through the first
 * repository only. That repository is turned into a top-level
 * io.moderne.cli.config.ArtifactRepository, the form that carries URL, SSL choice and an optional
 * header for downloads and publishing.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandName;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.MavenSettings;

/**
 * Lombok adds getRepositories and getVolume beside the hand-written accessors below.
 */
@Getter
public class ArtifactStore {

    public static final String MAVEN_SNAPSHOTS_DEFAULT_URL = "https://central.sonatype.com/repository/maven-snapshots/";

    public static final Property<Boolean> NO_MAVEN_CENTRAL = new BooleanProperty("feature.noMavenCentral");

    public static final Property<Boolean> INLINE_DIFF = new BooleanProperty("feature.inlineDiff");

    public static final Property<Boolean> SEARCH_ENABLED = new BooleanProperty("feature.search");

    public static final Property<Boolean> AGENT_TOOLS_TRAY = new BooleanProperty("feature.agentToolsTray");

    public static final Property<Integer> LST_VERSION = new ObjectProperty<>("feature.lst.version",
        (ignored, value) -> value, Function.identity());

    /**
     * The three strings passed to require use @|bold ...|@ markup and name the config commands
     * that add an Artifactory or Maven-formatted store.
     */
    public static final RequiredProperty<ArtifactStore> RECIPE_ARTIFACTS = RequiredProperty.require(new ArtifactStoreProperty("recipes.artifacts") {
        @Override
        public @Nullable ArtifactStore getDefault() {
            // Boolean.TRUE.equals treats an unset flag (null) like false, so the default store
            // exists unless the flag is explicitly true.
            if (!Boolean.TRUE.equals(NO_MAVEN_CENTRAL.get())) {
                // The default has no Authorization, keeps SSL checks on (false) and has no local
                // volume.
                return new ArtifactStore(Collections.singletonList(new Maven(URI.create(MAVEN_SNAPSHOTS_DEFAULT_URL), null, false)), null);
            }
            return null;
        }
    }, "No recipe artifact store configured and default repositories are disabled. @|bold Recipe resolution is not possible with this configuration.|@",
            "Run @|bold " + CommandName.get() + " config recipes artifacts artifactory add|@ to configure Artifactory.",
            "Run @|bold " + CommandName.get() + " config recipes artifacts maven add|@ to configure a Maven-formatted artifact repository.");

    final List<ArtifactStore.ArtifactRepository> repositories;

    final @Nullable Path volume;

    public ArtifactStore(List<? extends ArtifactRepository> repositories,
                       @Nullable Path volume) {
        // Copying before wrapping means later changes to the caller's list never reach this store,
        // and callers cannot modify the list they get back. Insertion order is kept, so the first
        // element passed is the one getRepository returns.
        this.repositories = Collections.unmodifiableList(new ArrayList<>(repositories));
        this.volume = volume;
    }

    /**
     * Convenience method for cases where only one repository is needed.
     */
    public @Nullable ArtifactRepository getRepository() {
        // An empty list yields null rather than an IndexOutOfBoundsException; repositories after
        // the first are ignored here.
        return repositories.isEmpty() ? null : repositories.get(0);
    }

    /**
     * The repository `mod publish` uploads to.
     */
    public @Nullable ArtifactRepository getRemote() {
        // Same object as getRepository, so an empty store has no remote.
        return getRepository();
    }

    /**
     * The directory LSTs are copied to instead.
     */
    public @Nullable Path getLocal() {
        return volume;
    }

    /**
     * How LST downloads reach the repository, or null when the store has none.
     */
    public @Nullable ConnectionSettings getConnectionSettings() {
        ArtifactRepository repository = getRepository();
        // A new settings object wrapping a fresh conversion is built on every call; null here
        // means the store has no repositories.
        return repository == null ? null : new ConnectionSettings(repository.toRemoteArtifactRepository());
    }

    @Value
    public static class ConnectionSettings {
        /**
         * Despite its name, this field holds the top-level
         * io.moderne.cli.config.ArtifactRepository class, written in full because the nested
         * interface of the same simple name would shadow it.
         */
        io.moderne.cli.config.ArtifactRepository mavenSettings;

        public URL getUrl() {
            try {
                // URI.toURL also throws IllegalArgumentException for a relative URI; only
                // MalformedURLException is rewrapped, as an unchecked exception, so callers need
                // no throws clause.
                return mavenSettings.getUrl().toURL();
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }

        public boolean isSkipSsl() {
            return mavenSettings.isSkipSsl();
        }
    }

    /**
     * Each implementation below decides which header, if any, its remote form carries.
     */
    public interface ArtifactRepository {
        URI getUrl();

        @Nullable String getAuthorization();

        boolean isSkipSsl();

        /**
         * Converts this configuration-layer type to a remote artifact repository.
         */
        io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository();

        /**
         * Where a publish goes: the URL, the SSL setting and the Authorization header.
         */
        default io.moderne.cli.config.ArtifactRepository getTarget() {
            // Publishing uses exactly the download conversion unless an implementation overrides
            // this.
            return toRemoteArtifactRepository();
        }
    }

    @Value
    public static class AzureBlob implements ArtifactRepository {
        public static final String PROPERTY_NAME = "azure-blob";
        URI url;
        @Nullable String connectionString;
        @Nullable String sasToken;
        boolean skipSsl;

        @Override
        public @Nullable String getAuthorization() {
            // connectionString and sasToken are not exposed as an Authorization value.
            return null;
        }

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            // The remote form carries only url and skipSsl; the Azure credentials stay on this
            // object.
            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, null);
        }
    }

    @Value
    public static class S3 implements ArtifactRepository {
        URI url;
        @Nullable String profile;
        @Nullable String region;
        @Nullable URI endpointUrl;
        boolean skipSsl;

        @Override
        public @Nullable String getAuthorization() {
            return null;
        }

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            // profile, region and endpointUrl are dropped; the remote form has no header.
            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, null);
        }
    }

    @Value
    public static class Npm implements ArtifactRepository {
        URI url;
        @Nullable String authorization;
        boolean skipSsl;

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            MavenSettings.HttpHeader authz = null;
            // A null authorization yields no header at all; a value such as "Bearer abc" is sent
            // verbatim as the Authorization header.
            if (authorization != null) {
                authz = new MavenSettings.HttpHeader("Authorization", authorization);
            }

            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, authz);
        }
    }

    @Value
    public static class Nuget implements ArtifactRepository {
        URI url;
        @Nullable String authorization;
        boolean skipSsl;

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            MavenSettings.HttpHeader authz = null;
            // Same rule as Npm: the header exists only when authorization is non-null.
            if (authorization != null) {
                authz = new MavenSettings.HttpHeader("Authorization", authorization);
            }

            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, authz);
        }
    }

    @Value
    public static class Maven implements ArtifactRepository {
        URI url;
        @Nullable String authorization;
        boolean skipSsl;

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            MavenSettings.HttpHeader authz = null;
            // Same rule as Npm and Nuget, so the default store from RECIPE_ARTIFACTS gets no
            // header.
            if (authorization != null) {
                authz = new MavenSettings.HttpHeader("Authorization", authorization);
            }

            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, authz);
        }
    }

    @Value
    public static class Artifactory implements ArtifactRepository {
        URI url;
        @Nullable String authorization;
        @Nullable String jfrogApiToken;
        boolean skipSsl;

        @Override
        public io.moderne.cli.config.ArtifactRepository toRemoteArtifactRepository() {
            MavenSettings.HttpHeader authz = null;
            // authorization wins over jfrogApiToken: with both set, only Authorization is sent and
            // the token is ignored.
            if (authorization != null) {
                authz = new MavenSettings.HttpHeader("Authorization", authorization);
            } else if (jfrogApiToken != null) {
                // Used only when authorization is null; with both null the remote form has no
                // header.
                authz = new MavenSettings.HttpHeader("X-JFrog-Art-Api", jfrogApiToken);
            }

            return new io.moderne.cli.config.ArtifactRepository(url, skipSsl, authz);
        }
    }
}
