package io.moderne.cli.commands.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigLookup;
import io.moderne.cli.config.Property;

import java.io.PrintWriter;
import java.util.function.Function;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

/**
 * Base of the commands that edit, show and delete one setting. Each setting is a
 * {@link Property}, a key of the global configuration file.
 */
@SuperBuilder
@NoArgsConstructor
public abstract class ConfigCommand extends StandardCommand {

    /**
     * Prints the step heading, "> message" in bold.
     */
    protected void out(String message) {
        writer().println(Ansi.ansi().bold().a("> " + message).boldOff());
    }

    protected void announce(String message) {
        out(message);
    }

    protected <T> void save(Property<T> property, T value) {
        property.set(value);
    }

    protected void removeConfig(Property<?> property) {
        property.set(null);
    }

    /**
     * Prints the rendered value, or notConfigured when the setting has no value (nothing when that
     * message is empty).
     */
    protected <T> void show(Property<T> property, String notConfigured, Function<? super T, ?> render) {
        T value = property.get();
        if (value != null) {
            writer().println(render.apply(value));
        } else if (!notConfigured.isEmpty()) {
            writer().println(notConfigured);
        }
    }

    // The same three for a setting read through a ConfigLookup of StandardCommand's config.

    protected <T> void save(ConfigLookup<T> lookup, @Nullable T value) {
        lookup.set(value);
    }

    protected void removeConfig(ConfigLookup<?> lookup) {
        lookup.set(null);
    }

    protected <T> void show(ConfigLookup<T> lookup, String notConfigured, Function<? super T, ?> render) {
        T value = lookup.get();
        if (value != null) {
            writer().println(render.apply(value));
        } else if (!notConfigured.isEmpty()) {
            writer().println(notConfigured);
        }
    }

    protected void perform(Property<?> property) {
        removeConfig(property);
    }

    protected <T> void perform(Property<T> property, T value) {
        save(property, value);
    }

    protected void perform(CommandException failure) {
        throw failure;
    }

    protected <T> void consumePerformedInstance(Property<T> property, String notConfigured, Function<? super T, ?> render) {
        show(property, notConfigured, render);
    }

    /**
     * A command that another one runs directly, without picocli, has no spec and prints to
     * standard output.
     */
    protected PrintWriter writer() {
        return spec == null ? new PrintWriter(System.out, true) : spec.commandLine().getOut();
    }
}
