package io.moderne.cli.config;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Centralized access to version constants loaded from moderne-cli.properties.
 */
@SuppressWarnings("unused")
public class Versions {
    /**
     * Null until loadVersions runs; the getters load them on first use.
     */
    public static String CLI_VERSION;
    public static String AST_WRITE_VERSION;

    /**
     * Load versions from moderne-cli.properties if not already loaded.
     * Subsequent calls are no-ops.
     */
    public static void loadVersions() {
        // Loads again only while either field is null. A missing resource or key gives
        // "UNDEFINED"; only a read error throws.
        if (CLI_VERSION == null || AST_WRITE_VERSION == null) {
            try (InputStream is = Versions.class.getResourceAsStream("/moderne-cli.properties")) {
                Properties props = new Properties();
                if (is != null) {
                    props.load(is);
                }
                CLI_VERSION = props.getProperty("cli.version", "UNDEFINED");
                AST_WRITE_VERSION = props.getProperty("ast.version", "UNDEFINED");
            } catch (IOException e) {
                throw new CommandException("Failed to load moderne-cli.properties", e);
            }
        }
    }

    /**
     * @return the CLI version string
     */
    public static String getCliVersion() {
        loadVersions();
        return CLI_VERSION;
    }

    /**
     * @return the AST write version string
     */
    public static String getAstWriteVersion() {
        loadVersions();
        return AST_WRITE_VERSION;
    }
}
