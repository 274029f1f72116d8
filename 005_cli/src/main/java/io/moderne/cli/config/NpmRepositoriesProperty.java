/*
 * Reads and writes a list of npm repositories, converting each YAML map to an ArtifactStore.Npm
 * and back with an optional scope.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class NpmRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Npm> {

    public NpmRepositoriesProperty(String propertyName) {
        super(propertyName,
            NpmRepositoriesProperty::readSingle,
            NpmRepositoriesProperty::writeSingle);
    }

    /**
     * Without url the entry yields null. authorization and scope must be Strings or the cast
     * throws, and skipSsl is true only for a Boolean true.
     */
    static ArtifactStore.@Nullable Npm readSingle(Map<String, Object> map) {
        Object urlValue = map.get("url");
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        String scope = (String) map.get("scope");
        return new ArtifactStore.Npm(url, authorization, skipSsl, scope);
    }

    /**
     * Only url is always written; null authorization or scope and a false skipSsl are omitted, and
     * readSingle restores them as null and false.
     */
    static Map<String, Object> writeSingle(ArtifactStore.Npm repo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("url", repo.getUrl().toString());
        if (repo.getAuthorization() != null) {
            map.put("authorization", repo.getAuthorization());
        }
        if (repo.isSkipSsl()) {
            map.put("skipSsl", true);
        }
        if (repo.getScope() != null) {
            map.put("scope", repo.getScope());
        }
        return map;
    }
}
