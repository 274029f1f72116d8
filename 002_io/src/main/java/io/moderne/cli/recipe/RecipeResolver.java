/*
 * Resolves a recipe artifact, given by Maven coordinates, into its recipes and a class loader that
 * can run them. It writes a small POM that declares the artifact as a dependency and parses it
 * with a Maven context whose listener prints repository, download and failure events to the given
 * writer. Every runtime-scope dependency is then downloaded into a local cache and loaded by a
 * RecipeClassLoader. When the coordinates carry their own repository, recipeMavenSettings adds it
 * through an active profile. logSslStatus only reports the trust-store configuration taken from
 * system properties.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.recipe.RecipeClassLoader;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.config.Environment;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.cache.LocalMavenArtifactCache;
import org.dorlerio.maven.cache.MavenArtifactCache;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.maven.utilities.MavenArtifactDownloader;
import org.dorlerio.polyglot.RemoteException;

public final class RecipeResolver {

    /**
     * Holds only static methods, so the private constructor keeps the class from being
     * instantiated.
     */
    private RecipeResolver() {
    }

    /**
     * Returns the listed recipes, their class loader, the resolved coordinates and the version
     * string that was requested. onDownloadComplete runs once for each download the listener
     * reports as successful. A RemoteException is thrown when parsing gives no resolution result
     * or that result has no dependencies.
     */
    public static RecipesAndClassLoader resolve(ResolvedGroupArtifactVersion recipeGav, PrintWriter out, @Nullable MavenSettings mavenSettings, HttpSender httpSender, RecipeMarketplace recipeMarketplace, Consumer<ResolvedGroupArtifactVersion> onDownloadComplete) {
        if (mavenSettings == null) {
            // An empty settings object keeps the merge below and the context setup from needing a
            // null check.
            mavenSettings = new MavenSettings(null, null, new MavenSettings.ActiveProfiles(Collections.emptyList()), new MavenSettings.Mirrors(Collections.emptyList()), new MavenSettings.Servers(Collections.emptyList()));
        }

        // For this artifact the generated POM also declares rewrite-java-17 at the plain version,
        // even when the recipe itself uses a dated snapshot version.
        boolean isRewriteJava = recipeGav.getGroupId().equals("org.dorlerio") && recipeGav.getArtifactId().equals("rewrite-java");

        // The dated snapshot version is preferred when present. The same string goes into the POM
        // and into the returned result.
        String version = recipeGav.getDatedSnapshotVersion() == null ? recipeGav.getVersion() : recipeGav.getDatedSnapshotVersion();

        out.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() + ":" + version);

        if (recipeGav.getRepository() != null) {
            // Merging adds the recipe-repo profile, so the repository named in the coordinates is
            // searched along with any user settings.
            mavenSettings = mavenSettings.merge(recipeMavenSettings(recipeGav));
        }

        MavenExecutionContextView ctx = MavenExecutionContextView.view(
                        HttpSenderExecutionContextView.view(new InMemoryExecutionContext())
                                .setHttpSender(httpSender)
                                .setLargeFileHttpSender(httpSender)
                )
                .setResolutionListener(new ResolutionEventListener() {
                    // A repository can be reported once for each POM that uses it. The set belongs
                    // to this listener, so each repository is printed only once per resolve call.
                    final Set<MavenRepository> seenRepositories = new HashSet<>();

                    @Override
                    public void repository(MavenRepository mavenRepository, @Nullable ResolvedPom pom) {
                        // Set.add returns false for a repository already seen, which skips the
                        // duplicate printout.
                        if (seenRepositories.add(mavenRepository)) {
                            out.printf("  Repository %s%n", mavenRepository.getUri());
                            if (mavenRepository.getUsername() != null) {
                                out.printf("    username: %s%n", mavenRepository.getUsername());
                            }
                            out.flush();
                        }
                    }

                    @Override
                    public void repositoryAccessFailed(String uri, Throwable exception) {
                        out.printf("  Failed to access repository %s%n", uri);
                        out.println(exception);
                        out.flush();
                    }

                    @Override
                    public void download(GroupArtifactVersion groupArtifactVersion) {
                        out.printf("  Resolving %s%n", groupArtifactVersion);
                    }

                    @Override
                    public void downloadMetadata(GroupArtifactVersion groupArtifactVersion) {
                        out.printf("  Discovering versions for %s:%s%n", groupArtifactVersion.getGroupId(), groupArtifactVersion.getArtifactId());
                    }

                    @Override
                    public void downloadError(GroupArtifactVersion groupArtifactVersion, List<String> attemptedUris, @Nullable Pom requestingPom) {
                        // Each attempted URI goes on its own line, indented four spaces under the
                        // header. An empty list prints one blank line.
                        String tried = attemptedUris.stream()
                                .map(it -> "    " + it)
                                .collect(Collectors.joining("\n"));
                        out.printf("  Failed to download %s from any of:%n", groupArtifactVersion);
                        out.println(tried);
                        out.flush();
                    }

                    @Override
                    public void downloadSuccess(ResolvedGroupArtifactVersion resolvedGroupArtifactVersion, @Nullable ResolvedPom requestingPom) {
                        if (resolvedGroupArtifactVersion.getRepository() != null) {
                            out.printf("  Downloaded %s from repository %s%n", resolvedGroupArtifactVersion, resolvedGroupArtifactVersion.getRepository());
                        } else {
                            out.printf("  Downloaded %s%n", resolvedGroupArtifactVersion);
                        }
                        out.flush();
                        // The callback runs after the message is flushed, with the coordinates the
                        // listener reported for each downloaded artifact.
                        onDownloadComplete.accept(resolvedGroupArtifactVersion);
                    }
                })
                .setMavenSettings(mavenSettings);

        //language=xml
        String buildGradleTemplate = "<project>" +
                "    <groupId>io.moderne</groupId>" +
                "    <artifactId>recipe-downloader</artifactId>" +
                "    <version>1</version>" +
                "    <dependencies>" +
                "        <dependency>" +
                "            <groupId>" + recipeGav.getGroupId() + "</groupId>" +
                "            <artifactId>" + recipeGav.getArtifactId() + "</artifactId>" +
                "            <version>" + version + "</version>" +
                "        </dependency>" +
                (isRewriteJava ? "<dependency>" +
                                 "    <groupId>org.dorlerio</groupId>" +
                                 "    <artifactId>rewrite-java-17</artifactId>" +
                                 "    <version>" + recipeGav.getVersion() + "</version>" +
                                 "</dependency>" : "") +
                "    </dependencies>" +
                "    <repositories>" +
                "        <repository>" +
                "            <id>oss-sonatype</id>" +
                "            <url>https://oss.sonatype.org/content/repositories/snapshots/</url>" +
                "        </repository>" +
                "    </repositories>" +
                "</project>";
        // The first parsed source's MavenResolutionResult marker is used. A missing marker and an
        // empty dependency map both end in the same RemoteException, so the steps that follow
        // never see an empty model.
        MavenResolutionResult mavenModel = MavenParser.builder().build()
                .parse(ctx, buildGradleTemplate)
                .findFirst()
                .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                .filter(mrr -> !mrr.getDependencies().isEmpty())
                .orElseThrow(() -> RemoteException.builder("Failed to resolve recipe dependencies").build());

        // Only the runtime-scope dependency list is turned into jar paths for the class loader.
        List<Path> artifacts = resolve(httpSender, mavenModel, mavenSettings);

        RecipeClassLoader classLoader = new RecipeClassLoader(artifacts);

        // The marketplace builds the recipe environment from the original coordinates, the
        // downloaded jars and the loader that can load classes from them.
        Environment environment = recipeMarketplace.environment(recipeGav, artifacts, classLoader);
        // The template declares the recipe first, so requested dependency 0 is the recipe. Its
        // resolved coordinates hold the version actually chosen. requireNonNull fails if that
        // dependency was not resolved.
        ResolvedGroupArtifactVersion resolvedRecipeGav = Objects.requireNonNull(mavenModel
                .getResolvedDependency(mavenModel
                        .getPom()
                        .getRequestedDependencies()
                        .get(0)))
                .getGav();

        return new RecipesAndClassLoader(
                environment.listRecipes(),
                classLoader,
                resolvedRecipeGav,
                version
        );
    }

    /**
     * A skipped check prints only a notice. Otherwise a trust-store path takes precedence over a
     * trust-store type, and if neither is set a hint about configuring one is printed.
     */
    public static void logSslStatus(boolean skipSsl, PrintWriter out) {
        if (skipSsl) {
            out.println("Skipping SSL certificate validation");
        } else {
            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");

            if (trustStorePath == null) {
                if (trustStoreType == null) {
                    out.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                    out.println("If you encounter SSL errors either opt out of validation with \"--skip-ssl\" or use \"mod config http trust-store\" to configure a trust store.");
                } else {
                    out.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                }
            } else {
                out.println("SSL certificate validation enabled with trust store: " + trustStorePath);
            }
        }
        // The flush runs on every branch, so the message is written out before the caller goes on.
        out.flush();
    }

    /**
     * Downloads each runtime dependency in order. Artifacts for which the downloader returns null
     * are dropped, so the list can be shorter than the dependency list. For example, three
     * dependencies with one null result give two paths.
     */
    private static List<Path> resolve(HttpSender httpSender, MavenResolutionResult mavenModel, @Nullable MavenSettings mavenSettings) {
        MavenArtifactDownloader artifactDownloader = artifactDownloader(httpSender, mavenSettings);
        return mavenModel.getDependencies().get(Scope.Runtime)
                .stream()
                .map(artifactDownloader::downloadArtifact)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Artifacts are cached under the maven-cache folder of the configuration directory. The error
     * handler rethrows each download error as an IllegalStateException, which stops the stream in
     * the private resolve at the first error instead of skipping that artifact.
     */
    private static MavenArtifactDownloader artifactDownloader(HttpSender httpSender, @Nullable MavenSettings mavenSettings) {
        MavenArtifactCache artifactCache = new LocalMavenArtifactCache(ConfigurationDirectory.dotModerne().resolve("maven-cache"));
        return new MavenArtifactDownloader(artifactCache, mavenSettings, httpSender, t -> {
            throw new IllegalStateException(t);
        });
    }

    /**
     * Builds settings with one active profile whose only repository URL is the recipe's
     * repository. The URL is placed into the XML unescaped. requireNonNull throws if parsing
     * returns null.
     */
    static MavenSettings recipeMavenSettings(ResolvedGroupArtifactVersion recipeGav) {
        //language=xml
        return Objects.requireNonNull(MavenSettings.parse(
                Parser.Input.fromString("<settings>\n" +
                                        "    <activeProfiles>\n" +
                                        "        <activeProfile>\n" +
                                        "            recipe-repo-profile\n" +
                                        "        </activeProfile>\n" +
                                        "    </activeProfiles>\n" +
                                        "    <profiles>\n" +
                                        "        <profile>\n" +
                                        "            <id>recipe-repo-profile</id>\n" +
                                        "            <repositories>\n" +
                                        "                <repository>\n" +
                                        "                    <id>recipe-repo</id>\n" +
                                        "                    <url>" + recipeGav.getRepository() + "</url>\n" +
                                        "                </repository>\n" +
                                        "            </repositories>\n" +
                                        "        </profile>\n" +
                                        "    </profiles>\n" +
                                        "</settings>"),
                new InMemoryExecutionContext()
        ));
    }
}
