package io.moderne.cli.config;

import io.moderne.cli.Repository;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * One setting as the CLI's code reads it, for a repository or (with none) globally.
 */
public abstract class ConfigLookup<T> {

    public abstract @Nullable T get(@Nullable Repository repository);

    public abstract void set(@Nullable T value);

    public @Nullable T get() {
        return get(null);
    }

    public @Nullable T forRepository(@Nullable Repository repository) {
        return get(repository);
    }

    public @Nullable T resolve(@Nullable Repository repository) {
        return get(repository);
    }

    public @Nullable T value() {
        return get(null);
    }

    public boolean isConfigured(@Nullable Repository repository) {
        return get(repository) != null;
    }

    /**
     * Reads the property's key from the repository's own files first, as Property does for a
     * RepositoryDirectory: .moderne/moderne-uncommitted.yml, then .moderne/moderne.yml (both
     * written by {@link Property#setLocal}, e.g. for the build columns of `mod git clone csv`).
     * Otherwise the global configuration file, then the property's default. Writes are global.
     */
    public static <T> ConfigLookup<T> of(Property<T> property) {
        return new ConfigLookup<T>() {
            @Override
            public @Nullable T get(@Nullable Repository repository) {
                if (repository != null) {
                    Path dotModerne = repository.getRootDir().resolve(".moderne");
                    T local = property.load(dotModerne.resolve("moderne-uncommitted.yml"));
                    if (local == null) {
                        local = property.load(dotModerne.resolve("moderne.yml"));
                    }
                    if (local != null) {
                        return local;
                    }
                }
                return property.get();
            }

            @Override
            public void set(@Nullable T value) {
                property.set(value);
            }
        };
    }
}
