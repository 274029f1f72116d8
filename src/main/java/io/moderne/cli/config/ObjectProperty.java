/*
 * Generic YAML-backed property in which the dotted property name is a path of nested mapping keys,
 * and two functions convert between the raw YAML value and the typed value. load walks that path
 * read-only. save rebuilds the path, writes or removes the leaf, prunes parents it leaves empty,
 * and rewrites the whole file.
 */
package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class ObjectProperty<R, T> extends Property<T> {
    @Getter
    String propertyName;
    /**
     * Receives the property name along with the raw value, so conversions can name the setting in
     * their error messages.
     */
    BiFunction<String, R, T> read;
    Function<T, R> write;

    public ObjectProperty(String propertyName) {
        // Without converters the raw YAML value is cast straight to T and back, and these generic
        // casts do no type check at this point.
        this(propertyName, (n, r) -> (T) r, t -> (R) t);
    }

    @Override
    protected @Nullable T load(Path configFile) {
        if (!Files.exists(configFile)) {
            return null;
        }
        try (InputStream is = Files.newInputStream(configFile)) {
            Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
            String[] key = propertyName.split("\\.");
            Map<String, Object> config = yaml.load(is);
            if (config == null) {
                config = Collections.emptyMap();
            } else {
                // For the key a.b.c this descends into a, then b; a missing level becomes an empty
                // map, so the leaf lookup yields null.
                for (int i = 0; i < key.length - 1; i++) {
                    String k = key[i];
                    config = (Map<String, Object>) config.get(k);
                    if (config == null) {
                        config = Collections.emptyMap();
                    }
                }
            }
            @Nullable R value = (R) config.get(key[key.length - 1]);
            return value == null ? null : read.apply(propertyName, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void save(@Nullable T value, Path configFile) {
        try {
            // Holds the maps from the root down to the leaf's parent, so removal can climb back up
            // and prune.
            Stack<Map<String, Object>> path = new Stack<>();
            if (Files.exists(configFile)) {
                try (InputStream is = Files.newInputStream(configFile)) {
                    Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
                    Map<String, Object> loaded = yaml.load(is);
                    path.add(loaded == null ? new LinkedHashMap<>() : loaded);
                }
            } else {
                // A new file starts with the specs marker entry.
                Map<String, Object> root = new LinkedHashMap<>();
                root.put("specs", "specs.moderne.ai/v1/cli");
                path.add(root);
            }

            String[] key = propertyName.split("\\.");

            for (int i = 0; i < key.length - 1; i++) {
                String k = key[i];
                if (value == null && !path.peek().containsKey(k)) {
                    // the value we are attempting to cleanup before saving does not exist, so we are done
                    return;
                }
                path.add((Map<String, Object>) path.peek().computeIfAbsent(k, k1 -> new LinkedHashMap<>()));
            }

            String lastKey = key[key.length - 1];
            if (value == null) {
                path.peek().remove(lastKey);

                // cleanup any empty maps along the path
                for (int i = key.length - 2; i >= 0; i--) {
                    if (!path.pop().isEmpty()) {
                        // the current map is not empty, so nothing further to cleanup.
                        break;
                    }
                    path.peek().remove(key[i]);
                }
            } else {
                path.peek().put(lastKey, write.apply(value));
            }

            Map<String, Object> root = path.get(0);
            // A root left with only the specs marker holds no settings, so the file is deleted
            // instead of written.
            if (root.size() == 1 && root.containsKey("specs")) {
                Files.deleteIfExists(configFile);
                return;
            }

            writeYaml(configFile, root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Applies the read conversion to text such as a command-line argument, treating the string as
     * the raw YAML value.
     */
    public T convert(String name, String value) {
        return read.apply(name, (R) value);
    }
}
