package io.moderne.cli.commands.config;

import io.moderne.cli.config.Property;

import org.jspecify.annotations.Nullable;

/**
 * Base of the config commands written against the key names of
 * {@link io.moderne.cli.config.ConfigKeys}.
 */
public abstract class GlobalConfigCommand extends ConfigCommand {

    protected void log(String message) {
        out(message);
    }

    /**
     * A null value removes the key.
     */
    protected <T> void set(Property<T> property, @Nullable T value) {
        property.set(value);
    }

    protected void remove(Property<?> property) {
        removeConfig(property);
    }
}
