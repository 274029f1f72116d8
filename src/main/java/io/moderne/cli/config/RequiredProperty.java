/*
 * Wraps another property so that reads fail with a user-facing CommandException, carrying the
 * not-configured message and fix suggestions, instead of returning null. Loading, saving and
 * defaults are delegated to the wrapped property, while file locations and lookup order come from
 * the inherited Property methods.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Arrays;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class RequiredProperty<T> extends Property<T> {
    @Getter
    Property<T> property;
    @Getter
    String notConfiguredMessage;
    @Getter
    String[] fixSuggestions;

    public boolean isPresent() {
        return isPresent((RepositoryDirectory) null);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isPresent(@Nullable RepositoryDirectory repository) {
        // Uses the inherited lookups, which never throw, and a value from the wrapped property's
        // getDefault counts as present.
        return (repository != null && super.getLocal(repository) != null) || super.get() != null;
    }

    public final boolean isPresent(@Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        return isPresent(repositorySpec == null ? null : repositorySpec.getMaterialized().getDirectory());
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

    /**
     * The message and each suggestion are rendered as Jansi markup, and the exception hides its
     * stack trace.
     */
    public T check(@Nullable T value) {
        if (value == null) {
            CommandException.Builder failure = CommandException.builder(Ansi.ansi().render(notConfiguredMessage))
                    .showStack(false);
            // The builder takes one suggestion at a time.
            Arrays.stream(fixSuggestions).forEach(it -> failure.suggest(Ansi.ansi().render(it).toString()));
            throw failure.build();
        }
        return value;
    }

    /**
     * The wrapped property's own getGlobalConfig is not consulted, because the config file path
     * passed in comes from this wrapper.
     */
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

    /**
     * Example: require(new StringProperty("x.y"), msg, s1, s2) throws with both suggestions
     * whenever x.y is unset and has no default.
     */
    public static <T> RequiredProperty<T> require(Property<T> property, String notConfiguredMessage, String... fixSuggestions) {
        return new RequiredProperty<>(property, notConfiguredMessage, fixSuggestions);
    }
}
