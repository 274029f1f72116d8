/*
 * Maps an Artifactory repositories setting between YAML and ArtifactStore.Artifactory objects. It
 * accepts either one mapping or a list of mappings and always writes back a list.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArtifactoryRepositoriesProperty extends ObjectProperty<Object, List<ArtifactStore.Artifactory>> {
    public ArtifactoryRepositoriesProperty(String propertyName) {
        super(propertyName, (ignored, value) -> readRepositories(value), ArtifactoryRepositoriesProperty::writeRepositories);
    }

    /**
     * A single mapping yields at most one repository. Each list element is read as a mapping and
     * entries without a url are dropped, so [{url: x}, {skipSsl: true}] gives one entry. Any other
     * YAML type, such as a plain string, yields an empty list.
     */
    static List<ArtifactStore.Artifactory> readRepositories(Object value) {
        if (value instanceof Map) {
            ArtifactStore.Artifactory repo = readSingle((Map<String, Object>) value);
            return repo == null ? Collections.emptyList() : Collections.singletonList(repo);
        } else if (value instanceof List) {
            List<ArtifactStore.Artifactory> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                ArtifactStore.Artifactory repo = readSingle((Map<String, Object>) item);
                if (repo != null) {
                    result.add(repo);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    private static ArtifactStore.Artifactory readSingle(Map<String, Object> map) {
        Object urlValue = map.get("url");
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        String jfrogApiToken = (String) map.get("jfrogApiToken");
        // Only a YAML boolean true turns on skipSsl; the string 'true' or a missing key leaves it
        // false.
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        return new ArtifactStore.Artifactory(url, authorization, jfrogApiToken, skipSsl);
    }

    /**
     * Null credentials and a false skipSsl are left out, so each written mapping holds the url
     * plus only the fields that are set, and readSingle maps it back to the same values.
     */
    static Object writeRepositories(List<ArtifactStore.Artifactory> repos) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ArtifactStore.Artifactory repo : repos) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("url", repo.getUrl().toString());
            if (repo.getAuthorization() != null) {
                map.put("authorization", repo.getAuthorization());
            }
            if (repo.getJfrogApiToken() != null) {
                map.put("jfrogApiToken", repo.getJfrogApiToken());
            }
            if (repo.isSkipSsl()) {
                map.put("skipSsl", true);
            }
            result.add(map);
        }
        return result;
    }
}
