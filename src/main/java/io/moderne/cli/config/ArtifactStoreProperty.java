/*
 * Reads and writes an artifact store, which is a list of repositories of several kinds plus an
 * optional volume path, as keys under one prefix in a configuration file. Each kind has its own
 * sub-property. Maven and Artifactory repositories are stored as lists, while Nuget, Npm, S3 and
 * AzureBlob each take one set of keys built by ArtifactRepositoryProperty, and the S3 and
 * AzureBlob subclasses add keys of their own. Loading collects every kind found into one list;
 * saving first passes null to each repository sub-property and then writes the repositories sorted
 * by their type.
 */
package io.moderne.cli.config;

import io.moderne.cli.config.ArtifactStore.ArtifactRepository;
import io.moderne.cli.config.ArtifactStore.Artifactory;
import io.moderne.cli.config.ArtifactStore.AzureBlob;
import io.moderne.cli.config.ArtifactStore.Maven;
import io.moderne.cli.config.ArtifactStore.Npm;
import io.moderne.cli.config.ArtifactStore.Nuget;
import io.moderne.cli.config.ArtifactStore.S3;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public class ArtifactStoreProperty extends Property<ArtifactStore> {
    final ArtifactoryRepositoriesProperty artifactory;
    final MavenRepositoriesProperty maven;
    final Property<ArtifactRepository> nuget;
    final Property<ArtifactRepository> npm;
    final Property<ArtifactRepository> s3;
    final Property<ArtifactRepository> azureBlob;
    final Property<Path> volume;

    /**
     * Every key is derived from the prefix, for example prefix.s3.region or
     * prefix.azure-blob.sasToken.
     */
    public ArtifactStoreProperty(String prefix) {
        artifactory = new ArtifactoryRepositoriesProperty(prefix + ".artifactory");
        maven = new MavenRepositoriesProperty(prefix + ".maven");
        nuget = new ArtifactRepositoryProperty(prefix, "nuget");
        npm = new ArtifactRepositoryProperty(prefix, "npm");
        s3 = new ArtifactRepositoryProperty(prefix, "s3") {
            final Property<String> profile = new StringProperty(prefix + ".s3.profile");
            final Property<String> region = new StringProperty(prefix + ".s3.region");
            final Property<URI> endpointUrl = new UriProperty(prefix + ".s3.endpointUrl");

            @Override
            protected @Nullable ArtifactRepository load(Path configFile) {
                // The base load builds a Maven value for the s3 type, because its switch falls to
                // default; only that value's url and skipSsl are kept and rewrapped as an S3
                // together with the three S3 keys.
                ArtifactRepository repo = super.load(configFile);
                return repo == null ? null : new S3(repo.getUrl(), profile.load(configFile), region.load(configFile), endpointUrl.load(configFile), repo.isSkipSsl());
            }

            @Override
            protected void save(@Nullable ArtifactRepository artifacts, Path configFile) {
                // The casts assume any non-null value is an S3; the outer save passes only S3
                // instances here.
                super.save(artifacts, configFile);
                profile.save(artifacts == null ? null : ((S3) artifacts).getProfile(), configFile);
                region.save(artifacts == null ? null : ((S3) artifacts).getRegion(), configFile);
                endpointUrl.save(artifacts == null ? null : ((S3) artifacts).getEndpointUrl(), configFile);
            }
        };
        azureBlob = new ArtifactRepositoryProperty(prefix, "azure-blob") {
            // These field initializers run after the superclass constructor, so type already holds
            // azure-blob when the keys are built.
            final Property<String> connectionString = new StringProperty(prefix + "." + type + ".connectionString");
            final Property<String> sasToken = new StringProperty(prefix + "." + type + ".sasToken");

            @Override
            protected @Nullable ArtifactRepository load(Path configFile) {
                ArtifactRepository repo = super.load(configFile);
                return repo == null ? null : new AzureBlob(
                        repo.getUrl(),
                        connectionString.load(configFile),
                        sasToken.load(configFile),
                        repo.isSkipSsl()
                );
            }

            @Override
            protected void save(@Nullable ArtifactRepository artifacts, Path configFile) {
                super.save(artifacts, configFile);
                // As with S3, a non-null value must be an AzureBlob; the outer save passes only
                // AzureBlob instances here.
                connectionString.save(artifacts == null ? null : ((AzureBlob) artifacts).getConnectionString(), configFile);
                sasToken.save(artifacts == null ? null : ((AzureBlob) artifacts).getSasToken(), configFile);
            }
        };

        // The parser ignores the property name and turns the stored text into a Path; saving
        // writes it back with toString.
        volume = new ObjectProperty<>(prefix + ".volume", (ignored, path) -> Paths.get(path), Path::toString);
    }

    @Override
    protected @Nullable ArtifactStore load(Path configFile) {
        // Repositories come out in a fixed order: the Maven list, the Artifactory list, then S3,
        // AzureBlob, Npm and Nuget.
        List<ArtifactStore.ArtifactRepository> repos = new ArrayList<>();
        List<ArtifactStore.Maven> mavenRepos = maven.load(configFile);
        if (mavenRepos != null) {
            repos.addAll(mavenRepos);
        }
        List<ArtifactStore.Artifactory> artifactoryRepos = artifactory.load(configFile);
        if (artifactoryRepos != null) {
            repos.addAll(artifactoryRepos);
        }

        ArtifactRepository art = s3.load(configFile);
        if (art != null) {
            repos.add(art);
        }

        art = azureBlob.load(configFile);
        if (art != null) {
            repos.add(art);
        }

        art = npm.load(configFile);
        if (art != null) {
            repos.add(art);
        }

        art = nuget.load(configFile);
        if (art != null) {
            repos.add(art);
        }

        Path vol = volume.load(configFile);
        // Returns null only when no repository and no volume are configured; a volume alone gives
        // a store with an empty list.
        return repos.isEmpty() && vol == null ? null : new ArtifactStore(repos, vol);
    }

    @Override
    protected void save(@Nullable ArtifactStore art, Path configFile) {
        // Each repository sub-property gets null first, so kinds missing from the new store do not
        // keep earlier values; the volume is handled separately at the end.
        artifactory.save(null, configFile);
        maven.save(null, configFile);
        nuget.save(null, configFile);
        npm.save(null, configFile);
        s3.save(null, configFile);
        azureBlob.save(null, configFile);
        if (art != null) {
            List<Artifactory> artifactoryList = new ArrayList<>();
            List<Maven> mavenList = new ArrayList<>();
            // Repositories of a type not tested here are not written.
            for (ArtifactRepository repo : art.getRepositories()) {
                if (repo instanceof Artifactory) {
                    artifactoryList.add((Artifactory) repo);
                } else if (repo instanceof Maven) {
                    mavenList.add((Maven) repo);
                } else if (repo instanceof Nuget) {
                    nuget.save(repo, configFile);
                } else if (repo instanceof Npm) {
                    npm.save(repo, configFile);
                } else if (repo instanceof S3) {
                    s3.save(repo, configFile);
                } else if (repo instanceof AzureBlob) {
                    azureBlob.save(repo, configFile);
                }
            }

            // Lists are saved only when non-empty, so an empty kind keeps the null written above.
            if (!artifactoryList.isEmpty()) {
                artifactory.save(artifactoryList, configFile);
            }
            if (!mavenList.isEmpty()) {
                maven.save(mavenList, configFile);
            }
        }
        // Runs even for a null store, passing null.
        volume.save(art == null ? null : art.getVolume(), configFile);
    }

    /**
     * Handles the url, authorization and skipSsl keys under prefix.type; a missing url means there
     * is no repository of that type.
     */
    public static class ArtifactRepositoryProperty extends Property<ArtifactRepository> {
        final String type;

        final Property<URI> url;
        final Property<String> authorization;
        final Property<Boolean> skipSsl;

        public ArtifactRepositoryProperty(String prefix, String type) {
            this.type = type;
            url = new UriProperty(prefix + "." + type + ".url");
            authorization = new StringProperty(prefix + "." + type + ".authorization");
            skipSsl = new BooleanProperty(prefix + "." + type + ".skipSsl");
        }

        @Override
        protected @Nullable ArtifactRepository load(Path configFile) {
            URI url = this.url.load(configFile);
            if (url != null) {
                String authorization = this.authorization.load(configFile);
                // A missing skipSsl key reads as false.
                boolean skipSsl = Boolean.TRUE.equals(this.skipSsl.load(configFile));
                // The maven case and any other type, including s3 and azure-blob, build a Maven.
                // Label order does not matter, so nuget and npm still reach their own cases.
                switch (type) {
                    case "maven":
                    default:
                        return new Maven(url, authorization, skipSsl);
                    case "nuget":
                        return new Nuget(url, authorization, skipSsl);
                    case "npm":
                        return new Npm(url, authorization, skipSsl);
                }
            }
            return null;
        }

        @Override
        protected void save(@Nullable ArtifactRepository artifacts, Path configFile) {
            url.save(artifacts == null ? null : artifacts.getUrl(), configFile);
            authorization.save(artifacts == null ? null : artifacts.getAuthorization(), configFile);
            skipSsl.save(artifacts == null ? null : artifacts.isSkipSsl(), configFile);
        }
    }
}
