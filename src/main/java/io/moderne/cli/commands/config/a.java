package io.moderne.cli.commands.config;

import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.Tenant;

/**
 * The name {@code Moderne} calls it by: the Moderne tenant setting.
 */
final class a {
    private a() {
    }

    static Property<Tenant> b() {
        return ConfigKeys.TENANT;
    }
}
