/*
 * Maps a Maven repositories setting between YAML and ArtifactStore.Maven objects. It accepts
 * either one mapping or a list of mappings and always writes back a list.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MavenRepositoriesProperty extends ObjectProperty<Object, List<ArtifactStore.Maven>> {
    public MavenRepositoriesProperty(String propertyName) {
        super(propertyName, (ignored, value) -> readRepositories(value), MavenRepositoriesProperty::writeRepositories);
    }

    /**
     * A single mapping yields at most one repository, and list elements without a url are skipped.
     * Any other YAML type, such as a plain string, gives an empty list.
     */
    static List<ArtifactStore.Maven> readRepositories(Object value) {
        if (value instanceof Map) {
            ArtifactStore.Maven repo = readSingle((Map<String, Object>) value);
            return repo == null ? Collections.emptyList() : Collections.singletonList(repo);
        } else if (value instanceof List) {
            List<ArtifactStore.Maven> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                ArtifactStore.Maven repo = readSingle((Map<String, Object>) item);
                if (repo != null) {
                    result.add(repo);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    private static ArtifactStore.Maven readSingle(Map<String, Object> map) {
        Object urlValue = map.get("url");
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        // Only a YAML boolean true turns on skipSsl; a quoted string or a missing key leaves it
        // false.
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        return new ArtifactStore.Maven(url, authorization, skipSsl);
    }

    /**
     * A null authorization and a false skipSsl are left out, so readSingle restores the same
     * values from the written mapping.
     */
    static Object writeRepositories(List<ArtifactStore.Maven> repos) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (ArtifactStore.Maven repo : repos) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("url", repo.getUrl().toString());
            if (repo.getAuthorization() != null) {
                map.put("authorization", repo.getAuthorization());
            }
            if (repo.isSkipSsl()) {
                map.put("skipSsl", true);
            }
            result.add(map);
        }
        return result;
    }
}
