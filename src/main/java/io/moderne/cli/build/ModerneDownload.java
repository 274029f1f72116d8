/*
 * Decides whether the platform already holds an LST for the repository's current commit and, if
 * so, fetches its files. findCached resolves the local changeset, queries latestBuild over GraphQL
 * and compares changesets; on a match it turns each returned AST entry into a download URI and
 * returns an instance holding them. download is then called on that instance: it fetches each URI
 * into the output directory, adds an authorization header for the configured artifact store's
 * host, and records the ingestion timestamp in download.properties.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.BuildPartitionConfig;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;
import org.dorlerio.ipc.http.HttpSender;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.maven.MavenSettings;
import org.apache.commons.text.StringEscapeUtils;

/**
 * The constructor is private, so instances come only from findCached after a changeset match.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ModerneDownload {
    private final Repository repository;

    private final String ingestedTimestamp;

    /**
     * Kept in the order the asts entries came back; download names its files by this index.
     */
    private final List<URI> downloadUrls;

    /**
     * Used by download only when no artifact store is configured for the repository.
     */
    private final boolean skipSSL;

    private final static Pattern MAVEN_LOCATION = Pattern.compile("(.*):(.*):jar:ast:(.*)");

    /**
     * Fails through SneakyThrows with the checked IOException on a non-success response or a copy
     * error; files already written stay in outputDir. Files.copy without options throws if the
     * target file already exists.
     */
    @SneakyThrows
    public List<Path> download(Path outputDir) {
        ModerneConfig moderneConfig = BuildPartitionConfig.getInstance().getModerneConfig();

        ArtifactStore.ConnectionSettings connectionSettings;
        HttpSender httpSender;
        // With an artifact store, its own skipSsl setting wins over the field, and missing
        // connection settings mean SSL checks stay on.
        if (moderneConfig.hasArtifactStore(repository)) {
            connectionSettings = moderneConfig.getArtifactStore(repository).getConnectionSettings();
            httpSender = new UnirestHttpSender(connectionSettings != null && connectionSettings.isSkipSsl());
        } else {
            httpSender = new UnirestHttpSender(skipSSL);
            connectionSettings = null;
        }

        List<Path> paths = new ArrayList<>();
        for (int i = 0; i < this.downloadUrls.size(); i++) {
            URI downloadUri = this.downloadUrls.get(i);
            String fileName = downloadUri.getPath();
            // A single URL keeps its last path segment; with several, the index is prefixed, e.g.
            // index 1 of ".../lib-1.0-ast.jar" becomes "1-lib-1.0-ast.jar", so equal segment names
            // do not overwrite each other.
            String out = (this.downloadUrls.size() == 1 ? "" : i + "-") + fileName.substring(fileName.lastIndexOf('/') + 1);
            Path downloadTo = outputDir.resolve(out);
            HttpSender.Request.Builder requestBuilder = httpSender.get(downloadUri.toString());
            if (connectionSettings != null) {
                URL base = connectionSettings.getUrl();
                // The store's authorization header is sent only to the store's own host and port.
                // getPort yields -1 when a URL has no explicit port, so both URLs must spell the
                // port the same way to match.
                if (downloadUri.getHost().equals(base.getHost()) && downloadUri.getPort() == base.getPort()) {
                    MavenSettings.HttpHeader httpHeader = connectionSettings.getMavenSettings().getAuthorization();
                    if (httpHeader != null) {
                        requestBuilder.withHeader(httpHeader.getName(), httpHeader.getValue());
                    }
                }
            }

            // try-with-resources closes each response before the next request, including when the
            // status check throws.
            try (HttpSender.Response response = requestBuilder.send()) {
                if (!response.isSuccessful()) {
                    throw new IOException(String.format("Received a HTTP %d while attempting to download %s from Moderne", response.getCode(), downloadUri));
                }
                Files.copy(response.getBody(), downloadTo);
                paths.add(downloadTo);
            }
        }

        // Written only after every file was copied, as a standard properties file holding one
        // "ingested" entry.
        try (Writer w = Files.newBufferedWriter(outputDir.resolve("download.properties"))) {
            Properties p = new Properties();
            p.put("ingested", this.ingestedTimestamp);
            p.store(w, null);
        } catch (IOException e) {
            throw new CommandException("Failed to write properties of the downloaded cached LSTs coming from Moderne", e);
        }

        return paths;
    }

    /**
     * Each no-match case logs its reason to the build log and returns null.
     */
    @Nullable
    @SneakyThrows
    public static ModerneDownload findCached(Repository repository, Tenant tenant, Path buildLog) {
        try (PrintWriter lw = LogUtils.createLogWriter(buildLog)) {
            lw.println("\nChecking for matching LST in Moderne");

            if (repository.isNoLst()) {
                lw.println("  No LSTs are present in the platform for this repository.");
                return null;
            }

            String changeset = null;
            // Metadata-only repositories are not opened with Git; the changeset recorded in their
            // provenance is used instead.
            if (repository.isMetadataOnly()) {
                changeset = repository.getGitProvenance().getChange();
            } else {
                // If the repository cannot be opened, the IOException is swallowed and changeset
                // stays null, so the changeset comparison below cannot match and null is returned.
                try (Git git = Git.open(repository.getRootDir().toFile())) {
                    Ref head = git.getRepository().getRefDatabase().findRef("HEAD");
                    if (head == null || head.getObjectId() == null) {
                        lw.println("  Changeset for HEAD ref not found, skipping download check");
                        return null;
                    }
                    changeset = head.getObjectId().name();
                    lw.println("  Changeset for HEAD ref is " + changeset);
                } catch (IOException ignore) {
                }
            }

            String query = "query($repositoryInput: RepositoryInput!) {\n" +
                    "  latestBuild(repositoryInput: $repositoryInput) {\n" +
                    "    changeset\n" +
                    "    ingested\n" +
                    "    asts {\n" +
                    "      url\n" +
                    "      location\n" +
                    "    }\n" +
                    "  }\n" +
                    "}";

            GitProvenance gitProvenance = repository.getGitProvenance();
            // The values are JSON-escaped, so quotes or backslashes in the origin, path or branch
            // cannot break the hand-built JSON.
            String variables = String.format("{\"repositoryInput\":" +
                            "{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}",
                    StringEscapeUtils.escapeJson(gitProvenance.getRepositoryOrigin()),
                    StringEscapeUtils.escapeJson(repository.getRepositoryPath()),
                    StringEscapeUtils.escapeJson(gitProvenance.getBranch()));

            Map<String, Object> resp;
            GraphqlRequest req = new GraphqlRequest(query, variables, tenant);
            // A null result is read as the platform having no build for this origin, path and
            // branch.
            if ((resp = (Map<String, Object>) req.response()) == null) {
                lw.println("  The repository is not in Moderne");
                return null;
            }

            String lstChangeset = (String) resp.get("changeset");
            // The latest build must have been made from exactly the local commit id; any other
            // build is not downloaded.
            if (!lstChangeset.equals(changeset)) {
                lw.println("  The current LST in Moderne does not match. It has changeset " + lstChangeset);
                return null;
            }

            lw.print("  The current LST in Moderne has a matching changeset");

            List<Map<String, Object>> asts = (List<Map<String, Object>>) resp.get("asts");
            List<URI> uris = new ArrayList<>();
            for (Map<String, Object> map : asts) {
                String rawMaybeMavenLocation = (String) map.get("url");

                // Swap the internal artifact host for its public address.
                String guessModerneUrl = rawMaybeMavenLocation.replace("http://artifactory.internal.example", "https://artifactory.public.example");

                // The entry's location, rewritten to a Maven path when it has the
                // group:artifact:jar:ast:version form, is appended to the entry's URL after the
                // host swap above.
                String moderneUrl = HttpUtils.urlWithPath(
                        guessModerneUrl,
                        rewriteMavenToDownloadLocation((String) map.get("location")));
                lw.println("  Downloading " + moderneUrl);

                uris.add(URI.create(moderneUrl));
            }

            ModerneConfig moderneConfig = BuildPartitionConfig.getInstance().getModerneConfig();
            // skipSSL is derived from the artifact store's settings as download does, and is false
            // when no store or no connection settings exist.
            return new ModerneDownload(repository, (String) resp.get("ingested"), uris,
                    moderneConfig.hasArtifactStore(repository) &&
                            moderneConfig.getArtifactStore(repository).getConnectionSettings() != null &&
                            Objects.requireNonNull(moderneConfig.getArtifactStore(repository).getConnectionSettings()).isSkipSsl());
        } catch (IOException e) {
            // deliberately ignored
        }

        // Reached when the log writer, the Git query or the GraphQL call fails with an
        // IOException.
        return null;
    }

    /**
     * Rewrites "group:artifact:jar:ast:version" into a repository path, e.g.
     * "org.x:lib:jar:ast:1.0" becomes "org/x/lib/1.0/lib-1.0-ast.jar", the group's dots turned into
     * directories as in Maven's layout. Any other string is returned unchanged.
     */
    private static String rewriteMavenToDownloadLocation(String maybeMavenLocation) {
        Matcher matcher = MAVEN_LOCATION.matcher(maybeMavenLocation);
        // matches() needs the whole string to fit the pattern; a bare URL or a location with a
        // different packaging falls through unchanged.
        if (matcher.matches()) {
            String group = matcher.group(1).replace('.', '/');
            String artifact = matcher.group(2);
            String version = matcher.group(3);
            return String.format("%s/%s/%s/%s-%s-ast.jar", group, artifact, version, artifact, version);
        }
        return maybeMavenLocation;
    }
}
