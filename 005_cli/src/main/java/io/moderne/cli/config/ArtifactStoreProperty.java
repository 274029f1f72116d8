/*
 * Maps an ArtifactStore to and from keys under one prefix in a YAML config file by giving each
 * repository kind its own child property, plus one for a volume path. Loading asks each child in a
 * fixed order and gathers what it finds into one list. Saving first clears every repository child,
 * then groups the store's repositories by runtime type and hands each group to its child. S3 and
 * Azure Blob are single entries built from flat url, authorization and skipSsl keys plus extras of
 * their own, while the other kinds are lists handled by RepositoriesProperty subclasses.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.Nullable;

@AllArgsConstructor
public class ArtifactStoreProperty extends Property<ArtifactStore> {
    /**
     * Each child's key is the constructor prefix plus a suffix; for example, prefix "artifacts"
     * gives "artifacts.maven" and "artifacts.s3.url".
     */
    final ArtifactoryRepositoriesProperty artifactory;
    final MavenRepositoriesProperty maven;
    final NpmRepositoriesProperty npm;
    final PipRepositoriesProperty pip;
    final NuGetRepositoriesProperty nuget;
    final GoRepositoriesProperty go;
    final Property<ArtifactStore.ArtifactRepository> s3;
    final Property<ArtifactStore.ArtifactRepository> azureBlob;
    final Property<Path> volume;

    public ArtifactStoreProperty(String prefix) {
        this.artifactory = new ArtifactoryRepositoriesProperty(prefix + ".artifactory");
        this.maven = new MavenRepositoriesProperty(prefix + ".maven");
        this.npm = new NpmRepositoriesProperty(prefix + ".npm");
        this.pip = new PipRepositoriesProperty(prefix + ".pip");
        this.nuget = new NuGetRepositoriesProperty(prefix + ".nuget");
        this.go = new GoRepositoriesProperty(prefix + ".go");
        // The S3 entry needs a url: without one, load yields null and ignores profile, region and
        // endpointUrl. save writes the shared keys through super, then the S3-only keys, so a
        // non-null argument must be an ArtifactStore.S3 or the cast throws ClassCastException.
        this.s3 = new ArtifactRepositoryProperty(prefix, "s3") {
            final Property<String> profile = new StringProperty(prefix + ".s3.profile");
            final Property<String> region = new StringProperty(prefix + ".s3.region");
            final Property<URI> endpointUrl = new UriProperty(prefix + ".s3.endpointUrl");

            @Override
            protected ArtifactStore.@Nullable ArtifactRepository load(Path configFile) {
                var url = this.url.load(configFile);
                if (url == null) {
                    return null;
                }
                // An absent skipSsl key loads as null, which Boolean.TRUE.equals turns into false.
                return new ArtifactStore.S3(url,
                  profile.load(configFile),
                  region.load(configFile),
                  endpointUrl.load(configFile),
                  Boolean.TRUE.equals(this.skipSsl.load(configFile)));
            }

            @Override
            protected void save(ArtifactStore.@Nullable ArtifactRepository artifacts, Path configFile) {
                // With null, this clears url, authorization and skipSsl, and the lines below clear
                // the S3-only keys as well.
                super.save(artifacts, configFile);
                profile.save(artifacts == null ? null : ((ArtifactStore.S3) artifacts).getProfile(), configFile);
                region.save(artifacts == null ? null : ((ArtifactStore.S3) artifacts).getRegion(), configFile);
                endpointUrl.save(artifacts == null ? null : ((ArtifactStore.S3) artifacts).getEndpointUrl(), configFile);
            }
        };
        // Same pattern as S3: a missing url means no entry, and save expects an
        // ArtifactStore.AzureBlob, clearing connectionString and sasToken when given null.
        this.azureBlob = new ArtifactRepositoryProperty(prefix, "azure-blob") {
            final Property<String> connectionString = new StringProperty(prefix + ".azure-blob.connectionString");
            final Property<String> sasToken = new StringProperty(prefix + ".azure-blob.sasToken");

            @Override
            protected ArtifactStore.@Nullable ArtifactRepository load(Path configFile) {
                var url = this.url.load(configFile);
                if (url == null) {
                    return null;
                }
                return new ArtifactStore.AzureBlob(url,
                  connectionString.load(configFile),
                  sasToken.load(configFile),
                  Boolean.TRUE.equals(this.skipSsl.load(configFile)));
            }

            @Override
            protected void save(ArtifactStore.@Nullable ArtifactRepository artifacts, Path configFile) {
                super.save(artifacts, configFile);
                connectionString.save(artifacts == null ? null : ((ArtifactStore.AzureBlob) artifacts).getConnectionString(), configFile);
                sasToken.save(artifacts == null ? null : ((ArtifactStore.AzureBlob) artifacts).getSasToken(), configFile);
            }
        };
        // The volume is stored as its string form and read back with Paths.get, so it round-trips
        // as a Path.
        this.volume = new ObjectProperty<>(prefix + ".volume", (ignored, path) -> Paths.get(path), Path::toString);
    }

    @Override
    protected @Nullable ArtifactStore load(Path configFile) {
        // The list order follows the load calls below, not the order that was saved: saving
        // [Artifactory A, Maven M] and loading again gives [M, A].
        List<ArtifactStore.ArtifactRepository> repos = new ArrayList<>();

        // Load Maven repositories
        List<ArtifactStore.Maven> mavenRepos = maven.load(configFile);
        if (mavenRepos != null) {
            repos.addAll(mavenRepos);
        }

        // Load Artifactory repositories
        List<ArtifactStore.Artifactory> artifactoryRepos = artifactory.load(configFile);
        if (artifactoryRepos != null) {
            repos.addAll(artifactoryRepos);
        }

        // Load S3/Azure repositories
        ArtifactStore.ArtifactRepository art = s3.load(configFile);
        if (art != null) {
            repos.add(art);
        }
        art = azureBlob.load(configFile);
        if (art != null) {
            repos.add(art);
        }

        // Load NPM repositories
        List<ArtifactStore.Npm> npmRepos = npm.load(configFile);
        if (npmRepos != null) {
            repos.addAll(npmRepos);
        }

        // Load Pip repositories
        List<ArtifactStore.Pip> pipRepos = pip.load(configFile);
        if (pipRepos != null) {
            repos.addAll(pipRepos);
        }

        // Load NuGet repositories
        List<ArtifactStore.NuGet> nugetRepos = nuget.load(configFile);
        if (nugetRepos != null) {
            repos.addAll(nugetRepos);
        }

        // Load Go repositories
        List<ArtifactStore.Go> goRepos = go.load(configFile);
        if (goRepos != null) {
            repos.addAll(goRepos);
        }

        // Load volume
        Path vol = volume.load(configFile);

        // Returning null when nothing was found lets Property.get fall back to its default instead
        // of producing an empty store.
        return (repos.isEmpty() && vol == null) ? null : new ArtifactStore(repos, vol);
    }

    /**
     * Clearing every repository child first means kinds missing from art are removed from the file
     * rather than left over from an earlier save. The volume is not cleared here but is
     * overwritten at the end, with null when art is null.
     */
    @Override
    protected void save(@Nullable ArtifactStore art, Path configFile) {
        // Clear all existing properties
        artifactory.save(null, configFile);
        maven.save(null, configFile);
        npm.save(null, configFile);
        pip.save(null, configFile);
        nuget.save(null, configFile);
        go.save(null, configFile);
        s3.save(null, configFile);
        azureBlob.save(null, configFile);

        if (art != null) {
            List<ArtifactStore.Artifactory> artifactoryList = new ArrayList<>();
            List<ArtifactStore.Maven> mavenList = new ArrayList<>();
            List<ArtifactStore.Npm> npmList = new ArrayList<>();
            List<ArtifactStore.Pip> pipList = new ArrayList<>();
            List<ArtifactStore.NuGet> nugetList = new ArrayList<>();
            List<ArtifactStore.Go> goList = new ArrayList<>();

            // Sort repositories by type
            for (ArtifactStore.ArtifactRepository repo : art.getRepositories()) {
                if (repo instanceof ArtifactStore.Artifactory) {
                    artifactoryList.add((ArtifactStore.Artifactory) repo);
                } else if (repo instanceof ArtifactStore.Maven) {
                    mavenList.add((ArtifactStore.Maven) repo);
                } else if (repo instanceof ArtifactStore.Npm) {
                    npmList.add((ArtifactStore.Npm) repo);
                } else if (repo instanceof ArtifactStore.Pip) {
                    pipList.add((ArtifactStore.Pip) repo);
                } else if (repo instanceof ArtifactStore.NuGet) {
                    nugetList.add((ArtifactStore.NuGet) repo);
                } else if (repo instanceof ArtifactStore.Go) {
                    goList.add((ArtifactStore.Go) repo);
                } else if (repo instanceof ArtifactStore.S3) {
                    // S3 and Azure Blob hold one entry each, so if art has several, each save
                    // overwrites the same keys and the last one in the list remains.
                    s3.save(repo, configFile);
                } else if (repo instanceof ArtifactStore.AzureBlob) {
                    azureBlob.save(repo, configFile);
                }
            }

            // Save each type
            if (!artifactoryList.isEmpty()) {
                artifactory.save(artifactoryList, configFile);
            }
            if (!mavenList.isEmpty()) {
                maven.save(mavenList, configFile);
            }
            if (!npmList.isEmpty()) {
                npm.save(npmList, configFile);
            }
            if (!pipList.isEmpty()) {
                pip.save(pipList, configFile);
            }
            if (!nugetList.isEmpty()) {
                nuget.save(nugetList, configFile);
            }
            if (!goList.isEmpty()) {
                go.save(goList, configFile);
            }
        }
        volume.save(art == null ? null : art.getVolume(), configFile);
    }


    /**
     * Base for single-repository entries stored as flat url, authorization and skipSsl keys under
     * prefix.type. Its own load always returns null, so an instance only yields a value when load
     * is overridden, as the S3 and Azure Blob ones are; save writes or clears the three shared
     * keys.
     */
    public static class ArtifactRepositoryProperty extends Property<ArtifactStore.ArtifactRepository> {
        final Property<URI> url;
        final Property<String> authorization;
        final Property<Boolean> skipSsl;

        public ArtifactRepositoryProperty(String prefix, String type) {
            this.url = new UriProperty(prefix + "." + type + ".url");
            this.authorization = new StringProperty(prefix + "." + type + ".authorization");
            this.skipSsl = new BooleanProperty(prefix + "." + type + ".skipSsl");
        }

        @Override
        protected ArtifactStore.@Nullable ArtifactRepository load(Path configFile) {
            return null;
        }

        @Override
        protected void save(ArtifactStore.@Nullable ArtifactRepository artifacts, Path configFile) {
            url.save(artifacts == null ? null : artifacts.getUrl(), configFile);
            authorization.save(artifacts == null ? null : artifacts.getAuthorization(), configFile);
            skipSsl.save(artifacts == null ? null : artifacts.isSkipSsl(), configFile);
        }
    }
}
