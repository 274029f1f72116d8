package io.moderne.cli;

/**
 * Resolves the command name used by the CLI: "mod" unless overridden by the
 * {@code mod.command.name} system property.
 */
public final class CommandName {

    private CommandName() {
    }

    /**
     * The property is read on every call rather than cached, so a value set before the call is
     * honored.
     */
    public static String get() {
        return System.getProperty("mod.command.name", "mod");
    }
}
