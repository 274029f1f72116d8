/*
 * Wraps another property so that every get variant throws a formatted CommandException instead of
 * returning null, while isPresent lets callers test for a value without that error. Loading,
 * saving and the default are delegated to the wrapped property. The inherited lookup supplies the
 * value, and check then guards it.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link Property} which fails with an appropriate error if no value is found
 * or configured.
 *
 * @param <T> The type of the property value.
 */
@Getter
@AllArgsConstructor
public class RequiredProperty<T> extends Property<T> {

    private final Property<T> property;

    /**
     * The error message shown when no value is configured.
     */
    private final String notConfiguredMessage;

    /**
     * CLI 'fix' suggestion tips, e.g. "run {@code moderne config moderne edit} to fix".
     */
    private final String[] fixSuggestions;

    public boolean isPresent() {
        return isPresent((RepositoryDirectory) null);
    }

    public boolean isPresent(@Nullable RepositoryDirectory repository) {
        // Checks the repository-local value first and then the global one; it calls the superclass
        // get, not the checked override, so it never throws.
        return (repository != null && super.getLocal(repository) != null) || super.get() != null;
    }

    public final boolean isPresent(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        // A spec with no materialized partition counts as no repository, so only the global value
        // is consulted.
        @Nullable RepositoryDirectory.Partition materialized = repositorySpec == null ? null : repositorySpec.getMaterialized();
        return isPresent(materialized == null ? null : materialized.getDirectory());
    }

    @Override
    public @NonNull T get() {
        return check(super.get());
    }

    @Override
    public @NonNull T get(@Nullable RepositoryDirectory repository) {
        return check(super.get(repository));
    }

    @Override
    public final @NonNull T get(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return check(super.get(repositorySpec));
    }

    public T check(@Nullable T value) {
        if (value == null) {
            // The message and each suggestion pass through Jansi's markup renderer, so @|bold
            // ...|@ spans become styled text; the stack trace is hidden from the user.
            throw CommandException.builder(Ansi.ansi().render(notConfiguredMessage))
                    .suggest(Arrays.stream(fixSuggestions)
                            .map(it -> Ansi.ansi().render(it).toString())
                            .toArray(String[]::new))
                    .showStack(false)
                    .build();
        }
        return value;
    }

    @Override
    protected @Nullable T load(Path configFile) {
        return property.load(configFile);
    }

    @Override
    protected void save(@Nullable T value, Path configFile) {
        property.save(value, configFile);
    }

    @Override
    public @Nullable T getDefault() {
        return property.getDefault();
    }

    public static <T> RequiredProperty<T> require(
            Property<T> property, String notConfiguredMessage, String... fixSuggestions) {
        return new RequiredProperty<>(property, notConfiguredMessage, fixSuggestions);
    }
}
