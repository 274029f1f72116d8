/*
 * Reads and writes a list of NuGet repositories, converting each YAML map to an
 * ArtifactStore.NuGet that adds an optional name, username and password to the shared url,
 * authorization and skipSsl.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class NuGetRepositoriesProperty extends RepositoriesProperty<ArtifactStore.NuGet> {

    public NuGetRepositoriesProperty(String propertyName) {
        super(propertyName,
            NuGetRepositoriesProperty::readSingle,
            NuGetRepositoriesProperty::writeSingle);
    }

    /**
     * Without url the entry yields null. The five other values are optional, each String field
     * must hold a String or the cast throws ClassCastException, and skipSsl counts only a Boolean
     * true.
     */
    static ArtifactStore.@Nullable NuGet readSingle(Map<String, Object> map) {
        Object urlValue = map.get("url");
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        String name = (String) map.get("name");
        String username = (String) map.get("username");
        String password = (String) map.get("password");
        return new ArtifactStore.NuGet(url, authorization, skipSsl, name, username, password);
    }

    /**
     * Keys are written in a fixed order starting with url. Each null field and a false skipSsl is
     * omitted, and readSingle reads those absences back as null and false.
     */
    static Map<String, Object> writeSingle(ArtifactStore.NuGet repo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("url", repo.getUrl().toString());
        if (repo.getAuthorization() != null) {
            map.put("authorization", repo.getAuthorization());
        }
        if (repo.isSkipSsl()) {
            map.put("skipSsl", true);
        }
        if (repo.getName() != null) {
            map.put("name", repo.getName());
        }
        if (repo.getUsername() != null) {
            map.put("username", repo.getUsername());
        }
        if (repo.getPassword() != null) {
            map.put("password", repo.getPassword());
        }
        return map;
    }
}
