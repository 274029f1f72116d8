/*
 * Checks whether prebuilt LST artifacts already exist on the server for the repository's current
 * commit, and downloads them if so. create reads the local HEAD commit and queries the worker
 * GraphQL endpoint using the origin, the organization/repository path and the branch. It returns
 * an instance only when the server's changeset equals that HEAD hash. download then fetches each
 * artifact URL into a directory and records the server's ingested value in download.properties.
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

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import lombok.SneakyThrows;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.jetbrains.annotations.Nullable;
import org.dorlerio.marker.GitProvenance;
import org.apache.commons.text.StringEscapeUtils;

public final class CachedLstDownload {
    @SneakyThrows
    @Nullable
    public static CachedLstDownload create(Repository repository, Tenant tenant) {
        // Stays null when the repository cannot be opened; the later changeset comparison then
        // fails and create returns null.
        String currentCommit = null;
        try (Git git = Git.open(repository.getRootDir().toFile())) {
            Ref head = git.getRepository().getRefDatabase().findRef("HEAD");
            // A HEAD without an object id, as in a repository with no commits, leaves nothing to
            // match against.
            if (head == null || head.getObjectId() == null) {
                return null;
            }
            currentCommit = head.getObjectId().name();
        } catch (IOException e) {
            // Do nothing
        }

        String query = "query($repositoryInput: RepositoryInput!) {\n" +
                "  repository(repositoryInput: $repositoryInput) {\n" +
                "    changeset\n" +
                "    ingested\n" +
                "    asts {\n" +
                "      repository {\n" +
                "        url\n" +
                "        type:__typename\n" +
                "      }\n" +
                "      location\n" +
                "    }\n" +
                "  }\n" +
                "}";
        GitProvenance gitProvenance = repository.getGitProvenance();
        // Each value is JSON-escaped because it is spliced into a JSON string literal; a quote in
        // a branch name would otherwise break the document.
        String variables = String.format("{\"repositoryInput\":{\"origin\":\"%s\", \"path\":\"%s\", \"branch\":\"%s\"}}",
                StringEscapeUtils.escapeJson(OriginHelper.stripOrigin(gitProvenance.getOrigin())),
                StringEscapeUtils.escapeJson(gitProvenance.getOrganizationName() + "/" + gitProvenance.getRepositoryName()),
                StringEscapeUtils.escapeJson(gitProvenance.getBranch())
        );

        // The same three inputs as a map, handed to setEndpoint together with the worker path.
        HashMap<String, Object> variables1 = new HashMap<>();
        variables1.put("origin", OriginHelper.stripOrigin(gitProvenance.getOrigin()));
        variables1.put("path", gitProvenance.getOrganizationName() + "/" + gitProvenance.getRepositoryName());
        variables1.put("branch", gitProvenance.getBranch());

        Map<String, Object> response = (Map<String, Object>) new GraphqlRequest(query, variables, tenant)
                .setEndpoint("/worker/graphql", variables1)
                .response();

        if (response == null) {
            return null;
        }

        String changeset = (String) response.get("changeset");
        // Only an exact match between the server's changeset and the local HEAD hash makes the
        // artifacts reusable; any other value makes create return null.
        if (!changeset.equals(currentCommit)) {
            return null;
        }

        List<Map<String, Object>> asts = (List<Map<String, Object>>) response.get("asts");
        ArrayList<URI> astUrls = new ArrayList<>();
        for (Map<String, Object> ast : asts) {
            Map<String, String> astRepository = (Map<String, String>) ast.get("repository");
            String url = astRepository.get("url");
            // Rewrite the internal repository host to its externally reachable one
            url = url.replace("http://repo-internal.example", "https://repo.example");
            astUrls.add(URI.create(url + "/" + ast.get("location")));
        }

        // The ingested value is kept only so that download can write it to download.properties.
        return new CachedLstDownload((String) response.get("ingested"), astUrls, tenant.isSkipSsl());
    }

    private final String ingested;
    private final List<URI> downloadUrls;
    private final boolean skipSsl;

    @SneakyThrows
    public List<Path> download(Path outputDir) {
        List<Path> downloadedFiles = new ArrayList<>();
        for (int i = 0; i < downloadUrls.size(); i++) {
            URI uri = downloadUrls.get(i);
            String path = uri.getPath();
            // The index prefix keeps names distinct when two URLs end in the same file name; index
            // 2 with path "/x/y/lst.jar" gives "2-lst.jar".
            Path target = outputDir.resolve(i + "-" + path.substring(path.lastIndexOf('/') + 1));

            // Applied before every request, so the tenant's SSL setting governs each download.
            HttpUtils.maybeSkipSsl(skipSsl);
            HttpResponse<File> response = Unirest.get(uri.toString())
                    .socketTimeout(0)
                    .connectTimeout(0)
                    .asFile(target.toString());
            // The target is recorded before the status check, but a non-success status throws, so
            // the list is returned only when every download succeeded.
            downloadedFiles.add(target);

            if (response.isSuccess()) {
                continue;
            }

            throw new IOException(String.format("Received a HTTP %d while attempting to download %s from Moderne",
                    response.getStatus(),
                    uri));
        }

        // Written only after all downloads succeed, storing the ingested value under the key
        // "ingested".
        try (Writer writer = Files.newBufferedWriter(outputDir.resolve("download.properties"))) {
            Properties props = new Properties();
            props.put("ingested", this.ingested);
            props.store(writer, null);
        } catch (IOException e) {
            throw new CommandException("Failed to write properties of the downloaded cached LSTs coming from Moderne", e);
        }
        return downloadedFiles;
    }

    private CachedLstDownload(String ingested, ArrayList<URI> downloadUrls, boolean skipSsl) {
        this.ingested = ingested;
        this.downloadUrls = downloadUrls;
        this.skipSsl = skipSsl;
    }
}
