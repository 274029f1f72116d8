/*
 * Reads and writes a list of Artifactory repositories, turning each YAML map into an
 * ArtifactStore.Artifactory and back through the two static functions given to
 * RepositoriesProperty.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ArtifactoryRepositoriesProperty extends RepositoriesProperty<ArtifactStore.Artifactory> {

    public ArtifactoryRepositoriesProperty(String propertyName) {
        super(propertyName,
            ArtifactoryRepositoriesProperty::readSingle,
            ArtifactoryRepositoriesProperty::writeSingle);
    }

    /**
     * A map without url yields null. A non-String authorization or jfrogApiToken throws
     * ClassCastException, and skipSsl is true only for a Boolean true, so the string "true" reads
     * as false.
     */
    static ArtifactStore.@Nullable Artifactory readSingle(Map<String, Object> map) {
        Object urlValue = map.get("url");
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        String jfrogApiToken = (String) map.get("jfrogApiToken");
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        return new ArtifactStore.Artifactory(url, authorization, jfrogApiToken, skipSsl);
    }

    /**
     * Null fields and a false skipSsl are left out, and readSingle turns those missing keys back
     * into null and false, so a round trip keeps the values; LinkedHashMap keeps url first.
     */
    static Map<String, Object> writeSingle(ArtifactStore.Artifactory repo) {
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
        return map;
    }
}
