package io.moderne.cli;

import io.moderne.cli.config.ArtifactSource;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.recipe.CliRecipeClassLoader;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.utils.HttpUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.config.Environment;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.RemoteProgressBarSender;

/**
 * Installs a recipe jar into an install directory of the {@link RecipeMarketplace}: the jar is
 * downloaded there from a Maven-formatted repository and the recipes it holds are recorded for
 * {@link RecipeMarketplace#save}. The resolution is written to the log file; progress goes to the
 * progress bar listening on the port.
 */
@RequiredArgsConstructor
public class RecipeInstaller {
    private static final String MAVEN_CENTRAL = "https://repo.maven.apache.org/maven2/";

    private final Path logFile;
    private final int progressBarPort;
    private final boolean includeDefaultRepositories;

    /**
     * The directory is where a separate process would run; the install runs in this JVM and needs
     * only the log file and the progress port.
     */
    public static Builder builder(Path directory, Path logFile, int progressBarPort) {
        return new Builder(logFile, progressBarPort);
    }

    @RequiredArgsConstructor
    public static class Builder {
        private final Path logFile;
        private final int progressBarPort;
        private boolean includeDefaultRepositories = true;

        public Builder includeDefaultRepositories(boolean includeDefaultRepositories) {
            this.includeDefaultRepositories = includeDefaultRepositories;
            return this;
        }

        public RecipeInstaller build() {
            return new RecipeInstaller(logFile, progressBarPort, includeDefaultRepositories);
        }
    }

    /**
     * Resolves the artifact from its own repository, else from the artifact source of
     * {@code mod config artifacts}, else from Maven Central (unless the builder's default
     * repositories or the configuration's Maven Central are turned off). LATEST and RELEASE are
     * read from the repository's maven-metadata.xml. The job id and Maven settings are what a
     * separate process was handed; the jar is fetched directly here.
     */
    public void install(ResolvedGroupArtifactVersion gav, String jobId, Path installDir, @Nullable Path mavenSettings) throws IOException {
        List<String> repositories = new ArrayList<>();
        String authorization = null;
        boolean skipSsl = false;
        ArtifactSource source = ArtifactSource.getConfig().get();
        if (gav.getRepository() != null) {
            repositories.add(gav.getRepository());
        } else if (source != null) {
            repositories.add(source.getUrl().toString());
            authorization = source.getAuthorization();
            skipSsl = source.isSkipSsl();
        } else if (includeDefaultRepositories && !Boolean.TRUE.equals(BuildPartitionConfig.getInstance().noMavenCentral().get())) {
            repositories.add(MAVEN_CENTRAL);
        }

        try (PrintWriter log = new PrintWriter(Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND));
             RemoteProgressBarSender progress = new RemoteProgressBarSender(progressBarPort)) {
            String coordinates = gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion();
            log.println("Resolving recipe jar " + coordinates);
            List<String> tried = new ArrayList<>();
            for (String repository : repositories) {
                String base = (repository.endsWith("/") ? repository : repository + "/") +
                              gav.getGroupId().replace('.', '/') + "/" + gav.getArtifactId() + "/";
                log.printf("  Repository %s%n", repository);
                HttpUtils.maybeSkipSsl(skipSsl);

                String version = gav.getVersion();
                if (version.equals("LATEST") || version.equals("RELEASE")) {
                    log.printf("  Discovering versions for %s:%s%n", gav.getGroupId(), gav.getArtifactId());
                    tried.add(base + "maven-metadata.xml");
                    byte[] metadata = get(base + "maven-metadata.xml", authorization, log);
                    version = metadata == null ? null : version(new String(metadata, StandardCharsets.UTF_8), version);
                    if (version == null) {
                        continue;
                    }
                }

                String file = gav.getArtifactId() + "-" + (gav.getDatedSnapshotVersion() == null ? version : gav.getDatedSnapshotVersion()) + ".jar";
                // A timestamped snapshot (<base>-yyyyMMdd.HHmmss-<n>) lives in the folder of <base>-SNAPSHOT.
                String folder = version.replaceFirst("-\\d{8}\\.\\d{6}-\\d+$", "-SNAPSHOT");
                tried.add(base + folder + "/" + file);
                byte[] jarBytes = get(base + folder + "/" + file, authorization, log);
                if (jarBytes == null) {
                    continue;
                }
                Path jar = Files.write(installDir.resolve(file), jarBytes);
                ResolvedGroupArtifactVersion resolved = new ResolvedGroupArtifactVersion(repository, gav.getGroupId(), gav.getArtifactId(), version, gav.getDatedSnapshotVersion());
                log.printf("  Downloaded %s from repository %s%n", resolved, repository);
                progress.intermediateResult("Resolved " + resolved);

                Collection<RecipeDescriptor> recipes;
                try (CliRecipeClassLoader classLoader = new CliRecipeClassLoader(jar, Collections.singletonList(jar))) {
                    recipes = Environment.builder()
                            .scanJar(jar, Collections.singletonList(jar), classLoader)
                            .build()
                            .listRecipeDescriptors();
                }
                for (RecipeDescriptor recipe : recipes) {
                    log.printf("  Found recipe %s%n", recipe.getName());
                }
                RecipeMarketplace.installJar(resolved, gav.getVersion(), recipes, installDir);
                progress.intermediateResult(String.format("Found %d recipes", recipes.size()));
                return;
            }

            log.printf("  Failed to download %s from any of:%n", coordinates);
            for (String uri : tried) {
                log.println("    " + uri);
            }
            throw CommandException.builder("Unable to resolve recipe artifact " + coordinates)
                    .suggest("Check the coordinates and the repository, details are in " + Links.link(logFile))
                    .showStack(false)
                    .build();
        }
    }

    private static byte @Nullable [] get(String uri, @Nullable String authorization, PrintWriter log) {
        try {
            HttpResponse<byte[]> response = authorization == null ?
                    Unirest.get(uri).asBytes() :
                    Unirest.get(uri).header("Authorization", authorization).asBytes();
            if (response.isSuccess()) {
                return response.getBody();
            }
            log.printf("  Received HTTP %d for %s%n", response.getStatus(), uri);
        } catch (UnirestException e) {
            log.printf("  Failed to access repository %s%n", uri);
            log.println(e);
        }
        return null;
    }

    /**
     * The version maven-metadata.xml gives for LATEST or RELEASE, else its last listed version.
     */
    private static @Nullable String version(String metadata, String which) {
        Matcher named = Pattern.compile("<" + which.toLowerCase() + ">\\s*([^<\\s]+)\\s*</").matcher(metadata);
        if (named.find()) {
            return named.group(1);
        }
        String last = null;
        Matcher versions = Pattern.compile("<version>\\s*([^<\\s]+)\\s*</version>").matcher(metadata);
        while (versions.find()) {
            last = versions.group(1);
        }
        return last;
    }
}
