/*
 * Turns a recipe artifact, given by group, artifact and version, into its list of recipes and a
 * class loader that holds its jars. It builds a one-dependency POM in memory and parses it with
 * MavenParser, using an execution context whose resolution listener prints repositories and pom
 * downloads to the given writer. Every runtime-scope dependency of the result is then downloaded
 * as a jar into a local cache, and the jar paths feed both a RecipeClassLoader and the
 * marketplace's Environment. SSL hints, progress and download failures with their cause chains are
 * all written to the same PrintWriter.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.recipe.RecipeClassLoader;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.InMemoryExecutionContext;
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
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.maven.utilities.MavenArtifactDownloader;
import org.dorlerio.polyglot.RemoteException;

public final class RecipeResolver {

    /**
     * Fails with a RemoteException when parsing yields no source file, no MavenResolutionResult
     * marker, or a result with no dependencies. onDownloadComplete runs once per successfully
     * downloaded pom, transitive ones included. The last value returned is the requested version,
     * not the resolved one.
     */
    public static RecipesAndClassLoader resolve(GroupArtifactVersion recipeGav,
                                                ArtifactRepository artifactRepository,
                                                PrintWriter out,
                                                HttpSender httpSender,
                                                RecipeMarketplace recipeMarketplace,
                                                Consumer<ResolvedGroupArtifactVersion> onDownloadComplete) {
        MavenSettings mavenSettings = artifactRepository.toMavenSettings();

        // Only for exactly org.dorlerio:rewrite-java is a second dependency, rewrite-java-17 at
        // the same version, added to the generated POM.
        boolean isRewriteJava = "org.dorlerio".equals(recipeGav.getGroupId()) && recipeGav.getArtifactId().equals("rewrite-java");

        out.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() +
                ":" + recipeGav.getVersion());
        // Prints nothing for a repository URL whose protocol is not https.
        logSslStatus(artifactRepository.getUrl(), artifactRepository.isSkipSsl(), out);

        MavenExecutionContextView ctx = MavenExecutionContextView.view(
                        HttpSenderExecutionContextView.view(new InMemoryExecutionContext())
                                .setHttpSender(httpSender)
                                .setLargeFileHttpSender(httpSender))
                .setResolutionListener(new ResolutionEventListener() {
                    // Scoped to this one listener. Each repository is printed only the first time
                    // it is seen, as judged by MavenRepository equality.
                    final Set<MavenRepository> seenRepositories = new HashSet<>();

                    @Override
                    public void downloadSuccess(ResolvedGroupArtifactVersion gav, @Nullable ResolvedPom containing) {
                        if (gav.getRepository() != null) {
                            out.printf("  Downloaded pom for %s from repository %s%n", gav, gav.getRepository());
                        } else {
                            out.printf("  Downloaded pom for %s%n", gav);
                        }
                        out.flush();
                        // Called after the message is printed and flushed, so the caller's
                        // callback always follows the matching log line.
                        onDownloadComplete.accept(gav);
                    }

                    @Override
                    public void repository(MavenRepository mavenRepository, @Nullable ResolvedPom containing) {
                        if (seenRepositories.add(mavenRepository)) {
                            out.printf("  Repository %s%n", mavenRepository.getUri());
                            if (mavenRepository.getUsername() != null) {
                                out.printf("    username: %s%n", mavenRepository.getUsername());
                            }
                            out.flush();
                        }
                    }

                    @Override
                    public void downloadError(GroupArtifactVersion gav, List<String> attemptedUris, @Nullable Pom containing) {
                        // Puts each attempted URI on its own line, indented beneath the failure
                        // message.
                        String tried = attemptedUris.stream()
                                .map(it -> "    " + it)
                                .collect(Collectors.joining("\n"));
                        out.printf("  Failed to download pom for %s from any of:%n", gav);
                        out.println(tried);
                        out.flush();
                    }
                })
                .setMavenSettings(mavenSettings);

        // Coordinates are concatenated into the XML as they are, so a null version becomes the
        // literal text null. Only the first parsed source file is examined, and a marker with an
        // empty dependency map counts as a failure.
        MavenResolutionResult mavenModel = MavenParser.builder().build()
                .parse(ctx, "<project>" +
                        "    <groupId>io.moderne</groupId>" +
                        "    <artifactId>recipe-downloader</artifactId>" +
                        "    <version>1</version>" +
                        "    <dependencies>" +
                        "        <dependency>" +
                        "            <groupId>" + recipeGav.getGroupId() + "</groupId>" +
                        "            <artifactId>" + recipeGav.getArtifactId() + "</artifactId>" +
                        "            <version>" + recipeGav.getVersion() + "</version>" +
                        "        </dependency>" +
                        (isRewriteJava ? "<dependency>" +
                                "    <groupId>org.dorlerio</groupId>" +
                                "    <artifactId>rewrite-java-17</artifactId>" +
                                "    <version>" + recipeGav.getVersion() + "</version>" +
                                        "</dependency>" : "") +
                        "    </dependencies>" +
                        "</project>")
                .findFirst()
                .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                .filter(mrr -> !mrr.getDependencies().isEmpty())
                .orElseThrow(() -> RemoteException.builder("Failed to resolve recipe dependencies").build());

        out.println("All poms resolved, downloading jars.");

        // Jar downloads use the same Maven settings and HTTP sender as the pom resolution above.
        List<Path> artifacts = resolve(httpSender, mavenModel, mavenSettings, out);

        RecipeClassLoader classLoader = new RecipeClassLoader(artifacts);
        // requireNonNull throws a NullPointerException before the environment is built if the
        // requested group or version is null.
        Environment environment = recipeMarketplace.
                environment(new ResolvedGroupArtifactVersion(null, Objects.requireNonNull(recipeGav.getGroupId()), recipeGav.getArtifactId(), Objects.requireNonNull(recipeGav.getVersion()), null),
                        artifacts, classLoader);

        // Index 0 is the recipe artifact because it is declared first in the generated POM.
        // requireNonNull throws if no resolved dependency matches it.
        ResolvedGroupArtifactVersion resolvedRecipeGav = Objects.requireNonNull(
                mavenModel.getResolvedDependency(mavenModel.getPom().getRequestedDependencies().get(0)))
                .getGav();

        return new RecipesAndClassLoader(
                environment.listRecipes(),
                classLoader,
                resolvedRecipeGav,
                recipeGav.getVersion());
    }

    /**
     * A trust store path takes precedence over a trust store type. For example, with both
     * properties set, only the path is printed. Help text on configuring SSL appears only when
     * neither property is set.
     */
    static void logSslStatus(URL url, boolean skipSsl, PrintWriter out) {
        if (!"https".equals(url.getProtocol())) {
            return;
        }
        if (skipSsl) {
            out.println("Skipping SSL certificate validation");
        } else {
            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
            if (trustStorePath == null) {
                if (trustStoreType == null) {
                    out.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                    out.println("If you encounter SSL errors either:");
                    out.println("  - Use \"mod config recipes artifacts\" with \"--skip-ssl\" to bypass verification.");
                    out.println("  - Use \"mod config http trust-store\" to configure a trust store.");
                } else {
                    out.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                }
            } else {
                out.println("SSL certificate validation enabled with trust store: " + trustStorePath);
            }
        }
        // Flushes on every https path so the messages show before resolution starts.
        out.flush();
    }

    /**
     * Collects one path per runtime-scope dependency, in the order the model lists them. A
     * download that returns null is skipped without a message.
     */
    private static List<Path> resolve(HttpSender httpSender, MavenResolutionResult mavenModel, @Nullable MavenSettings mavenSettings, PrintWriter out) {

        // The cache is rooted at a maven-cache directory inside the configuration directory.
        MavenArtifactCache artifactCache = new LocalMavenArtifactCache(ConfigurationDirectory.dotModerne().resolve("maven-cache"));
        MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(artifactCache,
                mavenSettings, httpSender,
                t -> {
                    throw new IllegalStateException(t);
                });

        List<Path> results = new ArrayList<>();
        for (ResolvedDependency resolvedDependency : mavenModel.getDependencies().get(Scope.Runtime)) {
            try {
                out.printf("  Downloading jar %s from %s%n", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository());
                Path path = artifactDownloader.downloadArtifact(resolvedDependency);
                if (path != null) {
                    out.printf("  Downloaded jar %s to %s%n", resolvedDependency.getGav(), path);
                    results.add(path);
                }
            } catch (IllegalStateException e) {
                // The first failed jar aborts the whole resolution. Later dependencies are not
                // attempted and the paths collected so far are dropped.
                out.printf("  Failed to download jar %s from %s%n", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository());
                logStackTrace(e.getCause(), out);
                out.flush();
                // A RuntimeException cause is rethrown unwrapped so callers see the original
                // exception. Any other cause stays inside the IllegalStateException.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw e;
            }
        }
        return results;
    }

    /**
     * Starts each printed cause chain with an empty set of logged throwables and flushes once at
     * the end.
     */
    private static void logStackTrace(Throwable t, PrintWriter out) {
        logStackTrace(t, out, new HashSet<>());
        out.flush();
    }

    /**
     * The set stops cycles in a cause chain. For example, A caused by B caused by A prints A, then
     * B, then stops at the repeated A, so the recursion always ends.
     */
    private static void logStackTrace(Throwable t, PrintWriter out, Set<Throwable> alreadyLogged) {
        if (alreadyLogged.add(t)) {
            out.printf("    %s%n", t);
            for (StackTraceElement ste : t.getStackTrace()) {
                out.printf("      at %s%n", ste);
            }
            if (t.getCause() != null) {
                logStackTrace(t.getCause(), out, alreadyLogged);
            }
        }
    }
}
