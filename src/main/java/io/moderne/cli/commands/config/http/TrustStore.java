/*
 * Defines the "trust-store" command group, which manages four global truststore keys: file path,
 * type, provider and password. Edit offers three ways to set them. system chooses the operating
 * system's store, file records an explicit file with optional type, provider and password, and
 * java-home points at the cacerts file of the JAVA_HOME runtime. Show prints each key with the
 * password masked, and Delete removes all four. On platforms other than macOS and Windows, system
 * reuses the java-home logic rather than repeating it.
 */
package io.moderne.cli.commands.config.http;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "trust-store",
        header = "Configures truststore options that will be used throughout the CLI.",
        description = "All subsequent commands will use these settings.",
        subcommands = {TrustStore.Delete.class,
                TrustStore.Edit.class,
                TrustStore.Show.class})
public class TrustStore extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures truststore options that will be used throughout the CLI.",
            description = "All subsequent commands will use these settings.",
            subcommands = {
                    Edit.System.class,
                    Edit.FromFile.class,
                    Edit.FromJavaHome.class
            })
    static class Edit extends StandardCommand {

        @CommandLine.Command(name = "system",
                header = "Configures truststore to use the Operating System specific default truststore. " +
                        "On Mac the system trust store is accessed via the Keychain Access app. " +
                        "On Windows the system trust store is accessed via the Microsoft Management " +
                        "Console. On Linux there is no standardized trust store, so the cacerts file " +
                        "under @|bold `$${JAVA_HOME}/lib/security/cacerts`|@ will be used.")
        static class System extends GlobalConfigCommand {
            @CommandLine.Option(names = "--password", description = "The password used to access the truststore.")
            @Nullable
            String password;

            @Override
            public void run() {
                OperatingSystem system = OperatingSystem.get();
                set(ConfigKeys.trustStorePassword(), password);
                // On macOS and Windows the file and provider are cleared. The type names a JDK
                // keystore backed by the operating system's own certificate store, so no file path
                // is needed.
                if (system == OperatingSystem.MacOS) {
                    set(ConfigKeys.trustStore(), null);
                    set(ConfigKeys.trustStoreProvider(), null);
                    set(ConfigKeys.trustStoreType(), "KeychainStore");
                } else if (system == OperatingSystem.Windows) {
                    set(ConfigKeys.trustStore(), null);
                    set(ConfigKeys.trustStoreProvider(), null);
                    set(ConfigKeys.trustStoreType(), "Windows-MY");
                } else {
                    // Other operating systems fall back to the JAVA_HOME cacerts
                    new TrustStore.Edit.FromJavaHome().run();
                }
            }
        }

        @CommandLine.Command(name = "file",
                header = "Configures truststore to point to a file.",
                description = "All subsequent commands will use this truststore.")
        static class FromFile extends GlobalConfigCommand {
            @CommandLine.Parameters(index = "0", description = "The path to the truststore file.")
            Path file;

            @CommandLine.Option(names = "--type", description = "The type of the truststore file.")
            @Nullable
            String type;

            @CommandLine.Option(names = "--provider", description = "The provider of the truststore.")
            @Nullable
            String provider;

            @CommandLine.Option(names = "--password", description = "The password used to access the truststore.")
            @Nullable
            String password;

            @Override
            public void run() {
                log("Configuring truststore");
                set(ConfigKeys.trustStore(), file);
                set(ConfigKeys.trustStoreType(), type);
                set(ConfigKeys.trustStoreProvider(), provider);
                set(ConfigKeys.trustStorePassword(), password);
            }
        }

        @CommandLine.Command(name = "java-home",
                header = "Configures truststore to use the cacerts file in @|bold `$${JAVA_HOME}/lib/security/cacerts`|@.")
        static class FromJavaHome extends GlobalConfigCommand {
            @Override
            public void run() {
                log("Configuring the truststore");
                // A missing JAVA_HOME runtime stops the command with a message plus a hint on
                // setting JAVA_HOME. Nothing is stored in that case.
                JavaRuntime runtime = JavaRuntime.javaHome()
                        .orElseThrow(() -> new CommandException("Could not find a Java installation at JAVA_HOME",
                                Ansi.ansi().render("Set @|bold JAVA_HOME|@ to your java installation directory").toString()));
                // requireNonNull fails fast if the runtime reports no home. For example, a home of
                // /opt/jdk gives /opt/jdk/lib/security/cacerts.
                Path cacerts = Objects.requireNonNull(runtime.getJavaHome()).resolve("lib").resolve("security").resolve("cacerts");
                // Only existence is checked; the file is not opened or validated. If it is
                // missing, the exception is thrown before anything is stored.
                if (Files.exists(cacerts)) {
                    set(ConfigKeys.trustStore(), cacerts);
                } else {
                    throw new CommandException(new StringBuilder("Could not find a valid truststore at ")
                            .append(cacerts).toString(),
                            Ansi.ansi().render("Use @|bold keytool|@ to create your truststore").toString());
                }
            }
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the truststore setting from global configuration.",
            description = "Shows the currently configured truststore setting, if any.")
    static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Retrieving the configured truststore");
            // There is one show call per key, mirroring the four keys that edit writes.
            show(ConfigKeys.trustStore(), "There is no currently configured truststore file.",
                    trustStore -> new StringBuilder("truststore is pointing to ").append(Links.link(trustStore)).toString());
            show(ConfigKeys.trustStoreType(), "There is no currently configured truststore type.",
                    type -> new StringBuilder("truststore type is ").append(type).toString());
            show(ConfigKeys.trustStoreProvider(), "There is no currently configured truststore provider.",
                    provider -> new StringBuilder("truststore provider is ").append(provider).toString());
            // The stored password is never printed. Only a fixed mask confirms that one is set.
            show(ConfigKeys.trustStorePassword(), "There is no currently configured truststore password.",
                    password -> "truststore password is *******");
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes truststore settings from global configuration.",
            description = "Truststore settings will no longer be used for HTTP requests.")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            log("Removing the configured truststore");
            // All four keys are removed together, so a later system or java-home edit starts from
            // an empty configuration.
            remove(ConfigKeys.trustStore());
            remove(ConfigKeys.trustStoreType());
            remove(ConfigKeys.trustStoreProvider());
            remove(ConfigKeys.trustStorePassword());
        }
    }
}
