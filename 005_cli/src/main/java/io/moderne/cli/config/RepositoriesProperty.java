/*
 * Converts a configuration value between its raw form, one map or a list of maps, and a typed list
 * of artifact repositories. Reading goes through readList, which applies a per-entry reader to
 * each map. Writing goes through writeList, which applies a per-entry writer and always produces a
 * list. The factory constructor plugs in the standard reader and writer, which use the keys url,
 * authorization and skipSsl.
 */
package io.moderne.cli.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

public class RepositoriesProperty<T extends ArtifactStore.ArtifactRepository> extends ObjectProperty<Object, List<T>> {

    public RepositoriesProperty(String propertyName, RepositoryFactory<T> factory) {
        // Binds the factory into the standard reader, so only entries that carry a url become
        // repositories.
        this(propertyName,
            map -> readStandard(map, factory),
            RepositoriesProperty::writeStandard
        );
    }

    public RepositoriesProperty(String propertyName,
                                Function<Map<String, Object>, @Nullable T> readSingle,
                                Function<T, Map<String, Object>> writeSingle) {
        // The reader's first argument is ignored; only the raw value is parsed.
        super(propertyName,
            (ignored, value) -> readList(value, readSingle),
            repos -> writeList(repos, writeSingle)
        );
    }

    static <T extends ArtifactStore.ArtifactRepository> @Nullable T readStandard(
            Map<String, Object> map, RepositoryFactory<T> factory) {
        Object urlValue = map.get("url");
        // A missing url yields null, and readList then drops the entry instead of failing.
        if (urlValue == null) {
            return null;
        }
        URI url = URI.create(urlValue.toString());
        String authorization = (String) map.get("authorization");
        // Only a Boolean true enables skipSsl; an absent key, false, or the string "true" all give
        // false.
        boolean skipSsl = Boolean.TRUE.equals(map.get("skipSsl"));
        return factory.create(url, authorization, skipSsl);
    }

    static Map<String, Object> writeStandard(ArtifactStore.ArtifactRepository repo) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("url", repo.getUrl().toString());
        // A null authorization and a false skipSsl are left out, so reading the map back gives the
        // same values.
        if (repo.getAuthorization() != null) {
            map.put("authorization", repo.getAuthorization());
        }
        if (repo.isSkipSsl()) {
            map.put("skipSsl", true);
        }
        return map;
    }

    static <T extends ArtifactStore.ArtifactRepository> List<T> readList(
            Object value, Function<Map<String, Object>, @Nullable T> readSingle) {
        if (value instanceof Map) {
            @Nullable T repo = readSingle.apply((Map<String, Object>) value);
            // A lone map is accepted as shorthand for a one-entry list.
            return repo == null ? Collections.emptyList() : Collections.singletonList(repo);
        }
        if (value instanceof List) {
            List<T> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                // Items that are not maps, and maps the reader rejects, are skipped without error.
                if (item instanceof Map) {
                    @Nullable T repo = readSingle.apply((Map<String, Object>) item);
                    if (repo != null) {
                        result.add(repo);
                    }
                }
            }
            return result;
        }
        // Any other value, null included, reads as an empty list.
        return Collections.emptyList();
    }

    static <T extends ArtifactStore.ArtifactRepository> Object writeList(
            List<T> repos, Function<T, Map<String, Object>> writeSingle) {
        // Always writes a list, even for one repository, so a value read from a lone map is saved
        // back as a one-element list.
        List<Map<String, Object>> result = new ArrayList<>();
        for (T repo : repos) {
            result.add(writeSingle.apply(repo));
        }
        return result;
    }

    @FunctionalInterface
    public interface RepositoryFactory<T> {
        T create(URI url, @Nullable String authorization, boolean skipSsl);
    }
}
