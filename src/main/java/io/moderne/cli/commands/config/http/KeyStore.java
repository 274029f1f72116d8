/*
 * Defines the "key-store" command group, which stores, prints and clears four global keystore
 * settings: file path, type, provider and password. Edit is a plain holder for its single "file"
 * subcommand and has no run method of its own. FromFile writes all four keys in one run. Show
 * prints one line per key, and Delete removes all four. Through these commands, the four values
 * always change together.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "key-store",
        header = "Configures keystore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {KeyStore.Delete.class,
                KeyStore.Edit.class,
                KeyStore.Show.class})
public class KeyStore extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures keystore options that will be used throughout the CLI.",
            description = "All subsequent commands will use these settings.",
            subcommands = {
                    Edit.FromFile.class
            })
    static class Edit {

        @CommandLine.Command(name = "file",
                header = "Configures keystore to point to a file.",
                description = "All subsequent commands will use this keystore.")
        static class FromFile extends GlobalConfigCommand {
            /**
             * Index 0 with the default arity makes the keystore path a required positional
             * argument.
             */
            @CommandLine.Parameters(index = "0", description = "The path to the keystore file.")
            Path file;

            @CommandLine.Option(names = "--type", description = "The type of the keystore file.")
            @Nullable
            String type;

            /**
             * Like --type and --password, this option stays null when omitted.
             */
            @CommandLine.Option(names = "--provider", description = "The provider of the keystore.")
            @Nullable
            String provider;

            @CommandLine.Option(names = "--password", description = "The password used to access the keystore.")
            @Nullable
            String password;

            @Override
            public void run() {
                log("Configuring keystore");
                set(ConfigKeys.keyStore(), file);
                set(ConfigKeys.keyStoreType(), type);
                set(ConfigKeys.keyStoreProvider(), provider);
                set(ConfigKeys.keyStorePassword(), password);
            }
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the keystore setting from global configuration.",
            description = "Shows the currently configured keystore setting, if any.")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Retrieving the configured keystore");
            // There are four separate show calls, one per key, in the same order edit writes them.
            // Each has its own message for the unset case.
            show(ConfigKeys.keyStore(), "There is no currently configured keystore.",
                    keyStore -> new StringBuilder("keystore is pointing to ").append(Links.link(keyStore)).toString());
            show(ConfigKeys.keyStoreType(), "There is no currently configured keystore type.",
                    type -> new StringBuilder("keystore type is ").append(type).toString());
            show(ConfigKeys.keyStoreProvider(), "There is no currently configured keystore provider.",
                    provider -> new StringBuilder("keystore provider is ").append(provider).toString());
            // The formatter ignores the stored value and prints a fixed mask, so the output
            // reveals only that a password exists.
            show(ConfigKeys.keyStorePassword(), "There is no currently configured keystore password.",
                    password -> "keystore password is *******");
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes keystore settings from global configuration.",
            description = "Truststore settings will no longer be used for HTTP requests.")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Removing the configured keystore");
            // All four keys are removed, the password included.
            remove(ConfigKeys.keyStore());
            remove(ConfigKeys.keyStoreType());
            remove(ConfigKeys.keyStoreProvider());
            remove(ConfigKeys.keyStorePassword());
        }
    }
}
