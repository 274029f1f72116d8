/*
 * Looks up the cached LSTs that a tenant's GraphQL worker endpoint holds for a local checkout's
 * origin, path and branch, and downloads them into a directory. create compares the checkout's
 * HEAD commit with the remote changeset and returns null unless they match; on a match it keeps
 * the ingested timestamp and one URL per AST entry. download then fetches each URL in order and
 * records the timestamp in download.properties, so create must return a downloader before download
 * can run.
 */
package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.utils.HttpUtils;
import io.moderne.serialization.OriginHelper;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.Nullable;
import org.dorlerio.marker.GitProvenance;
import org.apache.commons.text.StringEscapeUtils;

public final class LstDownloader {
    /**
     * Remote ingestion time, written unchanged as the ingested property once every download has
     * succeeded.
     */
    private final String ingestedTimestamp;
    /**
     * One URL per AST entry, in response order; each entry's list index becomes its file name
     * prefix.
     */
    private final List<URI> downloadUrls;
    private final boolean skipSsl;

    public final List<Path> download(Path lstDir) {
        try {
            List<Path> paths = new ArrayList<>();

            for (int i = 0; i < downloadUrls.size(); ++i) {
                URI uri = downloadUrls.get(i);
                String uriPath = uri.getPath();
                // Character code 47 is '/', so a path /a/b/x.jar at index 0 becomes 0-x.jar; the
                // prefix keeps files with the same name apart.
                Path targetFile = lstDir.resolve(i + "-" + uriPath.substring(uriPath.lastIndexOf(47) + 1));
                HttpUtils.maybeSkipSsl(skipSsl);
                GetRequest get = Unirest.get(uri.toString());
                // Zero disables both the socket and the connect timeout.
                get.socketTimeout(0);
                get.connectTimeout(0);
                HttpResponse<File> resp = get.asFile(targetFile.toString());
                // The path is recorded before the status check; a failed status throws an
                // IOException outside the inner catch, so it is rethrown as is rather than wrapped
                // in a CommandException.
                paths.add(targetFile);

                if (!resp.isSuccess()) {
                    throw new IOException(String.format("Received a HTTP %d while attempting to download %s from Northwind", resp.getStatus(), uri));
                }
            }

            try {
                // The writer is closed on both the normal and the failing path, with any close
                // failure attached to the original error; an IOException from here becomes a
                // CommandException.
                Writer writer = Files.newBufferedWriter(lstDir.resolve("download.properties"));

                try {
                    Properties properties = new Properties();
                    properties.put("ingested", this.ingestedTimestamp);
                    // With a null comment, only the store timestamp line and the ingested entry
                    // are written.
                    properties.store(writer, (String) null);
                } catch (Throwable e) {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                    }

                    throw e;
                }

                if (writer != null) {
                    writer.close();
                }

                return paths;
            } catch (IOException e) {
                throw new CommandException("Failed to write properties of the downloaded cached LSTs coming from Northwind", e);
            }
        } catch (Throwable e) {
            // Rethrows checked exceptions unchanged without declaring them.
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    @Nullable
    public static LstDownloader create(Repository repo, Tenant tenant) {
        try {
            String changeset = null;

            try (Git git = Git.open(repo.getRootDir().toFile())) {
                Ref head = git.getRepository().getRefDatabase().findRef("HEAD");
                // A repository with no resolvable HEAD, for example one with no commits, has
                // nothing to match.
                if (head == null || head.getObjectId() == null) {
                    return null;
                }
                changeset = head.getObjectId().name();
            } catch (IOException ignored) {
                // the local changeset stays unknown, so no cached LSTs will match
            }

            String query = "query($repositoryInput: RepositoryInput!) {\n  repository(repositoryInput: $repositoryInput) {\n    changeset\n    ingested\n    asts {\n      repository {\n        url\n        type:__typename\n      }\n      location\n    }\n  }\n}";
            GitProvenance gp = repo.getGitProvenance();
            // JSON-escaped values for the request body; the same three values also go unescaped
            // into the map passed with the endpoint.
            String variables = String.format("{\"repositoryInput\":{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}", StringEscapeUtils.escapeJson(OriginHelper.stripOrigin(gp.getOrigin())), StringEscapeUtils.escapeJson(gp.getOrganizationName() + "/" + gp.getRepositoryName()), StringEscapeUtils.escapeJson(gp.getBranch()));
            Map<String, Object> vars = new HashMap<>();
            vars.put("origin", OriginHelper.stripOrigin(gp.getOrigin()));
            vars.put("path", gp.getOrganizationName() + "/" + gp.getRepositoryName());
            vars.put("branch", gp.getBranch());
            GraphqlRequest request = (new GraphqlRequest(query, variables, tenant)).setEndpoint("/worker/graphql", vars);
            Map<String, Object> response = (Map) request.response();
            if (response == null) {
                return null;
            } else {
                String remoteChangeset = (String) response.get("changeset");
                // The cache is used only when the remote changeset exactly equals the local HEAD;
                // a null local changeset never matches.
                if (!remoteChangeset.equals(changeset)) {
                    return null;
                } else {
                    List<Map<String, Object>> asts = (List) response.get("asts");
                    List<URI> downloadUrls = new ArrayList<>();

                    for (Map<String, Object> ast : asts) {
                        // Replaces one fixed host prefix with another, then appends the entry's
                        // location after a slash.
                        String url = ((String) ((Map) ast.get("repository")).get("url")).replace("http://artifacts.internal.example", "https://artifacts.example");
                        downloadUrls.add(URI.create(url + "/" + ast.get("location")));
                    }

                    // Keeps the tenant's SSL-skipping flag for use before each download.
                    return new LstDownloader((String) response.get("ingested"), downloadUrls, tenant.isSkipSsl());
                }
            }
        } catch (Throwable e) {
            throw lombok.Lombok.sneakyThrow(e);
        }
    }

    @java.lang.SuppressWarnings("all")
    private LstDownloader(final String ingestedTimestamp, final List<URI> downloadUrls, final boolean skipSsl) {
        this.ingestedTimestamp = ingestedTimestamp;
        this.downloadUrls = downloadUrls;
        this.skipSsl = skipSsl;
    }
}
